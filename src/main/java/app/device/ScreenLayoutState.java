package app.device;

public class ScreenLayoutState {
	public Rect2 topScreen;
	public Rect2 bottomScreen;
	public boolean twoScreens;

	public ScreenLayoutState() {
		topScreen = new Rect2();
		bottomScreen = new Rect2();
		topScreen.bottom = topScreen.right = topScreen.top = topScreen.left = 0;
		bottomScreen.bottom = bottomScreen.right = bottomScreen.top = bottomScreen.left = 0;
	}

	/**
	 * A null argument gives false. The bottomScreen rectangle is compared only when twoScreens is true, and
	 * the valid field of Rect2 is never compared.
	 */
	public boolean equalsState(ScreenLayoutState o) {
		if (o == null)
			return false;
		if (o.twoScreens != twoScreens)
			return false;
		if (o.topScreen.left != topScreen.left || o.topScreen.top != topScreen.top || o.topScreen.right != topScreen.right
				|| o.topScreen.bottom != topScreen.bottom)
			return false;
		if (twoScreens) {
			if (o.bottomScreen.left != bottomScreen.left || o.bottomScreen.top != bottomScreen.top
					|| o.bottomScreen.right != bottomScreen.right || o.bottomScreen.bottom != bottomScreen.bottom)
				return false;
		}
		return true;
	}
}
