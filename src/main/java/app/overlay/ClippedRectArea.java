/*
 * Intersects a rectangle test with a circle test. The rectangle is checked first, so the circle's
 * arithmetic runs only for points already inside the rectangle.
 */
package app.overlay;

/**
 * A rectangle cut to the circle of radius around centerX/centerY: a point must lie in both. The
 * d-pad uses it so its direction strips end on a round edge.
 */
public class ClippedRectArea extends RectArea {
    private final Circle clip;

    public ClippedRectArea(int left, int top, int right, int bottom, int centerX, int centerY, int radius) {
        super(left, top, right, bottom);
        // The circle is built once here and is reused for every contains call.
        this.clip = new Circle(centerX, centerY, radius);
    }

    @Override
    public boolean contains(int x, int y) {
        return super.contains(x, y) && clip.contains(x, y);
    }
}
