/*
 * Tests Sprite parsing from its text format, Animator timing and drawing, palette switching and
 * tinting, and the pre-scaled images of SpriteCache. Each test draws into an off-screen Image and
 * reads pixels back. The host is started and its loop paused once for the class, so only these
 * tests set GameCanvas.screenGraphics, which render and drawSprite draw to.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Sprites, animators and the scaled-sprite cache over the shipped placeholder data. */
public class SpriteTest {
	@BeforeClass
	public static void load() throws Exception {
		Host.start();
		// The loop paints no more, so the tests own GameCanvas.screenGraphics.
		Host.pause();
	}

	/**
	 * Reads one pixel and drops its alpha.
	 */
	private static int pixel(Image img, int x, int y) {
		int[] rgb = new int[1];
		img.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}

	@Test
	public void animationPlaysToItsEndAndShowsAsABox() {
		Animator a = new Animator(GameCanvas.sprites[30], 50, 50);
		// Animation 13 is played once: 250 ms in it shows frame 2 and is not done, and 60 ms more
		// ends it. A count of -1 loops, so even 100000 ms never ends it.
		a.play(13, 1);
		a.advanceFrame(250);
		assertFalse(a.isDone());
		assertEquals(2, a.frame);
		a.advanceFrame(60);
		assertTrue(a.isDone());
		Image img = Image.createImage(100, 100);
		GameCanvas.screenGraphics = img.getGraphics();
		a.play(0, -1);
		a.render();
		assertEquals(0xffe040, pixel(img, 50, 50));
		// A new mutable Image is white, so 40, 40 shows that the frame drew only in its own box.
		assertEquals(0xffffff, pixel(img, 40, 40));
		a.advanceFrame(100000);
		assertFalse(a.isDone());
	}

	@Test
	public void frameBoundsFollowTheFlips() {
		Sprite s = new Sprite("palette 0xff000000\nmodule 10 20 1\nframe 0 2 -20 0\n");
		int[] r = new int[4];
		// Bounds come back as left, top, right, bottom for module 10x20 at offset 2, -20. Flag 1
		// mirrors x to 100 - 2 - 10 = 88, flag 2 mirrors y to 100..120, and flag 4 swaps width and
		// height.
		s.getBounds(r, 0, 100, 100, 0);
		assertArrayEquals(new int[] {102, 80, 112, 100}, r);
		s.getBounds(r, 0, 100, 100, 1);
		assertArrayEquals(new int[] {88, 80, 98, 100}, r);
		s.getBounds(r, 0, 100, 100, 2);
		assertArrayEquals(new int[] {102, 100, 112, 120}, r);
		s.getBounds(r, 0, 0, 0, 4);
		assertArrayEquals(new int[] {0, 2, 20, 12}, r);
	}

	@Test
	public void rectangleTablesAreEightOrSixteenBit() {
		String frame = "palette 0xff000000\nmodule 10 10 1\nframe 0 0 0 0\nrect -3 -4 200 150\nframe 0 0 0 0\nanim 0 0 100\nanim 1 1 100\n";
		int[] r = new int[4];
		Sprite narrow = new Sprite(frame);
		assertNotNull(narrow.rectBytes);
		narrow.getCollisionRect(0, 0, 0, r, 0);
		assertArrayEquals(new int[] {-3, -4, 200, 150}, r);
		// The rectangle is -3, -4 with width 200. Mirrored, its left edge is -(-3 + 200) = -197.
		narrow.getCollisionRect(0, 0, 0, r, 1);
		assertEquals(-197, r[0]);
		// A frame with no rectangle gives its box.
		narrow.getCollisionRect(1, 0, 0, r, 0);
		assertArrayEquals(new int[] {0, 0, 10, 10}, r);
		// A leading wide line keeps the rectangles out of rectBytes and sets spriteFlags to 1024,
		// and 700 by 300 still reads back unchanged.
		Sprite wide = new Sprite("wide\n" + frame.replace("200 150", "700 300"));
		assertNull(wide.rectBytes);
		assertEquals(1024, wide.spriteFlags);
		wide.getCollisionRect(0, 0, 0, r, 0);
		assertArrayEquals(new int[] {-3, -4, 700, 300}, r);
	}

	@Test
	public void paletteSwitchAndTint() {
		Sprite s = new Sprite("palette 0xff0000ff\npalette 0xff00ff00\nmodule 4 4 1\nframe 0 0 0 0\nanims 1 0 100\n");
		assertEquals(3, s.paletteCount);
		Image img = Image.createImage(10, 10);
		GameCanvas.screenGraphics = img.getGraphics();
		Animator a = new Animator(s, 0, 0);
		a.play(0, -1);
		a.palette = 1;
		a.render();
		assertEquals(0x00ff00, pixel(img, 1, 1));
		// After tinting toward red, palette index paletteCount draws red, while palette 0 still
		// draws blue.
		s.tintPalette(255, 0, 0xffff0000, s.paletteCount - 1, true);
		a.palette = s.paletteCount;
		a.render();
		assertEquals(0xff0000, pixel(img, 1, 1));
		a.palette = 0;
		a.render();
		assertEquals(0x0000ff, pixel(img, 1, 1));
	}

	@Test
	public void spriteCacheFindsEachPreparedAnimation() {
		Image img = Image.createImage(800, 480);
		GameCanvas.screenGraphics = img.getGraphics();
		// Prepares animations 3 down to 0 of sprite 29. Scale 256 is full size, and the two
		// numbers before the last are the time and the length in ms.
		for (int anim = 3; anim >= 0; anim--) {
			SpriteCache.prepareSprite(29, anim);
		}
		SpriteCache.setDrawState(0, false, 0);
		// Anim 0 runs frames 0, 1, 2 over equal weights: a third of the way in is frame 1.
		assertFalse(SpriteCache.drawSprite(29, 0, 256, 400, 300, 0, 400, 1000, false));
		assertEquals(0xc08040, pixel(img, 400, 280));
		assertEquals(0xffffff, pixel(img, 400, 245));
		assertTrue(SpriteCache.drawSprite(29, 0, 256, 400, 300, 0, 900, 1000, false));
		// Half size picks a smaller pre-scaled image, and a tiny one the smallest.
		SpriteCache.drawSprite(29, 2, 128, 100, 300, 0, 0, 1000, false);
		assertEquals(0, SpriteCache.scaleIndex);
		SpriteCache.drawSprite(29, 2, 20, 100, 300, 0, 0, 1000, false);
		assertEquals(0, SpriteCache.scaleIndex);
		SpriteCache.drawSprite(29, 3, 256, 100, 300, 0, 0, 1000, false);
		assertEquals(2, SpriteCache.scaleIndex);
		// Animation 1 still draws and returns true after releaseSprite.
		SpriteCache.releaseSprite(29, 1);
		assertTrue(SpriteCache.drawSprite(29, 1, 256, 100, 300, 0, 0, 1000, false));
		SpriteCache.reset();
	}
}
