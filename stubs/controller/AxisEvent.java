// Stand-in for the gamepad SDK's stick event (the SDK cannot be had here).
package controller;

public class AxisEvent {
    private final float[] values;

    public AxisEvent(float... values) {
        this.values = values;
    }

    /** Axis 0 is the stick's x, axis 1 its y. */
    public float getAxisValue(int axis) {
        return axis < values.length ? values[axis] : 0.0f;
    }
}
