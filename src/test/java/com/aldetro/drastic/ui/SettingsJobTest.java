/*
 * Exercises the Settings screen: the controls on every page, storing and reloading through
 * EmulatorSettings, per-game overrides, firmware fields, the pending system folder and the TV
 * variant. EmulatorSettings is static and shared by every test in the process, so it is reset and
 * reloaded from the app's preferences before each test. open starts Settings the way GameMenu
 * would. settle, pick and click drive the page animator, list dialogs and popup menus, and the
 * PAGES table lets one loop walk every page.
 */
package com.aldetro.drastic.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.aldetro.drastic.R;
import com.aldetro.drastic.filesystem.VirtualPath;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import app.device.EmulatorSettings;
import local.FileStorageBuilder;

@RunWith(RobolectricTestRunner.class)
public class SettingsJobTest {

    private Application app;

    /** Per page: open button, back button, checkbox, seek bar (0: none) and value, list row, item, its label. */
    private static final Object[][] PAGES = {
        {R.id.btn_set_video, R.id.btn_settings_back_video, R.id.cb_fs_safe, R.id.sb_fs_value, 7, R.id.set_select_ffwd_speed, 3, "300%"},
        {R.id.btn_set_audio, R.id.btn_settings_back_audio, R.id.cb_sound, R.id.sb_volume_value, 6, R.id.set_select_soundlatency, 1, "Medium"},
        {R.id.btn_set_input, R.id.btn_settings_back_input, R.id.cb_haptic, R.id.sb_ctrlalpha_value, 80, R.id.set_select_menubtn_pos, 2, "Left"},
        {R.id.btn_set_controller, R.id.btn_settings_back_controller, R.id.cb_ffwdtoggle, R.id.sb_deadzone_value, 30, R.id.set_select_rumbledev, 1, "Controller"},
        {R.id.btn_set_general, R.id.btn_settings_back_general, R.id.cb_showfps, 0, 0, R.id.set_select_autosave, 2, "Every 5 minutes"},
        {R.id.btn_set_system, R.id.btn_settings_back_system, R.id.cb_rtc_system_time, 0, 0, R.id.set_select_language, 3, "German"},
        {R.id.btn_set_advanced, R.id.btn_settings_back_advanced, R.id.cb_caching, R.id.sb_cpu_load_value, 40, 0, 0, null},
    };

    @Before
    public void loadSettings() {
        app = RuntimeEnvironment.getApplication();
        // Cleared so that a game or a pending folder from an earlier test does not leak into
        // loadPaths and loadSettings.
        EmulatorSettings.lastGame = null;
        EmulatorSettings.pendingSystemPath = null;
        EmulatorSettings.loadPaths(app);
        EmulatorSettings.loadSettings(app);
    }

    /** Settings as GameMenu starts it (request 5). */
    private Settings open() {
        ActivityController<Settings> c = Robolectric.buildActivity(Settings.class, new Intent(app, Settings.class));
        // Set before setup so that Settings already has GameMenu as its caller when it is created.
        shadowOf(c.get()).setCallingActivity(new ComponentName(app, "com.aldetro.drastic.ui.GameMenu"));
        return c.setup().get();
    }

    private static void settle() {
        // Lets the animator's page switch finish, so the displayed child has its final value when
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    private static void pick(Settings s, int rowId, int item) {
        s.findViewById(rowId).performClick();
        // Clicking a selection row opens a list dialog, and the item is chosen in the latest one
        // shown.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    private static int page(Settings s) {
        return ((ViewAnimator) s.findViewById(R.id.set_animator)).getDisplayedChild();
    }

    private static void assertPagesShowChanges(Settings s, boolean[] checked) {
        for (int i = 0; i < PAGES.length; i++) {
            Object[] p = PAGES[i];
            assertEquals(checked[i], ((CheckBox) s.findViewById((int) p[2])).isChecked());
            if ((int) p[3] != 0) assertEquals(p[4], ((SeekBar) s.findViewById((int) p[3])).getProgress());
            // The shown choice is the second child of the row's parent, the label beside the row.
            // For example, picking item 3 on the video page must read "300%".
            if (p[7] != null) assertEquals(p[7], ((TextView) ((ViewGroup) s.findViewById((int) p[5]).getParent()).getChildAt(1)).getText().toString());
        }
    }

    @Test
    public void eachPageOpensAndItsControlsKeepTheirSettings() {
        Settings s = open();
        boolean[] checked = new boolean[PAGES.length];
        for (int i = 0; i < PAGES.length; i++) {
            Object[] p = PAGES[i];
            s.findViewById((int) p[0]).performClick();
            settle();
            // Page i of PAGES is animator child i + 1, and child 0 is the page list that every
            // back button returns to.
            assertEquals(i + 1, page(s));
            CheckBox cb = s.findViewById((int) p[2]);
            cb.performClick();
            // The state is recorded after the click, so the check does not depend on the default
            // value.
            checked[i] = cb.isChecked();
            if ((int) p[3] != 0) ((SeekBar) s.findViewById((int) p[3])).setProgress((int) p[4]);
            if (p[7] != null) pick(s, (int) p[5], (int) p[6]);
            s.findViewById((int) p[1]).performClick();
            assertEquals(0, page(s));
        }
        // The controller page's seek bar was set to 30, which becomes a deadzone of 0.30, so
        // progress is read as hundredths.
        assertEquals(0.30f, EmulatorSettings.analogDeadzone, 0.001f);
        s.findViewById(R.id.btn_settings_back).performClick();
        // Leaving the page list finishes Settings with result code 4097.
        assertEquals(4097, shadowOf(s).getResultCode());
        assertTrue(s.isFinishing());
        // GameMenu saves on the result; the screen reopened shows the changes.
        EmulatorSettings.saveSettings(app);
        assertPagesShowChanges(open(), checked);
        // A restart loads them back from storage.
        EmulatorSettings.loadSettings(app);
        assertPagesShowChanges(open(), checked);
    }

    @Test
    public void storedGamesThatCannotBeParsedAreDroppedOnLoad() {
        // Both values are written straight into the preferences file, so loadSettings must parse
        // them itself. Neither one parses, so both come back null.
        app.getSharedPreferences("_Dra$t1c_Pref$_", 0).edit()
            .putString("_LastGamePathGeneric", "lost.nds")
            .putStringSet("_RecentGamesSet", java.util.Collections.singleton("00lost.nds")).commit();
        EmulatorSettings.loadSettings(app);
        assertEquals(null, EmulatorSettings.lastGame);
        assertEquals(null, EmulatorSettings.getRecentGames());
    }

    @Test
    public void perGameValueOverridesGlobalForThatGameOnlyUntilDeleted() throws Exception {
        File dir = new File(app.getFilesDir(), "games");
        dir.mkdirs();
        // The game files need not exist, because only their paths key the per-game settings.
        VirtualPath gameA = new FileStorageBuilder(new File(dir, "alpha.nds")).build();
        VirtualPath gameB = new FileStorageBuilder(new File(dir, "beta.nds")).build();
        // gameA is made current so that the per-game pages edit its settings.
        EmulatorSettings.setLastGame(gameA, app);
        Settings s = open();
        s.findViewById(R.id.btn_settings_more).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Delete is disabled because gameA has no per-game settings yet.
        assertFalse(menu.getMenu().findItem(R.id.menu_set_delete_game).isEnabled());
        click(menu, R.id.menu_set_goto_game);
        s.findViewById(R.id.btn_set_audio_game).performClick();
        settle();
        // Audio latency item 0 is picked for this game only.
        pick(s, R.id.set_select_soundlatency_game, 0);
        s.findViewById(R.id.btn_settings_back_audio_game).performClick();
        s.findViewById(R.id.btn_set_system_game).performClick();
        settle();
        pick(s, R.id.set_select_slot2_type_game, 4);
        // Losing window focus makes Settings store what its pages show, and the firmware test
        // relies on this as well.
        s.onWindowFocusChanged(false);

        EmulatorSettings.setLastGame(gameB, app);
        // gameB has no override, so it gets the global latency of 3.
        assertEquals(3, EmulatorSettings.gameAudioLatency);
        EmulatorSettings.setLastGame(gameA, app);
        assertEquals(0, EmulatorSettings.gameAudioLatency);
        assertEquals(4, EmulatorSettings.gameSlot2Type);
        assertEquals(3, EmulatorSettings.audioLatency);
        // Bits 8 and 9 of the config flags carry the latency in effect: with gameA's override,
        // buildConfigFlags() >> 8 & 3 gives 0, not the global 3.
        assertEquals(0, EmulatorSettings.buildConfigFlags() >> 8 & 3);

        s = open();
        // The global row is struck through to show that this game overrides it.
        assertTrue(((TextView) s.findViewById(R.id.set_select_soundlatency)).getPaint().isStrikeThruText());
        s.findViewById(R.id.btn_settings_more).performClick();
        click(ShadowPopupMenu.getLatestPopupMenu(), R.id.menu_set_delete_game);
        SharedPreferences prefs = app.getSharedPreferences("_Dra$t1c_Pref$_", 0);
        // Deleting removes every key with the game's "alpha_" prefix.
        for (String key : prefs.getAll().keySet()) assertFalse(key, key.startsWith("alpha_"));
        EmulatorSettings.setLastGame(gameA, app);
        // With its settings deleted, gameA falls back to the global values on the next
        // setLastGame.
        assertFalse(EmulatorSettings.gameConfigLoaded);
        assertEquals(3, EmulatorSettings.gameAudioLatency);
        assertEquals(EmulatorSettings.slot2Type, EmulatorSettings.gameSlot2Type);
    }

    private static void click(PopupMenu menu, int id) {
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(id));
    }

    @Test
    public void firmwareAndSystemFolderAreKept() {
        Settings s = open();
        s.findViewById(R.id.btn_set_system).performClick();
        settle();
        ((EditText) s.findViewById(R.id.sys_nick)).setText("Ann");
        ((EditText) s.findViewById(R.id.sys_bday)).setText("12/25");
        // Losing focus stores the typed fields, and "12/25" is parsed as month 12.
        s.onWindowFocusChanged(false);
        assertEquals(12, EmulatorSettings.firmwareBdayMonth);
        EmulatorSettings.saveSettings(app);
        // A save and a load round-trip the firmware fields through the preferences.
        EmulatorSettings.loadSettings(app);
        s = open();
        assertEquals("Ann", ((EditText) s.findViewById(R.id.sys_nick)).getText().toString());
        assertEquals("12/25", ((EditText) s.findViewById(R.id.sys_bday)).getText().toString());
        // A birthday that is not month/day numbers is not kept: the default July 7th replaces it.
        ((EditText) s.findViewById(R.id.sys_bday)).setText("xmas");
        s.onWindowFocusChanged(false);
        assertEquals(7, EmulatorSettings.firmwareBdayMonth);
        assertEquals(7, EmulatorSettings.firmwareBdayDay);

        // The system folder choice only becomes pending, stored for the next start.
        pick(s, R.id.set_select_sysdir, 0);
        // Item 0 of the system folder list is the default internal folder.
        assertEquals(ControllerUtil.getDefaultInternal(app), EmulatorSettings.pendingSystemPath);
        assertEquals("(Pending) Default Internal", ((TextView) s.findViewById(R.id.set_selection_sysdir)).getText().toString());
        // The choice is stored in the filesystem preferences and not in the settings file.
        assertNotNull(app.getSharedPreferences("_Dra$t1c_FS$_", 0).getString("_PendingSystemPath", null));
    }

    @Test
    public void tvSettingsHaveNoTouchPageAndTheirLayoutListIsTheTvOne() {
        // The leanback feature makes Settings build its TV form.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
        Settings s = open();
        assertEquals(null, s.findViewById(R.id.btn_set_input));
        s.findViewById(R.id.btn_set_general).performClick();
        settle();
        // On TV the input page is missing, so the general page is child 4, not child 5 as it is
        // elsewhere.
        assertEquals(4, page(s));
        pick(s, R.id.set_select_defaultlayout, 6);
        assertEquals(6, EmulatorSettings.defaultLayout);
        // The label comes from the TV layout array, so index 6 names that array's entry.
        String rotated = s.getResources().getStringArray(R.array.set_gm_layouts_tv)[6];
        assertEquals(rotated, ((TextView) s.findViewById(R.id.set_selection_defaultlayout)).getText().toString());
        // A reopened screen shows the same label, so the choice was kept.
        assertEquals(rotated, ((TextView) open().findViewById(R.id.set_selection_defaultlayout)).getText().toString());
    }
}
