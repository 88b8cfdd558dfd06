package app.device;

/**
 * Left, top, width and height. Fields start as 0 and false.
 */
public class Rect2 {
	public int top, left, height, width;
	public boolean shown;

	public Rect2() {
	}
}
