import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * The engine: one instance, created by the MIDlet, runs the frame loop on its own thread. Almost
 * all of its state is static, so the actor code reaches it by the class name.
 */
public final class GameCanvas extends Canvas implements Runnable, KeyMap {

	/** Set to -1 to stop the loop and destroy the MIDlet. */
	public static int exitLevel;
	public static MIDlet midlet;
	static Display display;

	/** Milliseconds in this frame. */
	public static int frameDelta;
	/** This frame's time in seconds, 8.8 fixed point. */
	public static int holdFrameCount1;
	public static int ticksPerSecond;
	public static int frameCounter;

	/** Frames are spaced this many milliseconds apart at most, and one frame counts this long at most. */
	static final int FRAME_MS = 33;
	static final int MAX_FRAME_MS = 100;

	private Thread thread;
	private boolean suspended;
	private long lastTime;

	// ---------------------------------------------------------------- fixed point and angles

	/** One turn is 256 angle steps. */
	public static final int angleQuarter = 64;
	public static final int angleHalf = 128;
	public static final int angleThreeQuarter = 192;
	public static final int anglePeriod = 256;
	public static final int fullAngle = 256;

	/** sin(a * 2pi / 256) * 256. */
	private static final int[] SIN = new int[256];
	static {
		for (int i = 0; i < 256; i++) {
			SIN[i] = (int) Math.floor(Math.sin(i * Math.PI / 128) * 256 + 0.5);
		}
	}

	public static int toPixel(int v) {
		return v >> GameConstants.shift;
	}

	public static int multiplyFixed(int a, int b) {
		return (int) (((long) a * b) >> GameConstants.shift);
	}

	public static int divideFixed(int a, int b) {
		return (int) (((long) a << GameConstants.shift) / b);
	}

	public static int sinFixed(int a) {
		return SIN[a & 255];
	}

	public static int tanFixed(int a) {
		int cos = SIN[(angleQuarter - a) & 255];
		if (cos == 0) {
			return SIN[a & 255] > 0 ? Integer.MAX_VALUE : Integer.MIN_VALUE;
		}
		return (SIN[a & 255] << 8) / cos;
	}

	/** The angle of (dx, dy): 0 along +dx, 64 along +dy, in 0..255. */
	public static int atan2Fixed(int dx, int dy) {
		long ax = Math.abs((long) dx);
		long ay = Math.abs((long) dy);
		int a = ax >= ay ? octantAngle(ay, ax) : angleQuarter - octantAngle(ax, ay);
		if (dx < 0) {
			a = angleHalf - a;
		}
		if (dy < 0) {
			a = anglePeriod - a;
		}
		return a & 255;
	}

	/** The angle 0..32 whose tangent is nearest to num / den, for num <= den. */
	private static int octantAngle(long num, long den) {
		if (den == 0) {
			return 0;
		}
		int a = 0;
		// tan(a + 1/2) lies between tan(a) and tan(a + 1); step while the ratio is past it.
		while (a < 32 && (long) (SIN[a] * SIN[angleQuarter - a - 1] + SIN[a + 1] * SIN[angleQuarter - a]) * den
				< num * 2 * SIN[angleQuarter - a] * SIN[angleQuarter - a - 1]) {
			a++;
		}
		return a;
	}

	public static boolean sameSign(int a, int b) {
		return (a ^ b) >= 0;
	}

	private static final Random random = new Random();

	/** A random value from lo up to, not including, hi. */
	public static int randomRange(int lo, int hi) {
		if (hi <= lo) {
			return lo;
		}
		return lo + (random.nextInt() & 0x7fffffff) % (hi - lo);
	}

	public static void seedRandom(long seed) {
		random.setSeed(seed);
	}

	/** The crossing point of the last segmentHit. */
	public static int interpX;
	public static int interpY;

	/**
	 * Returns 1 when segment (x1,y1)-(x2,y2) crosses segment (x3,y3)-(x4,y4), ends included, and
	 * leaves the crossing point in interpX, interpY; else 0.
	 */
	public static int segmentHit(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
		long dx1 = x2 - x1, dy1 = y2 - y1, dx2 = x4 - x3, dy2 = y4 - y3;
		long den = dx1 * dy2 - dy1 * dx2;
		if (den == 0) {
			return 0;
		}
		long ex = x3 - x1, ey = y3 - y1;
		long t = ex * dy2 - ey * dx2;
		long u = ex * dy1 - ey * dx1;
		if (den < 0) {
			den = -den;
			t = -t;
			u = -u;
		}
		if (t < 0 || t > den || u < 0 || u > den) {
			return 0;
		}
		interpX = (int) (x1 + dx1 * t / den);
		interpY = (int) (y1 + dy1 * t / den);
		return 1;
	}

	// ---------------------------------------------------------------- keys

	/** Key indices: 1-4 up, down, left, right, 5 fire, 7-15 the keypad 1-9, 16 and 17 the soft keys; keyMap adds up to 33. */
	static final int KEY_COUNT = 34;
	private static final boolean[] keyHeld = new boolean[KEY_COUNT];
	private static final boolean[] keyHit = new boolean[KEY_COUNT];
	private static final boolean[] keyDown = new boolean[KEY_COUNT];
	private static final boolean[] keyWasDown = new boolean[KEY_COUNT];

	/** The touch screen's buttons, each giving the key index of its id. */
	static ClickArea[] touchAreas;
	private static int touchKey = -1;

	public static boolean isKeyDown(int k) {
		return keyDown[k];
	}

	public static boolean isKeyPressed(int k) {
		return keyDown[k] && !keyWasDown[k];
	}

	public static boolean isKeyReleased(int k) {
		return !keyDown[k] && keyWasDown[k];
	}

	/** Down in this frame and the one before: held since an earlier press. */
	public static boolean isKeyHeld(int k) {
		return keyDown[k] && keyWasDown[k];
	}

	public static int firstPressedKey() {
		for (int k = 0; k < KEY_COUNT; k++) {
			if (isKeyPressed(k)) {
				return k;
			}
		}
		return -1;
	}

	/** Takes the key events that came since the last frame into this frame's state. */
	static void latchKeys() {
		synchronized (keyHeld) {
			for (int k = 0; k < KEY_COUNT; k++) {
				keyWasDown[k] = keyDown[k];
				keyDown[k] = keyHeld[k] || keyHit[k];
				keyHit[k] = false;
			}
		}
	}

	static void setKey(int k, boolean down) {
		if (k < 0 || k >= KEY_COUNT) {
			return;
		}
		synchronized (keyHeld) {
			keyHeld[k] = down;
			if (down) {
				keyHit[k] = true;
			}
		}
	}

	/** The key index of a device key code: the keypad grid, the soft keys, then keyMap, then the game actions. */
	int keyIndex(int keyCode) {
		if (keyCode >= KEY_NUM1 && keyCode <= KEY_NUM9) {
			return 7 + keyCode - KEY_NUM1;
		}
		if (keyCode == -6) {
			return 16;
		}
		if (keyCode == -7) {
			return 17;
		}
		if (keyCode >= 0 && keyCode < keyMap.length && keyMap[keyCode] >= 0) {
			return keyMap[keyCode];
		}
		switch (getGameAction(keyCode)) {
		case UP:
			return 1;
		case DOWN:
			return 2;
		case LEFT:
			return 3;
		case RIGHT:
			return 4;
		case FIRE:
			return 5;
		}
		return -1;
	}

	protected void keyPressed(int keyCode) {
		setKey(keyIndex(keyCode), true);
	}

	protected void keyReleased(int keyCode) {
		setKey(keyIndex(keyCode), false);
	}

	protected void pointerPressed(int x, int y) {
		for (int i = 0; i < touchAreas.length; i++) {
			if (touchAreas[i].contains(x, y)) {
				touchKey = touchAreas[i].id;
				setKey(touchKey, true);
				return;
			}
		}
	}

	protected void pointerReleased(int x, int y) {
		setKey(touchKey, false);
		touchKey = -1;
	}

	// ---------------------------------------------------------------- sprites, text and sound

	public static final int SCREEN_WIDTH = ScreenSize.screenWidth;
	public static final int SCREEN_HEIGHT = ScreenSize.screenHeight;
	/** 1.0 in 8.8 fixed point. */
	public static final int TRIG_SCALE = 1 << GameConstants.shift;

	/** Sprites by id, from /sprites/N.txt; null where there is no file. */
	public static Sprite[] sprites = new Sprite[64];
	public static Sprite[] fonts;
	/** The graphics of the frame being drawn. */
	public static Graphics screenGraphics;
	/** ARGB scratch, shared with Sprite.s_rgbBuffer. */
	public static int[] s_rgbTemp;
	/** True in the forward-scrolling section. */
	public static boolean autoScroll;

	private static String[] strings;
	private static Player sound;

	/** Loads the sprites, fonts and strings. */
	static void loadResources() throws java.io.IOException {
		for (int i = 0; i < sprites.length; i++) {
			String data = readText("/sprites/" + i + ".txt");
			if (data != null) {
				sprites[i] = new Sprite(data);
			}
		}
		fonts = new Sprite[3];
		for (int i = 0; i < fonts.length; i++) {
			fonts[i] = new Sprite();
			fonts[i].setStyle(i == 0 ? javax.microedition.lcdui.Font.STYLE_PLAIN : javax.microedition.lcdui.Font.STYLE_BOLD);
		}
		Sprite.s_rgbBuffer = s_rgbTemp = new int[SCREEN_WIDTH * 64];
		SpriteCache.init(true, 0);
		// strings.txt: one string a line, "id text".
		String text = readText("/strings.txt");
		java.util.Vector lines = new java.util.Vector();
		for (int start = 0, end; start < text.length(); start = end + 1) {
			end = text.indexOf('\n', start);
			if (end < 0) {
				end = text.length();
			}
			String line = text.substring(start, end);
			int space = line.indexOf(' ');
			if (space > 0) {
				int id = Integer.parseInt(line.substring(0, space));
				while (lines.size() <= id) {
					lines.addElement("");
				}
				lines.setElementAt(line.substring(space + 1), id);
			}
		}
		strings = new String[lines.size()];
		lines.copyInto(strings);
	}

	/** A resource's UTF-8 text, or null when there is none. */
	static String readText(String name) throws java.io.IOException {
		InputStream in = GameCanvas.class.getResourceAsStream(name);
		if (in == null) {
			return null;
		}
		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		for (int n; (n = in.read(buffer)) > 0;) {
			bytes.write(buffer, 0, n);
		}
		in.close();
		return new String(bytes.toByteArray(), "UTF-8");
	}

	public static String getString2(int id) {
		return strings[id];
	}

	/** fmt with its insertion point %0 replaced by value. */
	public static String insertValue(String fmt, String value) {
		int at = fmt.indexOf("%0");
		return at < 0 ? fmt : fmt.substring(0, at) + value + fmt.substring(at + 2);
	}

	/** Draws text centred on (x, y) in font f. */
	public static void drawText(String text, int f, int x, int y, int param) {
		Sprite font = fonts[f];
		short[] lines = font.wrapText(text, SCREEN_WIDTH - 20, false);
		font.drawText(screenGraphics, text, lines, x, y - lines[0] * (font.getLineHeight() + 1) / 2, 0, lines[0],
				Graphics.HCENTER | Graphics.TOP, -1);
	}

	public static void shiftImageRows(Image img, int[] rgb, int offset, int scan, int x, int y, int w, int h) {
		img.getRGB(rgb, offset, scan, x, y, w, h);
	}

	public static void drawImageRegion(Image img, int sx, int sy, int w, int h, int transform, int x, int y, int anchor) {
		screenGraphics.drawRegion(img, sx, sy, w, h, transform, x, y, anchor);
	}

	/** Plays sound id once from /sounds/id.wav; -1 stops the sound playing. */
	public static void playMusic(int id) {
		playSound(0, id, false);
	}

	public static void playSound(int channel, int id, boolean loop) {
		try {
			if (sound != null) {
				sound.close();
				sound = null;
			}
			if (id < 0) {
				return;
			}
			InputStream in = GameCanvas.class.getResourceAsStream("/sounds/" + id + ".wav");
			if (in == null) {
				return;
			}
			sound = Manager.createPlayer(in, "audio/x-wav");
			sound.setLoopCount(loop ? -1 : 1);
			sound.start();
		} catch (Exception e) {
			// A host without sound output plays nothing.
			sound = null;
		}
	}

	// ---------------------------------------------------------------- life cycle

	public GameCanvas(MIDlet owner, Display host) {
		midlet = owner;
		display = host;
		setFullScreenMode(true);
	}

	public void initGame() {
		try {
			loadResources();
		} catch (java.io.IOException e) {
			throw new RuntimeException(e.toString());
		}
		int w = ScreenSize.screenWidth;
		int h = ScreenSize.screenHeight;
		// A 3x3 pad of 80-pixel cells at the bottom left: the keypad grid 7-15 with the directions
		// and fire on its cross; fire again at the bottom right; the soft keys in the top corners.
		touchAreas = new ClickArea[] {
			new ClickArea(0, h - 240, 80, 80, 7), new ClickArea(80, h - 240, 80, 80, 1),
			new ClickArea(160, h - 240, 80, 80, 9), new ClickArea(0, h - 160, 80, 80, 3),
			new ClickArea(80, h - 160, 80, 80, 5), new ClickArea(160, h - 160, 80, 80, 4),
			new ClickArea(0, h - 80, 80, 80, 13), new ClickArea(80, h - 80, 80, 80, 2),
			new ClickArea(160, h - 80, 80, 80, 15), new ClickArea(w - 160, h - 160, 160, 160, 5),
			new ClickArea(0, 0, 100, 60, 16), new ClickArea(w - 100, 0, 100, 60, 17),
		};
	}

	public void resume() {
		suspended = false;
		display.setCurrent(this);
		if (thread == null) {
			lastTime = System.currentTimeMillis();
			thread = new Thread(this);
			thread.start();
		}
	}

	public void pause() {
		suspended = true;
	}

	protected void hideNotify() {
		suspended = true;
	}

	protected void showNotify() {
		suspended = false;
		lastTime = System.currentTimeMillis();
	}

	public void run() {
		while (exitLevel != -1) {
			long start = System.currentTimeMillis();
			if (!suspended) {
				stepFrame((int) (start - lastTime));
				repaint();
				serviceRepaints();
			}
			lastTime = start;
			long wait = FRAME_MS - (System.currentTimeMillis() - start);
			try {
				Thread.sleep(wait > 1 ? wait : 1);
			} catch (InterruptedException e) {
				break;
			}
		}
		thread = null;
		midlet.notifyDestroyed();
	}

	/** One frame of play, dt milliseconds after the last one. */
	static void stepFrame(int dt) {
		latchKeys();
		frameDelta = dt < 1 ? 1 : (dt > MAX_FRAME_MS ? MAX_FRAME_MS : dt);
		holdFrameCount1 = (frameDelta << GameConstants.shift) / 1000;
		ticksPerSecond = 1000 / frameDelta;
		frameCounter++;
	}

	protected void paint(Graphics g) {
		screenGraphics = g;
		g.setColor(0);
		g.fillRect(0, 0, ScreenSize.screenWidth, ScreenSize.screenHeight);
	}
}
