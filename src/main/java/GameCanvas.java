import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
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
	public static int frameSeconds;
	public static int ticksPerSecond;
	public static int frameCounter;

	/** Frames are spaced FRAME_MS apart; one frame counts from MIN_FRAME_MS to MAX_FRAME_MS. */
	static final int FRAME_MS = 33;
	static final int MIN_FRAME_MS = 20;
	static final int MAX_FRAME_MS = 66;

	private Thread thread;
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
			// Rounded to nearest: SIN[64] = 256 and SIN[32] = 181 (sin 45° * 256 = 181.02).
			SIN[i] = (int) Math.floor(Math.sin(i * Math.PI / 128) * 256 + 0.5);
		}
	}

	/**
	 * The arithmetic shift rounds toward minus infinity: toPixel(-1) is -1, not 0.
	 */
	public static int toPixel(int v) {
		return v >> GameConstants.shift;
	}

	public static int multiplyFixed(int a, int b) {
		// The long product holds values past int range: 51200 * 51200 (200.0 * 200.0) overflows an
		// int but gives 10240000 (40000.0) here.
		return (int) (((long) a * b) >> GameConstants.shift);
	}

	public static int divideFixed(int a, int b) {
		// Example: divideFixed(256, 512) = 128, that is 0.5. A b of 0 throws ArithmeticException.
		return (int) (((long) a << GameConstants.shift) / b);
	}

	/**
	 * The x part of a unit vector at angle a, where 0 is +x and 64 is +y: cos(a) * 256. The y part
	 * is cosFixed(angleQuarter - a).
	 */
	public static int cosFixed(int a) {
		// cos a = sin(a + 64). The mask wraps any int angle, so -1 reads SIN[63].
		return SIN[(a + angleQuarter) & 255];
	}

	public static int tanFixed(int a) {
		int cos = SIN[(angleQuarter - a) & 255];
		if (cos == 0) {
			// At 64 and 192 the cosine is 0, and the result saturates by the sign of the sine.
			return SIN[a & 255] > 0 ? Integer.MAX_VALUE : Integer.MIN_VALUE;
		}
		// The result is 8.8: tanFixed(32) = (181 << 8) / 181 = 256, that is 1.0.
		return (SIN[a & 255] << 8) / cos;
	}

	/** The angle of (dx, dy): 0 along +dx, 64 along +dy, in 0..255. */
	public static int atan2Fixed(int dx, int dy) {
		// In long, so that Math.abs(Integer.MIN_VALUE) comes out positive.
		long ax = Math.abs((long) dx);
		long ay = Math.abs((long) dy);
		// Folds to 0..32 by the smaller side over the larger, mirrored about 45° for steep
		// vectors. The steps below mirror the result into the other quadrants. Example: (-1, 0)
		// gives 128 and (0, -1) gives 192.
		int a = ax >= ay ? octantAngle(ay, ax) : angleQuarter - octantAngle(ax, ay);
		if (dx < 0) {
			a = angleHalf - a;
		}
		if (dy < 0) {
			a = anglePeriod - a;
		}
		// (1000, -1) folds to 0, then 256 - 0 = 256, which the mask turns back into 0.
		return a & 255;
	}

	/** The angle 0..32 whose tangent is nearest to num / den, for num <= den. */
	private static int octantAngle(long num, long den) {
		// Only (0, 0) reaches here with den 0, and its angle is 0.
		if (den == 0) {
			return 0;
		}
		// The SIN values are at most 256, so these products stay within long for any int input.
		// Since num <= den, the answer never passes 32.
		int a = 0;
		// tan(a + 1/2) lies between tan(a) and tan(a + 1); step while the ratio is past it.
		while (a < 32 && (SIN[a] * SIN[angleQuarter - a - 1] + SIN[a + 1] * SIN[angleQuarter - a]) * den
				< num * 2 * SIN[angleQuarter - a] * SIN[angleQuarter - a - 1]) {
			a++;
		}
		return a;
	}

	public static boolean sameSign(int a, int b) {
		// The XOR keeps the sign bit clear only when both signs match. 0 counts as positive, so
		// sameSign(0, -1) is false.
		return (a ^ b) >= 0;
	}

	private static final Random random = new Random();

	/** A random value from lo up to, not including, hi. */
	public static int randomRange(int lo, int hi) {
		if (hi <= lo) {
			return lo;
		}
		// The mask clears the sign bit so % never gives a negative value. An empty or reversed
		// range returns lo.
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
		// The cross products are formed in long.
		long dx1 = x2 - x1, dy1 = y2 - y1, dx2 = x4 - x3, dy2 = y4 - y3;
		long den = dx1 * dy2 - dy1 * dx2;
		// Parallel and collinear segments count as no hit, even when they overlap.
		if (den == 0) {
			return 0;
		}
		long ex = x3 - x1, ey = y3 - y1;
		long t = ex * dy2 - ey * dx2;
		long u = ex * dy1 - ey * dx1;
		// With den made positive, t / den and u / den are the fractions along each segment, and
		// both must lie in 0..1.
		if (den < 0) {
			den = -den;
			t = -t;
			u = -u;
		}
		if (t < 0 || t > den || u < 0 || u > den) {
			return 0;
		}
		// Example: (0,0)-(10,0) against (5,-5)-(5,5) gives den 100, t 50 and u 50, so the crossing
		// is (5, 0).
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
		// When several keys go down in one frame, the lowest index wins.
		for (int k = 0; k < KEY_COUNT; k++) {
			if (isKeyPressed(k)) {
				return k;
			}
		}
		return -1;
	}

	/** Takes the key events that came since the last frame into this frame's state. */
	static void latchKeys() {
		// The event thread writes keyHeld and keyHit under the same lock.
		synchronized (keyHeld) {
			for (int k = 0; k < KEY_COUNT; k++) {
				keyWasDown[k] = keyDown[k];
				// keyHit keeps a press that was released before the frame latched, so such a key
				// still reads down for one frame.
				keyDown[k] = keyHeld[k] || keyHit[k];
				keyHit[k] = false;
			}
		}
	}

	static void setKey(int k, boolean down) {
		// keyIndex gives -1 for unknown codes, and pointerReleased passes -1 when no touch is
		// down; both are ignored here.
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
		// Keypad digits always take 7-15, and the codes -6 and -7 take 16 and 17, before keyMap or
		// the game actions are asked. keyMap in turn comes before a code's game action.
		if (keyCode >= KEY_NUM1 && keyCode <= KEY_NUM9) {
			return 7 + keyCode - KEY_NUM1;
		}
		if (keyCode == -6) {
			return 16;
		}
		if (keyCode == -7) {
			return 17;
		}
		// A keyMap entry below 0 leaves the code to its game action.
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
				// The first area containing the point wins. Its key is remembered, so the release
				// clears it wherever the pointer is let go.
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
	private static javax.microedition.media.Player sound;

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
		// One buffer of SCREEN_WIDTH * 64 ints serves under both names.
		Sprite.s_rgbBuffer = s_rgbTemp = new int[SCREEN_WIDTH * 64];
		hudLeft = new Animator(sprites[60], 0, 0);
		hudRight = new Animator(sprites[60], 0, 0);
		SpriteCache.init(true, 0);
		// strings.txt: one string a line, "id text".
		java.util.Vector lines = lines(readText("/strings.txt")), byId = new java.util.Vector();
		for (int i = 0; i < lines.size(); i++) {
			String line = (String) lines.elementAt(i);
			int space = line.indexOf(' ');
			int id = Integer.parseInt(line.substring(0, space));
			// Gaps in the ids are filled with empty strings. A later line with the same id
			// replaces the earlier one.
			while (byId.size() <= id) {
				byId.addElement("");
			}
			byId.setElementAt(line.substring(space + 1), id);
		}
		lines = byId;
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
		// read returns -1 at the end of the stream.
		for (int n; (n = in.read(buffer)) > 0;) {
			bytes.write(buffer, 0, n);
		}
		in.close();
		return new String(bytes.toByteArray(), "UTF-8");
	}

	public static String getString(int id) {
		return strings[id];
	}

	/** fmt with its insertion point %0 replaced by value. */
	public static String insertValue(String fmt, String value) {
		// Only the first %0 is replaced.
		int at = fmt.indexOf("%0");
		return at < 0 ? fmt : fmt.substring(0, at) + value + fmt.substring(at + 2);
	}

	/** Draws text centred on (x, y) in font f. */
	public static void drawText(String text, int f, int x, int y, int param) {
		Sprite font = fonts[f];
		short[] lines = font.wrapText(text, SCREEN_WIDTH - 20, false);
		// lines[0] is the line count, and the block's top is half its height above y. Example: 3
		// lines of height 20 start at y - 3 * 21 / 2, that is y - 31.
		font.drawText(screenGraphics, text, lines, x, y - lines[0] * (font.getLineHeight() + 1) / 2, 0, lines[0],
				Graphics.HCENTER | Graphics.TOP, -1);
	}

	public static void getImageRGB(Image img, int[] rgb, int offset, int scan, int x, int y, int w, int h) {
		img.getRGB(rgb, offset, scan, x, y, w, h);
	}

	public static void drawImageRegion(Image img, int sx, int sy, int w, int h, int transform, int x, int y, int anchor) {
		screenGraphics.drawRegion(img, sx, sy, w, h, transform, x, y, anchor);
	}

	/** Plays sound id once from /sounds/id.wav; -1 stops the sound playing. */
	public static void playSoundOnce(int id) {
		playSound(0, id, false);
	}

	public static void playSound(int channel, int id, boolean loop) {
		try {
			// Only one sound plays at a time. Any call closes the one playing first, even when id
			// has no file.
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
			// A loop count of -1 plays until the player is closed.
			sound.setLoopCount(loop ? -1 : 1);
			sound.start();
		} catch (Exception e) {
			// A host without sound output plays nothing.
			sound = null;
		}
	}

	// ---------------------------------------------------------------- objects

	public static Player player;
	public static Enemy boss;
	/** The active camera trigger, the actor triggers test, the kind-58 markers. */
	public static Actor cameraTrigger, focusActor, struggleMarker, cameraMarker;
	/** Every actor of the level, by creation order. */
	public static Actor[] actors = new Actor[64];
	public static int actorCount;
	/** Coins picked up and enemies killed. */
	public static int coins, score;
	/** Bit i set: sprite i is in use. */
	public static long usedSprites;
	/** Ids given to actors created at run time; level records use smaller ids. */
	private static int nextId = 10000;

	/** The kinds whose code is in Enemy. */
	static boolean isEnemyKind(int type) {
		switch (type) {
		case 8: case 11: case 13: case 14: case 16: case 17: case 18: case 25: case 33: case 37: case 41: case 45: case 48:
		case 53: case 57:
			return true;
		}
		return false;
	}

	/** Creates the actor of a template record by its type, record[0], and keeps it in actors. */
	static Actor spawn(short[] record) {
		int type = record[0];
		Actor a = type == 1 ? Player.create(type, 0, record)
				: isEnemyKind(type) ? Enemy.spawn(type, 0, record) : Actor.create(type, 0, record);
		if (actorCount == actors.length) {
			// Doubled when full, so actors never gets shorter than 64 during a level.
			Actor[] more = new Actor[actorCount * 2];
			System.arraycopy(actors, 0, more, 0, actorCount);
			actors = more;
		}
		actors[actorCount++] = a;
		return a;
	}

	/** A new enabled actor of a kind with sprite spriteId at (x, y), fixed point. */
	public static Actor createObject(int kind, int spriteId, int x, int y) {
		short[] record = new short[17];
		record[0] = (short) kind;
		// Run-time ids count up from 10000, and loadLevel resets them.
		record[1] = (short) nextId++;
		// The record holds whole pixels in shorts. setPosition below sets the full 8.8 position
		// after setupAction.
		record[2] = (short) toPixel(x);
		record[3] = (short) toPixel(y);
		Actor a = spawn(record);
		a.addStateFlag(Integer.MIN_VALUE);
		a.setupAction();
		a.flags |= 0x80000000;
		a.setPosition(x, y);
		if (a.animator != null && spriteId >= 0 && spriteId < sprites.length && sprites[spriteId] != null) {
			a.animator.setSpriteSheet(sprites[spriteId]);
		}
		a.enable();
		return a;
	}

	public static Actor findActorById(int id) {
		for (int i = 0; i < actorCount; i++) {
			if (actors[i].serialId == id) {
				return actors[i];
			}
		}
		return null;
	}

	/** Drops a released run-time actor from the engine's tables. */
	public static void removeActor(Actor a) {
		a.unlinkAll();
		for (int i = 0; i < actorCount; i++) {
			if (actors[i] == a) {
				// The last actor fills the hole, so after a removal actors is no longer in
				// creation order.
				actors[i] = actors[--actorCount];
				actors[actorCount] = null;
				return;
			}
		}
	}

	/** Trigger action 0: takes object id out of the level. */
	public static void removeItem(int id) {
		Actor a = findActorById(id);
		if (a != null) {
			a.release(true);
		}
	}

	/** Enables object id; returns it, or null when there is none. */
	public static Actor activate(int id, boolean flag) {
		Actor a = findActorById(id);
		if (a != null) {
			a.enable();
		}
		return a;
	}

	/** The type-to-sprite table: column 0 is the sprite of each type, -1 for none. */
	static final byte[][] typeTable = new byte[64][1];
	static {
		// Pairs of type and sprite; the types not listed (the triggers, the platforms) have none.
		byte[] pairs = {
			1, 1, 6, 24, 7, 7, 8, 31, 9, 32, 10, 10, 11, 11, 13, 33, 14, 12, 16, 13, 17, 17, 18, 18, 19, 27,
			20, 37, 22, 22, 23, 29, 24, 30, 25, 14, 26, 42, 27, 43, 28, 27, 29, 44, 30, 45, 31, 46, 32, 47,
			33, 48, 34, 49, 35, 50, 36, 51, 37, 52, 38, 53, 39, 54, 40, 55, 41, 56, 45, 57, 48, 58, 49, 26,
			50, 8, 51, 59, 52, 24, 53, 30, 55, 30, 57, 14, 58, 24, 59, 30,
		};
		for (int i = 0; i < typeTable.length; i++) {
			typeTable[i][0] = -1;
		}
		for (int i = 0; i < pairs.length; i += 2) {
			// Types not listed keep -1. Every listed type must be below 64.
			typeTable[pairs[i]][0] = pairs[i + 1];
		}
	}

	public static int getTableValue(int type, int column) {
		// Only column 0 exists.
		return type >= 0 && type < typeTable.length ? typeTable[type][column] : -1;
	}

	/** Makes a the controlled player: the one the camera follows and triggers test. */
	public static void setFocus(Actor a, boolean focus) {
		if (focus) {
			// A focus of false changes nothing, and a must be a Player.
			player = (Player) a;
			focusActor = a;
		}
	}

	// ---------------------------------------------------------------- camera and view

	/** The view's top-left corner in pixels, and where the camera is going. */
	public static int cameraX, cameraY, targetCameraX, targetCameraY;
	/** 2 normal; 4 never scrolls down (falling off the bottom of the view kills). */
	public static int cameraMode;
	/** The camera's step a frame in pixels while a type-5 trigger rides it. */
	public static int scrollStepX, scrollStepY;
	/** Look-ahead in pixels, built from the player's speed, and the camera's x speed. */
	public static int lookAheadX, lookAheadY, cameraVelX;
	/** This frame's camera move in pixels, for the actors anchored to the screen. */
	public static int cameraMoveX, cameraMoveY;
	/** The view in 8.8 pixels: left, top, right, bottom. */
	public static int[] viewBounds = new int[4];
	/** The level's edges in pixels. */
	public static int worldBottom;
	static int worldRight, worldTop;
	/** While set only effects (type 49) move: a cut-scene. */
	public static boolean blackBars;
	/** The forward-scrolling section's progress, 8.8 pixels, and its step each frame. */
	public static int distanceTravelled, travelStep;
	public static int angleOffset;
	/** Screen shake: 2 on, 0 off, set every frame by what shakes; drawn as an offset only. */
	static int shake, shakeX, shakeY;
	/** The forward-scrolling section's HUD animators. */
	public static Animator hudLeft, hudRight;
	/** The followed actor's feet sit this far below the view's top. */
	static final int FOLLOW_Y = 330;

	public static void startShake(int mode) {
		shake = mode;
	}

	public static boolean intersectsView(int[] box) {
		return isNearView(box, 0);
	}

	/** True when the box, 8.8 pixels, comes within margin pixels of the view. */
	public static boolean isNearView(int[] box, int margin) {
		int m = margin << GameConstants.shift;
		return box[2] >= viewBounds[0] - m && box[0] <= viewBounds[2] + m && box[3] >= viewBounds[1] - m
				&& box[1] <= viewBounds[3] + m;
	}

	/** The default camera goal: the focus centred, its feet FOLLOW_Y down, plus look-ahead, inside the level. */
	public static void resetCamera() {
		Actor f = focusActor != null ? focusActor : player;
		if (f == null || autoScroll) {
			return;
		}
		// In the forward-scrolling section this does nothing, so the goal stays where loadLevel
		// put it, at (0, 0).
		targetCameraX = clampCameraX(toPixel(f.posX) - SCREEN_WIDTH / 2 + lookAheadX);
		targetCameraY = clampCameraY(toPixel(f.posY) - FOLLOW_Y + lookAheadY);
	}

	static int clampCameraX(int x) {
		// The right edge is applied first, so a level narrower than the screen pins the view at 0;
		// likewise worldTop wins over worldBottom. Example: with worldRight 1000 and a screen 480
		// wide, x stays in 0..520.
		if (x > worldRight - SCREEN_WIDTH) {
			x = worldRight - SCREEN_WIDTH;
		}
		return x < 0 ? 0 : x;
	}

	static int clampCameraY(int y) {
		if (y > worldBottom - SCREEN_HEIGHT) {
			y = worldBottom - SCREEN_HEIGHT;
		}
		return y < worldTop ? worldTop : y;
	}

	/** At a level's start: no trigger, mode 2, the camera on its goal at once. */
	static void initCamera() {
		cameraMode = 2;
		shake = 0;
		scrollStepX = scrollStepY = lookAheadX = lookAheadY = cameraMoveX = cameraMoveY = 0;
		resetCamera();
		cameraX = targetCameraX;
		cameraY = targetCameraY;
		updateViewBounds();
	}

	/** Once a frame after the actors: moves the camera toward its goal, then the screen-anchored actors with it. */
	static void updateCamera() {
		int oldX = cameraX, oldY = cameraY;
		Actor t = cameraTrigger;
		int type = t != null ? t.attributes[8] : -1;
		// Any other trigger, or none, ends a ride and unlocks the player.
		if (type != 5 && type != 6) {
			// A lock that its trigger left behind.
			scrollStepX = scrollStepY = 0;
			if (player != null) {
				player.cameraLocked = false;
				player.scrollDelay = 0;
			}
		}
		if (!autoScroll) {
			if (type == 5 && player.cameraLocked) {
				// The ride: the camera and its goal move together by the trigger's step.
				cameraX = targetCameraX += scrollStepX;
				cameraY = targetCameraY += scrollStepY;
			} else {
				if (t == null || type == 5) {
					resetCamera();
				} else if (type == 6) {
					// The forced scroll owns the goal's x.
					int goalX = targetCameraX;
					resetCamera();
					targetCameraX = goalX;
				}
				// In mode 4 the goal may go up (smaller y) but never down.
				if (cameraMode == 4 && targetCameraY > cameraY) {
					targetCameraY = cameraY;
				}
				// At most 1000 pixels a second.
				cameraX += easeStep(targetCameraX - cameraX, frameDelta);
				cameraY += easeStep(targetCameraY - cameraY, frameDelta);
				// Clamped only with no trigger, so a trigger may take the view past the level's
				// edges.
				if (t == null) {
					cameraX = clampCameraX(cameraX);
					cameraY = clampCameraY(cameraY);
				}
			}
		}
		// Measured after every move above, so moveAllByOffset shifts the screen-anchored actors by
		// the camera's whole move this frame.
		cameraMoveX = cameraX - oldX;
		cameraMoveY = cameraY - oldY;
		Actor.moveAllByOffset();
		updateViewBounds();
		// x flips sign every frame and y every two frames, with y one pixel further out: shake 2
		// gives ±2 and ±3.
		shakeX = shake == 0 ? 0 : ((frameCounter & 1) != 0 ? shake : -shake);
		shakeY = shake == 0 ? 0 : ((frameCounter & 2) != 0 ? shake + 1 : -shake - 1);
	}

	/** A quarter of the gap, at least 1 and at most cap pixels. */
	private static int easeStep(int gap, int cap) {
		// Division rounds toward 0, and the minimum of 1 keeps gaps of 1 to 3 closing. Examples
		// with cap 33: a gap of 10 gives 2, a gap of 3 gives 1, and a gap of 400 gives 33.
		int step = gap / 4;
		if (step == 0 && gap != 0) {
			step = gap > 0 ? 1 : -1;
		}
		return step > cap ? cap : (step < -cap ? -cap : step);
	}

	static void updateViewBounds() {
		viewBounds[0] = cameraX << GameConstants.shift;
		viewBounds[1] = cameraY << GameConstants.shift;
		viewBounds[2] = (cameraX + SCREEN_WIDTH) << GameConstants.shift;
		viewBounds[3] = (cameraY + SCREEN_HEIGHT) << GameConstants.shift;
	}

	// ---------------------------------------------------------------- level geometry

	/** Platform shapes by attributes[7]: x, y pairs in 8.8 pixels, each segment's angle, the shape's flags. */
	public static int[][] shapePoints = new int[0][];
	public static int[][] shapeAngles = new int[0][];
	public static int[] shapeFlags = new int[0];
	/** Flight patterns: x, y pixel offsets from the camera. */
	public static int[][] flightPaths = new int[0][];
	/** The action tables: rows of {action, animation, time limit, speed, next action}. */
	public static short[][][] actionTables = ActionTable.tables;

	// ---------------------------------------------------------------- paths: ropes and bridges actors ride

	// A node is one rideable line: pathNodes record (stride NODE) +0 cell (index into nodeCells),
	// +1 first point (pathPoints), +2 point count, +3 type (3: no attacks on it), +4 flags,
	// +5 state (0 ready, 1 given way), +6 dip px, +8 length px, +9 the marker slot it gives way
	// at (-1: any move), +10/+11 its left and right end slots. A slot is an entry of a node's list
	// (pathSlots, stride SLOT): +0 node, +1 left and +2 right neighbour (-1 none), +3 gap = 8.8
	// pixels along the path from the +1 neighbour, +4/+5 x/y 8.8 from the cell, +6 role, +7 next
	// free slot, +8 and +9 sums of the rider's moves this frame.
	static final int SLOT = 10, NODE = 12, RESET_MS = 3000;
	static final int ROLE_FREE = 0, ROLE_ANCHOR = 1, ROLE_MARKER = 2, ROLE_RIDER = 3;
	static final int FLAG_TRANSITIONAL = 1, FLAG_FRAGILE = 2, FLAG_HANG = 4;
	public static int[] pathSlots = new int[SLOT];
	public static short[] pathNodes = new short[NODE];
	public static short[] nodeCells = new short[0];
	/** x, y pixel pairs from each node's cell. */
	static short[] pathPoints = new short[0];
	static Actor[] slotOwner = new Actor[1];
	static int[] nodeTimer = new int[1];
	static int firstFree = -1, ptX, ptY;
	private static final int[] riderArc = new int[8];

	/**
	 * Builds the nodes from "type flags cellX cellY dip marker x0 y0 x1 y1 ..." rows (pixels;
	 * marker: pixels along the path, or -1) with room for riderSlots riders. Record 0 of
	 * pathSlots and of pathNodes is never used.
	 */
	static void loadPaths(java.util.Vector rows, int riderSlots) {
		// Offset 0 is held back as one slot record. Each node adds two anchor slots, plus one
		// marker slot when its marker is not negative, and all riders share riderSlots more.
		// Example: two rows, one with a marker, give 1 + 2 + 3 = 6 fixed slots.
		int points = 0, fixed = 1;
		for (int i = 0; i < rows.size(); i++) {
			int[] v = (int[]) rows.elementAt(i);
			points += v.length - 6;
			fixed += v[5] >= 0 ? 3 : 2;
		}
		int n = rows.size(), slot = SLOT, pt = 0;
		short[] f = pathNodes = new short[(n + 1) * NODE];
		nodeCells = new short[n * 2];
		pathPoints = new short[points];
		pathSlots = new int[(fixed + riderSlots) * SLOT];
		slotOwner = new Actor[fixed + riderSlots];
		nodeTimer = new int[n + 1];
		for (int i = 0; i < n; i++) {
			int[] v = (int[]) rows.elementAt(i);
			int node = (i + 1) * NODE, len = 0, left = slot, right = slot + SLOT;
			nodeCells[i * 2] = (short) v[2];
			nodeCells[i * 2 + 1] = (short) v[3];
			f[node] = (short) (i * 2);
			f[node + 1] = (short) pt;
			f[node + 2] = (short) ((v.length - 6) / 2);
			f[node + 3] = (short) v[0];
			f[node + 4] = (short) v[1];
			f[node + 6] = (short) v[4];
			for (int k = 6; k < v.length; k++) {
				pathPoints[pt++] = (short) v[k];
			}
			for (int k = 8; k < v.length; k += 2) {
				len += segLength(v[k] - v[k - 2], v[k + 1] - v[k - 1]);
			}
			f[node + 8] = (short) len;
			initSlot(left, node, -1, right, 0, ROLE_ANCHOR);
			initSlot(right, node, left, -1, len << GameConstants.shift, ROLE_ANCHOR);
			f[node + 10] = (short) left;
			f[node + 11] = (short) right;
			slot += 2 * SLOT;
			// The left end can never be passed, so it stands for "no marker"; -1 gives way at once.
			f[node + 9] = (short) ((v[1] & FLAG_FRAGILE) != 0 ? -1 : left);
			if (v[5] >= 0) {
				initSlot(slot, node, -1, -1, 0, ROLE_MARKER);
				link(node, slot, v[5] << GameConstants.shift);
				f[node + 9] = (short) slot;
				slot += SLOT;
			}
			layoutNode(node);
		}
		firstFree = -1;
		// Built from the top down, so firstFree is the lowest free slot. Freed slots go back on
		// its front.
		for (int s = pathSlots.length - SLOT; s >= slot; s -= SLOT) {
			pathSlots[s + 7] = firstFree;
			firstFree = s;
		}
	}

	static int segLength(int dx, int dy) {
		return (int) Math.sqrt((double) dx * dx + (double) dy * dy);
	}

	static void initSlot(int s, int node, int left, int right, int gap, int role) {
		int[] t = pathSlots;
		t[s] = node;
		t[s + 1] = left;
		t[s + 2] = right;
		t[s + 3] = gap;
		t[s + 4] = t[s + 5] = t[s + 7] = t[s + 8] = t[s + 9] = 0;
		t[s + 6] = role;
	}

	/** Puts slot into its node's list at arc, 8.8 pixels from the left end. */
	static void link(int node, int slot, int arc) {
		int[] t = pathSlots;
		int e = pathNodes[node + 10], pos = 0, n;
		// Walks from the left anchor, summing gaps, but stops before the right anchor, whose right
		// link is -1. The strict < puts a new slot to the left of an entry at the same arc.
		while (t[(n = t[e + 2]) + 2] >= 0 && pos + t[n + 3] < arc) {
			pos += t[n + 3];
			e = n;
		}
		// The clamp keeps the gaps summing to the node's length. An arc below 0 lands just after
		// the left anchor, and one past the end lands just before the right anchor. Example:
		// length 100 px, marker at 40 px: the marker's gap is 10240 and the right anchor keeps
		// 15360.
		int gap = arc - pos < 0 ? 0 : (arc - pos > t[n + 3] ? t[n + 3] : arc - pos);
		t[slot] = node;
		t[slot + 1] = e;
		t[slot + 2] = n;
		t[slot + 3] = gap;
		t[n + 3] -= gap;
		t[e + 2] = slot;
		t[n + 1] = slot;
	}

	/** Takes slot out of its list; the right neighbour's gap takes in its gap. */
	static void unlink(int slot) {
		int[] t = pathSlots;
		int l = t[slot + 1], r = t[slot + 2];
		if (l >= 0 && r >= 0) {
			// The right neighbour takes in the gap, so the gaps still sum to the length. A slot
			// already out of its list only has its fields cleared again.
			t[r + 3] += t[slot + 3];
			t[l + 2] = r;
			t[r + 1] = l;
		}
		t[slot + 1] = t[slot + 2] = -1;
		t[slot + 3] = 0;
	}

	/** Frees a rider's slot; the caller then clears its indices. */
	public static void freeNode(int slot) {
		// Anchors, markers and free slots are left as they are.
		if (slot < SLOT || slot >= pathSlots.length || pathSlots[slot + 6] != ROLE_RIDER) {
			return;
		}
		unlink(slot);
		pathSlots[slot + 6] = ROLE_FREE;
		pathSlots[slot + 7] = firstFree;
		firstFree = slot;
		slotOwner[slot / SLOT] = null;
	}

	/** True when passing the node's marker makes it give way. */
	public static boolean isTransitional(int node) {
		return (pathNodes[node + 4] & FLAG_TRANSITIONAL) != 0 && pathNodes[node + 5] == 0;
	}

	/**
	 * The node gives way: its riders are let go (active false, no neighbours) but keep slot and
	 * nodeLink, which the rider's own update still reads, until releaseDetached next frame. It
	 * comes back after RESET_MS.
	 */
	public static void giveWay(int node, int link, int dir) {
		int[] t = pathSlots;
		// next is read first because unlink clears the slot's links. The walk stops at the right
		// anchor, so the anchors and the marker stay linked.
		for (int e = t[pathNodes[node + 10] + 2], next; e >= 0 && t[e + 2] >= 0; e = next) {
			next = t[e + 2];
			if (t[e + 6] == ROLE_RIDER) {
				unlink(e);
				if (slotOwner[e / SLOT] != null) {
					// slotOwner stays set, so releaseDetached finds this actor next frame by its
					// active being false.
					slotOwner[e / SLOT].active = false;
				}
			}
		}
		pathNodes[node + 5] = 1;
		nodeTimer[node / NODE] = RESET_MS;
	}

	/** First thing each frame: frees the slots giveWay let go, and counts down given-way nodes. */
	static void releaseDetached() {
		for (int i = 1; i < slotOwner.length; i++) {
			Actor a = slotOwner[i];
			if (a != null && !a.active) {
				freeNode(i * SLOT);
				// By then the actor may sit in another slot; only a link to this slot is cleared.
				if (a.nodeLink == i * SLOT) {
					a.nodeLink = -1;
					a.nodeIndex = -1;
				}
			}
		}
		for (int node = NODE; node < pathNodes.length; node += NODE) {
			// RESET_MS is about 91 frames of 33 ms. Until it runs out, catchRiders skips the node
			// and drawLevel leaves it out.
			if (pathNodes[node + 5] != 0 && (nodeTimer[node / NODE] -= frameDelta) <= 0) {
				pathNodes[node + 5] = 0;
			}
		}
	}

	/** Hangs actor a on the node at arc and starts it in action (0 stand, 123 hang). */
	static boolean attach(Actor a, int node, int arc, int action) {
		int s = firstFree;
		// With no free slot nothing attaches. loadLevel gives 4 rider slots, shared by every node
		// of the level.
		if (s < 0) {
			return false;
		}
		firstFree = pathSlots[s + 7];
		initSlot(s, node, -1, -1, 0, ROLE_RIDER);
		link(node, s, arc);
		slotOwner[s / SLOT] = a;
		a.nodeLink = s;
		a.nodeIndex = node;
		a.active = true;
		// The node is laid out before the action starts, so the new slot already holds its point
		// on the line.
		layoutNode(node);
		a.executeAction(action);
		a.updatePosition();
		return true;
	}

	/**
	 * After the actors move: a falling actor whose feet, or a jumping actor whose hands on a
	 * hanging node, crossed a ready node's line since prevY gets on it.
	 */
	static void catchRiders(Actor a, int prevY) {
		if (a == null || a.active || a.nodeLink >= 0 || (a.state != 2 && a.state != 3)) {
			return;
		}
		for (int node = NODE; node < pathNodes.length; node += NODE) {
			if (pathNodes[node + 5] != 0) {
				continue;
			}
			boolean hang = (pathNodes[node + 4] & FLAG_HANG) != 0;
			// On a hanging node the hands, hangHeight above the feet, are tested instead of the
			// feet.
			int y0 = hang ? prevY - Tuning.hangHeight : prevY, y1 = hang ? a.posY - Tuning.hangHeight : a.posY;
			// arcAtX must run before the test below, because it is what sets ptY.
			int arc = arcAtX(node, a.posX);
			// A hanging node catches only while rising (velY < 0, with y growing down); any other
			// node catches only while not rising.
			if (arc < 0 || (hang ? a.velY >= 0 : a.velY < 0)) {
				continue;
			}
			// The band is 512, that is 2 pixels on each side of the line. The first ready node
			// that matches wins.
			if (hang ? y0 >= ptY - 512 && y1 <= ptY + 512 : y0 <= ptY + 512 && y1 >= ptY - 512) {
				attach(a, node, arc, hang ? 123 : 0);
				return;
			}
		}
	}

	/** The arc (8.8) of the node's point at world x (8.8), or -1; that point's world y goes to ptY. */
	static int arcAtX(int node, int x) {
		// pathNodes[node] is the cell's offset into nodeCells (i * 2), so cell + 1 is its y. x
		// becomes whole pixels from the cell.
		int cell = pathNodes[node], p = pathNodes[node + 1], end = p + 2 * pathNodes[node + 2] - 2, arc = 0;
		x = (x >> GameConstants.shift) - nodeCells[cell];
		for (; p < end; p += 2) {
			int x0 = pathPoints[p], y0 = pathPoints[p + 1], dx = pathPoints[p + 2] - x0, dy = pathPoints[p + 3] - y0;
			int len = segLength(dx, dy), u = dx > 0 ? x - x0 : x0 - x;
			// Vertical segments never match. The first segment spanning x wins, so a line that
			// doubles back gives its earliest crossing.
			if (dx != 0 && u >= 0 && u <= (dx > 0 ? dx : -dx)) {
				// + binds tighter than <<, so the cell's y and y0 are added before the shift, and
				// ptY comes out in world 8.8, unlike pointAt's cell-relative point. Example: for a
				// segment (0,0)-(100,50) with x 40 px from the cell, the point is 20 px down. The
				// arc is 111 * 256 * 40 / 100 = 11366, with the segment length truncated to 111.
				ptY = (nodeCells[cell + 1] + y0 << GameConstants.shift) + (int) ((long) (dy << GameConstants.shift) * (x - x0) / dx);
				return arc + (int) ((long) (len << GameConstants.shift) * (x - x0) / dx);
			}
			arc += len << GameConstants.shift;
		}
		return -1;
	}

	/** The node's point at arc (8.8) into ptX, ptY (8.8, from the cell). */
	static void pointAt(int node, int arc) {
		int p = pathNodes[node + 1], end = p + 2 * pathNodes[node + 2] - 2;
		ptX = pathPoints[p] << GameConstants.shift;
		ptY = pathPoints[p + 1] << GameConstants.shift;
		for (; p < end; p += 2) {
			int dx = pathPoints[p + 2] - pathPoints[p], dy = pathPoints[p + 3] - pathPoints[p + 1];
			int len = segLength(dx, dy) << GameConstants.shift;
			// Past the last segment the arc is clamped, so the point stops at the line's end.
			if (arc <= len || p + 2 >= end) {
				if (arc > len) {
					arc = len;
				}
				if (len > 0) {
					ptX += (int) ((long) (dx << GameConstants.shift) * arc / len);
					ptY += (int) ((long) (dy << GameConstants.shift) * arc / len);
				}
				return;
			}
			arc -= len;
			ptX += dx << GameConstants.shift;
			ptY += dy << GameConstants.shift;
		}
	}

	/** Places each entry of the node on the line; each rider pulls it down by dip pixels. */
	static void layoutNode(int node) {
		int[] t = pathSlots;
		int riders = 0, arc = 0, len = pathNodes[node + 8] << GameConstants.shift, dip = pathNodes[node + 6] << GameConstants.shift;
		for (int e = pathNodes[node + 10]; e >= 0; e = t[e + 2]) {
			arc += t[e + 3];
			// Only the first 8 riders, riderArc's size, pull the line down.
			if (t[e + 6] == ROLE_RIDER && riders < riderArc.length) {
				riderArc[riders++] = arc;
			}
		}
		arc = 0;
		for (int e = pathNodes[node + 10]; e >= 0; e = t[e + 2]) {
			arc += t[e + 3];
			pointAt(node, arc);
			int sag = 0;
			for (int r = 0; r < riders; r++) {
				int ra = riderArc[r];
				// Each rider pulls the line into a triangle with its corners at the two ends, and
				// the deepest pull wins. Example: length 100 px, dip 8, a rider at 25 px. An entry
				// at 10 px sags 3.2 px, and one at 60 px sags 8 * 40 / 75, about 4.3 px. The ends
				// never sag, and the zero checks keep a rider at an end from dividing by 0.
				long d = arc <= ra ? (ra == 0 ? 0 : (long) dip * arc / ra) : (len == ra ? 0 : (long) dip * (len - arc) / (len - ra));
				if (d > sag) {
					sag = (int) d;
				}
			}
			t[e + 4] = ptX;
			// Cell-relative 8.8; drawLevel adds the cell and the camera.
			t[e + 5] = ptY + sag;
		}
	}

	/** After the actors, every frame: lays out the nodes and clears the riders' move sums. */
	static void layoutPaths() {
		for (int node = NODE; node < pathNodes.length; node += NODE) {
			layoutNode(node);
		}
		// Cleared after layout, so each frame's move sums start at 0.
		for (int s = SLOT; s < pathSlots.length; s += SLOT) {
			pathSlots[s + 8] = pathSlots[s + 9] = 0;
		}
	}

	// ---------------------------------------------------------------- the follower group (type 29)

	/** Each group: its followers' sprite, positions (8.8) and whether the player has claimed it. */
	static Sprite groupSprite;
	static int[] groupX = new int[0], groupY = new int[0];
	static boolean[] groupClaimed = new boolean[0];
	static int groupSize;

	/** Makes a group of n followers standing at the template's position; returns its handle. */
	public static int spawnFollowers(short[] template, int n) {
		int g = groupClaimed.length;
		int[] x = new int[(g + 1) * n], y = new int[(g + 1) * n];
		System.arraycopy(groupX, 0, x, 0, groupX.length);
		System.arraycopy(groupY, 0, y, 0, groupY.length);
		boolean[] c = new boolean[g + 1];
		System.arraycopy(groupClaimed, 0, c, 0, g);
		groupX = x;
		groupY = y;
		groupClaimed = c;
		groupSize = n;
		for (int i = 0; i < n; i++) {
			// Groups lie back to back, n entries each, with group g starting at g * n. Followers
			// stand 24 px apart to the left: for n 3, at x, x - 24 and x - 48.
			groupX[g * n + i] = (template[2] - i * 24) << GameConstants.shift;
			groupY[g * n + i] = template[3] << GameConstants.shift;
		}
		groupSprite = getTableValue(29, 0) >= 0 ? sprites[getTableValue(29, 0)] : null;
		return g;
	}

	/** The group starts following the player. */
	public static void claimFollowers(int group) {
		if (group >= 0 && group < groupClaimed.length) {
			groupClaimed[group] = true;
		}
	}

	/** Each claimed follower closes a fifth of its gap to the one ahead of it, the first to the player. */
	public static void moveFollowers() {
		for (int g = 0; g < groupClaimed.length; g++) {
			if (!groupClaimed[g] || player == null) {
				continue;
			}
			int leadX = player.posX, leadY = player.posY;
			for (int i = g * groupSize; i < (g + 1) * groupSize; i++) {
				// The goal sits 32 px to the right of the one ahead while the player is flipped,
				// and 32 px to the left otherwise.
				int goalX = leadX + (player.isFlipped() ? 32 : -32) * 256;
				// Integer division stops the approach within 4 units of the goal, and the step is
				// per frame, not per ms. Example: a follower 25600 (100 px) away closes 5120 on
				// the first frame.
				groupX[i] += (goalX - groupX[i]) / 5;
				groupY[i] += (leadY - groupY[i]) / 5;
				leadX = groupX[i];
				leadY = groupY[i];
			}
		}
	}

	/** Draws every follower, with the camera at (x, y) pixels. */
	public static void drawFollowers(int x, int y) {
		if (groupSprite == null) {
			return;
		}
		// Every group is drawn, claimed or not.
		for (int i = 0; i < groupX.length; i++) {
			groupSprite.paint(screenGraphics, 0, toPixel(groupX[i]) - x, toPixel(groupY[i]) - y, 0, 0, 0);
		}
	}

	/** Called after carried actors change hands; paint rebuilds the draw list every frame, so nothing is left to do. */
	public static void updateSprites() {
	}

	// ---------------------------------------------------------------- states and levels

	public static int currentLevel;
	/** The difficulty, 1 or 2. */
	public static int difficulty = 1;
	/**
	 * 7 while playing, 27 while a dialog shows, 17 while a life lost offers to continue or ends the
	 * game; 16 and 20 are requests (see stepGame).
	 */
	public static int gameState;
	public static int gameMode;
	/** paused: the host has paused the game (pauseApp, hideNotify) and the loop stands still. */
	public static boolean paused, stageCleared, victoryDone, frozen, finished, hasContinued;
	public static boolean promptVisible, promptAccepted, bossDefeated;
	public static boolean cheatEnabled, showDebugInfo;
	public static int keptWeapon, dialogId, dialogOpen, levelFrames, stepMillis;
	/** The state requested for the next frame, -1 for none. */
	static int nextState = -1;
	/** The first level, the level after this one, and the entrance to start the next one at. */
	static final int FIRST_LEVEL = 0;
	static int nextLevel, entrance = -1;
	/** The player's start in this level by entrance number: x, y pixel pairs. */
	static int[] entrances = new int[0];

	public static void queueState(int state) {
		// There is one slot, so the last request in a frame wins.
		nextState = state;
	}

	/** The level to go to when this one ends. */
	public static void setLevel(int level) {
		nextLevel = level;
		queueState(20);
	}

	/** Where the player starts in the next level. */
	public static void setEntrance(int n) {
		entrance = n;
	}

	/** A trigger turns the player to a heading in degrees. */
	public static void setHeading(int degrees) {
		if (player != null) {
			player.setHeading(degrees);
		}
	}

	/** The boss is beaten: the player strikes its victory pose, then the level ends. */
	public static void finishStage() {
		stageCleared = true;
	}

	/** An enemy of a kind was hit and lives on. */
	public static void onEnemyHurt(int kind) {
		playSoundOnce(36);
	}

	/** The keypad 1 3 1 3 (key indices 7 9 7 9) entered in a row skips the level. */
	private static final int[] cheat = {7, 9, 7, 9};
	private static int cheatAt;

	public static boolean checkCheatCodes() {
		int k = firstPressedKey();
		if (k < 0) {
			return false;
		}
		// A wrong key that is also the code's first key starts a new try at 1, so 7 7 9 7 9 still
		// matches. Only the lowest pressed key of each frame counts.
		cheatAt = k == cheat[cheatAt] ? cheatAt + 1 : (k == cheat[0] ? 1 : 0);
		if (cheatAt == cheat.length) {
			cheatAt = 0;
			return true;
		}
		return false;
	}

	/** Item boxes opened, by id; each gives the reward in its record's attributes[11]. */
	static java.util.Vector openedBoxes = new java.util.Vector();

	/**
	 * An item box opened: it stays open, and gives its reward: 0 spread, 1 rapid, 2 laser level,
	 * 3 shield level, 4 a grenade.
	 */
	public static void openItemBox(int id) {
		// The id is added even when no actor has it, and again on every call.
		openedBoxes.addElement(new Integer(id));
		Actor box = findActorById(id);
		switch (box == null || box.attributes.length < 12 ? -1 : box.attributes[11]) {
		case 0:
			// Spread, rapid and laser stop at 2. Shield has no cap and sets maxHp: level 2 gives
			// 160.
			Player.spreadLevel = Math.min(Player.spreadLevel + 1, 2);
			break;
		case 1:
			Player.rapidLevel = Math.min(Player.rapidLevel + 1, 2);
			break;
		case 2:
			Player.laserLevel = Math.min(Player.laserLevel + 1, 2);
			break;
		case 3:
			Player.shieldLevel++;
			player.maxHp = 100 + Player.shieldLevel * 30;
			break;
		case 4:
			Player.grenades++;
			break;
		}
	}

	/**
	 * Loads a level from /levels/N.txt, one item a line (pixels, # comments):
	 * <pre>
	 * level right top bottom next     the level's edges and the level after it
	 * autoscroll step                 a forward-scrolling section: distanceTravelled grows by step (8.8) a frame
	 * shape n flags x0 y0 x1 y1 ...   platform shape n, relative to its kind-2 actor
	 * path type flags x y dip marker x0 y0 ...   a rope or bridge (see loadPaths)
	 * flight n x0 y0 x1 y1 ...        flight pattern n, offsets from the camera
	 * entrance n x y                  where the player starts when it comes in by entrance n
	 * a type id x y flags extra anim p7 ... p16   an actor record
	 * </pre>
	 * Actors start enabled, but those that a kind-4 trigger enables (action 1 or 2) later, and all
	 * of them when their saved states will say which are (enable false).
	 */
	static void loadLevel(int level, boolean enable) throws java.io.IOException {
		Actor.runAllLayers();
		actors = new Actor[64];
		actorCount = 0;
		nextId = 10000;
		player = null;
		boss = null;
		cameraTrigger = focusActor = struggleMarker = cameraMarker = null;
		bossDefeated = stageCleared = victoryDone = promptVisible = promptAccepted = blackBars = false;
		Actor.victoryPending = false;
		creditsText = null;
		Enemy.pathCount = 0;
		groupX = groupY = new int[0];
		groupClaimed = new boolean[0];
		currentLevel = level;
		autoScroll = false;
		// The forward-scrolling section's view stays at (0, 0): resetCamera does not move it.
		distanceTravelled = travelStep = targetCameraX = targetCameraY = 0;
		String text = readText("/levels/" + level + ".txt");
		java.util.Vector records = new java.util.Vector(), shapes = new java.util.Vector(), paths = new java.util.Vector();
		java.util.Vector flights = new java.util.Vector();
		entrances = new int[0];
		int shapeCount = 0, flightCount = 0;
		java.util.Vector lines = lines(text);
		for (int li = 0; li < lines.size(); li++) {
			String line = (String) lines.elementAt(li);
			int space = line.indexOf(' ');
			if (space < 0) {
				continue;
			}
			String key = line.substring(0, space);
			int[] v = parseInts(line.substring(space + 1));
			if (key.equals("level")) {
				worldRight = v[0];
				worldTop = v[1];
				worldBottom = v[2];
				nextLevel = v[3];
			} else if (key.equals("autoscroll")) {
				autoScroll = true;
				travelStep = v[0];
			} else if (key.equals("shape")) {
				shapes.addElement(v);
				shapeCount = Math.max(shapeCount, v[0] + 1);
			} else if (key.equals("path")) {
				paths.addElement(v);
			} else if (key.equals("flight")) {
				flights.addElement(v);
				flightCount = Math.max(flightCount, v[0] + 1);
			} else if (key.equals("entrance")) {
				// Entrance n holds x at 2n and y at 2n + 1. The array grows to fit the largest n,
				// and unset entries stay 0.
				int[] e = new int[Math.max(entrances.length, 2 * v[0] + 2)];
				System.arraycopy(entrances, 0, e, 0, entrances.length);
				e[2 * v[0]] = v[1];
				e[2 * v[0] + 1] = v[2];
				entrances = e;
			} else if (key.equals("a")) {
				// Padded to 17 shorts so the fields read below, r[13] to r[16], exist even on
				// short lines. Values are cut to 16 bits.
				short[] r = new short[Math.max(17, v.length)];
				for (int i = 0; i < v.length; i++) {
					r[i] = (short) v[i];
				}
				records.addElement(r);
			}
		}
		shapePoints = new int[shapeCount][];
		shapeAngles = new int[shapeCount][];
		shapeFlags = new int[shapeCount];
		for (int i = 0; i < shapes.size(); i++) {
			int[] v = (int[]) shapes.elementAt(i);
			int n = v[0], points = (v.length - 2) / 2;
			shapeFlags[n] = v[1];
			shapePoints[n] = new int[points * 2];
			// A one-point shape has no segments and so no angles.
			shapeAngles[n] = new int[Math.max(points - 1, 0)];
			for (int k = 0; k < points * 2; k++) {
				shapePoints[n][k] = v[k + 2] << GameConstants.shift;
			}
			for (int k = 0; k + 1 < points; k++) {
				// The angles come from whole-pixel deltas, in 0..255 as atan2Fixed gives them.
				shapeAngles[n][k] = atan2Fixed(v[2 * k + 4] - v[2 * k + 2], v[2 * k + 5] - v[2 * k + 3]);
			}
		}
		flightPaths = new int[flightCount][];
		for (int i = 0; i < flights.size(); i++) {
			int[] v = (int[]) flights.elementAt(i);
			flightPaths[v[0]] = new int[v.length - 1];
			System.arraycopy(v, 1, flightPaths[v[0]], 0, v.length - 1);
		}
		// 4 rider slots serve the whole level.
		loadPaths(paths, 4);
		// Ids that a kind-4 trigger enables later.
		java.util.Vector later = new java.util.Vector();
		for (int i = 0; i < records.size(); i++) {
			short[] r = (short[]) records.elementAt(i);
			if (r[0] == 4 && (r[16] == 1 || r[16] == 2)) {
				// A kind-4 trigger's fields 13 to 15 hold the ids it enables.
				for (int k = 13; k <= 15; k++) {
					later.addElement(new Integer(r[k]));
				}
			}
		}
		for (int i = 0; i < records.size(); i++) {
			short[] r = (short[]) records.elementAt(i);
			// An entrance replaces the player record's position only when it is set and listed in
			// this level. It is then cleared, so the next load uses the file's position unless set
			// again.
			if (r[0] == 1 && entrance >= 0 && 2 * entrance + 1 < entrances.length) {
				r[2] = (short) entrances[2 * entrance];
				r[3] = (short) entrances[2 * entrance + 1];
			}
			spawn(r);
		}
		entrance = -1;
		for (int i = 0; i < actorCount; i++) {
			actors[i].setupAction();
			if (actors[i].type == 23) {
				// Kind 23 is drawn, and its box scaled, from SpriteCache's scaled copies of its animation.
				SpriteCache.prepareSprite(29, actors[i].animator.current);
			}
		}
		for (int i = 0; i < actorCount; i++) {
			Actor a = actors[i];
			if (enable && !later.contains(new Integer(a.serialId))) {
				a.enable();
			}
			// loadGame fills openedBoxes before it loads the level, so boxes opened in a save show
			// animation 2 on loop here.
			if (a.type == 31 && openedBoxes.contains(new Integer(a.serialId)) && a.animator != null) {
				a.animator.play(2, -1);
			}
		}
		// Placed after the actors are made, so the view starts on its goal at once.
		initCamera();
	}

	/** The text's lines, trimmed, but the empty ones and the # comments. */
	static java.util.Vector lines(String text) {
		java.util.Vector out = new java.util.Vector();
		for (int start = 0, end; start < text.length(); start = end + 1) {
			end = text.indexOf('\n', start);
			if (end < 0) {
				end = text.length();
			}
			// trim also drops the '\r' of CRLF files. Only whole lines starting with # are
			// comments.
			String line = text.substring(start, end).trim();
			if (line.length() > 0 && line.charAt(0) != '#') {
				out.addElement(line);
			}
		}
		return out;
	}

	/** Numbers separated by spaces, in decimal or 0x hex. */
	static int[] parseInts(String s) {
		java.util.Vector out = new java.util.Vector();
		for (int i = 0, j; i < s.length(); i = j + 1) {
			j = s.indexOf(' ', i);
			if (j < 0) {
				j = s.length();
			}
			// Runs of spaces give no empty numbers.
			if (j > i) {
				out.addElement(s.substring(i, j));
			}
		}
		int[] v = new int[out.size()];
		for (int i = 0; i < v.length; i++) {
			String t = (String) out.elementAt(i);
			// Hex goes through long, so 0xFFFFFFFF becomes -1 instead of throwing.
			v[i] = t.startsWith("0x") ? (int) Long.parseLong(t.substring(2), 16) : Integer.parseInt(t);
		}
		return v;
	}

	/**
	 * Starts a level with the player's lives, weapon and levels kept (state 16) or anew (state 0),
	 * its actors enabled, or left for their saved states.
	 */
	static void startLevel(int level, int state) {
		startLevel(level, state, true);
	}

	static void startLevel(int level, int state, boolean enable) {
		// gameState holds the requested state (0 or 16) while the level loads, and 7 once it has
		// loaded.
		gameState = state;
		try {
			loadLevel(level, enable);
		} catch (java.io.IOException e) {
			throw new RuntimeException(e.toString());
		}
		gameState = 7;
		levelFrames = 0;
	}

	/** One frame of play, after input and timing. */
	static void stepGame() {
		levelFrames++;
		stepMillis = frameDelta;
		// Runs first, so slots given way last frame are freed only after their riders' own update
		// has read them.
		releaseDetached();
		if (player != null) {
			player.updateTouch();
		}
		// Actors set promptVisible during their update. Clearing it first keeps only this frame's
		// value.
		promptVisible = false;
		if (gameState == 27 || gameState == 17) {
			// A dialog, or a life lost: the world stands still and only animates until fire closes
			// it. After a life lost the level starts again, or after the last one a new game.
			dialogOpen = gameState == 27 ? 1 : 0;
			Actor.updateAnimators(frameDelta);
			if (isKeyPressed(5)) {
				dialogOpen = 0;
				if (gameState == 27) {
					gameState = 7;
				} else if (Player.lives > 0) {
					startLevel(currentLevel, 16);
				} else {
					newGame();
				}
			}
		} else {
			// Taken before the actors move; catchRiders tests the span from here to the new y.
			int prevY = player != null ? player.posY : 0;
			Actor.updateAll(frameDelta);
			catchRiders(player, prevY);
			// After catchRiders, so a rider caught this frame already pulls its line down.
			layoutPaths();
			if (autoScroll) {
				// The view moves forward a step a frame, and the player with it, by its own
				// velocity too (an 8.8 step a frame that the section's actors set).
				distanceTravelled += travelStep;
				if (player != null) {
					// toPixel drops the fraction every frame, so a sum under 256 adds nothing.
					// Example: a step of 512 and a velocity of 256 add 3 px a frame.
					player.scrollDepth += toPixel(travelStep + player.velocity);
				}
			}
			updateCamera();
			if (promptVisible && isKeyPressed(5)) {
				promptAccepted = true;
			}
			if (bossDefeated) {
				stageCleared = true;
			}
			// After the victory pose the level ends, unless a credits roll (kind 3/12) has begun:
			// it ends the level itself when its text has gone by.
			if (victoryDone && creditsText == null) {
				queueState(20);
			}
		}
		// Requests made during a frame run after it, even while a dialog shows.
		int state = nextState;
		nextState = -1;
		switch (state) {
		case 16:
			startLevel(currentLevel, 16);
			break;
		case 17:
			// The life is taken when the loss is applied, so the dialog's lives > 0 test counts
			// the lives left.
			Player.lives--;
			gameState = 17;
			break;
		case 20:
			// The weapon carries into the next level. With no player, the weapon kept before
			// stays.
			keptWeapon = player != null ? player.weapon : keptWeapon;
			startLevel(nextLevel, 16);
			break;
		case 27:
			gameState = 27;
			break;
		}
	}

	/** A new game: the first level, full lives, no power-ups. */
	static void newGame() {
		Player.spreadLevel = Player.rapidLevel = Player.laserLevel = Player.shieldLevel = 0;
		Player.grenades = 2;
		coins = score = keptWeapon = 0;
		openedBoxes.removeAllElements();
		startLevel(FIRST_LEVEL, 0);
	}

	// ---------------------------------------------------------------- drawing helpers

	public static int effectFlags;

	public static void setFlag(int bit, boolean on) {
		if (on) {
			// bit must be in 0..31.
			effectFlags |= 1 << bit;
		} else {
			effectFlags &= ~(1 << bit);
		}
	}

	/** A translucent ellipse in an ARGB colour. */
	public static void drawCircle(Graphics g, int x, int y, int w, int h, int argb) {
		int a = argb >>> 24;
		int[] row = new int[w];
		for (int j = 0; j < h; j++) {
			// The half-width of the ellipse at this row.
			long dy = 2 * j + 1 - h;
			int half = (int) (w * Math.sqrt(1.0 - (double) (dy * dy) / ((long) h * h)) / 2);
			for (int i = 0; i < 2 * half && i < w; i++) {
				row[i] = a << 24 | argb & 0xFFFFFF;
			}
			drawRow(g, row, x + w / 2 - half, y + j, 2 * half);
		}
	}

	/** One row of w ARGB pixels at (x, y), cut to the clip: MicroEmulator's drawRGB throws on pixels off the image. */
	static void drawRow(Graphics g, int[] row, int x, int y, int w) {
		int left = Math.max(x, g.getClipX()), right = Math.min(x + w, g.getClipX() + g.getClipWidth());
		if (right > left && y >= g.getClipY() && y < g.getClipY() + g.getClipHeight()) {
			// The offset left - x skips the part of the row that was clipped off.
			g.drawRGB(row, left - x, w, left, y, right - left, 1, true);
		}
	}

	public static void fillRect(Graphics g, int x, int y, int w, int h) {
		g.fillRect(x, y, w, h);
	}

	public static void drawRect(int x, int y, int w, int h) {
		screenGraphics.drawRect(x, y, w, h);
	}

	/** A line whose opacity runs from a0 to a1, in the colour of argb. */
	public static void drawGradientLine(Graphics g, int x0, int y0, int x1, int y1, int argb, int a0, int a1) {
		int steps = Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0));
		int[] dot = new int[1];
		for (int i = 0; i <= steps; i++) {
			// Math.max(steps, 1) keeps a one-point line from dividing by 0. Example: 255 to 0 over
			// 10 steps gives 128 at step 5.
			dot[0] = (a0 + (a1 - a0) * i / Math.max(steps, 1)) << 24 | argb & 0xFFFFFF;
			g.drawRGB(dot, 0, 1, x0 + (x1 - x0) * i / Math.max(steps, 1), y0 + (y1 - y0) * i / Math.max(steps, 1), 1, 1, true);
		}
	}

	// ---------------------------------------------------------------- credits text

	public static String creditsText;
	public static short[] creditsLines;
	public static int creditsY, creditsHeight;

	// ---------------------------------------------------------------- save data

	public static void writeInt(byte[] b, int off, int v) {
		// Big-endian: the high byte comes first.
		b[off] = (byte) (v >> 24);
		b[off + 1] = (byte) (v >> 16);
		b[off + 2] = (byte) (v >> 8);
		b[off + 3] = (byte) v;
	}

	public static int readInt(byte[] b, int off) {
		// & 255 undoes the sign extension of each byte.
		return (b[off] & 255) << 24 | (b[off + 1] & 255) << 16 | (b[off + 2] & 255) << 8 | b[off + 3] & 255;
	}

	public static void writeShort(byte[] b, int off, short v) {
		b[off] = (byte) (v >> 8);
		b[off + 1] = (byte) v;
	}

	public static short readShort(byte[] b, int off) {
		// The cast keeps the sign, so the bytes FF FF read as -1.
		return (short) ((b[off] & 255) << 8 | b[off + 1] & 255);
	}

	/**
	 * Keeps the game in the record store "GloftPRED": the level, the player's lives, coins, score,
	 * grenades, weapon and levels, the item boxes opened, then each level actor's state.
	 */
	static void saveGame() {
		// Saves only in play with a player, so a dialog or a lost life keeps the previous save.
		if (gameState != 7 || player == null) {
			return;
		}
		// The first 64 bytes hold the 11 head ints, of which 44 are used. Each actor's writeState
		// must fit in 20 bytes.
		byte[] b = new byte[64 + openedBoxes.size() * 4 + actorCount * 20];
		int[] head = {currentLevel, Player.lives, coins, score, Player.grenades, player.weapon, Player.spreadLevel,
				Player.rapidLevel, Player.laserLevel, Player.shieldLevel, openedBoxes.size()};
		int off = 0;
		// Head offsets: level 0, lives 4, coins 8, score 12, grenades 16, weapon 20, levels 24 to
		// 36, box count 40; the boxes follow from 44. loadGame reads the same offsets.
		for (int i = 0; i < head.length; i++, off += 4) {
			writeInt(b, off, head[i]);
		}
		for (int i = 0; i < openedBoxes.size(); i++, off += 4) {
			writeInt(b, off, ((Integer) openedBoxes.elementAt(i)).intValue());
		}
		for (int i = 0; i < actorCount; i++) {
			off = actors[i].writeState(b, off);
		}
		try {
			javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore("GloftPRED", true);
			// A new store's first record gets id 1, which setRecord and loadGame use after that.
			// Only the off bytes written are kept.
			if (store.getNumRecords() == 0) {
				store.addRecord(b, 0, off);
			} else {
				store.setRecord(1, b, 0, off);
			}
			store.closeRecordStore();
		} catch (Exception e) {
			// A host without storage keeps no save.
		}
	}

	/** Goes on from the saved game; false when there is none. */
	static boolean loadGame() {
		byte[] b;
		try {
			javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore("GloftPRED", true);
			b = store.getNumRecords() == 0 ? null : store.getRecord(1);
			store.closeRecordStore();
		} catch (Exception e) {
			return false;
		}
		if (b == null) {
			return false;
		}
		Player.lives = readInt(b, 4);
		coins = readInt(b, 8);
		score = readInt(b, 12);
		Player.grenades = readInt(b, 16);
		keptWeapon = readInt(b, 20);
		Player.spreadLevel = readInt(b, 24);
		Player.rapidLevel = readInt(b, 28);
		Player.laserLevel = readInt(b, 32);
		Player.shieldLevel = readInt(b, 36);
		int off = 44;
		// Filled before the level loads, because loadLevel shows opened boxes from this list.
		openedBoxes.removeAllElements();
		for (int i = readInt(b, 40); i > 0; i--, off += 4) {
			openedBoxes.addElement(new Integer(readInt(b, off)));
		}
		// The actors are left disabled, and readState gives each its saved state.
		startLevel(readInt(b, 0), 16, false);
		// States are matched by index, so they line up only while the level spawns the same actors
		// in the same order as when saved. off < b.length stops at the end of the save.
		for (int i = 0; i < actorCount && off < b.length; i++) {
			off = actors[i].readState(b, off);
		}
		return true;
	}

	/** A random angle in degrees from a to b. */
	public static int randomAngle(int a, int b) {
		// Both ends are included, in either order: randomAngle(90, 0) gives 0..90.
		return a < b ? randomRange(a, b + 1) : randomRange(b, a + 1);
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
		if (!loadGame()) {
			newGame();
		}
		int w = ScreenSize.screenWidth;
		// Example: with h 640, the pad's rows start at 400, 480 and 560.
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
		paused = false;
		if (thread == null) {
			// Only the first start shows the canvas: shown again while it is current, MicroEmulator
			// would hide it (hideNotify, so paused again) after showing it.
			display.setCurrent(this);
			// lastTime starts now, so the first frame's dt is small.
			lastTime = System.currentTimeMillis();
			thread = new Thread(this);
			thread.start();
		}
	}

	public void pause() {
		paused = true;
		saveGame();
	}

	protected void hideNotify() {
		paused = true;
	}

	protected void showNotify() {
		paused = false;
		// The time spent hidden does not count as one frame's time.
		lastTime = System.currentTimeMillis();
	}

	public void run() {
		while (exitLevel != -1) {
			long start = System.currentTimeMillis();
			if (!paused) {
				stepFrame((int) (start - lastTime));
				repaint();
				serviceRepaints();
			}
			// Set even while paused, so the first frame after a pause sees only one loop's time.
			lastTime = start;
			// Waits FRAME_MS less the frame's work, but at least 1 ms.
			long wait = FRAME_MS - (System.currentTimeMillis() - start);
			try {
				Thread.sleep(wait > 1 ? wait : 1);
			} catch (InterruptedException e) {
				break;
			}
		}
		thread = null;
		saveGame();
		midlet.notifyDestroyed();
	}

	/** One frame of play, dt milliseconds after the last one. */
	static void stepFrame(int dt) {
		latchKeys();
		// A stall counts as at most 66 ms and a quick frame as at least 20 ms. Example: 33 ms
		// gives frameSeconds 33 * 256 / 1000 = 8 and ticksPerSecond 30.
		frameDelta = dt < MIN_FRAME_MS ? MIN_FRAME_MS : (dt > MAX_FRAME_MS ? MAX_FRAME_MS : dt);
		frameSeconds = (frameDelta << GameConstants.shift) / 1000;
		ticksPerSecond = 1000 / frameDelta;
		frameCounter++;
		// gameState is 0 before the first level loads and while startLevel loads with state 0.
		if (gameState != 0) {
			stepGame();
		}
	}

	protected void paint(Graphics g) {
		screenGraphics = g;
		g.setColor(0x203048);
		g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		if (gameState == 0) {
			return;
		}
		// Shake moves the level and the actors, but not the HUD.
		g.translate(shakeX, shakeY);
		drawLevel(g);
		// The draw list holds the enabled actors, in display order.
		Actor.drainLayer(4);
		for (Actor a = Actor.actorLists[3]; a != null; a = a.nextInList[3]) {
			if ((a.flags & 0x2000000) != 0) {
				Actor.linkToList(a, 4);
			}
		}
		Actor.drawAll(0);
		g.translate(-shakeX, -shakeY);
		drawHud(g);
	}

	/** The platform shapes and the ropes, as lines. */
	static void drawLevel(Graphics g) {
		g.setColor(0xa0c070);
		for (Actor a = Actor.actorLists[3]; a != null; a = a.nextInList[3]) {
			if (a.type != 2 || a.attributes[7] >= shapePoints.length || shapePoints[a.attributes[7]] == null) {
				continue;
			}
			int[] p = shapePoints[a.attributes[7]];
			for (int k = 0; k + 3 < p.length; k += 2) {
				int x0 = toPixel(a.posX + p[k]) - cameraX, y0 = toPixel(a.posY + p[k + 1]) - cameraY;
				int x1 = toPixel(a.posX + p[k + 2]) - cameraX, y1 = toPixel(a.posY + p[k + 3]) - cameraY;
				// Three lines a pixel apart draw a 3-px-thick edge.
				for (int w = 0; w < 3; w++) {
					g.drawLine(x0, y0 + w, x1, y1 + w);
				}
			}
		}
		g.setColor(0xc08040);
		for (int node = NODE; node < pathNodes.length; node += NODE) {
			if (pathNodes[node + 5] != 0) {
				continue;
			}
			int cx = nodeCells[pathNodes[node]] - cameraX, cy = nodeCells[pathNodes[node] + 1] - cameraY;
			// Segments run between consecutive entries' laid-out points, so the riders' sag shows.
			for (int e = pathNodes[node + 10]; pathSlots[e + 2] >= 0; e = pathSlots[e + 2]) {
				int n = pathSlots[e + 2];
				g.drawLine(cx + toPixel(pathSlots[e + 4]), cy + toPixel(pathSlots[e + 5]), cx + toPixel(pathSlots[n + 4]),
						cy + toPixel(pathSlots[n + 5]));
			}
		}
	}

	/**
	 * Health, lives, coins, grenades and score; the boss's health; the exit prompt; a dialog, or the
	 * offer to continue.
	 */
	static void drawHud(Graphics g) {
		g.setFont(javax.microedition.lcdui.Font.getDefaultFont());
		if (player != null) {
			g.setColor(0x400000);
			g.fillRect(10, 10, 200, 14);
			g.setColor(0x20d020);
			// Example: hp 50 of 100 fills 100 of the 200 px. hp below 0 fills nothing, and a maxHp
			// below 1 counts as 1.
			g.fillRect(10, 10, 200 * Math.max(player.hp, 0) / Math.max(player.maxHp, 1), 14);
			g.setColor(0xffffff);
			g.drawRect(10, 10, 200, 14);
			g.drawString("x" + Player.lives + "  $" + coins + "  G" + Player.grenades + "  " + score, 220, 8,
					Graphics.LEFT | Graphics.TOP);
		}
		if (boss != null && boss.maxHealth > 0) {
			g.setColor(0x800000);
			g.fillRect(SCREEN_WIDTH - 210, 10, 200 * Math.max(boss.health, 0) / boss.maxHealth, 14);
			g.setColor(0xffffff);
			g.drawRect(SCREEN_WIDTH - 210, 10, 200, 14);
		}
		if (promptVisible) {
			// Blinks 8 frames on and 8 off.
			if ((frameCounter & 8) != 0) {
				g.setColor(0xffff00);
				g.fillTriangle(SCREEN_WIDTH / 2 - 12, 60, SCREEN_WIDTH / 2 + 12, 60, SCREEN_WIDTH / 2, 80);
			}
			drawText(getString(102), 0, SCREEN_WIDTH / 2, 100, 0);
		}
		if (autoScroll) {
			// In this section render reads each animator's alpha as a scale percent.
			hudLeft.x = 40;
			hudLeft.y = SCREEN_HEIGHT - 40;
			hudRight.x = SCREEN_WIDTH - 40;
			hudRight.y = SCREEN_HEIGHT - 40;
			hudLeft.render();
			hudRight.render();
		}
		if (gameState == 27 || gameState == 17) {
			g.setColor(0x000000);
			g.fillRect(40, SCREEN_HEIGHT - 140, SCREEN_WIDTH - 80, 100);
			g.setColor(0xffffff);
			g.drawRect(40, SCREEN_HEIGHT - 140, SCREEN_WIDTH - 80, 100);
			// A dialog shows text dialogId. After a lost life, one text shows while lives remain
			// and another after the last.
			String text = getString(gameState == 27 ? dialogId : Player.lives > 0 ? 103 : 104);
			short[] lines = fonts[0].wrapText(text, SCREEN_WIDTH - 120, false);
			fonts[0].drawText(g, text, lines, SCREEN_WIDTH / 2, SCREEN_HEIGHT - 130, 0, 4, Graphics.HCENTER | Graphics.TOP, -1);
		}
	}
}
