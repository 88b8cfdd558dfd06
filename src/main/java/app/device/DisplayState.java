package app.device;

/**
 * Mutable holder. All nine rectangles start allocated, not null.
 */
public class DisplayState {
    public boolean enabled, filtered, smooth, linear;
    public Rect2 rectA = new Rect2(), rectB = new Rect2(), rectC = new Rect2(), rectD = new Rect2(), rectE = new Rect2(),
            rectF = new Rect2(), rectG = new Rect2(), rectH = new Rect2(), rectI = new Rect2();

    public DisplayState() {
    }
}
