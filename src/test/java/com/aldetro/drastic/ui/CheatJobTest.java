/*
 * Drives the cheat screens through Robolectric. Each test starts the sample game through
 * MenusSample, opens GameMenu, clicks a menu button and follows the started activity to its
 * cheatpicker list. Rows are built straight from the list adapter so the name text and the enabled
 * icon's background drawable can be checked. Editor round trips go through edit: it follows the
 * CheatEditor the list launched, runs a step on it, then hands a cancelled result back to the list
 * screen. DraSticJNI is queried directly so that what the screens show is checked against the
 * core's cheat state.
 */
package com.aldetro.drastic.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.aldetro.drastic.DraSticJNI;
import com.aldetro.drastic.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Custom cheats (CheatsCustom, CheatEditor) and the cheat list of the sample game (Cheats). */
@RunWith(RobolectricTestRunner.class)
public class CheatJobTest {
    /**
     * Cache key of the sample game, kept so the same game can be inserted again partway through a
     * test.
     */
    private String game;
    private GameMenu menu;

    @Before
    public void setUp() throws Exception {
        game = MenusSample.start(RuntimeEnvironment.getApplication()).getCacheKey(null);
        // setup runs create, start and resume, so the menu buttons are wired before any click.
        menu = Robolectric.buildActivity(GameMenu.class).setup().get();
    }

    /**
     * Clicks a GameMenu button and returns the cheatpicker list of the activity it started; screen
     * is the class MenusSample.follow expects to find.
     */
    private <T extends Activity> ListView open(int button, Class<T> screen) {
        menu.findViewById(button).performClick();
        return MenusSample.follow(menu, screen).findViewById(R.id.cheatpicker);
    }

    private static View row(ListView list, int position) {
        // No recycled view is passed, so the row always reflects the adapter's current data.
        return list.getAdapter().getView(position, null, list);
    }

    private static int icon(ListView list, int position) {
        // Returns the resource id the icon's background was created from: R.drawable.cheat_1 for
        // an enabled row and cheat_0 for a disabled one, as the tests check.
        return shadowOf(((ImageView) row(list, position).findViewById(R.id.iv_cheatenabled)).getBackground()).getCreatedFromResId();
    }

    private static void save(CheatEditor editor, String code) {
        ((EditText) editor.findViewById(R.id.cheat_name)).setText("Max lives");
        ((EditText) editor.findViewById(R.id.cheat_code)).setText(code);
        // Every save uses the name "Max lives"; MenusSample.idle lets work posted by the save
        // click finish before anything is checked.
        editor.findViewById(R.id.btn_cheat_save).performClick();
        MenusSample.idle();
    }

    /** Opens the editor the list asked for, runs the step, hands the editor's end back. */
    private static CheatEditor edit(ListView list, java.util.function.Consumer<CheatEditor> step) {
        // The list's context is the activity hosting it, which is the one that started the editor.
        Activity screen = (Activity) list.getContext();
        CheatEditor editor = MenusSample.follow(screen, CheatEditor.class);
        step.accept(editor);
        // Every step passed in must close the editor, by a save or a confirmed delete; refused
        // input fails here.
        assertTrue(editor.isFinishing());
        // A cancelled result is delivered whatever the editor set, so the list screen's result
        // handling runs before the caller's checks.
        shadowOf(screen).receiveResult(editor.getIntent(), Activity.RESULT_CANCELED, null);
        return editor;
    }

    @Test
    public void customCheatAddedToggledEditedDeleted() {
        ListView list = open(R.id.btn_gm_cheats_custom, CheatsCustom.class);
        ((Activity) list.getContext()).findViewById(R.id.btn_cheats_add).performClick();
        // The second line is written with a colon and lower-case hex; when the cheat is reopened
        // it reads back as "02000104 0000FFFF".
        edit(list, e -> save(e, "02000100 00000009\n0200:0104 0000ffff"));
        assertEquals("Max lives", ((TextView) row(list, 0).findViewById(R.id.tw_cheatname)).getText().toString());

        // The game restarts (the core reads its cheats again) and the screen reopens.
        DraSticJNI.insertGame(game, -1, false, -1);
        // Reopening builds the list from the cheats the core just read again; the new cheat starts
        // disabled, so its icon is cheat_0.
        list = open(R.id.btn_gm_cheats_custom, CheatsCustom.class);
        assertEquals(R.drawable.cheat_0, icon(list, 0));
        MenusSample.clickRow(list, 0);
        assertEquals(R.drawable.cheat_1, icon(list, 0));
        ((Activity) list.getContext()).findViewById(R.id.btn_cheats_deselect_all).performClick();
        assertEquals(R.drawable.cheat_0, icon(list, 0));

        // A long press on row 0 opens the editor for that cheat instead of toggling it.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        edit(list, e -> {
            assertEquals("02000100 00000009\n02000104 0000FFFF", ((EditText) e.findViewById(R.id.cheat_code)).getText().toString());
            e.findViewById(R.id.btn_cheat_delete).performClick();
            // Delete asks first, so the prompt has to be answered before the editor finishes.
            MenusSample.confirm();
        });
        // The same list object is empty once the editor's result has come back.
        assertEquals(0, list.getAdapter().getCount());
    }

    /** Odd word counts and non-hex words are refused; the same code twice is warned about. */
    @Test
    public void badCodesAreRefusedAndDuplicatesWarned() {
        // The same intent is reused further down, so both editors start in the same mode.
        Intent add = new Intent(RuntimeEnvironment.getApplication(), CheatEditor.class).putExtra("CheatMode", 1);
        CheatEditor editor = Robolectric.buildActivity(CheatEditor.class, add).setup().get();
        // The refused inputs are one word, three words, a word containing G, and an empty code;
        // the input is also the assertion message, so a failure names the case.
        for (String bad : new String[] { "02000100", "02000100 00000009 02000104", "0200010G 00000009", "" }) {
            // Cleared on each pass so a toast left by an earlier pass cannot satisfy the check.
            ShadowToast.reset();
            save(editor, bad);
            assertEquals(bad, "Invalid code: give pairs of hex words.", ShadowToast.getTextOfLatestToast());
        }
        save(editor, "02000100 00000009");
        assertTrue(editor.isFinishing());

        editor = Robolectric.buildActivity(CheatEditor.class, add).setup().get();
        // Surrounding spaces and a CRLF break do not stop this from matching the code saved above,
        // so the duplicate warning is shown.
        save(editor, "  02000100\r\n00000009 ");
        assertEquals("This cheat code is already in the list.",
                shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());
        // The duplicate was not stored: the core still holds exactly one custom cheat.
        assertEquals(1, DraSticJNI.getCustomCheatCount());
    }

    @Test
    public void cheatListShowsSampleGameCheatsAndSwitchesOne() {
        ListView list = open(R.id.btn_gm_cheats, Cheats.class);
        // The sample game has three cheats, and the third one, index 2, is "Moon jump".
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Moon jump", ((TextView) row(list, 2).findViewById(R.id.tw_cheatname)).getText().toString());
        // Clicking row 1 enables that cheat in the core and changes only its icon, while row 0
        // stays on cheat_0.
        MenusSample.clickRow(list, 1);
        assertTrue(DraSticJNI.getCheatEnabled(1));
        assertEquals(R.drawable.cheat_1, icon(list, 1));
        assertEquals(R.drawable.cheat_0, icon(list, 0));
    }
}
