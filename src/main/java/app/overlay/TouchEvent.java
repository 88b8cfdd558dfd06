/*
 * A mutable holder that the view fills from each MotionEvent pointer and hands to the pad's
 * onTouch.
 */
package app.overlay;

/**
 * One pointer of a touch, in screen pixels. action: 0 down, 1 move, 2 up, 3 cancel.
 */
public class TouchEvent {
    public int action;
    public int pointerId;
    public int x;
    public int y;

    public TouchEvent(int action, int pointerId, int x, int y) {
        this.action = action;
        this.pointerId = pointerId;
        this.x = x;
        this.y = y;
    }
}
