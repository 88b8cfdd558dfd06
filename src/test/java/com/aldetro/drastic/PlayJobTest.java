/*
 * Drives the emulator activity end to end under Robolectric on a sample game unpacked from the
 * app's assets. The first test checks that touches on the pad and the bottom screen, a mapped key
 * and the menu key reach DraSticJNI's input fields or start GameMenu. The second records GL calls
 * to check that a chosen layout background is bound and drawn before the screens, and is gone once
 * removed. The third checks the d-pad's corner areas directly on VirtualController. Each test
 * changes static settings and puts them back in a finally block, so later tests see the defaults.
 */
package com.aldetro.drastic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.aldetro.drastic.filesystem.GamePaths;
import com.aldetro.drastic.filesystem.VirtualPath;
import com.aldetro.drastic.ui.Customizer;
import com.aldetro.drastic.ui.GameMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowGLES20;

import app.device.DisplayState;
import app.device.EmulatorSettings;
import app.overlay.InputListener;
import app.overlay.TouchEvent;
import app.overlay.VirtualController;
import local.FileStorageBuilder;
import store.LayoutStore;

@RunWith(RobolectricTestRunner.class)
public class PlayJobTest {
    /**
     * The same surface size feeds the renderer, the pad layout and the layout store, so the
     * coordinates computed here line up with the ones the activity lays out.
     */
    private static final int W = 800;
    private static final int H = 480;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Copies every .nds entry of the gdata.zip asset into a new games folder and returns a path to
     * the last one copied, built on a storage rooted at that folder. The assertion fails the test
     * when the archive holds no .nds entry.
     */
    private VirtualPath unpackSampleGame(Context context) throws Exception {
        File dir = tmp.newFolder("games");
        File nds = null;
        try (ZipInputStream zip = new ZipInputStream(context.getAssets().open("gdata.zip"))) {
            for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
                if (e.getName().toLowerCase().endsWith(".nds")) {
                    nds = new File(dir, e.getName());
                    try (OutputStream out = new FileOutputStream(nds)) {
                        zip.transferTo(out);
                    }
                }
            }
        }
        assertTrue(nds != null);
        return new FileStorageBuilder(dir).build().child(nds.getName());
    }

    /** What the renderer binds, draws (by first vertex) and uploads (by top-left pixel), in order. */
    @Implements(GLES20.class)
    public static class RecordingGLES20 extends ShadowGLES20 {
        /**
         * Static, so it keeps growing across every render in the test JVM; the background test
         * clears it before each frame it inspects and otherwise only reads positions relative to
         * the red upload.
         */
        static final List<String> calls = new ArrayList<>();

        @Implementation
        protected static void glBindTexture(int target, int texture) {
            calls.add("bind " + texture);
        }

        @Implementation
        protected static void glDrawArrays(int mode, int first, int count) {
            calls.add("draw " + first);
        }
    }

    @Implements(GLUtils.class)
    public static class RecordingGLUtils {
        @Implementation
        protected static void texImage2D(int target, int level, Bitmap bitmap, int border) {
            // Records the texture's top-left pixel as a hex ARGB value, so the red PNG shows as
            // "upload ffff0000" whatever texture id it was given.
            RecordingGLES20.calls.add("upload " + Integer.toHexString(bitmap.getPixel(0, 0)));
        }
    }

    /** Opens the layout editor on layout 0, picks the first background entry and saves as default. */
    private static void editBackground(Context context) {
        Customizer editor = Robolectric.buildActivity(Customizer.class,
                new Intent(context, Customizer.class).putExtra("LAYOUT", 0)).setup().get();
        editor.findViewById(R.id.btn_editbg).performClick();
        // Item 0 is whatever entry the dialog lists first: the only background file on the first
        // call, and "Remove background" on the second, as the background test relies on.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        editor.findViewById(R.id.btn_savedefault).performClick();
    }

    private static MotionEvent touch(int action, int x, int y) {
        // Down time and event time are both now; the last argument 0 is the meta state.
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, x, y, 0);
    }

    @Test
    public void playsSampleGameWithPadTouchKeysAndMenu() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Settings as the app's start loads them, so nothing is left from another test.
        EmulatorSettings.loadSettings(context);
        GamePaths.setSystemPath(new FileStorageBuilder(tmp.newFolder("DraStic")).build());
        VirtualPath game = unpackSampleGame(context);
        EmulatorSettings.setLastGame(game, context);

        Intent intent = new Intent(context, DraSticEmuActivity.class).putExtra("GAMEPATH", game);
        ActivityController<DraSticEmuActivity> controller = Robolectric.buildActivity(DraSticEmuActivity.class, intent).setup();
        DraSticEmuActivity activity = controller.get();
        try {
            // The core stand-in runs the game on the activity's thread.
            long end = System.nanoTime() + 5_000_000_000L;
            // Polls every 20 ms for up to five seconds until the performance counters stop reading
            // -1, which the test takes as the game having started; the assertion below fails the
            // test on timeout.
            while (DraSticJNI.getPerformanceCounters() == -1 && System.nanoTime() < end) {
                Thread.sleep(20);
            }
            assertNotEquals(-1, DraSticJNI.getPerformanceCounters());

            // What the GL thread does once the surface exists: lays out screens and pad, draws.
            DraSticGlView view = activity.findViewById(R.id.glview);
            // Called by hand with null arguments, in the order a GLSurfaceView would use, so the W
            // by H layout exists before the first frame is drawn.
            view.renderer.onSurfaceCreated(null, null);
            view.renderer.onSurfaceChanged(null, W, H);
            view.renderer.onDrawFrame(null);

            // Touch the middle of the on-screen A button as the default layout draws it.
            DisplayState pad = VirtualController.createLayout(context, W, H, false);
            // size is one third of the face-button block's width.
            int size = pad.faceButtons.width / 3;
            // Its square starts half a button right of and above faceButtons' corner.
            int ax = pad.faceButtons.left + size / 2 + size / 2;
            int ay = pad.faceButtons.top - size / 2 + size / 2;
            activity.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, ax, ay));
            // Only the low 12 bits are compared, where the test expects the bit 16 for A; the
            // release must clear it again.
            assertEquals(16, DraSticJNI.inputButtons & 0xFFF);
            activity.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, ax, ay));
            assertEquals(0, DraSticJNI.inputButtons & 0xFFF);

            // A touch in the middle of the bottom screen reaches the core as its centre point.
            app.device.Rect2 bottom = new LayoutStore(context, W, H, false).getSettings().bottomScreen;
            int bx = bottom.left + bottom.width / 2;
            int by = bottom.top + bottom.height / 2;
            activity.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, bx, by));
            // A touch on the screen leaves inputButtons negative, that is with its top bit set,
            // alongside the packed point.
            assertTrue(DraSticJNI.inputButtons < 0);
            // The expected value packs 128 into the upper 16 bits and 96 into the lower 16 bits;
            // releasing resets the whole field to 0.
            assertEquals((128 << 16) | 96, DraSticJNI.inputTouch);
            activity.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, bx, by));
            assertEquals(0, DraSticJNI.inputTouch);

            // A d-pad key bound to Up (as KeyMapper stores it) reaches the core as Up.
            EmulatorSettings.selectKeyMapSlot(0);
            EmulatorSettings.setKeyMapping(12, KeyEvent.KEYCODE_DPAD_UP, "pad");
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
            // Pressing the mapped key sets bit 1 of the low 12 bits, and releasing it clears that
            // bit.
            assertEquals(1, DraSticJNI.inputButtons & 0xFFF);
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_UP));
            assertEquals(0, DraSticJNI.inputButtons & 0xFFF);

            // The menu key opens the game menu (after the first second of play).
            Thread.sleep(1100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
            // Idling again lets the key's handling post the start of GameMenu.
            // getNextStartedActivity returns null when nothing was started, which would end the
            // test with a NullPointerException.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent next = shadowOf(activity).getNextStartedActivity();
            assertEquals(GameMenu.class.getName(), next.getComponent().getClassName());
        } finally {
            // Settings are static, so they are restored even when an assertion fails; the activity
            // is then finished and the controller is run down to destroy.
            EmulatorSettings.clearKeyMapping(12);
            EmulatorSettings.selectKeyMapSlot(-1);
            activity.finish();
            controller.pause().stop().destroy();
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(shadows = {RecordingGLES20.class, RecordingGLUtils.class})
    public void layoutBackgroundIsDrawnBeforeTheScreensUntilRemoved() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        EmulatorSettings.loadSettings(context);
        // Kept as a File so the background PNG can be written into its backgrounds folder, where
        // the editor picks it up.
        File system = tmp.newFolder("DraStic");
        GamePaths.setSystemPath(new FileStorageBuilder(system).build());
        VirtualPath game = unpackSampleGame(context);
        EmulatorSettings.setLastGame(game, context);
        new File(system, "backgrounds").mkdirs();
        // A 16 by 12 all-red image; its top-left pixel tells its upload apart from every other
        // texture.
        Bitmap red = Bitmap.createBitmap(16, 12, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        try (OutputStream out = new FileOutputStream(new File(system, "backgrounds/my_red.png"))) {
            red.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Runs before the emulator activity starts, so the saved default layout already holds the
        // background.
        editBackground(context);

        Intent intent = new Intent(context, DraSticEmuActivity.class).putExtra("GAMEPATH", game);
        ActivityController<DraSticEmuActivity> controller = Robolectric.buildActivity(DraSticEmuActivity.class, intent).setup();
        try {
            DraSticGlView view = controller.get().findViewById(R.id.glview);
            view.renderer.onSurfaceCreated(null, null);
            view.renderer.onSurfaceChanged(null, W, H);
            List<String> calls = RecordingGLES20.calls;
            // The call right before the red upload is the bind of the background's texture, kept
            // as the exact string to look for later; upload > 0 also makes sure such a bind
            // exists.
            int upload = calls.indexOf("upload ffff0000");
            assertTrue(upload > 0);
            String background = calls.get(upload - 1);
            calls.clear();
            view.renderer.onDrawFrame(null);
            // Within one frame, the background bind comes first and the draw starting at vertex
            // 168 second; the screens, whose draw starts at vertex 0, come after both.
            assertEquals(Arrays.asList(background, "draw 168"), calls.subList(0, 2));
            assertTrue(calls.indexOf("draw 0") > 1);

            // "Remove background" is the first entry once one is set.
            editBackground(context);
            // refresh makes the view pick up the layout saved without a background. The next frame
            // still draws the screens, but neither binds the old texture nor issues the draw at
            // 168.
            view.refresh();
            calls.clear();
            view.renderer.onDrawFrame(null);
            assertTrue(calls.indexOf("draw 0") >= 0);
            assertEquals(-1, calls.indexOf("draw 168"));
            assertEquals(-1, calls.indexOf(background));
        } finally {
            controller.get().finish();
            controller.pause().stop().destroy();
        }
    }

    /**
     * The d-pad's direction areas: a corner touch presses two directions unless noDiagonals
     * narrows them to strips, in both pad layouts alike.
     */
    @Test
    public void dpadCornersFollowTheDiagonalSetting() {
        Context context = RuntimeEnvironment.getApplication();
        final int[] buttons = new int[1];
        // A dynamic proxy stands in for InputListener: it keeps the last value passed to
        // onButtonsChanged and ignores every other call.
        InputListener listener = (InputListener) java.lang.reflect.Proxy.newProxyInstance(
                InputListener.class.getClassLoader(), new Class<?>[] {InputListener.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onButtonsChanged")) {
                        buttons[0] = (Integer) args[0];
                    }
                    return null;
                });
        // Both static settings are saved here, since the loop changes them, and put back in
        // finally.
        boolean noDiagonals = EmulatorSettings.noDiagonals;
        float modifier = EmulatorSettings.dpadModifier;
        try {
            // Fixed before the layout is built, and the same for every combination below.
            EmulatorSettings.dpadModifier = 1.6f;
            DisplayState pad = VirtualController.createLayout(context, W, H, false);
            // f is a third of the d-pad's width, so cx ± f and cy ± f fall in the outer thirds.
            // For example, a d-pad 240 wide at left 40 gives f = 80 and cx = 160, so the corner
            // touch lands at x = 240.
            int f = pad.dpad.width / 3;
            int cx = pad.dpad.left + pad.dpad.width / 2;
            int cy = pad.dpad.top + pad.dpad.height / 2;
            for (boolean secondary : new boolean[] {false, true}) {
                for (boolean strips : new boolean[] {false, true}) {
                    EmulatorSettings.noDiagonals = strips;
                    // A fresh controller for each combination, with the skin loaded over the whole
                    // W by H area and the same pad layout, so no state carries from one case to
                    // the next.
                    VirtualController vc = new VirtualController(listener);
                    vc.loadSkin(context, 0, 0, W, H, pad, false, 0);
                    vc.setSecondaryLayout(secondary);

                    vc.onTouch(new TouchEvent(0, 0, cx + f, cy - f));
                    // Upper-right corner: bits 1 and 8 without strips, and nothing once
                    // noDiagonals narrows the areas.
                    assertEquals(strips ? 0 : 1 | 8, buttons[0] & 0xF);
                    // The same second argument with first argument 2 ends touch 0 before the next
                    // touch starts.
                    vc.onTouch(new TouchEvent(2, 0, cx + f, cy - f));
                    // Just inside the lower edge of the left strip: left alone, or left and down.
                    vc.onTouch(new TouchEvent(0, 1, cx - f, cy + (int) (f * 0.55f) - 1));
                    // Bit 4 alone with strips, and bits 4 and 2 without them.
                    assertEquals(strips ? 4 : 4 | 2, buttons[0] & 0xF);
                    vc.onTouch(new TouchEvent(2, 1, cx - f, cy + (int) (f * 0.55f) - 1));
                    // Releasing touch 1 leaves no d-pad bits set.
                    assertEquals(0, buttons[0] & 0xF);
                }
            }
        } finally {
            EmulatorSettings.noDiagonals = noDiagonals;
            EmulatorSettings.dpadModifier = modifier;
        }
    }
}
