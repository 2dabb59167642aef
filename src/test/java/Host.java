import org.microemu.app.Headless;

/** Starts GloftPRED once per test JVM in MicroEmulator's headless host, as a user's start does. */
final class Host {
	static synchronized void start() throws Exception {
		// Runs once per JVM: later calls find the engine already set.
		if (GloftPRED.engine == null) {
			Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "800", "480",
					"--propertiesjad", "GloftPRED.jad", "GloftPRED"});
			// The host shows the canvas on its own thread, and showing it unpauses the loop.
			for (int i = 0; i < 100 && (GameCanvas.frameCounter == 0 || !GloftPRED.engine.isShown()); i++) {
				// Waits at most 100 * 20 ms, which is 2 seconds, and goes on without failing if
				// the canvas never shows.
				Thread.sleep(20);
			}
		}
	}

	/** The game started and its loop paused, so a test steps the frames itself from a new game. */
	static void play() throws Exception {
		start();
		pause();
		GameCanvas.newGame();
	}

	/**
	 * Pauses the loop, then waits until its last frame is done (the frame counter stands still)
	 * and the paints queued on the host's event thread are done, so only the test draws after it.
	 */
	static void pause() throws Exception {
		GloftPRED.engine.pause();
		int frame;
		do {
			frame = GameCanvas.frameCounter;
			Thread.sleep(100);
		} while (frame != GameCanvas.frameCounter);
		GloftPRED.engine.serviceRepaints();
	}

	private static javax.microedition.lcdui.Image screen;

	/** Steps n frames of 33 ms with the keys held, each frame drawn as the loop draws it. */
	static void step(int n, int... keys) {
		if (screen == null) {
			screen = javax.microedition.lcdui.Image.createImage(800, 480);
		}
		for (int i = 0; i < n; i++) {
			// Keys are set again each frame and released only after the last one, so they count as
			// held throughout.
			for (int k : keys) {
				GameCanvas.setKey(k, true);
			}
			GameCanvas.stepFrame(33);
			GloftPRED.engine.paint(screen.getGraphics());
		}
		for (int k : keys) {
			GameCanvas.setKey(k, false);
		}
	}

	static void place(Actor a, int x, int y) {
		// Takes whole pixels and stores them as 8.8.
		a.posX = x << 8;
		a.posY = y << 8;
	}
}
