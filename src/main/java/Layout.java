/**
 * Fields of an interface are implicitly static and final, so this is a shared constant.
 */
interface Layout {
	/** How far the top edge of a kind 7 box with attributes[7] 0 is raised. */
	int boxTopRaise = 8 << GameConstants.shift;
}
