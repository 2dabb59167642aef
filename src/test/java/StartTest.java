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
}
