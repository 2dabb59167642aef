import org.microemu.app.Headless;

/** Starts GloftPRED once per test JVM in MicroEmulator's headless host, as a user's start does. */
final class Host {
	static synchronized void start() throws Exception {
		if (GloftPRED.engine == null) {
			Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "800", "480",
					"--propertiesjad", "GloftPRED.jad", "GloftPRED"});
			for (int i = 0; i < 100 && GameCanvas.frameCounter == 0; i++) {
				Thread.sleep(20);
			}
		}
	}
}
