/*
 * Tests the screen layout flow on a fixed 800x480 landscape display. It covers picking a layout in
 * GameMenu, and saving, loading, resetting and deleting a per-game layout in the touch editor
 * Customizer. It also covers the pad-driven CustomizerTV. setUp points GamePaths at a DraStic
 * folder in the app's files and makes game.nds in it the last game, so per-game layouts are
 * written as config/LC_<type>_game.dat. Screen positions are read from each screen view's
 * RelativeLayout margins and compared with what LayoutStore loads from disk. CustomizerTV runs a
 * background poll thread, so its tests make sure that thread ends.
 */
package com.aldetro.drastic.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.aldetro.drastic.R;
import com.aldetro.drastic.filesystem.GamePaths;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import app.device.EmulatorSettings;
import app.device.ScreenLayoutState;
import local.FileStorageBuilder;
import store.LayoutStore;

/** Layout select and the layout editors, on an 800x480 landscape display. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class LayoutJobTest {
    private Context context;
    private File system;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        system = new File(context.getFilesDir(), "DraStic");
        system.mkdirs();
        GamePaths.setSystemPath(new FileStorageBuilder(system).build());
        // userName is a static shared by all tests, so it is cleared before each one.
        EmulatorSettings.userName = null;
        // The last game sets the per-game file names that gameFile checks.
        EmulatorSettings.setLastGame(new FileStorageBuilder(new File(system, "game.nds")).build(), context);
    }

    private File gameFile(int type) {
        return new File(system, "config/LC_" + type + "_game.dat");
    }

    /** The n-th screen view the editor added (0 top, 1 bottom). */
    private static View screen(android.app.Activity a, int n) {
        // The screen views are siblings of customizer_main_view under its parent, not children of
        // it.
        ViewGroup root = (ViewGroup) a.findViewById(R.id.customizer_main_view).getParent();
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            // n counts down only on views that hold a layoutscreenimg: n=1 skips the first such
            // view and returns the second, and null comes back if there are too few.
            if (child.findViewById(R.id.layoutscreenimg) != null && n-- == 0) {
                return child;
            }
        }
        return null;
    }

    private static View topScreen(android.app.Activity a) {
        return screen(a, 0);
    }

    private static RelativeLayout.LayoutParams params(View v) {
        return (RelativeLayout.LayoutParams) v.getLayoutParams();
    }

    private Customizer startCustomizer(int type) {
        Intent intent = new Intent(context, Customizer.class).putExtra("LAYOUT", type);
        return Robolectric.buildActivity(Customizer.class, intent).setup().get();
    }

    private static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // One pointer at view-local x, y, with the same down time and event time.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    private static String title(android.app.Activity a) {
        return ((TextView) a.findViewById(R.id.custom_title)).getText().toString();
    }

    @Test
    public void pickingLayoutInMenuSetsPlayScreenLayoutAndMarksGameLayouts() {
        // Saving with true and 1 writes this game's own file for layout 1 only, which the marker
        // check below relies on.
        LayoutStore store = new LayoutStore(context, 800, 480, false);
        store.saveLayout(true, 1);
        GameMenu menu = Robolectric.buildActivity(GameMenu.class).setup().get();
        menu.findViewById(R.id.btn_gm_layout_select).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter adapter = dialog.getListView().getAdapter();
        // Five layouts are offered in the select dialog.
        assertEquals(5, adapter.getCount());
        // Only the layout this game has its own file for shows the marker.
        assertEquals(View.VISIBLE, adapter.getView(1, null, dialog.getListView())
                .findViewById(R.id.list_layout_custom).getVisibility());
        assertEquals(View.INVISIBLE, adapter.getView(0, null, dialog.getListView())
                .findViewById(R.id.list_layout_custom).getVisibility());

        // Item 3 stores layout 3 and finishes the menu with result code 4098.
        shadowOf(dialog).clickOnItem(3);
        assertEquals(3, EmulatorSettings.getScreenLayout(context));
        assertEquals(4098, shadowOf(menu).getResultCode());
        assertTrue(menu.isFinishing());
    }

    @Test
    public void movedScreenSavedForGameLoadsBackWhileDefaultStays() throws Exception {
        Customizer editor = startCustomizer(0);
        View top = topScreen(editor);
        // The default layout 0 places the top screen at left margin 240.
        assertEquals(240, params(top).leftMargin);
        // First tap selects, the next drag moves it.
        touch(top, MotionEvent.ACTION_DOWN, 10, 10);
        touch(top, MotionEvent.ACTION_UP, 10, 10);
        Thread.sleep(300);
        touch(top, MotionEvent.ACTION_DOWN, 10, 10);
        touch(top, MotionEvent.ACTION_MOVE, 110, 10);
        touch(top, MotionEvent.ACTION_UP, 110, 10);
        // The drag from x=10 to x=110 ends with the top screen's left margin at 100.
        assertEquals(100, params(top).leftMargin);

        // Save for game writes only the per-game file; the default file config/LC_0.dat must stay
        // absent.
        editor.findViewById(R.id.btn_saveforgame).performClick();
        assertTrue(editor.isFinishing());
        assertTrue(gameFile(0).isFile());
        assertFalse(new File(system, "config/LC_0.dat").exists());

        // A new editor on layout 0 finds the per-game file, so it shows the for-game title and
        // margin 100.
        Customizer again = startCustomizer(0);
        assertEquals(context.getString(R.string.str_cm_forgameheader), title(again));
        assertEquals(100, params(topScreen(again)).leftMargin);
        LayoutStore play = new LayoutStore(context, 800, 480, false);
        // load with true reads the game's layout (left 100) and with false the default one (left
        // 240), so the default file was never touched.
        play.load(0, true);
        assertEquals(100, play.getSettings().topScreen.left);
        play.load(0, false);
        assertEquals(240, play.getSettings().topScreen.left);

        // Reset puts the defaults back on screen.
        again.findViewById(R.id.btn_resetdefault).performClick();
        assertEquals(240, params(topScreen(again)).leftMargin);
    }

    @Test
    public void deletingGameLayoutFallsBackToDefault() {
        LayoutStore store = new LayoutStore(context, 800, 480, false);
        // The same settings object is changed between the two saves: the default file gets left 60
        // and the game file gets left 100.
        store.getSettings().topScreen.left = 60;
        store.saveLayout(false, 0);
        store.getSettings().topScreen.left = 100;
        store.saveLayout(true, 0);

        Customizer editor = startCustomizer(0);
        assertEquals(context.getString(R.string.str_cm_forgameheader), title(editor));
        assertEquals(100, params(topScreen(editor)).leftMargin);
        // Deleting removes the game file; the editor falls back to the default title and value 60,
        // and delete is disabled because no game file remains.
        editor.findViewById(R.id.btn_deleteforgame).performClick();
        assertFalse(gameFile(0).exists());
        assertEquals(context.getString(R.string.str_cm_defaultheader), title(editor));
        assertEquals(60, params(topScreen(editor)).leftMargin);
        assertFalse(editor.findViewById(R.id.btn_deleteforgame).isEnabled());
    }

    @Test
    public void missingBackgroundFolderShowsItsMessage() {
        Customizer editor = startCustomizer(0);
        // No backgrounds folder exists under the system path, so a message naming it is shown
        // instead.
        editor.findViewById(R.id.btn_editbg).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(dialog).getMessage().toString();
        assertTrue(message, message.startsWith(context.getString(R.string.str_cm_nobgfound)));
        assertTrue(message, message.contains("backgrounds"));
    }

    private static MotionEvent stick(float x, float y) {
        MotionEvent.PointerProperties[] props = { new MotionEvent.PointerProperties() };
        MotionEvent.PointerCoords[] coords = { new MotionEvent.PointerCoords() };
        coords[0].setAxisValue(MotionEvent.AXIS_X, x);
        coords[0].setAxisValue(MotionEvent.AXIS_Y, y);
        long t = SystemClock.uptimeMillis();
        // A single-pointer move from a joystick source, carrying only the X and Y axis values
        // given.
        return MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 1, props, coords, 0, 0, 1, 1, 0, 0,
                InputDevice.SOURCE_JOYSTICK, 0);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void tvEditorMovesAndResizesFromPadAndSavesFromEndMenu() throws Exception {
        Intent intent = new Intent(context, CustomizerTV.class).putExtra("LAYOUT", 0);
        CustomizerTV editor = Robolectric.buildActivity(CustomizerTV.class, intent).setup().get();
        try {
            View top = topScreen(editor);
            // The TV editor opens layout 0 with the top screen at left 0 and width 400.
            assertEquals(0, params(top).leftMargin);
            assertEquals(400, params(top).width);

            // One R1 press grows the selected screen by one pixel each way, to width 401 and
            // height 301.
            editor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_R1));
            assertEquals(401, params(top).width);
            assertEquals(301, params(top).height);

            // A held d-pad key moves after the repeat delay and stops on release.
            editor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
            // 600 ms covers the repeat delay, so at least one move happens while the key is held.
            Thread.sleep(600);
            idle();
            editor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
            idle();
            int moved = params(top).leftMargin;
            assertTrue("moved " + moved, moved > 0);
            // A further 200 ms and an idle after the release leave the margin unchanged, which
            // shows the repeat stopped.
            Thread.sleep(200);
            idle();
            assertEquals(moved, params(top).leftMargin);

            // A switches to the other screen; a half tilt left and down moves it 4 px each way
            // per step.
            editor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A));
            // The second screen starts at left 400 and top 90.
            RelativeLayout.LayoutParams other = params(screen(editor, 1));
            assertEquals(400, other.leftMargin);
            assertEquals(90, other.topMargin);
            editor.onGenericMotionEvent(stick(-0.5f, 0.5f));
            // Runs posted tasks one at a time until the first stick move lands; centring the stick
            // right after keeps it to a single step, which is what 396 and 94 check.
            while (other.leftMargin == 400) {
                if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                    shadowOf(Looper.getMainLooper()).runOneTask();
                }
                Thread.sleep(1);
            }
            editor.onGenericMotionEvent(stick(0f, 0f));
            idle();
            assertEquals(396, other.leftMargin);
            assertEquals(94, other.topMargin);

            // Back on key-up opens the end menu, and item 1 saves and closes the editor.
            editor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            AlertDialog end = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            shadowOf(end).clickOnItem(1);
            assertTrue(editor.isFinishing());
            // The last constructor argument is true here, unlike the touch editor tests, so this
            // store reads what CustomizerTV saved.
            LayoutStore saved = new LayoutStore(context, 800, 480, true);
            saved.load(0, true);
            ScreenLayoutState state = saved.getSettings();
            assertEquals(moved, state.topScreen.left);
            assertEquals(401, state.topScreen.width);
            assertEquals(396, state.bottomScreen.left);
        } finally {
            // Leave through the end menu so the poll thread stops even after a failed check.
            if (!editor.isFinishing()) {
                editor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                if (!editor.isFinishing()) {
                    // Back alone did not close the editor, so item 3 of the end menu is chosen to
                    // leave.
                    shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
                }
            }
        }
    }

    @Test
    public void tvEditorDestroyedWithoutTheEndMenuStopsItsPollThread() {
        Intent intent = new Intent(context, CustomizerTV.class).putExtra("LAYOUT", 0);
        // setup starts the poll thread; leaving by pause, stop and destroy, without the end menu,
        // must still stop it.
        ActivityController<CustomizerTV> c = Robolectric.buildActivity(CustomizerTV.class, intent).setup();
        assertTrue(pollThreadRuns());
        c.pause().stop().destroy();
        // Checked right after destroy with no wait, so the thread must be gone by the time destroy
        // returns.
        assertFalse(pollThreadRuns());
    }

    private static boolean pollThreadRuns() {
        // Scans every live thread's stack for a frame in a nested class of CustomizerTV, whose
        // name starts with CustomizerTV$; that is how the poll thread is detected.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement e : stack) {
                if (e.getClassName().startsWith(CustomizerTV.class.getName() + "$")) return true;
            }
        }
        return false;
    }
}
