/*
 * Shared setup and helpers for the menu tests under Robolectric. start makes a fresh system folder
 * with a savestates folder in it, points GamePaths at that folder and copies the user cheat file.
 * It then unpacks the first entry of gdata.zip to SAMPLEGAME.nds and inserts that game into the
 * core the way the play screen would. The other helpers drive activities, list rows and dialogs,
 * and each one drains the main looper so that posted work has run before the test checks anything.
 */
package com.aldetro.drastic.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.aldetro.drastic.DraSticJNI;
import com.aldetro.drastic.filesystem.DraSticPathCache;
import com.aldetro.drastic.filesystem.GamePaths;
import com.aldetro.drastic.filesystem.VirtualPath;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipInputStream;

import org.junit.Assert;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import app.device.EmulatorSettings;
import local.FileStorageBuilder;

/** The menus' tests: a new user's system folder, the sample game from gdata.zip running. */
final class MenusSample {
    /**
     * Set by start, and tests read save states and BIOS files under it, so start must run before
     * any of them use it.
     */
    static File system;

    static VirtualPath start(Context context) throws Exception {
        system = new File(context.getFilesDir(), "DraStic");
        new File(system, "savestates").mkdirs();
        GamePaths.setSystemPath(new FileStorageBuilder(system).build());
        // Cleared so that no user name left by an earlier test in the same process carries into
        // the user folder setup below.
        EmulatorSettings.userName = null;
        AddUser.copyUserCheatFile(context, GamePaths.getUserPath());
        File nds = new File(context.getFilesDir(), "SAMPLEGAME.nds");
        try (ZipInputStream zip = new ZipInputStream(context.getAssets().open("gdata.zip"))) {
            // Only the first entry is read, so the game must be the archive's first file.
            zip.getNextEntry();
            Files.copy(zip, nds.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        VirtualPath game = new FileStorageBuilder(nds.getParentFile()).build().child(nds.getName());
        EmulatorSettings.setLastGame(game, context);
        // As the play screen starts the core on the game.
        DraSticPathCache.changeRom(game);
        // Slot -1 loads no state, so the game starts with no state of its own and an empty
        // savestates folder.
        DraSticJNI.insertGame(game.getCacheKey(context), -1, false, -1);
        return game;
    }

    /** Starts the activity the given one asked for, as the system would. */
    static <T extends Activity> T follow(Activity from, Class<T> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        Assert.assertEquals(expected.getName(), next.getComponent().getClassName());
        // setup runs the created, started and resumed steps, so the returned activity already
        // shows its views.
        return Robolectric.buildActivity(expected, next).setup().get();
    }

    static void clickRow(ListView list, int position) {
        // A new row view is made just for the click, and the position also serves as the row id
        // passed to the listener.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    /**
     * Clicks the positive button of the latest dialog, which must be an AlertDialog or the cast
     * fails, then drains the looper so the work the click posts has run.
     */
    static void confirm() {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
