/**
 * Plays one animation of a sprite at a time: the animation frame advances by elapsed
 * milliseconds, a loop count of -1 repeats for ever, and render draws the frame at (x, y), in
 * screen pixels, with the palette, flip bits and opacity (the percent scale in auto-scroll).
 */
final class Animator {
	Sprite sprite;
	/** The animation playing, -1 for none. */
	int current = -1;
	/** The animation frame shown, and the ms it has shown. */
	int frame;
	int elapsed;
	/** The palette drawn with. */
	int palette;
	/** Bits 1 flip x, 2 flip y, 4 rotate 90, on top of each frame's own. */
	int flip;
	int x, y;
	/** Opacity 0..255, or in auto-scroll the percent scale; -1 for none. */
	int alpha = -1;
	private int loops;
	private boolean done;

	Animator(Sprite sprite, int x, int y) {
		this.sprite = sprite;
		this.x = x;
		this.y = y;
	}

	void setSpriteSheet(Sprite s) {
		sprite = s;
	}

	/** Plays anim loops times (-1 for ever); the animation already playing goes on. */
	void play(int anim, int loops) {
		play(anim, loops, false);
	}

	/** Plays anim loops times; restart starts it over even if it is the one playing. */
	void play(int anim, int loops, boolean restart) {
		if (anim == current && !restart) {
			return;
		}
		current = anim;
		this.loops = loops;
		frame = 0;
		elapsed = 0;
		done = anim < 0;
	}

	/** True once the loops have all played, or when nothing plays; never for a loop of -1. */
	boolean isDone() {
		return done || current < 0;
	}

	int frameCount() {
		return sprite.getAnimFrameCount(current);
	}

	int duration() {
		return sprite.getFrameDuration(current, frame);
	}

	int getScalePercent() {
		return alpha;
	}

	void advanceFrame(int dt) {
		if (sprite == null || current < 0 || done) {
			return;
		}
		elapsed += dt;
		// Several frames can pass in one call: with 100 ms frames, dt 250 moves two frames on and
		// leaves elapsed at 50. A duration of 0 or less stops the advance on that frame.
		for (int d; (d = duration()) > 0 && elapsed >= d;) {
			elapsed -= d;
			if (++frame >= frameCount()) {
				// Only a positive count runs out, so 0 and -1 both repeat for ever. The last pass
				// ends on the final frame.
				if (loops > 0 && --loops == 0) {
					frame = frameCount() - 1;
					elapsed = 0;
					done = true;
					return;
				}
				frame = 0;
			}
		}
	}

	void render() {
		if (sprite == null || current < 0) {
			return;
		}
		sprite.setPalette(palette);
		if (GameCanvas.autoScroll) {
			sprite.scale = alpha < 0 ? 100 : alpha;
		} else {
			sprite.alpha = alpha;
		}
		sprite.draw(GameCanvas.screenGraphics, current, frame, x, y, flip, 0, 0);
		// hudLeft and hudRight share sprites[60], so scale and alpha go back to their defaults
		// after each draw.
		sprite.scale = 100;
		sprite.alpha = -1;
	}
}
