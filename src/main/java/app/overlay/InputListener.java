/*
 * Carries callbacks from the on-screen pad. onButtonsChanged carries the whole button word and
 * touch point each time; the other methods are single actions such as saves, swaps and opening the
 * menu.
 */
package app.overlay;

/**
 * What VirtualController reports. buttons holds the pad bits (A 16, B 32, X 64, Y 128, L 256,
 * R 512, Start 1024, Select 2048, up 1, down 2, left 4, right 8) and bit 31 while the touch screen
 * is pressed; touch is that point packed as x << 16 | y in 256 x 192 screen pixels.
 */
public interface InputListener {
    void onButtonsChanged(int buttons, int touch);

    void quickSave();

    void quickLoad();

    void screenSwap();

    void halfScreenSwap();

    void toggleAutoFire();

    void toggleMenu();

    void fastForward(boolean enabled);

    void openMenu();

    /**
     * The mask uses the same bits as buttons and is cleared from that word while auto-fire lets
     * go.
     */
    void setAutoFireMask(int mask);
}
