package app.device;

public class ScreenLayoutState {
	public Rect2 current;
	public Rect2 previous;
	public boolean flag;

	public ScreenLayoutState() {
		current = new Rect2();
		previous = new Rect2();
		current.bottom = current.right = current.top = current.left = 0;
		previous.bottom = previous.right = previous.top = previous.left = 0;
	}

	/**
	 * A null argument gives false. The previous rectangle is compared only when flag is true, and
	 * the valid field of Rect2 is never compared.
	 */
	public boolean equalsState(ScreenLayoutState o) {
		if (o == null)
			return false;
		if (o.flag != flag)
			return false;
		if (o.current.left != current.left || o.current.top != current.top || o.current.right != current.right
				|| o.current.bottom != current.bottom)
			return false;
		if (flag) {
			if (o.previous.left != previous.left || o.previous.top != previous.top
					|| o.previous.right != previous.right || o.previous.bottom != previous.bottom)
				return false;
		}
		return true;
	}
}
