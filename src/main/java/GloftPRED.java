/*
 * MIDlet entry point that keeps a static handle to itself and owns one shared GameCanvas.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftPRED extends MIDlet {
	public static GloftPRED instance;
	public static GameCanvas engine;

	public GloftPRED() {
		instance = this;
	}

	public final void startApp() {
		// startApp runs again after each pause, so the canvas is built and initialised only on the
		// first call.
		if (engine == null) {
			engine = new GameCanvas(this,Display.getDisplay(this));
			engine.initGame();
		}
		engine.resume();
	}

	public final void pauseApp() {
		engine.pause();
	}

	public final void destroyApp(boolean unconditional) {
		if (engine != null)
			GameCanvas.exitLevel = -1;
	}
}
