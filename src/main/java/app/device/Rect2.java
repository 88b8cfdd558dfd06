package app.device;

/**
 * Fields start as 0 and false. Nothing checks that left ≤ right or top ≤ bottom.
 */
public class Rect2 {
	public int top, left, bottom, right;
	public boolean valid;

	public Rect2() {
	}
}
