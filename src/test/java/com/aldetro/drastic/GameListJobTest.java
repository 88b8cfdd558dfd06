package com.aldetro.drastic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.aldetro.drastic.filesystem.GamePaths;
import com.aldetro.drastic.filesystem.VirtualPath;
import com.aldetro.drastic.ui.AddUser;
import com.aldetro.drastic.ui.ContextHelp;
import com.aldetro.drastic.ui.IconCacheActivity;
import com.aldetro.drastic.ui.RomScanActivity;
import com.aldetro.drastic.ui.RomSelector;
import com.aldetro.drastic.ui.SystemMigrationActivity;
import com.dalmeria.nds.SplashActivity;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import app.device.EmulatorSettings;

@RunWith(RobolectricTestRunner.class)
public class GameListJobTest {

    private static final String SAMPLE = "/storage/emulated/0/Android/data/com.aldetro.drastic/files/game/SAMPLEGAME.nds";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The folder in the serialized form SplashActivity stores ("/fp<len><parent>/<name>"). */
    private static String serialized(File dir) {
        String parent = dir.getParent();
        return "/fp" + parent.length() + parent + "/" + dir.getName();
    }

    private static Activity launch(IntentForResult started, Class<?> expected) {
        assertNotNull(started);
        assertEquals(expected.getName(), started.intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected.asSubclass(Activity.class), started.intent).setup().get();
    }

    private static void waitUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** Hands a finished screen's result back to the one that started it. */
    private static void returnResult(Activity caller, Activity done) {
        shadowOf(caller).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
    }

    /** Opens the game list on BASEPATH, builds its icon cache when asked, and waits for the list. */
    private static ListView openList(Activity list, boolean buildIcons) throws InterruptedException {
        IntentForResult iconCache = shadowOf(list).getNextStartedActivityForResult();
        Activity icons = launch(iconCache, IconCacheActivity.class);
        if (buildIcons) {
            waitUntil(icons::isFinishing);
        }
        returnResult(list, icons);
        Activity scan = launch(shadowOf(list).getNextStartedActivityForResult(), RomScanActivity.class);
        assertEquals("Looking for games…", ((TextView) scan.findViewById(R.id.tw_busymsg)).getText().toString());
        ListView games = list.findViewById(R.id.rom_list);
        waitUntil(() -> games.getAdapter() != null);
        return games;
    }

    private static String name(ListView games, int position) {
        return ((TextView) games.getAdapter().getView(position, null, games).findViewById(R.id.rom_name)).getText().toString();
    }

    @Test
    public void newUserIsMadeThenTheListShowsTheSampleAndPlaysIt() throws Exception {
        ShadowEnvironment.setExternalStorageDirectory(Paths.get("/storage/emulated/0"));
        // A new install, as StartApp starts: no app folder (and so no games) left by an earlier run.
        StartApp.delete(new File("/storage/emulated/0/Android/data/com.aldetro.drastic"));
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        File system = tmp.newFolder("DraStic");
        splash.getSharedPreferences("_Dra$t1c_FS$_", Context.MODE_PRIVATE).edit()
                .putString("_SystemPath", serialized(system)).commit();
        Activity main = Robolectric.buildActivity(DraSticActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();

        // No user yet: AddUser makes one with its folders and cheat file.
        Activity addUser = launch(shadowOf(main).getNextStartedActivityForResult(), AddUser.class);
        ((EditText) addUser.findViewById(R.id.username)).setText("Ann");
        addUser.findViewById(R.id.btn_adduser_ok).performClick();
        waitUntil(addUser::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(addUser).getResultCode());
        for (String dir : new String[] {"savestates", "config", "backup", "cheats"}) {
            assertTrue(dir, new File(system, "users/Ann/" + dir).isDirectory());
        }
        assertTrue(new File(system, "users/Ann/usrcheat.dat").length() > 0);
        returnResult(main, addUser);
        assertEquals("Ann", EmulatorSettings.userName);

        Activity list = launch(shadowOf(main).getNextStartedActivityForResult(), RomSelector.class);
        ListView games = openList(list, true);
        assertEquals(1344, new File(system, "icon_cache/SAMPLEGAME.ico").length());
        assertEquals(1, games.getAdapter().getCount());
        assertEquals("SAMPLEGAME", name(games, 0));
        // The icon is the game's own picture, not the one-colour placeholder.
        View row = games.getAdapter().getView(0, null, games);
        Bitmap icon = ((BitmapDrawable) ((ImageView) row.findViewById(R.id.rom_icon)).getDrawable()).getBitmap();
        Set<Integer> colours = new HashSet<>();
        for (int i = 0; i < 32 * 32; i++) {
            colours.add(icon.getPixel(i % 32, i / 32));
        }
        assertTrue(colours.size() > 1);

        games.performItemClick(row, 0, 0);
        assertEquals(4101, shadowOf(list).getResultCode());
        VirtualPath picked = shadowOf(list).getResultIntent().getParcelableExtra("GAMEPATH");
        assertEquals(-1, shadowOf(list).getResultIntent().getIntExtra("LOADSLOT", 0));
        returnResult(main, list);

        // The first game brings the game menu hint over the play screen.
        Activity hint = launch(shadowOf(main).getNextStartedActivityForResult(), ContextHelp.class);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.str_help_gamemenu),
                ((TextView) hint.findViewById(R.id.ui_helpbox)).getText().toString());
        hint.findViewById(R.id.help_box).performClick();
        assertTrue(hint.isFinishing());
        IntentForResult play = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(DraSticEmuActivity.class.getName(), play.intent.getComponent().getClassName());
        VirtualPath gamePath = play.intent.getParcelableExtra("GAMEPATH");
        assertEquals(picked, gamePath);
        assertEquals("SAMPLEGAME.nds", gamePath.getCacheKey(main));
        assertEquals(gamePath, EmulatorSettings.lastGame);

        // Back from play goes to the list; exit (4105) closes the app.
        shadowOf(main).receiveResult(play.intent, 4097, null);
        assertEquals(RomSelector.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
        shadowOf(main).receiveResult(play.intent, 4105, null);
        assertTrue(main.isFinishing());
    }

    @Test
    public void listShowsEveryGamesFolderAndAnEmptyFolderGivesAnEmptyList() throws Exception {
        ShadowEnvironment.setExternalStorageDirectory(Paths.get("/storage/emulated/0"));
        // A new install, as StartApp starts: no app folder (and so no games) left by an earlier run.
        StartApp.delete(new File("/storage/emulated/0/Android/data/com.aldetro.drastic"));
        Robolectric.buildActivity(SplashActivity.class).setup();
        byte[] sample = Files.readAllBytes(Paths.get(SAMPLE));
        File more = tmp.newFolder("more");
        Files.write(new File(more, "Zebra Quest.nds").toPath(), sample);
        Files.write(new File(more, "Apple Hunt.nds").toPath(), sample);
        Files.write(new File(more, "notes.txt").toPath(), new byte[] {1, 2, 3});
        Context context = RuntimeEnvironment.getApplication();
        Set<String> folders = new HashSet<>();
        folders.add(serialized(new File(SAMPLE).getParentFile()));
        folders.add(serialized(more));
        context.getSharedPreferences("_Dra$t1c_FS$_", Context.MODE_PRIVATE).edit()
                .putString("_SystemPath", serialized(tmp.newFolder("sys")))
                .putStringSet("_GamesPaths", folders).commit();
        EmulatorSettings.loadPaths(context);

        Intent intent = new Intent(context, RomSelector.class).putExtra("BASEPATH", GamePaths.getNullPath());
        ListView games = openList(Robolectric.buildActivity(RomSelector.class, intent).setup().get(), false);
        assertEquals(3, games.getAdapter().getCount());
        assertEquals("Apple Hunt", name(games, 0));
        assertEquals("SAMPLEGAME", name(games, 1));
        assertEquals("Zebra Quest", name(games, 2));

        folders.clear();
        folders.add(serialized(tmp.newFolder("empty")));
        context.getSharedPreferences("_Dra$t1c_FS$_", Context.MODE_PRIVATE).edit().putStringSet("_GamesPaths", folders).commit();
        EmulatorSettings.loadPaths(context);
        games = openList(Robolectric.buildActivity(RomSelector.class, intent).setup().get(), true);
        assertEquals(0, games.getAdapter().getCount());
    }

    @Test
    public void pendingSystemFolderIsMovedOnTheNextStart() throws Exception {
        File oldSystem = tmp.newFolder("old");
        File newSystem = tmp.newFolder("new");
        new File(oldSystem, "savestates").mkdirs();
        new File(oldSystem, "roms").mkdirs();
        Files.write(new File(oldSystem, "savestates/Game_1.dss").toPath(), new byte[] {1, 2});
        Files.write(new File(oldSystem, "usrcheat.dat").toPath(), new byte[] {3});
        Files.write(new File(oldSystem, "roms/Other.nds").toPath(), new byte[] {4});
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("_Dra$t1c_FS$_", Context.MODE_PRIVATE).edit()
                .putString("_SystemPath", serialized(oldSystem))
                .putString("_PendingSystemPath", serialized(newSystem)).commit();
        Activity main = Robolectric.buildActivity(DraSticActivity.class).setup().get();

        Activity migration = launch(shadowOf(main).getNextStartedActivityForResult(), SystemMigrationActivity.class);
        // Yes: the copied system entries are removed from the old folder.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(migration::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(migration).getResultCode());
        returnResult(main, migration);

        assertTrue(new File(newSystem, "savestates/Game_1.dss").exists());
        assertTrue(new File(newSystem, "usrcheat.dat").exists());
        assertFalse(new File(newSystem, "roms").exists());
        assertFalse(new File(oldSystem, "savestates").exists());
        assertTrue(new File(oldSystem, "roms/Other.nds").exists());
        assertEquals(serialized(newSystem), GamePaths.getSystemPath().toPrefixedString(context));
        assertFalse(context.getSharedPreferences("_Dra$t1c_FS$_", Context.MODE_PRIVATE).contains("_PendingSystemPath"));
        assertEquals(AddUser.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }
}
