/**
 * The screen size is non-final, so other code may overwrite the 800 by 480 default.
 */
final class ScreenSize {
	public static int screenWidth = 800;
	public static int screenHeight = 480;
}
