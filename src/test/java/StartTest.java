/*
 * Starts the MIDlet through Host, then reads the static frame counter of GameCanvas to check that
 * frames advance at an 800 by 480 size, that a host pause freezes the counter and that starting
 * again resumes it.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Starts the MIDlet the way the host does and sees its frames advance. */
public class StartTest {
	@Test
	public void midletStartsAndFramesAdvance() throws Exception {
		Host.start();
		int first = GameCanvas.frameCounter;
		Thread.sleep(500);
		assertTrue(GameCanvas.frameCounter > first + 3);
		assertEquals(800, GloftPRED.engine.getWidth());
		assertEquals(480, GloftPRED.engine.getHeight());
		assertTrue(GameCanvas.frameDelta > 0);
	}

	@Test
	public void hostPauseStopsTheLoopAndStartGoesOn() throws Exception {
		Host.start();
		org.microemu.MIDletAccess host = org.microemu.MIDletBridge.getMIDletAccess(GloftPRED.instance);
		host.pauseApp();
		// The wait lets any frame already under way finish before the baseline count is read.
		Thread.sleep(200);
		int first = GameCanvas.frameCounter;
		Thread.sleep(300);
		assertEquals(first, GameCanvas.frameCounter);
		host.startApp();
		Thread.sleep(300);
		assertTrue(GameCanvas.frameCounter > first + 3);
	}
}
