/*
 * Checks a first launch end to end on a fresh install. SplashActivity unpacks the bundled games
 * into the app's external files folder and records that folder among the game paths in the
 * filesystem preferences. It then starts DraSticActivity and finishes itself.
 */
package com.dalmeria.nds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.Context;

import com.aldetro.drastic.StartApp;

import java.io.File;
import java.nio.file.Paths;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartJobTest {

    @Test
    public void launchUnpacksGamesRegistersFolderAndStartsMainActivity() {
        // Fixes the external storage root so the app's data folder has a known path.
        ShadowEnvironment.setExternalStorageDirectory(Paths.get("/storage/emulated/0"));
        // A new install, as StartApp starts: no app folder left by an earlier run.
        StartApp.delete(new File("/storage/emulated/0/Android/data/com.aldetro.drastic"));
        // Unpacking, storing the path and starting the next activity all happen during setup, so
        // the checks follow at once.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

        File gameDir = new File("/storage/emulated/0/Android/data/com.aldetro.drastic/files/game");
        String[] games = gameDir.list((dir, name) -> name.endsWith(".nds"));
        assertTrue(games != null && games.length > 0);

        SharedPreferences sp = splash.getSharedPreferences("_Dra$t1c_FS$_", Context.MODE_PRIVATE);
        Set<String> paths = sp.getStringSet("_GamesPaths", null);
        // The folder is stored in its prefixed string form, not as the plain path.
        assertTrue(paths.contains("/fp19/storage/emulated/0/Android/data/com.aldetro.drastic/files/game"));

        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals("com.aldetro.drastic.DraSticActivity", next.getComponent().getClassName());
        // The splash screen finishes so that Back does not return to it.
        assertTrue(splash.isFinishing());
    }
}
