/*
 * Tests hits against an axis-aligned rectangle with inclusive bounds. A rectangle whose right is
 * below left, or whose bottom is above top, contains no point.
 */
package app.overlay;

/**
 * Points from left/top to right/bottom, edges included.
 */
public class RectArea implements HitArea {
    private final int left;
    private final int top;
    private final int right;
    private final int bottom;

    public RectArea(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    @Override
    public boolean contains(int x, int y) {
        // For left 0 and right 10, both x 0 and x 10 count as hits.
        return x >= left && x <= right && y >= top && y <= bottom;
    }
}
