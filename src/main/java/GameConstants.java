/**
 * Fixed-point constants with shift set to 8, so each value built with << shift is in 8.8 form:
 * maxScaled is 200 << 8 = 51200 and minScaled is 10 << 8 = 2560. frameTable holds nine rows of
 * three ints, and tileMap is eight rows of five entries mixing -1 with small indices.
 */
interface GameConstants {

	public static final int shift = initShift();
	public static final int maxScaled = 200 << shift;
	public static final int minScaled = 10 << shift;

	/** How far from the player, in 8.8 pixels, enemies see it vertically and must be horizontally. */
	public static final int verticalRange = 200 << shift;
	public static final int horizontalRange = 64 << shift;

	public static final int frameTable[][] = initFrameTable();
	
	public static final int[] tileMap = {
		0,  - 1,  1,  2,  - 1, 
		0,  - 1,  1,  2,  - 1, 
		0,  - 1,  4,  5,  - 1, 
		3,  - 1,  - 1,  - 1,  - 1, 
		0,  - 1,  1,  2,  - 1, 
		3,  - 1,  - 1,  - 1,  - 1, 
		0,  - 1,  4,  5,  - 1, 
		- 1,  - 1,  4,  5,  - 1,	
	};

	static int initShift() {
		return 8;
	}

	static int[][] initFrameTable() {
		return new int[][]{{180, 160, 140}, {180, 160, 140},
				{170, 150, 130}, {145, 130, 90}, {180, 160, 140},
				{180, 160, 140}, {130, 110, 80}, {115, 110, 90},
				{100, 95, 90}};
	}
}
