/** Speeds, 8.8 pixels a second. */
interface Speeds {
	/** The walking speed of the player's kind when it is not the player (type 1). */
	int walk = 100 << GameConstants.shift;
}
