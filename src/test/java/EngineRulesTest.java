/*
 * Checks the static GameCanvas helpers that actor code calls: angles where 256 units make a full
 * turn, 8.8 fixed-point arithmetic, segment crossing, bounded random numbers and the key latch.
 * Each test calls the helpers directly without starting the host. The key test rests on latchKeys
 * running once a frame, which turns the raw setKey state into press, hold and release edges that
 * last one frame each.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The fixed-point and angle contract, and the key edges, that the actor code rests on. */
public class EngineRulesTest {
	@Test
	public void anglesWrapAroundTheTurn() {
		// cosFixed is the x part of a unit vector at the angle, cosFixed(quarter - a) the y part.
		assertEquals(256, GameCanvas.cosFixed(0));
		assertEquals(0, GameCanvas.cosFixed(64));
		// Angles wrap: -128 is half a turn, and 256 + 512 is three whole turns, so it reads as 0.
		assertEquals(-256, GameCanvas.cosFixed(-128));
		assertEquals(256, GameCanvas.cosFixed(256 + 512));
		// cosFixed(angleQuarter - a) gives the y part: 256 at a = 64 and -256 at a = 192.
		assertEquals(256, GameCanvas.cosFixed(GameCanvas.angleQuarter - 64));
		assertEquals(-256, GameCanvas.cosFixed(GameCanvas.angleQuarter - 192));
		// 32 - 256 wraps to an eighth of a turn, whose tangent is 1.0, or 256 in 8.8.
		assertEquals(256, GameCanvas.tanFixed(32 - 256));
	}

	@Test
	public void atan2GivesEachQuadrant() {
		// The x part comes first and the y part second. For example, (1000, 577) is about 30
		// degrees, and 30 / 360 * 256 rounds to 21.
		assertEquals(0, GameCanvas.atan2Fixed(100, 0));
		assertEquals(32, GameCanvas.atan2Fixed(100, 100));
		assertEquals(64, GameCanvas.atan2Fixed(0, 5));
		assertEquals(96, GameCanvas.atan2Fixed(-7, 7));
		assertEquals(128, GameCanvas.atan2Fixed(-3, 0));
		assertEquals(160, GameCanvas.atan2Fixed(-9, -9));
		assertEquals(192, GameCanvas.atan2Fixed(0, -1));
		assertEquals(224, GameCanvas.atan2Fixed(4000, -4000));
		assertEquals(21, GameCanvas.atan2Fixed(1000, 577));
	}

	@Test
	public void fixedPointKeepsSignAndScale() {
		// The shift floors toward minus infinity, so -257 gives -2, not -1.
		assertEquals(-2, GameCanvas.toPixel(-257));
		// 128 is 0.5 in 8.8, so 6 * 0.5 = 3 and 150 / 0.5 = 300.
		assertEquals(3 << 8, GameCanvas.multiplyFixed(6 << 8, 128));
		assertEquals(300 << 8, GameCanvas.divideFixed(150 << 8, 128));
		assertTrue(GameCanvas.sameSign(-1, -5));
		assertFalse(GameCanvas.sameSign(-1, 5));
	}

	@Test
	public void segmentsCrossAtTheirPoint() {
		// A crossing returns 1 and leaves its point in interpX and interpY; the diagonals of a
		// 1000 box meet at 500, 500.
		assertEquals(1, GameCanvas.segmentHit(0, 0, 1000, 1000, 0, 1000, 1000, 0));
		assertEquals(500, GameCanvas.interpX);
		assertEquals(500, GameCanvas.interpY);
		assertEquals(0, GameCanvas.segmentHit(0, 0, 100, 0, 0, 10, 100, 10));
		// Both ends of the second segment lie below y = x, so the segments never meet.
		assertEquals(0, GameCanvas.segmentHit(0, 0, 100, 100, 200, 0, 101, 99));
	}

	@Test
	public void randomRangeStaysBelowItsTop() {
		// randomRange(lo, hi) stays in [lo, hi) over 200 draws, and equal bounds give lo.
		for (int i = 0; i < 200; i++) {
			int r = GameCanvas.randomRange(0, 3);
			assertTrue(r >= 0 && r < 3);
		}
		assertEquals(4, GameCanvas.randomRange(4, 4));
	}

	@Test
	public void keyEdgesLastOneFrame() {
		// Latches once first, so that key state left from earlier calls makes no edge here.
		GameCanvas.latchKeys();
		GameCanvas.setKey(5, true);
		GameCanvas.latchKeys();
		assertTrue(GameCanvas.isKeyPressed(5));
		assertTrue(GameCanvas.isKeyDown(5));
		assertEquals(5, GameCanvas.firstPressedKey());
		GameCanvas.latchKeys();
		assertFalse(GameCanvas.isKeyPressed(5));
		assertTrue(GameCanvas.isKeyHeld(5));
		GameCanvas.setKey(5, false);
		GameCanvas.latchKeys();
		assertTrue(GameCanvas.isKeyReleased(5));
		GameCanvas.latchKeys();
		assertFalse(GameCanvas.isKeyReleased(5));
		// A tap that goes down and up between two frames still shows for one frame.
		GameCanvas.setKey(3, true);
		GameCanvas.setKey(3, false);
		// The latch still shows the press although the key is already up again; the release shows
		// on the following latch.
		GameCanvas.latchKeys();
		assertTrue(GameCanvas.isKeyPressed(3));
		GameCanvas.latchKeys();
		assertTrue(GameCanvas.isKeyReleased(3));
	}
}
