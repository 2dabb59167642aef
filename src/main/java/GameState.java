public final class GameState {

	int selectedIndex;
	int lastIndex;
	boolean active;
	private int hold;
	private boolean paused;

	int target;

	int count;
	int timer;
	int frame;

	int level;
	boolean enabled = true;

	/**
	 * Minus one in the index and target fields means nothing is selected yet.
	 */
	public GameState(boolean flag) {
		selectedIndex = -1;
		lastIndex = -1;
		hold = 0;
		paused = false;

		target = -1;

		count = 0;
		timer = 0;

		level = 0;
		active = false;
	}
}
