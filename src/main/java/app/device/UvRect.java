/*
 * Holds one rectangle's four corners as public fields, with no checks, for callers to fill in
 * directly.
 */
package app.device;

/**
 * A screen rectangle in GL device coordinates (-1 to 1, y up): x0/y0 is the top-left corner and
 * x1/y1 the bottom-right one.
 */
public class UvRect {
    public float x0, y0, x1, y1;

    public UvRect() {
    }
}
