/*
 * Keeps one shared instance, created on first use, whose translate hands every key event back
 * unchanged, so no event is ever swallowed.
 */
package app.overlay;

import android.view.KeyEvent;

/**
 * The one key filter every screen runs its key events through in dispatchKeyEvent. translate
 * gives back the event to dispatch, or null when the event is swallowed. The pad's keys are
 * matched against the user's key map by the screens themselves, so events pass through as they
 * come.
 */
public class KeyMapper {
    private static KeyMapper instance;

    private KeyMapper() {
    }

    /**
     * Synchronized so that two threads asking at the same moment still get the same single
     * instance.
     */
    public static synchronized KeyMapper getInstance() {
        if (instance == null) {
            instance = new KeyMapper();
        }
        return instance;
    }

    public KeyEvent translate(KeyEvent event) {
        return event;
    }
}
