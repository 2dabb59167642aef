/*
 * Drives a new game frame by frame through Host and checks gameState as it moves on: a death, the
 * last life, a dialog, and the exit prompt that loads the next level. Each test starts from
 * Host.play() and ten frames.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** The game's states: a life lost, a dialog, the exit prompt. */
public class FlowTest {
	static final int FIRE = 5;

	@Before
	public void newGame() throws Exception {
		Host.play();
		Host.step(10);
	}

	private static void die() {
		GameCanvas.player.addHealth(-GameCanvas.player.hp);
		// Empties hp, then steps at most 300 frames while the state stays 7, so the game can act
		// on the death without the test hanging.
		for (int i = 0; i < 300 && GameCanvas.gameState == 7; i++) {
			Host.step(1);
		}
	}

	@Test
	public void lifeLostOffersToContinueAndTheLastEndsTheGame() {
		int lives = Player.lives;
		Host.step(60, 4);
		die();
		assertEquals(17, GameCanvas.gameState);
		assertEquals(lives - 1, Player.lives);
		Host.step(20);
		assertEquals(17, GameCanvas.gameState);
		// Nothing changes over 20 idle frames; only FIRE leaves state 17.
		Host.step(1, FIRE);
		assertEquals(7, GameCanvas.gameState);
		assertEquals(0, GameCanvas.currentLevel);
		assertEquals(lives - 1, Player.lives);
		assertTrue(GameCanvas.player.hp > 0);

		// Nine coins and one life, so this death is the last and the reset of both shows.
		GameCanvas.coins = 9;
		Player.lives = 1;
		Host.step(10);
		die();
		assertEquals(0, Player.lives);
		Host.step(1, FIRE);
		assertEquals(lives, Player.lives);
		assertEquals(0, GameCanvas.coins);
	}

	@Test
	public void dialogAndExitPromptCloseOnFire() {
		GameCanvas.startLevel(1, 0);
		Host.step(5);
		// Standing at 200, 399 in level 1 opens dialog 100 within three frames.
		Host.place(GameCanvas.player, 200, 399);
		Host.step(3);
		assertEquals(27, GameCanvas.gameState);
		assertEquals(100, GameCanvas.dialogId);
		Host.step(30);
		assertEquals(27, GameCanvas.gameState);
		Host.step(1, FIRE);
		assertEquals(7, GameCanvas.gameState);

		GameCanvas.startLevel(0, 0);
		Host.step(10);
		// Standing at 4150, 149 in level 0 shows the prompt, and FIRE then loads level 1.
		Host.place(GameCanvas.player, 4150, 149);
		Host.step(5);
		assertTrue(GameCanvas.promptVisible);
		assertEquals(0, GameCanvas.currentLevel);
		Host.step(2, FIRE);
		assertEquals(1, GameCanvas.currentLevel);
	}
}
