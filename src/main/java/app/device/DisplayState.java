/*
 * Holds which of the four face buttons are shown and a rectangle for each on-screen control group.
 */
package app.device;

public class DisplayState {
    public boolean showA, showB, showX, showY;
    public Rect2 dpad = new Rect2(), faceButtons = new Rect2(), lButton = new Rect2(), rButton = new Rect2(), startButton = new Rect2(),
            selectButton = new Rect2(), extra1 = new Rect2(), extra2 = new Rect2(), extra3 = new Rect2();

    public DisplayState() {
    }
}
