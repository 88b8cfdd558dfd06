package font;

/**
 * Told by FocusNavigator when the back or cancel button is pressed on a menu screen.
 */
public interface MenuCallback {
    void onBack();
}
