import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite: modules (flat-coloured rectangles), frames made of modules placed with offsets and
 * transforms, per-frame collision rectangles, animations made of frames with durations, and
 * palettes whose entry 0 is transparent. The same class serves as a font, drawing with the
 * device font.
 *
 * Data files (/sprites/N.txt, loaded by GameCanvas) hold one item a line, numbers in decimal or 0x hex:
 * <pre>
 * palette c1 c2 ...      a palette: the ARGB colours of entries 1, 2, ...
 * module w h c           a module of w x h pixels in palette entry c
 * frame m x y t ...      a frame: module m at (x, y) with transform t, four numbers a module
 * rect x y w h           a collision rectangle of the last frame
 * box x y w h            the last frame's box, where it is not its modules' extent (the player's
 *                        fire rectangle)
 * anim a f d ...         animation a: frame f shown d ms, one pair an animation frame
 * anims n f d            animations 0..n-1 that no anim line sets: frame f for d ms
 * offsets a x y ...      the offsets at which animation a's frames are drawn, one pair a frame
 * wide                   16-bit rectangle tables (sprite flag 1024)
 * # ...                  a comment
 * </pre>
 * One palette more than the file gives is added at the end, a copy of the first, as the one
 * that tintPalette tints.
 */
final class Sprite {
	/** A shared scratch buffer of ARGB pixels. */
	static int[] s_rgbBuffer = new int[800];
	/** Transform bits (1 flip x, 2 flip y, 4 rotate 90) to drawRegion transforms. */
	static final int[] transformTable = {
		javax.microedition.lcdui.game.Sprite.TRANS_NONE, javax.microedition.lcdui.game.Sprite.TRANS_MIRROR,
		javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180, javax.microedition.lcdui.game.Sprite.TRANS_ROT180,
		javax.microedition.lcdui.game.Sprite.TRANS_ROT90, javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT270,
		javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT90, javax.microedition.lcdui.game.Sprite.TRANS_ROT270,
	};

	int paletteCount;
	int[][] paletteData;
	private int palette;

	/** Module pixels as palette indices or as images; this sprite's modules are flat, so both stay null. */
	byte[] encodedData;
	int[] dataOffsets;
	int encoding, maskBits, shiftBits;
	Image[][] images;
	private short[] moduleW, moduleH;
	private byte[] moduleColor;
	/** Each frame's box from a box line as x, y, width, height, or null for its modules' extent. */
	private int[][] frameBoxes;

	byte[] partCounts;
	short[] partStarts;
	byte[] moduleIds;
	short[] partX, partY;
	byte[] partTransforms;

	int spriteFlags;
	/** Frame f's collision rectangles are rectStarts[f] .. rectStarts[f + 1] - 1, four values each. */
	short[] rectStarts;
	byte[] rectBytes;
	short[] rectShorts;
	/** Each frame's bounding box as x, y, width, height, used when it has no rectangle. */
	byte[] fallbackBytes;
	short[] fallbackShorts;

	/** Animation a's frames are frameBase[a] .. frameBase[a + 1] - 1. */
	short[] frameBase;
	byte[] frameIds;
	byte[] frameFlags;
	private short[] durations;
	private short[] offsetX, offsetY;

	private Font font;
	/** Drawing state set by the animator: percent scale and opacity (-1 for none). */
	int scale = 100;
	int alpha = -1;

	Sprite() {
		font = Font.getDefaultFont();
	}

	/** A sprite from the text of its data file. */
	Sprite(String data) {
		this();
		parse(data);
	}

	private void parse(String text) {
		Vector palettes = new Vector(), modules = new Vector(), frames = new Vector(), rects = new Vector();
		Vector anims = new Vector(), offsets = new Vector(), boxLines = new Vector();
		int[] fill = null;
		Vector lines = GameCanvas.lines(text);
		for (int i = 0; i < lines.size(); i++) {
			String line = (String) lines.elementAt(i);
			int space = line.indexOf(' ');
			String key = space < 0 ? line : line.substring(0, space);
			int[] n = GameCanvas.parseInts(line.substring(key.length()));
			if (key.equals("palette")) {
				palettes.addElement(n);
			} else if (key.equals("module")) {
				modules.addElement(n);
			} else if (key.equals("frame")) {
				frames.addElement(n);
				rects.addElement(new Vector());
				boxLines.addElement(null);
			} else if (key.equals("box")) {
				// A box line belongs to the latest frame. One that comes before any frame line
				// throws.
				boxLines.setElementAt(n, boxLines.size() - 1);
			} else if (key.equals("rect")) {
				((Vector) rects.lastElement()).addElement(n);
			} else if (key.equals("anim")) {
				// Nulls pad the gaps, so anim lines may come in any order. A gap that stays null
				// gets the anims line's frame.
				while (anims.size() <= n[0]) {
					anims.addElement(null);
				}
				anims.setElementAt(n, n[0]);
			} else if (key.equals("anims")) {
				fill = n;
			} else if (key.equals("offsets")) {
				offsets.addElement(n);
			} else if (key.equals("wide")) {
				spriteFlags |= 1024;
			}
		}
		paletteCount = palettes.size() + 1;
		paletteData = new int[paletteCount][];
		for (int p = 0; p < paletteCount; p++) {
			// The extra last palette copies palette 0, so tinting it leaves the file's palettes
			// unchanged. A file with no palette line throws here.
			int[] c = (int[]) palettes.elementAt(p < paletteCount - 1 ? p : 0);
			// Colours move up one slot so entry 0 stays 0, fully transparent. For example,
			// "palette 0xFFFF0000" gives {0, 0xFFFF0000}.
			paletteData[p] = new int[c.length + 1];
			System.arraycopy(c, 0, paletteData[p], 1, c.length);
		}
		int m = modules.size();
		moduleW = new short[m];
		moduleH = new short[m];
		moduleColor = new byte[m];
		for (int i = 0; i < m; i++) {
			int[] d = (int[]) modules.elementAt(i);
			moduleW[i] = (short) d[0];
			moduleH[i] = (short) d[1];
			moduleColor[i] = (byte) d[2];
		}
		int f = frames.size(), parts = 0, rectCount = 0;
		for (int i = 0; i < f; i++) {
			parts += ((int[]) frames.elementAt(i)).length / 4;
			rectCount += ((Vector) rects.elementAt(i)).size();
		}
		partCounts = new byte[f];
		partStarts = new short[f];
		moduleIds = new byte[parts];
		partX = new short[parts];
		partY = new short[parts];
		partTransforms = new byte[parts];
		rectStarts = new short[f + 1];
		frameBoxes = new int[f][];
		// Every frame line appends exactly one element here, null or a box, so the lengths match.
		boxLines.copyInto(frameBoxes);
		boolean wide = (spriteFlags & 1024) != 0;
		int[] values = new int[rectCount * 4];
		int[] boxes = new int[f * 4];
		int[] r = new int[4];
		for (int i = 0, p = 0, v = 0; i < f; i++) {
			int[] d = (int[]) frames.elementAt(i);
			partCounts[i] = (byte) (d.length / 4);
			partStarts[i] = (short) p;
			for (int k = 0; k < d.length; k += 4, p++) {
				moduleIds[p] = (byte) d[k];
				partX[p] = (short) d[k + 1];
				partY[p] = (short) d[k + 2];
				partTransforms[p] = (byte) d[k + 3];
			}
			rectStarts[i] = (short) (v / 4);
			Vector fr = (Vector) rects.elementAt(i);
			for (int k = 0; k < fr.size(); k++, v += 4) {
				System.arraycopy((int[]) fr.elementAt(k), 0, values, v, 4);
			}
			rectStarts[i + 1] = (short) (v / 4);
			// This must run after this frame's parts and frameBoxes are filled, because getBounds
			// reads both.
			getBounds(r, i, 0, 0, 0);
			boxes[i * 4] = r[0];
			boxes[i * 4 + 1] = r[1];
			// Right minus left gives the width. For example, left -4 and right 12 give 16.
			boxes[i * 4 + 2] = r[2] - r[0];
			boxes[i * 4 + 3] = r[3] - r[1];
		}
		// Without the wide line, values are stored as bytes. Positions must then fit -128..127,
		// and sizes are read back as 0..255.
		if (wide) {
			rectShorts = toShorts(values);
			fallbackShorts = toShorts(boxes);
		} else {
			rectBytes = toBytes(values);
			fallbackBytes = toBytes(boxes);
		}
		int count = anims.size();
		// The anims line can extend the count past the highest anim line.
		if (fill != null && fill[0] > count) {
			count = fill[0];
		}
		frameBase = new short[count + 1];
		int aframes = 0;
		for (int a = 0; a < count; a++) {
			int[] d = a < anims.size() ? (int[]) anims.elementAt(a) : null;
			// For example, "anim 2 5 100 6 100" has 5 numbers, giving (5 - 1) / 2 = 2 frames. An
			// unset animation gets one frame.
			aframes += d != null ? (d.length - 1) / 2 : 1;
		}
		frameIds = new byte[aframes];
		frameFlags = new byte[aframes];
		durations = new short[aframes];
		offsetX = new short[aframes];
		offsetY = new short[aframes];
		for (int a = 0, af = 0; a < count; a++) {
			frameBase[a] = (short) af;
			int[] d = a < anims.size() ? (int[]) anims.elementAt(a) : null;
			if (d == null) {
				// If there is a gap but no anims line, fill is null and this throws.
				d = new int[] {a, fill[1], fill[2]};
			}
			for (int k = 1; k + 1 < d.length; k += 2, af++) {
				frameIds[af] = (byte) d[k];
				// Frame ids up to 1023 are allowed. Bits 8 and 9 go to bits 6 and 7 here, and
				// getAnimFrame puts them back. For example, 300 (0x12C) stores 0x2C and 0x40.
				frameFlags[af] = (byte) ((d[k] >> 2) & 0xC0);
				durations[af] = (short) d[k + 1];
			}
			frameBase[a + 1] = (short) af;
		}
		for (int i = 0; i < offsets.size(); i++) {
			int[] d = (int[]) offsets.elementAt(i);
			for (int k = 1; k + 1 < d.length; k += 2) {
				// Pairs fill animation d[0]'s frames in order. Frames with no offsets given stay
				// at 0.
				offsetX[frameBase[d[0]] + k / 2] = (short) d[k];
				offsetY[frameBase[d[0]] + k / 2] = (short) d[k + 1];
			}
		}
	}

	private static short[] toShorts(int[] v) {
		short[] s = new short[v.length];
		for (int i = 0; i < v.length; i++) {
			s[i] = (short) v[i];
		}
		return s;
	}

	private static byte[] toBytes(int[] v) {
		byte[] b = new byte[v.length];
		for (int i = 0; i < v.length; i++) {
			b[i] = (byte) v[i];
		}
		return b;
	}

	// ---------------------------------------------------------------- palettes

	int getPaletteIndex() {
		return palette;
	}

	/** Selects a palette; an index past the last one selects the last. */
	void setPalette(int p) {
		// Out-of-range indices are clamped, so a negative index selects palette 0.
		palette = p < 0 ? 0 : (p >= paletteCount ? paletteCount - 1 : p);
	}

	/**
	 * Makes palette dst from palette src, each colour moved toward argb by level / 255;
	 * transparent entries stay transparent.
	 */
	void tintPalette(int level, int src, int argb, int dst, boolean keepAlpha) {
		// A source index past the last palette falls back to palette 0.
		int[] from = paletteData[src < paletteCount ? src : 0];
		int[] to = new int[from.length];
		for (int i = 0; i < from.length; i++) {
			int c = from[i];
			// Entries with zero alpha are skipped and stay 0 in the new array.
			if ((c & 0xFF000000) == 0) {
				continue;
			}
			int mixed = 0;
			for (int shift = 0; shift < 24; shift += 8) {
				int a = (c >> shift) & 255, b = (argb >> shift) & 255;
				// Only the three colour channels are mixed. For example, channel 0 toward 255 at
				// level 128 gives 128. Level 0 keeps the colour and level 255 reaches argb.
				mixed |= (a + (b - a) * level / 255) << shift;
			}
			// The mask binds tighter than the OR, so alpha comes from the source colour or from
			// argb.
			to[i] = (keepAlpha ? c : argb) & 0xFF000000 | mixed;
		}
		// The palette is replaced, not edited, so dst must be below paletteCount.
		paletteData[dst] = to;
	}

	// ---------------------------------------------------------------- modules and frames

	int getModuleType(int m) {
		return 0;
	}

	int getModuleWidth(int m) {
		return moduleW[m];
	}

	int getModuleHeight(int m) {
		return moduleH[m];
	}

	/** Module part p of a frame transformed by flags, as left, top, width, height in r. */
	private void partRect(int p, int flags, int[] r) {
		int m = moduleIds[p] & 0xFF;
		int x = partX[p], y = partY[p], w = moduleW[m], h = moduleH[m];
		if ((flags & 4) != 0) {
			int t = x;
			// Rotating 90 maps (x, y) to (-(y + h), x) and swaps the sizes. For example, a 4x5
			// part at (2, 3) becomes 5x4 at (-8, 2).
			x = -(y + h);
			y = t;
			t = w;
			w = h;
			h = t;
		}
		if ((flags & 1) != 0) {
			x = -(x + w);
		}
		if ((flags & 2) != 0) {
			y = -(y + h);
		}
		r[0] = x;
		r[1] = y;
		r[2] = w;
		r[3] = h;
	}

	/** Frame f's box placed at (x, y) with flags: left, top, right, bottom. */
	void getBounds(int[] r, int f, int x, int y, int flags) {
		if (frameBoxes[f] != null) {
			int[] b = frameBoxes[f];
			// Box lines are flipped, but the rotate bit 4 is ignored.
			r[0] = x + ((flags & 1) != 0 ? -(b[0] + b[2]) : b[0]);
			r[1] = y + ((flags & 2) != 0 ? -(b[1] + b[3]) : b[1]);
			r[2] = r[0] + b[2];
			r[3] = r[1] + b[3];
			return;
		}
		int[] p = new int[4];
		int left = 0, top = 0, right = 0, bottom = 0;
		for (int i = 0; i < partCounts[f]; i++) {
			// The part's own transform is XORed with the frame's flags. The mask is applied before
			// the XOR.
			partRect(partStarts[f] + i, flags ^ partTransforms[partStarts[f] + i] & 7, p);
			// The first part seeds the extent. A frame with no parts gives an empty box at (x, y).
			if (i == 0 || p[0] < left) {
				left = p[0];
			}
			if (i == 0 || p[1] < top) {
				top = p[1];
			}
			if (i == 0 || p[0] + p[2] > right) {
				right = p[0] + p[2];
			}
			if (i == 0 || p[1] + p[3] > bottom) {
				bottom = p[1] + p[3];
			}
		}
		r[0] = x + left;
		r[1] = y + top;
		r[2] = x + right;
		r[3] = y + bottom;
	}

	/** Draws frame f with its origin at (x, y). */
	void paint(Graphics g, int f, int x, int y, int flags, int hx, int hy) {
		int[] p = new int[4];
		for (int i = 0; i < partCounts[f]; i++) {
			int part = partStarts[f] + i;
			partRect(part, flags ^ partTransforms[part] & 7, p);
			// Module colour c picks palette entry c, so colour 0 is transparent and fill draws
			// nothing.
			int c = paletteData[palette][moduleColor[moduleIds[part] & 0xFF]];
			// Both edges are scaled before the width is taken, so touching parts stay touching.
			// For example, at 150 a part spanning 3..8 is drawn at 4..12.
			int left = x + p[0] * scale / 100, top = y + p[1] * scale / 100;
			fill(g, left, top, x + (p[0] + p[2]) * scale / 100 - left, y + (p[1] + p[3]) * scale / 100 - top, c);
		}
	}

	/** Fills a rectangle in an ARGB colour, blended when it is translucent. */
	private void fill(Graphics g, int x, int y, int w, int h, int argb) {
		// The animator's alpha scales the colour's own alpha. For example, 255 at alpha 128 gives
		// 128.
		int a = alpha >= 0 ? ((argb >>> 24) * alpha) / 255 : argb >>> 24;
		if (a == 0 || w <= 0 || h <= 0) {
			return;
		}
		// Fully opaque colours skip the per-pixel path.
		if (a == 255) {
			g.setColor(argb & 0xFFFFFF);
			g.fillRect(x, y, w, h);
			return;
		}
		// The buffer is shared by every sprite. It grows to the widest fill and never shrinks.
		if (s_rgbBuffer == null || s_rgbBuffer.length < w) {
			s_rgbBuffer = new int[w];
		}
		int c = a << 24 | argb & 0xFFFFFF;
		for (int i = 0; i < w; i++) {
			s_rgbBuffer[i] = c;
		}
		for (int j = 0; j < h; j++) {
			// The same row of pixels is drawn once for each line of the rectangle.
			GameCanvas.drawRow(g, s_rgbBuffer, x, y + j, w);
		}
	}

	// ---------------------------------------------------------------- animations

	int getAnimFrameCount(int anim) {
		return frameBase[anim + 1] - frameBase[anim];
	}

	/** The frame shown by animation frame i of anim. */
	int getAnimFrame(int anim, int i) {
		int af = frameBase[anim] + i;
		return frameIds[af] & 255 | (frameFlags[af] & 0xC0) << 2;
	}

	/** How long animation frame i of anim shows, in ms. */
	int getFrameDuration(int anim, int i) {
		return durations[frameBase[anim] + i];
	}

	int getOffsetX(int af) {
		return offsetX[af];
	}

	int getOffsetY(int af) {
		return offsetY[af];
	}

	int getOffsetX(int anim, int aframe) {
		return offsetX[frameBase[anim] + aframe];
	}

	int getOffsetY(int anim, int aframe) {
		return offsetY[frameBase[anim] + aframe];
	}

	/** Draws animation frame aframe of anim at (x, y). */
	void draw(Graphics g, int anim, int aframe, int x, int y, int flags, int hx, int hy) {
		int af = frameBase[anim] + aframe;
		int fl = flags ^ frameFlags[af] & 7;
		// Offsets are mirrored together with the frame.
		int ox = (fl & 1) != 0 ? -offsetX[af] : offsetX[af];
		int oy = (fl & 2) != 0 ? -offsetY[af] : offsetY[af];
		paint(g, getAnimFrame(anim, aframe), x + ox * scale / 100, y + oy * scale / 100, fl, hx, hy);
	}

	/** The box of animation frame aframe of anim at (x, y): left, top, right, bottom. */
	void getAnimBounds(int[] r, int anim, int aframe, int x, int y, int flags) {
		int af = frameBase[anim] + aframe;
		getBounds(r, getAnimFrame(anim, aframe), x + offsetX[af], y + offsetY[af], flags ^ frameFlags[af] & 7);
	}

	/**
	 * Collision rectangle rect of the frame that animation frame aframe of anim shows, flipped
	 * by flags, as x, y, width, height; the frame's box when it has no such rectangle.
	 */
	void getCollisionRect(int anim, int aframe, int rect, int[] r, int flags) {
		int f = getAnimFrame(anim, aframe);
		int i = rectStarts[f] + rect;
		// An index past this frame's rectangles falls back to the frame's box, which is stored at
		// f * 4.
		boolean own = i < rectStarts[f + 1];
		int k = own ? i * 4 : f * 4;
		// x and y are signed, width and height unsigned.
		for (int j = 0; j < 4; j++) {
			if ((spriteFlags & 1024) != 0) {
				r[j] = (own ? rectShorts : fallbackShorts)[k + j];
				// Sizes are read unsigned. For example, a stored byte of -56 reads as 200.
				r[j] = j < 2 ? r[j] : r[j] & 0xFFFF;
			} else {
				r[j] = (own ? rectBytes : fallbackBytes)[k + j];
				r[j] = j < 2 ? r[j] : r[j] & 0xFF;
			}
		}
		int fl = flags ^ frameFlags[frameBase[anim] + aframe];
		if ((fl & 1) != 0) {
			r[0] = -(r[0] + r[2]);
		}
		if ((fl & 2) != 0) {
			r[1] = -(r[1] + r[3]);
		}
	}

	// ---------------------------------------------------------------- text

	void setStyle(int style) {
		font = Font.getFont(Font.FACE_SYSTEM, style, Font.SIZE_LARGE);
	}

	int getLineHeight() {
		return font.getHeight();
	}

	/** Breaks text into lines no wider than width: [0] the line count, then each line's start and end. */
	short[] wrapText(String text, int width, boolean keepSpaces) {
		Vector ends = new Vector();
		int start = 0;
		while (start < text.length()) {
			int end = start, lastSpace = -1;
			while (end < text.length() && text.charAt(end) != '\n'
					&& font.substringWidth(text, start, end - start + 1) <= width) {
				if (text.charAt(end) == ' ') {
					lastSpace = end;
				}
				end++;
			}
			// When width stops the line, it breaks at the last space. The lastSpace > start check
			// means a leading space alone cannot force an empty line.
			if (end < text.length() && text.charAt(end) != '\n' && lastSpace > start) {
				end = lastSpace;
			}
			// A single character wider than width still takes a line of its own, so the loop
			// always advances.
			if (end == start) {
				end++;
			}
			ends.addElement(new int[] {start, end});
			// One newline or space at the break is consumed and not carried into the next line.
			start = end < text.length() && (text.charAt(end) == '\n' || text.charAt(end) == ' ') ? end + 1 : end;
		}
		// Starts and ends are stored as shorts, so text must stay under 32768 characters.
		short[] lines = new short[1 + ends.size() * 2];
		lines[0] = (short) ends.size();
		for (int i = 0; i < ends.size(); i++) {
			int[] e = (int[]) ends.elementAt(i);
			lines[1 + i * 2] = (short) e[0];
			lines[2 + i * 2] = (short) e[1];
		}
		return lines;
	}

	/** Draws lines first .. first + count - 1 of wrapped text, one line height plus 1 apart. */
	void drawText(Graphics g, String text, short[] lines, int x, int y, int first, int count, int anchor, int colour) {
		g.setFont(font);
		// A colour of -1 means white.
		g.setColor(colour == -1 ? 0xFFFFFF : colour);
		// The loop also stops at the line count, so count may run past the end.
		for (int i = first; i < lines[0] && i < first + count; i++) {
			g.drawSubstring(text, lines[1 + i * 2], lines[2 + i * 2] - lines[1 + i * 2], x, y, anchor);
			y += getLineHeight() + 1;
		}
	}
}
