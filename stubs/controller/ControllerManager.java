// Stand-in for the gamepad SDK's controller manager (the SDK and its service are a device that
// cannot be had here). Only the members the app calls; no pad is ever connected.
package controller;

import android.content.Context;
import android.os.Handler;

public class ControllerManager {
    private GamepadListener listener;
    private Handler handler;

    private ControllerManager() {
    }

    public static ControllerManager getInstance(Context context) {
        return new ControllerManager();
    }

    /** Binds to the controller service. There is no service here, so it never succeeds. */
    public boolean init() {
        return false;
    }

    public void setListener(GamepadListener listener, Handler handler) {
        this.listener = listener;
        this.handler = handler;
    }

    /** State 1 is the connection; no pad is connected, so every state reads 0. */
    public int getState(int state) {
        return 0;
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void exit() {
        listener = null;
        handler = null;
    }
}
