/*
 * Exercises GameMenu on the sample game that MenusSample sets up. Each button must start its
 * screen with the expected request code, reset must ask before the menu finishes, and exit must
 * wait while a background save runs. Help must show each of its topics. Results are read from the
 * menu's shadow: started intents in launch order, and the result code set when it finishes. The
 * save test uses a named pipe as the state file, so the save blocks until the test drains it; this
 * needs a system with mkfifo.
 */
package com.aldetro.drastic.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.aldetro.drastic.DraSticJNI;
import com.aldetro.drastic.R;

import java.io.File;
import java.io.FileInputStream;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

/** The in-game menu's buttons, reset, exit while a save runs, and the help topics. */
@RunWith(RobolectricTestRunner.class)
public class GameMenuJobTest {
    private GameMenu menu;

    @Before
    public void setUp() throws Exception {
        MenusSample.start(RuntimeEnvironment.getApplication());
        menu = Robolectric.buildActivity(GameMenu.class).setup().get();
    }

    private void click(int id) {
        menu.findViewById(id).performClick();
    }

    private void pickInDialog(int item) {
        // Picks an item in the latest list dialog, which the layout buttons open before they act.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(item);
    }

    @Test
    public void buttonsOpenTheirScreens() {
        // Each row holds a button id, the activity class it must start, and the request code
        // expected with it.
        Object[][] buttons = {
            { R.id.btn_gm_changegame, RomSelector.class, 2 }, { R.id.btn_gm_savestate, StateMenu.class, 3 },
            { R.id.btn_gm_managestate, StateMenu.class, 3 }, { R.id.btn_gm_cheats, Cheats.class, 15 },
            { R.id.btn_gm_cheats_custom, CheatsCustom.class, 15 }, { R.id.btn_gm_settings, Settings.class, 5 },
            { R.id.btn_gm_help, Help.class, -1 }, { R.id.btn_gm_layout, Customizer.class, 16 },
        };
        for (Object[] b : buttons) {
            click((Integer) b[0]);
            // The layout editor button asks which layout to edit first; picking item 1 lets the
            // editor start.
            if (b[1] == Customizer.class) {
                pickInDialog(1);
            }
            // Started intents are taken in launch order, so each pass consumes exactly the launch
            // made by its own click.
            IntentForResult next = shadowOf(menu).getNextStartedActivityForResult();
            assertEquals(((Class<?>) b[1]).getName(), next.intent.getComponent().getClassName());
            assertEquals(b[2], next.requestCode);
            @SuppressWarnings("unchecked")
            Activity opened = Robolectric.buildActivity((Class<Activity>) b[1], next.intent).setup().get();
            assertFalse(opened.isFinishing());
        }
        // Layout select also goes through a dialog, but picking item 1 ends the menu with result
        // code 4098 instead of starting a screen.
        click(R.id.btn_gm_layout_select);
        pickInDialog(1);
        assertEquals(4098, shadowOf(menu).getResultCode());
    }

    @Test
    public void resetAsksThenResets() {
        click(R.id.btn_gm_reset);
        assertEquals("Reset the game? Unsaved progress is lost.",
                shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());
        // The menu stays open while the reset prompt is waiting.
        assertFalse(menu.isFinishing());
        MenusSample.confirm();
        assertTrue(menu.isFinishing());
        assertEquals(4103, shadowOf(menu).getResultCode());
    }

    /** The autosave file is a pipe, so the core's background save runs until the test reads it. */
    @Test
    public void exitWaitsForRunningSave() throws Exception {
        // The slot number 9 in the file name matches the slot saved below.
        File state = new File(MenusSample.system, "savestates/SAMPLEGAME_9.dss");
        // mkfifo exits with 0 on success; writing to the pipe then blocks until a reader opens it.
        assertEquals(0, new ProcessBuilder("mkfifo", state.getPath()).start().waitFor());
        // With the pipe in place, this save for slot 9 cannot finish yet.
        DraSticJNI.saveState(9, true);

        // An exit during a pending save starts a waiting screen with request code 21 instead of
        // finishing the menu.
        click(R.id.btn_gm_exit);
        assertFalse(menu.isFinishing());
        IntentForResult wait = shadowOf(menu).getNextStartedActivityForResult();
        assertEquals(21, wait.requestCode);
        SaveActivity busy = Robolectric.buildActivity(SaveActivity.class, wait.intent).setup().get();
        // Gives the save thread time to run; the waiting screen must still be open because nothing
        // has read the pipe.
        Thread.sleep(200);
        assertFalse(busy.isFinishing());

        try (FileInputStream in = new FileInputStream(state)) {
            // Reads until end of stream, which drains everything the save writes and lets it
            // finish.
            while (in.read(new byte[65536]) > 0) {
            }
        }
        // Polls up to 100 times at 20 ms, about two seconds, for the waiting screen to close.
        for (int i = 0; i < 100 && !busy.isFinishing(); i++) {
            Thread.sleep(20);
        }
        assertTrue(busy.isFinishing());
        // Handing back the waiting screen's result makes the menu finish with code 4105.
        shadowOf(menu).receiveResult(wait.intent, Activity.RESULT_CANCELED, null);
        assertEquals(4105, shadowOf(menu).getResultCode());
    }

    /** Back to the topics, opens one and waits for the animator to show the given child. */
    private static void topic(Help help, int button, int child) throws InterruptedException {
        ViewAnimator animator = help.findViewById(R.id.help_animator);
        if (animator.getDisplayedChild() != 0) {
            help.findViewById(R.id.btn_help_back).performClick();
        }
        help.findViewById(button).performClick();
        // Each pass sleeps 20 ms and advances the main looper by 50 ms so delayed animation steps
        // run; the check gives up after 100 passes.
        for (int i = 0; i < 100 && animator.getDisplayedChild() != child; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertEquals(child, animator.getDisplayedChild());
    }

    @Test
    public void helpShowsEachTopicAndTheVersion() throws Exception {
        click(R.id.btn_gm_help);
        Help help = MenusSample.follow(menu, Help.class);
        assertEquals("1.0 build 1", ((TextView) help.findViewById(R.id.help_version)).getText().toString());
        LinearLayout index = help.findViewById(R.id.help_index_layout);
        TextView text = help.findViewById(R.id.tw_help);

        topic(help, R.id.btn_help_instructions, 2);
        // Instructions shows child 2 with four index entries, the second being "Controls" with a
        // trailing newline; FAQ uses child 2 as well, with three entries.
        assertEquals(4, index.getChildCount());
        assertEquals("Controls\n", ((TextView) index.getChildAt(1)).getText().toString());
        topic(help, R.id.btn_help_faq, 2);
        assertEquals(3, index.getChildCount());
        // Changelog and About are shown as plain text in child 1.
        topic(help, R.id.btn_help_changelog, 1);
        assertTrue(text.getText().toString().contains("First release."));
        topic(help, R.id.btn_help_about, 1);
        assertTrue(text.getText().toString().startsWith("DraStic\n"));
    }
}
