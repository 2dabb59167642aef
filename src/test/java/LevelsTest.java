/*
 * Runs the levels the engine loads from its data through Host. Each test places the player at a
 * world position in pixels, holds keys for a number of frames, and checks the level, camera,
 * pickups, the forward-scrolling section, a hazard or boss states. posX is 8.8, so reads shift it
 * by 8. Each waiting loop caps its frames, so a failure ends the test rather than hanging it.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** The shipped levels as the engine loads and runs them. */
public class LevelsTest {
	static final int LEFT = 3, RIGHT = 4, FIRE = 5;

	@Before
	public void newGame() throws Exception {
		Host.play();
	}

	@Test
	public void beatenBossEndsTheLevelAndTheNextLoads() {
		GameCanvas.startLevel(1, 0);
		Host.step(10);
		Host.place(GameCanvas.player, 6500, 299);
		Host.step(80, FIRE);
		Host.step(60, LEFT, FIRE);
		for (int i = 0; i < 900 && GameCanvas.currentLevel == 1; i++) {
			// Walks right for 60 frames and left for 60, with FIRE held, for up to 900 frames
			// until the level leaves 1.
			Host.step(1, i % 120 < 60 ? RIGHT : LEFT, FIRE);
		}
		assertEquals(2, GameCanvas.currentLevel);
		assertTrue(GameCanvas.autoScroll);
	}

	@Test
	public void cameraJumpsWithItsTrigger() {
		GameCanvas.startLevel(1, 0);
		Host.step(10);
		Host.place(GameCanvas.player, 5440, 299);
		Host.step(150);
		int jump = 0, screenX = 0;
		// Stops after the first frame that moves the camera 200 pixels or more; screenX holds the
		// player's screen x from just before that frame.
		for (int i = 0; i < 60 && jump < 200; i++) {
			int before = GameCanvas.cameraX;
			screenX = (GameCanvas.player.posX >> 8) - before;
			Host.step(1, RIGHT);
			jump = GameCanvas.cameraX - before;
		}
		// The zone moves the view 300 pixels at once and the player keeps its place on the screen.
		assertTrue(jump >= 290);
		// The 10-pixel slack allows for the player's own step in that frame.
		assertEquals(screenX, (GameCanvas.player.posX >> 8) - GameCanvas.cameraX, 10);
	}

	@Test
	public void itemBoxesRaiseTheWeaponAndShield() {
		GameCanvas.startLevel(1, 0);
		Host.step(10);
		Host.place(GameCanvas.player, 580, 399);
		Host.step(5);
		assertEquals(0, Player.rapidLevel);
		Host.step(60, RIGHT);
		assertEquals(1, Player.rapidLevel);
		assertEquals(1, Player.laserLevel);
		assertEquals(1, Player.shieldLevel);
		assertEquals(130, GameCanvas.player.maxHp);
		assertEquals(3, Player.grenades);
	}

	@Test
	public void forwardScrollingSectionAdvances() {
		GameCanvas.startLevel(2, 0);
		Host.step(5);
		int distance = GameCanvas.distanceTravelled;
		int depth = GameCanvas.player.scrollDepth;
		Host.step(30);
		// distanceTravelled grows by exactly travelStep a frame, and scrollDepth by at least its
		// whole pixels, less 8 pixels of slack.
		assertEquals(distance + 30 * GameCanvas.travelStep, GameCanvas.distanceTravelled);
		assertTrue(GameCanvas.player.scrollDepth - depth >= 30 * (GameCanvas.travelStep >> 8) - 8);
		assertEquals(0, GameCanvas.cameraX);
	}

	@Test
	public void vehicleEasesThePlayerToItsColumn() {
		GameCanvas.startLevel(2, 0);
		Host.step(5);
		GameCanvas.player.posX = 200 << 8;
		// Key 1 is held for one frame. Three frames later the player has moved right of 200 but is
		// still short of 390.
		Host.step(1, 1);
		Host.step(2);
		int x = GameCanvas.player.posX >> 8;
		assertTrue("x " + x, x > 200 && x < 390);
	}

	@Test
	public void crossingHazardWaitsItsDelay() {
		GameCanvas.startLevel(2, 0);
		Host.step(5);
		// A hand-built spawn record with four fields set and the rest zero. The hazard it makes
		// must be in state 2 after 10 frames and in state 3 after 20.
		short[] record = new short[17];
		record[0] = 26;
		record[1] = 86;
		record[9] = 1;
		record[11] = 500;
		Actor hazard = GameCanvas.spawn(record);
		hazard.setupAction();
		hazard.enable();
		Host.step(10);
		assertEquals(2, hazard.state);
		Host.step(10);
		assertEquals(3, hazard.state);
	}

	@Test
	public void fallingBehindTheBossKnocksThePlayerBack() {
		GameCanvas.startLevel(2, 0);
		Host.step(5);
		Actor boss = GameCanvas.findActorById(90);
		boss.enable();
		Host.step(1);
		// The boss is set back to state 4 before each frame. At the player's depth this gives
		// player state 151, and after scrollDepth is lowered by 150 it gives 159.
		boss.state = 4;
		Host.step(1);
		assertEquals(151, GameCanvas.player.state);
		boss.state = 4;
		GameCanvas.player.scrollDepth -= 150;
		Host.step(1);
		assertEquals(159, GameCanvas.player.state);
	}

	@Test
	public void crateShotOpenLetsPlayGoOn() {
		GameCanvas.startLevel(1, 0);
		Host.step(10);
		Actor crate = GameCanvas.findActorById(40);
		Host.place(GameCanvas.player, 1050, 399);
		// Fires from 1050, 399 for up to 300 frames until crate 40 plays animation 2. After that,
		// walking right must move the player.
		for (int i = 0; i < 300 && crate.animator.current != 2; i++) {
			Host.step(1, FIRE);
		}
		assertEquals(2, crate.animator.current);
		int x = GameCanvas.player.posX;
		Host.step(10, RIGHT);
		assertTrue(GameCanvas.player.posX > x);
	}

	@Test
	public void bossHopBreaksABlock() {
		GameCanvas.startLevel(4, 0);
		Host.step(10);
		// The worm hive and the rock boss gone, the gate opens and the player walks into the arena.
		GameCanvas.findActorById(51).release(true);
		GameCanvas.findActorById(55).release(true);
		Host.place(GameCanvas.player, 4900, 399);
		Host.step(60, RIGHT);
		int gone = 0;
		// Waits up to 600 frames until any of actors 71 to 73 has state flag 8. Exactly one must
		// have it, and the boss must then be actor 80.
		for (int i = 0; i < 600 && gone == 0; i++) {
			Host.step(1);
			for (int id = 71; id <= 73; id++) {
				gone += GameCanvas.findActorById(id).hasStateFlag(8) ? 1 : 0;
			}
		}
		assertEquals(1, gone);
		assertEquals(80, GameCanvas.boss.serialId);
	}
}
