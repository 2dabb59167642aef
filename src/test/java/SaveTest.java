/*
 * Plays until coins are picked up, saves, starts a new game that clears them, then loads the save
 * and checks that coins, grenades, the player's x and the per-actor bit 0x2000000 come back.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The game kept in the record store and gone on from. */
public class SaveTest {
	@Test
	public void savedGameGoesOnWhereItWasLeft() throws Exception {
		Host.play();
		Host.step(30);
		Host.step(50, 4);
		int coins = GameCanvas.coins;
		assertTrue(coins > 0);
		Actor firstCoin = GameCanvas.findActorById(40);
		assertEquals(0, firstCoin.flags & 0x2000000);
		int x = GameCanvas.player.posX;
		// Sets a grenade count that the save must carry back.
		Player.grenades = 5;
		GameCanvas.saveGame();
		GameCanvas.newGame();
		assertEquals(0, GameCanvas.coins);
		assertTrue(GameCanvas.loadGame());
		assertEquals(coins, GameCanvas.coins);
		assertEquals(5, Player.grenades);
		assertEquals(x, GameCanvas.player.posX);
		assertEquals(0, GameCanvas.findActorById(40).flags & 0x2000000);
		// After the load, actor 41 has the bit while 40 does not, so the bit is restored actor by
		// actor.
		assertTrue((GameCanvas.findActorById(41).flags & 0x2000000) != 0);
	}
}
