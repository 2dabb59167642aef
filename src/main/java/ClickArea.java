/**
 * A rectangle with a public id, whose contains test is strict: with x 0 and width 10, a px of 0 or
 * 10 falls outside.
 */
final class ClickArea
{
	private int x;
	private int y;
	private int width;
	private int height;
	public int id;
	  
	ClickArea(int left, int top, int areaWidth, int areaHeight, int areaId) {
		x = left;
		y = top;
		width = areaWidth;
		height = areaHeight;
		id = areaId;
	}

	public final boolean contains(int px, int py) {
		if(px > x && px < (x + width) && py > y && py < (y + height))
			return true;
		return false;	  
	}
}
