import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** The first level, and the paths of test level 90, as the engine runs them, keys pressed and frames stepped. */
public class WorldTest {
	static final int UP = 1, DOWN = 2, LEFT = 3, RIGHT = 4, FIRE = 5;

	@Before
	public void newGame() throws Exception {
		Host.play();
		// Thirty idle frames let each new game settle, with the player standing on the floor.
		Host.step(30);
	}

	/**
	 * Positions are fixed point with 8 fractional bits; posX 102400 is pixel 400.
	 */
	private static int x() {
		return GameCanvas.player.posX >> 8;
	}

	private static int y() {
		return GameCanvas.player.posY >> 8;
	}

	@Test
	public void playerWalksAndJumps() {
		assertTrue(GameCanvas.player.isOnGround());
		assertEquals(399, y());
		int start = x();
		Host.step(30, RIGHT);
		assertTrue(x() - start > 100);
		Host.step(1, UP);
		Host.step(8);
		// Nine frames after the jump the feet must be more than 59 pixels above the floor at 399.
		assertTrue(y() < 340);
		Host.step(40);
		assertEquals(399, y());
		assertTrue(GameCanvas.player.isOnGround());
	}

	@Test
	public void playerShootsTheGuardDead() {
		Actor guard = GameCanvas.findActorById(50);
		Host.place(GameCanvas.player, 700, 399);
		Host.step(5);
		// The shots spread at random, so the time to kill varies.
		for (int i = 0; i < 300 && guard.state != -2; i++) {
			Host.step(1, FIRE);
		}
		assertEquals(-2, guard.state);
		assertEquals(1, GameCanvas.score);
		// Full health shows the guard never hurt the player during the fight.
		assertEquals(GameCanvas.player.maxHp, GameCanvas.player.hp);
	}

	@Test
	public void crouchedPlayerShootsTheWormOnItsFloor() {
		Actor worm = GameCanvas.findActorById(51);
		Host.place(GameCanvas.player, 2450, 419);
		Host.step(10);
		Host.step(20, DOWN);
		for (int i = 0; i < 150 && worm.state != -2; i++) {
			Host.step(1, DOWN, FIRE);
		}
		assertEquals(-2, worm.state);
	}

	@Test
	public void playerClimbsTheLadderAndGrabsTheLedge() {
		Host.place(GameCanvas.player, 620, 399);
		Host.step(60, UP);
		Host.step(5);
		assertEquals(249, y());
		assertEquals(14, GameCanvas.player.groundId);
		Host.place(GameCanvas.player, 2345, 419);
		Host.step(5);
		Host.step(2, LEFT);
		Host.step(1, UP);
		Host.step(15, LEFT);
		// The grab may still be running in state 127, or already finished at the ledge height.
		assertTrue(GameCanvas.player.state == 127 || y() == 299);
		Host.step(20, LEFT);
		assertEquals(299, y());
		assertEquals(12, GameCanvas.player.groundId);
		// A box out of reach comes back as it was given, not widened by the edge margin.
		int[] far = {0, 0, 256, 256};
		assertFalse(GameCanvas.player.touchesBox(far, false, false));
		assertEquals(0, far[0]);
		// Where a third path meets the corner, the ledge keeps the first two it found.
		GameCanvas.startLevel(90, 0);
		Host.step(5);
		assertEquals(10, GameCanvas.findActorById(20).extraInts[0]);
		assertEquals(11, GameCanvas.findActorById(20).extraInts[2]);
	}

	@Test
	public void walkingLeftOffARunHandsThePlayerToTheNextOne() {
		GameCanvas.startLevel(90, 0);
		Host.step(10);
		for (int i = 0; i < 90; i++) {
			Host.step(1, LEFT);
			assertTrue("x " + x(), GameCanvas.player.isOnGround());
		}
		assertEquals(14, GameCanvas.player.groundId);
	}

	@Test
	public void slopeCarriesTheFeetUpAndDown() {
		Host.place(GameCanvas.player, 1560, 399);
		Host.step(5);
		for (int i = 0; i < 40; i++) {
			Host.step(1, RIGHT);
			// The front foot, 12 pixels ahead, is on the slope first.
			int front = x() + 12;
			// Past x 1600 the ground rises one pixel for every four; a front foot at 1640 expects
			// 390, within 3 pixels.
			int expected = front <= 1600 ? 400 : 400 - (front - 1600) / 4;
			assertTrue("x " + x() + " y " + y(), Math.abs(y() - expected) <= 3);
			assertTrue(GameCanvas.player.isOnGround());
		}
		assertTrue(x() > 1700);
		Host.step(60, LEFT);
		assertEquals("x " + x(), 399, y());
		assertTrue(GameCanvas.player.isOnGround());
	}

	@Test
	public void cameraFollowsThePlayerInsideTheLevel() {
		assertEquals("camera " + GameCanvas.cameraX, 0, GameCanvas.cameraX);
		Host.place(GameCanvas.player, 3000, 419);
		Host.step(120);
		// The player sits at mid-screen, 400 of 800 pixels, shifted back by the look-ahead.
		int centre = GameCanvas.cameraX + 400 - GameCanvas.lookAheadX;
		assertTrue(Math.abs(centre - x()) <= 4);
		// The view bounds hold the camera in the same fixed point as positions.
		assertEquals(GameCanvas.cameraX << 8, GameCanvas.viewBounds[0]);
		Host.place(GameCanvas.player, 4390, 299);
		Host.step(90);
		// Near the right end the camera stops at level width minus screen width, 4400 - 800 =
		// 3600.
		assertEquals(4400 - 800, GameCanvas.cameraX);
	}

	@Test
	public void poolsTakeBackWhatTheyHandOut() {
		int actors = GameCanvas.actorCount;
		Host.step(10, FIRE);
		assertTrue(GameCanvas.actorCount > actors);
		// Ninety idle frames let every shot expire and go back to the pool.
		Host.step(90);
		assertEquals(actors, GameCanvas.actorCount);
		// A rope slot is taken when the player grabs the rope, and given back when it drops.
		int free = GameCanvas.firstFree;
		Host.place(GameCanvas.player, 1400, 399);
		Host.step(5);
		Host.step(1, UP);
		Host.step(15);
		assertEquals(123, GameCanvas.player.state);
		assertTrue(GameCanvas.player.nodeLink >= 0);
		Host.step(2, DOWN);
		Host.step(5);
		assertEquals(-1, GameCanvas.player.nodeLink);
		assertEquals(free, GameCanvas.firstFree);
	}
}
