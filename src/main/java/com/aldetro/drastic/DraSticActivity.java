/*
 * Drives startup as a chain of startActivityForResult calls. onCreate reads the config, then
 * either starts a folder migration or calls checkUser, and each result in onActivityResult starts
 * the next screen: migration, then add user, then game list, then play, and back to the list after
 * every game. Settings live in EmulatorSettings statics, which are saved before and reread after
 * screens that may change them. findLatestSaveSlot is static and stands apart from this chain.
 */
package com.aldetro.drastic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.aldetro.drastic.filesystem.GamePaths;
import com.aldetro.drastic.filesystem.VirtualPath;
import com.aldetro.drastic.ui.AddUser;
import com.aldetro.drastic.ui.ContextHelp;
import com.aldetro.drastic.ui.RomSelector;
import com.aldetro.drastic.ui.StateMenu;
import com.aldetro.drastic.ui.SystemMigrationActivity;

import app.device.DeviceInfo;
import app.device.EmulatorSettings;

/**
 * The app's main screen: loads paths and settings, moves a pending system folder, asks for a
 * user when there is none, then shows the game list and plays the game picked there.
 */
public class DraSticActivity extends Activity {

   /**
    * These codes tell onActivityResult which screen returned, so each must be distinct.
    */
   private static final int REQUEST_MIGRATE = 1;
   private static final int REQUEST_ADDUSER = 2;
   private static final int REQUEST_GAMELIST = 3;
   private static final int REQUEST_PLAY = 4;

   /** Set once the low memory dialog was shown, so it shows once per process. */
   public static boolean lowMemoryShown = false;

   /**
    * The loadable state slot of the game written last, or -1 when the game (which may be null) has
    * none.
    */
   public static int findLatestSaveSlot(Context context, VirtualPath game) {
      int latestSlot = -1;
      // Starting below any real time lets the first valid slot win, even one whose time reads 0.
      long latestTime = Long.MIN_VALUE;
      // Slots 0 to 7, then 8 for the quick save and 9 for the autosave. slotExists is false while
      // there is no last game, so hasValidState only reads a game's name that is there.
      for (int slot = 0; slot < 10; slot++) {
         if (StateMenu.slotExists(context, slot) && StateMenu.hasValidState(context, slot)) {
            long time = StateMenu.getSlotFile(context, game, slot).lastModified(context);
            // The test is strictly greater, so on equal times the lower slot is kept: slots 2 and
            // 8, both at time 500, give 2.
            if (time > latestTime) {
               latestTime = time;
               latestSlot = slot;
            }
         }
      }
      return latestSlot;
   }

   private void loadConfig() {
      EmulatorSettings.loadPaths(getApplicationContext());
      EmulatorSettings.loadSettings(getApplicationContext());
   }

   /** Asks for a user when there is none, otherwise goes on to the game list. */
   private void checkUser() {
      // A null name means there is no user yet. AddUser's result reaches REQUEST_ADDUSER, which
      // goes on to the list whatever the outcome.
      if (EmulatorSettings.userName == null) {
         startActivityForResult(new Intent(this, AddUser.class), REQUEST_ADDUSER);
      } else {
         showGameList();
      }
   }

   private void showGameList() {
      Intent intent = new Intent(this, RomSelector.class);
      intent.putExtra("BASEPATH", EmulatorSettings.basePath);
      startActivityForResult(intent, REQUEST_GAMELIST);
   }

   /** Plays the game picked in the list; data holds its GAMEPATH and LOADSLOT. */
   private void playGame(Intent data) {
      // The game is stored before the play screen starts. The play screen gets the list's extras
      // unchanged, including GAMEPATH and LOADSLOT.
      EmulatorSettings.setLastGame(data.getExtras().getParcelable("GAMEPATH"), getApplicationContext());
      startActivityForResult(new Intent(this, DraSticEmuActivity.class).putExtras(data.getExtras()), REQUEST_PLAY);
      // On the first game ever, a hint over the play screen tells how to open the game menu.
      if (!EmulatorSettings.firstGameMenuInfoShown) {
         // The flag is set and saved before the hint starts, so the hint is not shown a second
         // time.
         EmulatorSettings.firstGameMenuInfoShown = true;
         EmulatorSettings.saveSettings(getApplicationContext());
         // Started after the play screen, so the hint opens above it.
         startActivity(new Intent(this, ContextHelp.class).putExtra("CONTEXTHELPID", R.string.str_help_gamemenu));
      }
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      switch (requestCode) {
         case REQUEST_MIGRATE:
            // The pending folder becomes the system folder once copied; it is asked for only once.
            if (resultCode == RESULT_OK) {
               GamePaths.setSystemPath(EmulatorSettings.pendingSystemPath);
            }
            // This is cleared whether the copy worked or not. The paths are then saved before
            // loadConfig runs, so the reload starts from the cleared value.
            EmulatorSettings.pendingSystemPath = null;
            EmulatorSettings.saveFileSystemPaths(getApplicationContext());
            loadConfig();
            checkUser();
            return;
         case REQUEST_ADDUSER:
            // Without a new user the settings shared by all users are used.
            if (resultCode == RESULT_OK && data != null) {
               EmulatorSettings.saveUser(getApplicationContext(), data.getStringExtra("Username"));
               // Settings are read again right after saving, so those of the user just saved apply
               // before the list opens.
               EmulatorSettings.loadSettings(getApplicationContext());
            }
            showGameList();
            return;
         case REQUEST_GAMELIST:
            // Leaving the list leaves the app.
            if (resultCode == 4101 && data != null) {
               // Only result 4101 with extras plays a game; a null data, as on back, falls through
               // to finish.
               playGame(data);
            } else {
               finish();
            }
            return;
         case REQUEST_PLAY:
            // Settings are saved on every return from play, before any branch, so changes made
            // while playing are kept even when the app then finishes.
            EmulatorSettings.saveSettings(getApplicationContext());
            // 4105 leaves the app straight from the play screen.
            if (resultCode == 4105) {
               finish();
               return;
            }
            // 4113: the play screen had to reload the settings, so they are read again here.
            if (resultCode == 4113) {
               // Paths and settings are both reread before the list is shown again.
               loadConfig();
            }
            // 4097 (change of game) and a plain return go back to the list.
            showGameList();
            return;
      }
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // A recreated activity keeps the screens it started.
      if (savedInstanceState != null) {
         // No config is loaded and no screen is started here, so the chain goes on only through
         // results.
         return;
      }
      loadConfig();
      DeviceInfo.showDeviceWarning(this);
      // A folder chosen earlier is copied first, and checkUser then runs from the migration's
      // result.
      if (EmulatorSettings.pendingSystemPath != null) {
         Intent intent = new Intent(this, SystemMigrationActivity.class);
         intent.putExtra("SrcDir", GamePaths.getSystemPath());
         intent.putExtra("DstDir", EmulatorSettings.pendingSystemPath);
         startActivityForResult(intent, REQUEST_MIGRATE);
      } else {
         checkUser();
      }
   }
}
