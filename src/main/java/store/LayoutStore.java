package store;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.aldetro.drastic.filesystem.VirtualPath;

import java.io.InputStream;

import app.device.DisplayState;
import app.device.EmulatorSettings;
import app.device.IndexedText;
import app.device.Rect2;
import app.device.ScreenLayoutState;
import app.device.UvRect;
import app.overlay.VirtualController;

/**
 * One screen layout (type 0-6) for a display of screenWidth x screenHeight pixels: the two screen
 * rectangles (settings), the on-screen controls (layoutData) and the background name. Screen
 * rectangles hold left, top, width and height; topScreen is the top screen and
 * bottomScreen the bottom one, shown only when twoScreens is set. Stored layouts are the LC_ files written
 * through EmulatorSettings; anything not stored comes from the defaults here and from
 * VirtualController.createLayout.
 */
public class LayoutStore {
    private final Context context;
    private final int screenWidth;
    private final int screenHeight;
    /**
     * TV and external displays have no touch controls, so layout 0 puts the screens side by side
     * instead of stacking them between the controls.
     */
    private final boolean tvMode;
    private ScreenLayoutState settings;
    private DisplayState layoutData;
    private IndexedText background;

    public LayoutStore(Context context, int width, int height, boolean tvMode) {
        this.context = context;
        this.screenWidth = width;
        this.screenHeight = height;
        this.tvMode = tvMode;
        resetToDefault(0);
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    /**
     * Reads layout type from storage: the game's own file when forGame is set and one exists,
     * otherwise the shared one. With neither, the defaults are used.
     */
    public void load(int type, boolean forGame) {
        ScreenLayoutState state = new ScreenLayoutState();
        // Older files lack the later fields, so they start from the default controls.
        DisplayState data = VirtualController.createLayout(context, screenWidth, screenHeight, type == 2);
        IndexedText text = new IndexedText();
        if (EmulatorSettings.readLayoutConfig(context, type, state, data, forGame, text)) {
            settings = state;
            layoutData = data;
            background = text;
        } else {
            resetToDefault(type);
        }
    }

    /**
     * Default screens and controls for type, without a background. Nothing is written.
     */
    public void resetToDefault(int type) {
        settings = createScreens(type);
        layoutData = VirtualController.createLayout(context, screenWidth, screenHeight, type == 2);
        background = new IndexedText();
    }

    /**
     * The external display keeps its own size, so layouts stored for the device screen do not fit
     * it: the mode's default layout is used.
     */
    public void setMode(int type) {
        resetToDefault(type);
    }

    public ScreenLayoutState getSettings() {
        return settings;
    }

    public DisplayState getLayoutData() {
        return layoutData;
    }

    public void writeSettings(ScreenLayoutState state) {
        settings = state;
    }

    public void writeLayoutData(DisplayState data) {
        layoutData = data;
    }

    /**
     * Writes the held layout as type, for the current game or as the shared layout.
     */
    public void saveLayout(boolean forGame, int type) {
        EmulatorSettings.writeLayoutConfig(context, type, settings, layoutData, forGame, background);
    }

    /**
     * Deletes the current game's own file for type; the shared one stays.
     */
    public void deleteForGame(int type) {
        EmulatorSettings.deleteLayoutConfig(context, type);
    }

    public boolean hasBackground() {
        return background.text != null && background.text.length() > 0;
    }

    /**
     * name is a file in the backgrounds folder; null removes the background.
     */
    public void setBackground(String name) {
        background.text = name;
    }

    /**
     * The background image, or null when none is set or it cannot be read.
     */
    public Bitmap getBackground() {
        if (!hasBackground())
            return null;
        try {
            VirtualPath file = EmulatorSettings.getBackgroundFolder(background.text);
            InputStream in = file.openInput(context);
            try {
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The top screen (topScreen) in GL device coordinates.
     */
    public UvRect getScreenRect() {
        UvRect rect = new UvRect();
        rect.x0 = (settings.topScreen.left * 2.0f / screenWidth) - 1.0f;
        rect.x1 = ((settings.topScreen.left + settings.topScreen.width) * 2.0f / screenWidth) - 1.0f;
        rect.y0 = 1.0f - (settings.topScreen.top * 2.0f / screenHeight);
        rect.y1 = 1.0f - ((settings.topScreen.top + settings.topScreen.height) * 2.0f / screenHeight);
        return rect;
    }

    /**
     * Types: 0 two equal screens, 1 a large top screen with a small bottom one, 2 portrait
     * stacked, 3 one 4:3 screen, 4 one screen filling the display, 5 and 6 two screens turned a
     * quarter (TV).
     */
    private ScreenLayoutState createScreens(int type) {
        ScreenLayoutState state = new ScreenLayoutState();
        int w = screenWidth;
        int h = screenHeight;
        int sw, sh;
        switch (type) {
            case 1:
                // The top screen takes the height (at most three quarters of the width), the
                // bottom one the width left over, at the top right.
                sh = h;
                sw = (sh * 4) / 3;
                if (sw > (w * 3) / 4) {
                    sw = (w * 3) / 4;
                    sh = (sw * 3) / 4;
                }
                setRect(state.topScreen, 0, (h - sh) / 2, sw, sh);
                int bw = w - sw;
                int bh = (bw * 3) / 4;
                setRect(state.bottomScreen, sw, 0, bw, bh);
                state.twoScreens = true;
                break;
            case 2:
                sw = w;
                sh = (sw * 3) / 4;
                if (sh * 2 > h) {
                    sh = h / 2;
                    sw = (sh * 4) / 3;
                }
                setRect(state.topScreen, (w - sw) / 2, 0, sw, sh);
                setRect(state.bottomScreen, (w - sw) / 2, sh, sw, sh);
                state.twoScreens = true;
                break;
            case 3:
                sh = h;
                sw = (sh * 4) / 3;
                if (sw > w) {
                    sw = w;
                    sh = (sw * 3) / 4;
                }
                setRect(state.topScreen, (w - sw) / 2, (h - sh) / 2, sw, sh);
                state.twoScreens = false;
                break;
            case 4:
                setRect(state.topScreen, 0, 0, w, h);
                state.twoScreens = false;
                break;
            case 5:
            case 6:
                sh = h;
                sw = (sh * 3) / 4;
                if (sw * 2 > w) {
                    sw = w / 2;
                    sh = (sw * 4) / 3;
                }
                setRect(state.topScreen, (w / 2) - sw, (h - sh) / 2, sw, sh);
                setRect(state.bottomScreen, w / 2, (h - sh) / 2, sw, sh);
                state.twoScreens = true;
                break;
            default:
                if (tvMode) {
                    sw = w / 2;
                    sh = (sw * 3) / 4;
                    if (sh > h) {
                        sh = h;
                        sw = (sh * 4) / 3;
                    }
                    setRect(state.topScreen, (w / 2) - sw, (h - sh) / 2, sw, sh);
                    setRect(state.bottomScreen, w / 2, (h - sh) / 2, sw, sh);
                } else {
                    sh = h / 2;
                    sw = (sh * 4) / 3;
                    if (sw > w) {
                        sw = w;
                        sh = (sw * 3) / 4;
                    }
                    setRect(state.topScreen, (w - sw) / 2, (h / 2) - sh, sw, sh);
                    setRect(state.bottomScreen, (w - sw) / 2, h / 2, sw, sh);
                }
                state.twoScreens = true;
                break;
        }
        return state;
    }

    private static void setRect(Rect2 rect, int left, int top, int width, int height) {
        rect.left = left;
        rect.top = top;
        rect.width = width;
        rect.height = height;
    }
}
