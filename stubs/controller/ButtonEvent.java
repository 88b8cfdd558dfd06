// Stand-in for the gamepad SDK's button event (the SDK cannot be had here).
package controller;

public class ButtonEvent {
    private final int action;
    private final int keyCode;

    public ButtonEvent(int action, int keyCode) {
        this.action = action;
        this.keyCode = keyCode;
    }

    /** 0 is a press, 1 a release, as in android.view.KeyEvent. */
    public int getAction() {
        return action;
    }

    public int getKeyCode() {
        return keyCode;
    }
}
