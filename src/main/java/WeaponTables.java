/** Each weapon's bullet damage at levels 0, 1 and 2. */
interface WeaponTables {
	/**
	 * Indexed by level, 0 to 2; a level of 3 would run past each array.
	 */
	int[] spreadValues = {15, 18, 22};
	int[] rapidValues = {12, 15, 18};
	int[] laserValues = {25, 30, 40};
}
