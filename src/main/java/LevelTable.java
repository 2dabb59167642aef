/**
 * Indexed by weapon level from 0, so only levels 0 to 2 are valid.
 */
interface LevelTable {
	/** Damage dealt at each weapon level. */
	int[] attackPower = {10, 15, 20};
}
