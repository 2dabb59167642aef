/**
 * A fixed table of 49 shorts, with values from -1 to 33, some repeated.
 */
interface KeyMap {
	public static final short keyMap[] = {
		-1, 0, -1, -1, -1, -1, 24, 3, 4, 6, 7, 9, -1, 11, 12, -1, 13, -1, 
		-1, 27, -1, -1, 28, 29, 30, 14, 31, 15, 27, 25, 32, 17, 15, 16, 
		18, 19, 33, 21, -1, 20, 22, 5, -1, -1, 23, 9, -1, -1, 10
	};
	
}
