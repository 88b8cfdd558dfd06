/*
 * Tests circular hits by comparing squared distances, so no square root is ever taken.
 */
package app.overlay;

/**
 * Points no farther than radius from the centre, edge included.
 */
public class Circle implements HitArea {
    private final int centerX;
    private final int centerY;
    private final int radius;

    public Circle(int centerX, int centerY, int radius) {
        this.centerX = centerX;
        this.centerY = centerY;
        this.radius = radius;
    }

    @Override
    public boolean contains(int x, int y) {
        long dx = x - centerX;
        long dy = y - centerY;
        // The squares are taken in long: a difference of 50000 squares to 2,500,000,000, which is
        // past int's maximum.
        return dx * dx + dy * dy <= (long) radius * radius;
    }
}
