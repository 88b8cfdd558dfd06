/*
 * A pause menu over the running emulator that sends each button to a sub-screen, a dialog or a
 * native call, and ends with a result code for the calling activity. onCreate picks the phone or
 * TV layout and button table, binds clicks, and builds a FocusNavigator that takes key input after
 * KeyMapper has translated it. onClick starts sub-activities with request codes. onActivityResult
 * maps each request code back to native calls and a result code, then either finishes or keeps the
 * menu open. The static EmulatorSettings fields are read and written throughout as shared state.
 */
package com.aldetro.drastic.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.aldetro.drastic.DraSticActivity;
import com.aldetro.drastic.DraSticJNI;
import com.aldetro.drastic.filesystem.DraSticPathCache;
import com.aldetro.drastic.filesystem.VirtualPath;
import com.aldetro.drastic.R;

import app.device.DeviceInfo;
import app.device.EmulatorSettings;

import app.overlay.KeyMapper;

import font.FocusNavigator;
import font.LayoutListAdapter;
import font.MenuCallback;
import font.ViewFonts;

public class GameMenu extends Activity implements View.OnClickListener, View.OnTouchListener {

   /**
    * Screen layout chosen from the picker; selectLayout saves it and closes the menu at once.
    */
   private int layoutIndex;
   /**
    * Colour resource ids, not resolved colours; refreshLoadButton resolves them through
    * getResources().getColor, so onCreate sets them before calling it.
    */
   private int enabledTextColor;
   private int disabledTextColor;
   /**
    * Set only when the settings screen returns 4098; finishWithResult then returns 4098 instead of
    * 4103.
    */
   private boolean settingsChanged;
   private Context appContext;
   private FocusNavigator menuInput;
   private KeyMapper keyFilter;
   private boolean isTv;
   /**
    * Button table used both for click binding and for FocusNavigator's focus grid; it points at
    * one of the two static tables below.
    */
   private int[][] activeButtonIds;

   private static final int[][] menuButtonIds = {
         { R.id.btn_gm_changegame, R.id.btn_gm_loadstate, R.id.btn_gm_savestate, R.id.btn_gm_managestate,
            R.id.btn_gm_cheats, R.id.btn_gm_cheats_custom, R.id.btn_gm_reset, R.id.btn_gm_settings, R.id.btn_gm_layout_select,
            R.id.btn_gm_layout, R.id.btn_gm_help, R.id.btn_gm_exit
         }
   };

   /**
    * Same as menuButtonIds but without btn_gm_layout_select, so TV builds offer only the
    * customizing layout dialog.
    */
   private static final int[][] tvMenuButtonIds = {
         { R.id.btn_gm_changegame, R.id.btn_gm_loadstate, R.id.btn_gm_savestate, R.id.btn_gm_managestate,
            R.id.btn_gm_cheats, R.id.btn_gm_cheats_custom, R.id.btn_gm_reset, R.id.btn_gm_settings,
            R.id.btn_gm_layout, R.id.btn_gm_help, R.id.btn_gm_exit
         }
   };

   /**
    * Saves the layout, reports 4098 and finishes, so picking a layout ends the menu without the
    * caller waiting for another result.
    */
   private void selectLayout(int index) {
      layoutIndex = index;
      EmulatorSettings.saveScreenLayout(this.getApplicationContext(), layoutIndex);
      setResult(4098);
      finish();
   }

   /**
    * Turns the load-state button off, using the disabled colour, when findLatestSaveSlot returns a
    * negative slot for the last game. Otherwise it turns it on with the normal colour.
    */
   private void refreshLoadButton() {
      if (DraSticActivity.findLatestSaveSlot(this.getApplicationContext(), EmulatorSettings.lastGame) < 0) {
         ((TextView) findViewById(R.id.btn_gm_loadstate)).setEnabled(false);
         ((TextView) findViewById(R.id.btn_gm_loadstate)).setTextColor(getResources().getColor(disabledTextColor));
      } else {
         ((TextView) findViewById(R.id.btn_gm_loadstate)).setEnabled(true);
         ((TextView) findViewById(R.id.btn_gm_loadstate)).setTextColor(getResources().getColor(enabledTextColor));
      }
   }

   private void bindClickListeners(int[][] groups) {
      for (int[] row : groups) {
         for (int id : row) {
            View v = findViewById(id);
            // Ids absent from the current layout give null and are skipped. Views that are neither
            // TextView nor RelativeLayout are left unbound.
            if (v != null && (v instanceof TextView || v instanceof RelativeLayout)) {
               v.setOnClickListener(this);
            }
         }
      }
   }

   private void finishWithResult() {
      setResult(settingsChanged ? 4098 : 4103, getIntent());
      finish();
   }

   /**
    * Each key goes through KeyMapper first; a null translation is swallowed by returning true, so
    * it never reaches onKeyDown or onKeyUp.
    */
   @Override
   public boolean dispatchKeyEvent(KeyEvent event) {
      KeyEvent filtered = keyFilter.translate(event);
      if (filtered != null) {
         return super.dispatchKeyEvent(filtered);
      }
      return true;
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      switch (requestCode) {
         case 2:
            // Only a 4101 result with extras loads a game; any other result from the ROM picker
            // leaves the menu open.
            if (resultCode == 4101 && data != null) {
               VirtualPath newGame = data.getExtras().getParcelable("GAMEPATH");
               int saveSlot = data.getExtras().getInt("LOADSLOT");

               // Pack the firmware user settings into one word, one byte each
               int fwUserConfig = (EmulatorSettings.firmwareLanguage & 0xFF)
                     | ((EmulatorSettings.firmwareColor & 0xFF) << 8)
                     | ((EmulatorSettings.firmwareBdayMonth & 0xFF) << 16)
                     | ((EmulatorSettings.firmwareBdayDay & 0xFF) << 24);

               DraSticJNI.setFirmwareUserdata(EmulatorSettings.firmwareNick, fwUserConfig);
               EmulatorSettings.touchMode = EmulatorSettings.gameSlot2Type;

               DeviceInfo.CacheMode cacheMode = DeviceInfo.chooseCacheMode(this, newGame);

               // -1 when no custom clock is set
               long clockMs = -1;
               if (EmulatorSettings.customClockEnable && EmulatorSettings.customClock != 0) {
                  clockMs = EmulatorSettings.customClock;
               }

               // UseRam and UseCache both insert the game and differ only in the boolean passed to
               // insertGame. Any other mode shows an error toast and returns without finishing, so
               // the menu stays up.
               if (cacheMode != DeviceInfo.CacheMode.UseRam) {
                  if (cacheMode == DeviceInfo.CacheMode.UseCache) {
                     DraSticPathCache.changeRom(newGame);
                     // The last game is recorded only when insertGame reports success, but the
                     // menu finishes with 4102 either way.
                     if (DraSticJNI.insertGame(newGame.getCacheKey(getApplicationContext()), saveSlot, true, clockMs)) {
                        EmulatorSettings.setLastGame(newGame, getApplicationContext());
                     }
                  } else {
                     String errorMessage;
                     if (cacheMode == DeviceInfo.CacheMode.NoSpace) {
                        errorMessage = getResources().getString(R.string.str_err_nospace);
                     } else {
                        errorMessage = getResources().getString(R.string.str_err_romgeneral);
                     }
                     this.runOnUiThread(new Runnable() {
                        public void run() {
                           Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_LONG).show();
                        }
                     });
                     return;
                  }
               } else {
                  DraSticPathCache.changeRom(newGame);
                  if (DraSticJNI.insertGame(newGame.getCacheKey(getApplicationContext()), saveSlot, false, clockMs)) {
                     EmulatorSettings.setLastGame(newGame, getApplicationContext());
                  }
               }
               setResult(4102, getIntent());
               finish();
            }
            return;
         case 5:
            // Runs whatever the settings screen returned: it pushes the config flags to native
            // code and saves the settings before reading autosaveMode.
            DraSticJNI.applyConfig(EmulatorSettings.buildConfigFlags());
            EmulatorSettings.saveSettings(this.getApplicationContext());

            // Map the autosave setting to an interval; 0 turns timed autosave off
            switch (EmulatorSettings.autosaveMode) {
               // Modes 0 and 1 both give interval 0. A value outside 0 to 4 leaves the native
               // interval unchanged.
               case 0:
               case 1:
                  DraSticJNI.setAutosaveInterval(0);
                  break;
               case 2:
                  DraSticJNI.setAutosaveInterval(300);
                  break;
               case 3:
                  DraSticJNI.setAutosaveInterval(900);
                  break;
               case 4:
                  DraSticJNI.setAutosaveInterval(1800);
                  break;
            }
            if (resultCode == 4098) {
               settingsChanged = true;
            }
            return;
         // The SaveActivity started on exit has finished, so the menu now closes with the exit
         // result.
         case 21:
            setResult(4105, getIntent());
            break;
         case 12:
            setResult(4103, getIntent());
            break;
         case 3:
            // A load from the state menu (4102 with extras) loads the slot natively and closes. A
            // 4103 closes as well. Anything else reshows the menu and refreshes the load button,
            // since the saved slots may have changed.
            if (resultCode == 4102 && data != null) {
               DraSticJNI.loadState(data.getExtras().getInt("LOADSLOT"));
               setResult(4102, getIntent());
            } else if (resultCode == 4103) {
               setResult(4103, getIntent());
            } else {
               refreshLoadButton();
               setVisible(true);
               return;
            }
            break;
         default:
            // Other request codes, such as 15 for cheats and 16 for the layout customizer, keep
            // the menu open.
            return;
      }
      finish();
   }

   @Override
   public void onClick(View v) {
      Intent intent;
      switch (v.getId()) {
         // The back button is a LinearLayout, which bindClickListeners would skip, so onCreate
         // binds it by itself.
         case R.id.btn_gm_back:
            finishWithResult();
            return;

         case R.id.btn_gm_changegame:
            intent = new Intent(this, RomSelector.class);
            intent.putExtra("BASEPATH", EmulatorSettings.basePath);
            startActivityForResult(intent, 2);
            return;

         case R.id.btn_gm_loadstate:
            intent = new Intent(this, StateMenu.class);
            intent.putExtra("GAMEPATH", EmulatorSettings.lastGame);
            // SAVEMENUTYPE is 0 for load, 1 for save and 2 for manage; all three share request
            // code 3 and its handling in onActivityResult.
            intent.putExtra("SAVEMENUTYPE", 0);
            startActivityForResult(intent, 3);
            return;

         case R.id.btn_gm_savestate:
            intent = new Intent(this, StateMenu.class);
            intent.putExtra("GAMEPATH", EmulatorSettings.lastGame);
            intent.putExtra("SAVEMENUTYPE", 1);
            startActivityForResult(intent, 3);
            break;

         case R.id.btn_gm_managestate:
            intent = new Intent(this, StateMenu.class);
            intent.putExtra("GAMEPATH", EmulatorSettings.lastGame);
            intent.putExtra("SAVEMENUTYPE", 2);
            startActivityForResult(intent, 3);
            return;

         case R.id.btn_gm_cheats:
            intent = new Intent(this, Cheats.class);
            startActivityForResult(intent, 15);
            break;

         case R.id.btn_gm_cheats_custom:
            intent = new Intent(this, CheatsCustom.class);
            startActivityForResult(intent, 15);
            break;

         case R.id.btn_gm_reset:
            AlertDialog.Builder resetDialog = new AlertDialog.Builder(this);
            resetDialog.setMessage(getResources().getString(R.string.str_menu_reset_confirm)).setCancelable(false)
                  .setPositiveButton(getResources().getString(R.string.str_menu_yes),
                        new DialogInterface.OnClickListener() {
                           @Override
                           public void onClick(DialogInterface dialog, int whichButton) {
                              // Builds the same packed firmware word as a game change, so the
                              // reset DS starts with the current firmware user settings.
                              int fwConfig = (EmulatorSettings.firmwareLanguage & 0xFF)
                                    | ((EmulatorSettings.firmwareColor & 0xFF) << 8)
                                    | ((EmulatorSettings.firmwareBdayMonth & 0xFF) << 16)
                                    | ((EmulatorSettings.firmwareBdayDay & 0xFF) << 24);
                              DraSticJNI.setFirmwareUserdata(EmulatorSettings.firmwareNick, fwConfig);
                              EmulatorSettings.touchMode = EmulatorSettings.gameSlot2Type;
                              DraSticJNI.resetDS();
                              setResult(4103, getIntent());
                              finish();
                              dialog.cancel();
                           }
                        })
                  .setNegativeButton(getResources().getString(R.string.str_menu_no),
                        new DialogInterface.OnClickListener() {
                           public void onClick(DialogInterface dialog, int id) {
                              dialog.cancel();
                           }
                        });
            AlertDialog resetAlert = resetDialog.create();
            resetAlert.show();
            return;

         case R.id.btn_gm_layout_select:
            AlertDialog.Builder layoutSelectDialog = new AlertDialog.Builder(this);
            layoutSelectDialog.setTitle(R.string.str_gm_layout_select);
            LayoutListAdapter layoutAdapter = new LayoutListAdapter(this, isTv);
            // No item is preselected (-1); tapping one saves it through selectLayout at once.
            layoutSelectDialog.setSingleChoiceItems(layoutAdapter, -1, new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int whichButton) {
                  selectLayout(whichButton);
                  dialog.dismiss();
               }
            });
            AlertDialog layoutSelectAlert = layoutSelectDialog.create();
            layoutSelectAlert.show();
            return;

         case R.id.btn_gm_layout:
            // Held so that the dialog's anonymous listener can name the activity as the Intent
            // context.
            GameMenu menu = this;
            AlertDialog.Builder layoutDialog = new AlertDialog.Builder(this);
            layoutDialog.setTitle(R.string.str_gm_layout_hdr);
            LayoutListAdapter adapter = new LayoutListAdapter(this, isTv);
            layoutDialog.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int item) {
                  // The chosen layout index goes to the customizer as LAYOUT; its result (request
                  // 16) does not close the menu.
                  Class<?> target = (isTv ? CustomizerTV.class : Customizer.class);
                  Intent layoutIntent = new Intent(menu, target);
                  layoutIntent.putExtra("LAYOUT", item);
                  startActivityForResult(layoutIntent, 16);
                  dialog.dismiss();
               }
            });
            AlertDialog layoutAlert = layoutDialog.create();
            layoutAlert.show();
            return;

         case R.id.btn_gm_settings:
            intent = new Intent(this, Settings.class);
            startActivityForResult(intent, 5);
            return;

         case R.id.btn_gm_help:
            intent = new Intent(this, Help.class);
            startActivity(intent);
            return;

         case R.id.btn_gm_exit:
            EmulatorSettings.saveSettings(this.getApplicationContext());
            // The menu is hidden before a possible SaveActivity runs, so it is not shown while the
            // save completes.
            findViewById(R.id.game_menu_root).setVisibility(View.INVISIBLE);
            if (DraSticJNI.isSaving()) {
               intent = new Intent(this, SaveActivity.class);
               startActivityForResult(intent, 21);
            } else {
               setResult(4105, getIntent());
               finish();
            }
            return;
      }
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                           WindowManager.LayoutParams.FLAG_FULLSCREEN);

      // A restore from saved state with the static settings not loaded ends straight away with
      // 4113. In that case menuInput stays null, which is why the lifecycle methods check it.
      if (!EmulatorSettings.settingsLoaded && savedInstanceState != null) {
         setResult(4113);
         finish();
         return;
      }

      isTv = ControllerUtil.isTv(this);
      activeButtonIds = menuButtonIds;
      int layoutResId = R.layout.game_menu;
      if (isTv) {
         setTheme(R.style.AppTvTheme);
         activeButtonIds = tvMenuButtonIds;
         layoutResId = R.layout.game_menu_tv;
      }
      // setTheme is called before setContentView so that the TV theme applies to the inflated
      // views.
      setContentView(layoutResId);

      settingsChanged = false;
      ViewGroup rootView = (ViewGroup) findViewById(R.id.game_menu_root);
      ViewFonts.applyTypeface(ViewFonts.getDefaultTypeface(getApplicationContext()), rootView);
      // Lets the root view take focus in touch mode, so key navigation has a focusable container
      // even after touch input.
      rootView.setFocusableInTouchMode(true);
      appContext = getApplicationContext();
      layoutIndex = EmulatorSettings.getScreenLayout(getApplicationContext());

      bindClickListeners(activeButtonIds);
      LinearLayout backButton = (LinearLayout) findViewById(R.id.btn_gm_back);
      backButton.setOnClickListener(this);

      disabledTextColor = R.color.item_big_disabled;
      enabledTextColor = R.color.item_big;
      if (isTv) {
         disabledTextColor = R.color.item_big_disabled_tv;
         enabledTextColor = R.color.item_big_tv;
      }

      refreshLoadButton();

      // FocusNavigator gets the same button table as the click binding; its back callback closes
      // like the back button.
      menuInput = new FocusNavigator(this, activeButtonIds, new MenuCallback() {
         @Override
         public void onBack() {
            finishWithResult();
         }
      });
      keyFilter = KeyMapper.getInstance();
   }

   @Override
   public void onDestroy() {
      if (menuInput != null) {
         // Gives FocusNavigator its release call before the activity is torn down.
         menuInput.release();
      }
      super.onDestroy();
   }

   @Override
   public boolean onKeyDown(int keyCode, KeyEvent event) {
      // Key codes come from the event, which dispatchKeyEvent has already passed through
      // KeyMapper.
      return menuInput.onKeyDown(event.getKeyCode());
   }

   @Override
   public boolean onKeyUp(int keyCode, KeyEvent event) {
      return menuInput.onKeyUp(event.getKeyCode());
   }

   @Override
   public void onPause() {
      // The null check covers the early finish in onCreate, where no navigator was created.
      if (menuInput != null) {
         menuInput.onPause();
      }
      super.onPause();
   }

   @Override
   public void onResume() {
      if (menuInput != null) {
         menuInput.onResume();
      }
      super.onResume();
   }

   @Override
   public boolean onTouch(View v, MotionEvent event) {
      // Casts without checking, so it assumes the listener is only attached to Button views.
      Button button = (Button) v;
      int action = event.getAction();
      switch (action) {
         case MotionEvent.ACTION_DOWN:
            // Press and release swap the text colour; both cases return false so that the normal
            // click handling still runs.
            button.setTextColor(0xFFFF6600);
            break;
         case MotionEvent.ACTION_UP:
            button.setTextColor(0xFFFFFFFE);
            break;
         default:
            return false;
      }
      return false;
   }
}
