public final class GameState {

	int spriteId;
	int animId;
	boolean reverse;
	private int hold;
	private boolean paused;

	int blendAlpha;

	int elapsed;
	int duration;
	int loops;

	int loopsLeft;
	boolean finished = true;

	/**
	 * Minus one in the sprite and animation ids means nothing is set yet, and in blendAlpha no
	 * scaling of the blend.
	 */
	public GameState(boolean flag) {
		spriteId = -1;
		animId = -1;
		hold = 0;
		paused = false;

		blendAlpha = -1;

		elapsed = 0;
		duration = 0;

		loopsLeft = 0;
		reverse = false;
	}
}
