// Stand-in for the gamepad SDK's state-change event (the SDK cannot be had here).
package controller;

public class HatEvent {
    private final int state;

    public HatEvent(int state) {
        this.state = state;
    }

    public int getState() {
        return state;
    }
}
