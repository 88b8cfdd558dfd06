package app.device;

public class ScreenLayoutState {
	public Rect2 topScreen;
	public Rect2 bottomScreen;
	public boolean twoScreens;

	public ScreenLayoutState() {
		topScreen = new Rect2();
		bottomScreen = new Rect2();
		topScreen.height = topScreen.width = topScreen.top = topScreen.left = 0;
		bottomScreen.height = bottomScreen.width = bottomScreen.top = bottomScreen.left = 0;
	}

	/**
	 * A null argument gives false. The bottomScreen rectangle is compared only when twoScreens is true, and
	 * the shown field of Rect2 is never compared.
	 */
	public boolean equalsState(ScreenLayoutState o) {
		if (o == null)
			return false;
		if (o.twoScreens != twoScreens)
			return false;
		if (o.topScreen.left != topScreen.left || o.topScreen.top != topScreen.top || o.topScreen.width != topScreen.width
				|| o.topScreen.height != topScreen.height)
			return false;
		if (twoScreens) {
			if (o.bottomScreen.left != bottomScreen.left || o.bottomScreen.top != bottomScreen.top
					|| o.bottomScreen.width != bottomScreen.width || o.bottomScreen.height != bottomScreen.height)
				return false;
		}
		return true;
	}
}
