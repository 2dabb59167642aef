/** Each weapon's bullet damage at levels 0, 1 and 2. */
interface WeaponTables {
	int[] spreadValues = {6, 8, 10};
	int[] rapidValues = {5, 7, 9};
	int[] laserValues = {10, 14, 20};
}
