import org.microemu.app.Headless;

/** Starts GloftPRED once per test JVM in MicroEmulator's headless host, as a user's start does. */
final class Host {
	static synchronized void start() throws Exception {
		if (GloftPRED.engine == null) {
			Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "800", "480",
					"--propertiesjad", "GloftPRED.jad", "GloftPRED"});
			// The host shows the canvas on its own thread, and showing it unpauses the loop.
			for (int i = 0; i < 100 && (GameCanvas.frameCounter == 0 || !GloftPRED.engine.isShown()); i++) {
				Thread.sleep(20);
			}
		}
	}

	/** The game started and its loop paused, so a test steps the frames itself from a new game. */
	static void play() throws Exception {
		start();
		GloftPRED.engine.pause();
		Thread.sleep(100);
		GameCanvas.newGame();
	}

	private static javax.microedition.lcdui.Image screen;

	/** Steps n frames of 33 ms with the keys held, each frame drawn as the loop draws it. */
	static void step(int n, int... keys) {
		if (screen == null) {
			screen = javax.microedition.lcdui.Image.createImage(800, 480);
		}
		for (int i = 0; i < n; i++) {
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
		a.posX = x << 8;
		a.posY = y << 8;
	}
}
