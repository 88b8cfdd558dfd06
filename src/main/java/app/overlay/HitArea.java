/*
 * Lets callers test any shape the same way through contains.
 */
package app.overlay;

/**
 * A touch target in screen pixels.
 */
public interface HitArea {
    boolean contains(int x, int y);
}
