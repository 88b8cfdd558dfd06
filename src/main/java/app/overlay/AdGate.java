/*
 * Hands back the gamepad manager's init result unchanged, and the caller decides from it whether
 * to attach the listener.
 */
package app.overlay;

import android.content.Context;

import controller.ControllerManager;

/**
 * Readies the gamepad manager for a screen. The answer says whether the manager's listener may be
 * attached: only a manager bound to its service delivers events.
 */
public class AdGate {
    public static boolean initialize(ControllerManager manager, Context context) {
        return manager.init();
    }
}
