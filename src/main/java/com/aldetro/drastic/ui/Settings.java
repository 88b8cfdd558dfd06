/*
 * Settings screen for the emulator. It reads the static fields of EmulatorSettings into a
 * ViewAnimator of pages and writes each click, dialog choice and seek bar move straight back into
 * those fields. It asks EmulatorSettings to save the per-game config when the window loses focus,
 * and to save the file-system paths when the system directory changes. Each row of the id tables
 * lists the views of one animator child, and the same index goes to FocusNavigator.setGroup, so
 * key focus follows the page on screen. When started for a result from the game menu, it also
 * offers per-game pages and strikes through global options that the game overrides. System
 * directory changes pass through permission requests, a file picker or a document tree pick, and
 * all end in applySystemDir.
 */
package com.aldetro.drastic.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ViewAnimator;

import androidx.core.content.ContextCompat;

import app.device.EmulatorSettings;

import app.overlay.VirtualController;

import com.aldetro.drastic.DraSticJNI;
import com.aldetro.drastic.filesystem.GamePaths;
import com.aldetro.drastic.filesystem.SafHelper;
import com.aldetro.drastic.filesystem.VirtualPath;
import com.aldetro.drastic.R;

import font.FocusNavigator;
import font.LayoutListAdapter;
import font.MenuCallback;
import font.ViewFonts;

import local.FileStorageBuilder;
import local.LocalPath;

import storage.document.DocumentTreeRoot;
import storage.document.StorageFile;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Implements the seek bar, click and touch listener interfaces itself. One onClick switch over
 * view ids and one onProgressChanged switch therefore serve every page, and initSettingViews
 * registers this instance on each view named in the page table.
 */
public class Settings extends Activity implements SeekBar.OnSeekBarChangeListener, View.OnClickListener, View.OnTouchListener {
  /**
   * Phone page table. Row 0 holds the main-page buttons, and openPage maps the button at position
   * p of row 0 to animator child p + 1, so rows 1 to 7 list the views of those pages. Row 8 is the
   * per-game menu at gamePageIndex (7 + 1 = 8). Rows 9 to 12 are the pages reached at
   * gamePageIndex + 1 to + 4 from the per-game video, audio, system and advanced buttons. Every id
   * here gets a listener and its first value in initSettingViews.
   */
  private static final int buttonPageIds[][] = new int[][] {
    {R.id.btn_set_video, R.id.btn_set_audio, R.id.btn_set_input, R.id.btn_set_controller, R.id.btn_set_general, R.id.btn_set_system, R.id.btn_set_advanced },
    { R.id.set_select_fs, R.id.sb_fs_value, R.id.cb_fs_safe, R.id.set_select_ffwd_speed, R.id.cb_ffwd_indicator, R.id.set_select_filter, R.id.cb_hires, R.id.cb_gl16bit, R.id.cb_edge_marking, R.id.cb_fixmainscreen, R.id.btn_set_ext_threaded, R.id.set_select_extdisplay, R.id.set_select_extdisplay_screen, R.id.sb_extborder_value },
    { R.id.cb_sound, R.id.set_select_soundlatency, R.id.sb_volume_value, R.id.cb_mic, R.id.set_select_miclevel },
    { R.id.cb_showmore, R.id.set_select_menubtn_pos, R.id.set_select_extrafunc_1, R.id.set_select_extrafunc_2, R.id.set_select_extrafunc_3, R.id.set_select_ctrlskin, R.id.cb_touchthrough, R.id.cb_haptic, R.id.cb_nodiagonals, R.id.sb_dpadmod_value, R.id.sb_btnmod_value, R.id.sb_ctrlalpha_value },
    { R.id.set_select_keymapid, R.id.btn_inputconfig, R.id.btn_inputconfig_extra, R.id.btn_inputname, R.id.btn_set_ext_disablemapped, R.id.cb_ffwdtoggle, R.id.cb_analogtriggers, R.id.set_select_analogtouch, R.id.set_select_rumbledev, R.id.sb_deadzone_value, R.id.set_show_moga_mapping },
    { R.id.cb_showfps, R.id.cb_fpstransparent, R.id.set_select_rotation, R.id.set_select_autosave, R.id.cb_autoresume, R.id.cb_overwrite, R.id.cb_loadconfirm, R.id.cb_cheats, R.id.cb_lua, R.id.btn_set_ext_devicebtn, R.id.cb_menubtn, R.id.set_select_defaultlayout, R.id.set_select_autofirespeed, R.id.set_select_sysdir, R.id.btn_wifi },
    { R.id.sys_nick, R.id.sys_bday, R.id.set_select_language, R.id.set_select_color, R.id.set_select_slot2_type, R.id.cb_rtc_system_time, R.id.cb_custom_clock, R.id.set_select_custom_clock },
    { R.id.cb_rawsavformat, R.id.cb_backupinsave, R.id.cb_caching, R.id.cb_preload, R.id.cb_ignorecardlimit, R.id.cb_autotrim, R.id.cb_lowrestextures, R.id.cb_gl_sleep, R.id.cb_smartedit, R.id.sb_cpu_load_value },
    { R.id.btn_set_video_game, R.id.btn_set_audio_game, R.id.btn_set_system_game, R.id.btn_set_advanced_game },
    { R.id.set_select_fs_game, R.id.sb_fs_value_game, R.id.cb_fs_safe_game, R.id.set_select_filter_game, R.id.cb_hires_game, R.id.cb_gl16bit_game, R.id.cb_edge_marking_game, R.id.cb_fixmainscreen_game, R.id.btn_set_ext_threaded_game },
    { R.id.set_select_soundlatency_game },
    { R.id.set_select_slot2_type_game },
    { R.id.sb_cpu_load_value_game },
  };
  /**
   * TV variant of the same table, with one row fewer. Row 0 lacks btn_set_input and the row led by
   * cb_showmore is absent, so gamePageIndex becomes 6 + 1 = 7 and the per-game pages are 8 to 11.
   * Its rows also drop the external display selectors, rotation, the device-button, menu-button
   * and disable-mapped options and smart edit, and they add system_info to the advanced row.
   */
  private static final int tvButtonPageIds[][] = new int[][] {
    {R.id.btn_set_video, R.id.btn_set_audio, R.id.btn_set_controller, R.id.btn_set_general, R.id.btn_set_system, R.id.btn_set_advanced },
    { R.id.set_select_fs, R.id.sb_fs_value, R.id.cb_fs_safe, R.id.set_select_ffwd_speed, R.id.cb_ffwd_indicator, R.id.set_select_filter, R.id.cb_hires, R.id.cb_gl16bit, R.id.cb_edge_marking, R.id.cb_fixmainscreen, R.id.btn_set_ext_threaded, R.id.sb_extborder_value },
    { R.id.cb_sound, R.id.set_select_soundlatency, R.id.sb_volume_value, R.id.cb_mic, R.id.set_select_miclevel },
    { R.id.set_select_keymapid, R.id.btn_inputconfig, R.id.btn_inputconfig_extra, R.id.btn_inputname, R.id.cb_ffwdtoggle, R.id.cb_analogtriggers, R.id.set_select_analogtouch, R.id.set_select_rumbledev, R.id.sb_deadzone_value, R.id.set_show_moga_mapping },
    { R.id.cb_showfps, R.id.cb_fpstransparent, R.id.set_select_autosave, R.id.cb_autoresume, R.id.cb_overwrite, R.id.cb_loadconfirm, R.id.cb_cheats, R.id.cb_lua, R.id.set_select_defaultlayout, R.id.set_select_autofirespeed, R.id.set_select_sysdir, R.id.btn_wifi },
    { R.id.sys_nick, R.id.sys_bday, R.id.set_select_language, R.id.set_select_color, R.id.set_select_slot2_type, R.id.cb_rtc_system_time, R.id.cb_custom_clock, R.id.set_select_custom_clock },
    { R.id.cb_rawsavformat, R.id.cb_backupinsave, R.id.cb_caching, R.id.cb_preload, R.id.cb_ignorecardlimit, R.id.cb_autotrim, R.id.cb_lowrestextures, R.id.cb_gl_sleep, R.id.sb_cpu_load_value, R.id.system_info },
    { R.id.btn_set_video_game, R.id.btn_set_audio_game, R.id.btn_set_system_game, R.id.btn_set_advanced_game },
    { R.id.set_select_fs_game, R.id.sb_fs_value_game, R.id.cb_fs_safe_game, R.id.set_select_filter_game, R.id.cb_hires_game, R.id.cb_gl16bit_game, R.id.cb_edge_marking_game, R.id.cb_fixmainscreen_game, R.id.btn_set_ext_threaded_game },
    { R.id.set_select_soundlatency_game },
    { R.id.set_select_slot2_type_game },
    { R.id.sb_cpu_load_value_game },
  };
  /**
   * Whichever of the two tables onCreate picked. initSettingViews, openPage and the FocusNavigator
   * all read this one table.
   */
  private int[][] pageIds;
  /**
   * Holds one child per row of pageIds, with child 0 as the main page. Its displayed index decides
   * what goBack and onKeyDown do.
   */
  private ViewAnimator animator;
  /**
   * Animator child of the per-game menu, computed as pageIds[0].length + 1 (8 on phone, 7 on TV).
   * The four per-game detail pages follow it directly.
   */
  private int gamePageIndex;
  /**
   * Key and focus navigation over the page table. Every setDisplayedChild call in this class is
   * paired with setGroup on the same index so focus stays on the page on screen. It also receives
   * the pause, resume, release and key-down calls.
   */
  private FocusNavigator presenter;
  /**
   * Translates every key event before dispatch. A null translation means the event is swallowed.
   */
  private app.overlay.KeyMapper keyFilter;
  /**
   * Global while browsing the main pages, PerGame after the popup's go-to-game entry. It picks
   * which popup menu is inflated, and it lets goBack return to the per-game menu before the main
   * page.
   */
  private ConfigScope scope;
  private boolean isTv;
  /**
   * Set by markGameSettingChanged when a per-game value is edited. onWindowFocusChanged saves the
   * game config and clears it. While it is set, updateOverrideMarks skips snapshotGameSettings.
   */
  private boolean needsStorageRefresh;
  /**
   * True only when launched from the game menu. Without it, updateOverrideMarks draws no
   * strike-through.
   */
  private boolean isGameMenu;
  /**
   * Set when a rotation mode is picked. goBack then finishes with result 4098 instead of 4097.
   */
  private boolean rotationChanged;

  /**
   * Sixteen firmware color choices. EmulatorSettings.firmwareColor is an index into this array,
   * and ColorAdapter lists the colors in the same order, so a dialog position can be stored as is.
   */
  private static int[] colorValues = new int[] {
    -9401192, -6267832, -4437940, -2840356, -2846624, -2310024, -5190532, -9651092,
    -11498396, -8601444, -9913128, -12810044, -14660484, -9147220, -5998396, -4431728
  };

  /**
   * Hand-off between the two custom clock dialogs. onDateSet stores the chosen day here with hour
   * and minute set to zero, and onTimeSet adds the picked time of day to it.
   */
  private long customClockOffset = 0;

  /**
   * Builds the screen in a fixed order. It picks the table and theme, inflates the layout, wires
   * the animator, and registers listeners and loads values through initSettingViews. It then fills
   * the labels that initSettingViews does not cover (key map, language, lists, system directory,
   * nick, birthday, color, clock, rumble, info). Last, it creates the FocusNavigator over the
   * chosen table.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

    // Phone table by default; the TV branch below replaces it.
    pageIds = buttonPageIds;
    int layout;

    // EmulatorSettings fields are static. A restored instance (non-null saved state) that finds
    // them not loaded, as after the process was recreated, leaves at once with result 4113 rather
    // than building the screen from unloaded values.
    if (!EmulatorSettings.settingsLoaded && savedInstanceState != null) {
      setResult(4113);
      finish();
      return;
    }

    // setTheme has to run before the layout is inflated for the TV theme to reach the views. The
    // TV path also swaps in the TV table and layout.
    if ((isTv = ControllerUtil.isTv(this))) {
      setTheme(R.style.AppTvTheme);
      pageIds = tvButtonPageIds;
      layout = R.layout.settings_tv;
    } else {
      layout = R.layout.settings;
    }

    rotationChanged = false;
    // Phone: 7 main buttons give 8; TV: 6 give 7. The scope starts as Global and no per-game edit
    // is pending.
    gamePageIndex = pageIds[0].length + 1;
    scope = ConfigScope.Global;
    needsStorageRefresh = false;

    // Inflated without a parent, so the typeface can be applied to the whole tree before the tree
    // becomes the content view.
    ViewGroup view = (ViewGroup) getLayoutInflater().inflate(
      layout, null, false
    );
    ViewFonts.applyTypeface(ViewFonts.getDefaultTypeface(getApplicationContext()), view);
    setContentView(view);

    view.setFocusableInTouchMode(true);

    animator = (ViewAnimator) findViewById(R.id.set_animator);
    // Cross-fade between pages. Every page switch below, direct or delayed, uses these animations.
    Animation in = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
    Animation out = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
    animator.setInAnimation(in);
    animator.setOutAnimation(out);

    // Registers this activity on every id in the table and loads each control's value. With
    // per_game false, view tags are ignored.
    initSettingViews(pageIds, false);

    // The back buttons are not in the page tables, so their click listeners are attached here.
    this.findViewById(R.id.btn_settings_back).setOnClickListener(this);
    this.findViewById(R.id.btn_settings_back_video).setOnClickListener(this);
    this.findViewById(R.id.btn_settings_back_audio).setOnClickListener(this);
    // Skipped on TV, matching the TV table, which has no input page button.
    if (!isTv) {
      this.findViewById(R.id.btn_settings_back_input).setOnClickListener(this);
    }
    this.findViewById(R.id.btn_settings_back_controller).setOnClickListener(this);
    this.findViewById(R.id.btn_settings_back_general).setOnClickListener(this);
    this.findViewById(R.id.btn_settings_back_system).setOnClickListener(this);
    this.findViewById(R.id.btn_settings_back_advanced).setOnClickListener(this);

    // Update KeyMap spinners to current value
    if (EmulatorSettings.keyMapId >= 0 && EmulatorSettings.keyMapId < EmulatorSettings.keyMapDevices.length) {
      ((TextView) this.findViewById(R.id.set_selection_keymapid)).setText(EmulatorSettings.keyMapDevices[EmulatorSettings.keyMapId]);
      ((Button) this.findViewById(R.id.btn_inputconfig)).setEnabled(true);
      ((Button) this.findViewById(R.id.btn_inputconfig)).setTextColor(0xFFFFFFFE);
      ((Button) this.findViewById(R.id.btn_inputconfig_extra)).setEnabled(true);
      ((Button) this.findViewById(R.id.btn_inputconfig_extra)).setTextColor(0xFFFFFFFE);
      ((Button) this.findViewById(R.id.btn_inputname)).setEnabled(true);
      ((Button) this.findViewById(R.id.btn_inputname)).setTextColor(0xFFFFFFFE);
    } else {
      // Reached when keyMapId is not a valid slot index, such as -1, meaning no user slot is
      // active. The config button stays usable only when the controller has a built-in map, and it
      // is then relabeled to show that map instead of editing one. The extra-config and rename
      // buttons need a user slot, so they stay disabled.
      if (EmulatorSettings.controllerHasMap) {
        ((Button) this.findViewById(R.id.btn_inputconfig)).setEnabled(true);
        ((Button) this.findViewById(R.id.btn_inputconfig)).setTextColor(0xFFFFFFFE);
        ((Button) this.findViewById(R.id.btn_inputconfig)).setText(R.string.str_set_keymap_show);
      } else {
        ((Button) this.findViewById(R.id.btn_inputconfig)).setEnabled(false);
        ((Button) this.findViewById(R.id.btn_inputconfig)).setTextColor(0x55FFFFFE);
        ((Button) this.findViewById(R.id.btn_inputconfig)).setText(R.string.str_set_keymap);
      }
      ((TextView) this.findViewById(R.id.set_selection_keymapid)).setText(EmulatorSettings.controllerName);
      ((Button) this.findViewById(R.id.btn_inputconfig_extra)).setEnabled(false);
      ((Button) this.findViewById(R.id.btn_inputconfig_extra)).setTextColor(0x55FFFFFE);
      ((Button) this.findViewById(R.id.btn_inputname)).setEnabled(false);
      ((Button) this.findViewById(R.id.btn_inputname)).setTextColor(0x55FFFFFE);
    }

    // Update languages spinner to current value
    String languages[] = getResources().getStringArray(R.array.set_fw_languages);
    // An unknown language index is corrected in EmulatorSettings itself to 1, with the fixed label
    // English, so the stored value and the label agree.
    if (languages != null && EmulatorSettings.firmwareLanguage >= 0 && EmulatorSettings.firmwareLanguage < languages.length) {
      ((TextView) this.findViewById(R.id.set_selection_language)).setText(languages[EmulatorSettings.firmwareLanguage]);
    } else {
      EmulatorSettings.firmwareLanguage = 1;
      ((TextView) this.findViewById(R.id.set_selection_language)).setText("English");
    }

    // The next three lists set a label only when the stored index is inside the array. Otherwise
    // the layout's own text stays and the setting is not corrected, unlike the language above.
    String autosave_types[] = getResources().getStringArray(R.array.set_autosave_type);
    if (autosave_types != null) {
      if (EmulatorSettings.autosaveMode >= 0 && EmulatorSettings.autosaveMode < autosave_types.length) {
        ((TextView)this.findViewById(R.id.set_selection_autosave)).setText(autosave_types[EmulatorSettings.autosaveMode]);
      }
    }

    // Layout names differ on TV, matching the adapter the default-layout dialog builds with the
    // same isTv flag.
    String default_layout[] = getResources().getStringArray(isTv ? R.array.set_gm_layouts_tv : R.array.set_gm_layouts);
    if (default_layout != null) {
      if (EmulatorSettings.defaultLayout >= 0 && EmulatorSettings.defaultLayout < default_layout.length) {
        ((TextView)this.findViewById(R.id.set_selection_defaultlayout)).setText(default_layout[EmulatorSettings.defaultLayout]);
      }
    }

    String autofirespeed[] = getResources().getStringArray(R.array.set_autofire_frequency);
    if (autofirespeed != null) {
      if (EmulatorSettings.autoFireSpeed >= 0 && EmulatorSettings.autoFireSpeed < autofirespeed.length) {
        ((TextView)this.findViewById(R.id.set_selection_autofirespeed)).setText(autofirespeed[EmulatorSettings.autoFireSpeed]);
      }
    }

    // Update systemdir selector
    VirtualPath current = EmulatorSettings.pendingSystemPath;
    // A pending choice takes priority in the label. Otherwise the current system path is
    // described.
    if (current == null) {
      current = GamePaths.getSystemPath();
    }

    // The pending prefix marks a directory chosen but not yet in use.
    String label = (EmulatorSettings.pendingSystemPath != null ? "(Pending) " : " ");
    if (current != null) {
      // Default paths are named by comparing with ControllerUtil's defaults; any other location is
      // shown by its cache key. A null current path leaves only the prefix.
      if (current.equals(ControllerUtil.getDefaultExternal())) {
        label += "Default External";
      } else if (current.equals(ControllerUtil.getDefaultInternal(this))) {
        label += "Default Internal";
      } else {
        label += current.getCacheKey(this);
      }
    }
    ((TextView) this.findViewById(R.id.set_selection_sysdir)).setText(label);

    // Update nick and birthday
    ((EditText) this.findViewById(R.id.sys_nick)).setText(EmulatorSettings.firmwareNick);
    ((EditText) this.findViewById(R.id.sys_bday)).setText(String.format("%02d/%02d", EmulatorSettings.firmwareBdayMonth, EmulatorSettings.firmwareBdayDay));

    // Update color button
    if (EmulatorSettings.firmwareColor < 0 || EmulatorSettings.firmwareColor >= colorValues.length) {
      // An out-of-range color index is reset to 0 in the settings before it is used to index
      // colorValues.
      EmulatorSettings.firmwareColor = 0;
    }
    this.findViewById(R.id.set_selection_color).setBackgroundColor(colorValues[EmulatorSettings.firmwareColor]);


    // start Custom clock feature
    Calendar calendar = Calendar.getInstance(Locale.getDefault());
    // The clock row is wired here as well as through the table, since set_select_custom_clock also
    // appears in row 6 of both tables. Setting the same listener twice has no further effect.
    this.findViewById(R.id.set_select_custom_clock).setOnClickListener(this);

    // Shows the stored custom clock, or the current time when it is 0, in the device's date and
    // time formats. Any formatting failure just leaves the label as laid out.
    try {
      if (EmulatorSettings.customClock != 0) {
        calendar.setTimeInMillis(EmulatorSettings.customClock);
      }

      Date date = new Date(calendar.getTimeInMillis());
      ((TextView) findViewById(R.id.set_selection_custom_clock)).setText(
              android.text.format.DateFormat.getDateFormat(this).format(date) + "  " +
              android.text.format.DateFormat.getTimeFormat(this).format(date));
    } catch (Exception e) {
      // ignore exception
    }

    // When the emulated clock follows system time, the custom clock checkbox and row are disabled
    // and greyed. This block runs only in that case, so the ternaries here always pick the grey
    // color.
    if (EmulatorSettings.rtcSystemTime) {
      ((CheckBox) this.findViewById(R.id.cb_custom_clock)).setEnabled(EmulatorSettings.rtcSystemTime != true);
      ((TextView) this.findViewById(R.id.set_select_custom_clock)).setEnabled(EmulatorSettings.rtcSystemTime != true);
      ((CheckBox) this.findViewById(R.id.cb_custom_clock)).setTextColor(EmulatorSettings.rtcSystemTime ? 0xFF444444 : 0xFF000000);
      ((TextView) this.findViewById(R.id.set_select_custom_clock)).setTextColor(EmulatorSettings.rtcSystemTime ? 0xFF444444 : 0xFF000000);
    }
    // end Custom clock feature

    // Update rumble device selection
    String rumbleDevices[] = getResources().getStringArray(ControllerUtil.isTv(this) ? R.array.set_rumble_dev_tv : R.array.set_rumble_dev);
    // For an out-of-range rumble device only the label falls back. EmulatorSettings.rumbleDevice
    // keeps its value until the dialog sets one.
    if (EmulatorSettings.rumbleDevice >= 0 && EmulatorSettings.rumbleDevice < rumbleDevices.length) {
      ((TextView) this.findViewById(R.id.set_selection_rumbledev)).setText(rumbleDevices[EmulatorSettings.rumbleDevice]);
    } else {
      ((TextView) this.findViewById(R.id.set_selection_rumbledev)).setText(rumbleDevices[0]);
    }

    int sdkVersion = Build.VERSION.SDK_INT;

    // getCallingActivity is non-null only when this activity was started for a result, so the game
    // menu check also depends on how the activity was launched.
    ComponentName callingActivity = getCallingActivity();

    // From the game menu, the popup buttons and per-game back buttons are wired and the overrides
    // marked. Otherwise the popup button is hidden with INVISIBLE, which keeps its space in the
    // layout. onKeyDown's visibility check then also blocks the popup on TV.
    if (callingActivity != null && callingActivity.getShortClassName().equals(".ui.GameMenu")) {
      this.findViewById(R.id.btn_settings_more).setOnClickListener(this);
      this.findViewById(R.id.btn_settings_more_game).setOnClickListener(this);
      this.findViewById(R.id.btn_settings_back_game).setOnClickListener(this);
      this.findViewById(R.id.btn_settings_back_video_game).setOnClickListener(this);
      this.findViewById(R.id.btn_settings_back_audio_game).setOnClickListener(this);
      this.findViewById(R.id.btn_settings_back_system_game).setOnClickListener(this);
      this.findViewById(R.id.btn_settings_back_advanced_game).setOnClickListener(this);
      isGameMenu = true;
      updateOverrideMarks();
    } else {
      this.findViewById(R.id.btn_settings_more).setVisibility(View.INVISIBLE);
    }

    // Update CPU / audio info
    String cpu_name = "not supported";
    // JniCpuType values 0 to 4 select a label; any other value keeps not supported.
    switch (DraSticJNI.JniCpuType) {
      case 0:
        cpu_name = "ARMv7 NEON";
        break;
      case 1:
        cpu_name = "ARMv7 compatibility";
        break;
      case 2:
        cpu_name = "X86";
        break;
      case 3:
        cpu_name = "ARMv8";
        break;
      case 4:
        cpu_name = "X86_64";
        break;
    }
    String info = DraSticJNI.getInfoString() +
      "\nThreads: " + EmulatorSettings.threadCount +
      "\nMode: " + cpu_name;
    // AudioManager.getProperty exists from API 17, so the output sample rate and buffer size are
    // added only from that level.
    if (sdkVersion >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
      AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
      info += "\nSample Rate: " + am.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE) +
      "\nBuffer Size: " + am.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
    }
    ((TextView) this.findViewById(R.id.system_info)).setText(info);

    // Created last, once every view exists, over the chosen table. Its back callback runs the same
    // goBack as the back button.
    presenter = new FocusNavigator(this, pageIds, new MenuCallback() {
      @Override
      public void onBack() {
        goBack();
      }
    });
    // Shared instance used by dispatchKeyEvent.
    keyFilter = app.overlay.KeyMapper.getInstance();
  }

  /**
   * Nick and birthday are edit fields without a listener, so their text reaches the settings only
   * when the window loses focus. That also happens when a dialog or another activity comes in
   * front. Pending per-game edits are saved at the same moment.
   */
  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    if (!hasFocus) {
      EmulatorSettings.firmwareNick = ((EditText) this.findViewById(R.id.sys_nick)).getText().toString();
      String bday = ((EditText) this.findViewById(R.id.sys_bday)).getText().toString();
      String[] bdate = null;
      // The birthday may be typed with dots, dashes or slashes, always month first: 12.25 gives
      // month 12 and day 25. Text with none of these separators leaves bdate null, and the
      // defaults 7 and 7 are stored.
      if (bday.contains(".")) {
        bdate = bday.split("\\.");
      } else if (bday.contains("-")) {
        bdate = bday.split("-");
      } else if (bday.contains("/")) {
        bdate = bday.split("/");
      }
      int day = 7, month = 7; // default = July, 7th
      if (bdate != null) {
        // Parsing stops at the first failure. With 07/xx, month 7 comes from the text and day 7
        // from the default. A single field such as 07/ splits to one element, so bdate[1] throws
        // after the month was set. No range check is made on either number.
        try {
          month = Integer.parseInt(bdate[0]);
          day = Integer.parseInt(bdate[1]);
        } catch (Exception ex) {
        }
      }
      EmulatorSettings.firmwareBdayMonth = month;
      EmulatorSettings.firmwareBdayDay = day;
      // Only per-game edits trigger a save here. The flag is cleared, so a later focus loss saves
      // again only after new edits.
      if (needsStorageRefresh) {
        EmulatorSettings.saveGameConfig(getApplicationContext());
        needsStorageRefresh = false;
      }
    }
  }

  /**
   * Makes path the pending system directory, or clears the pending choice when path is null, then
   * saves the paths and refreshes the label. A previously pending document tree first gives back
   * its persisted URI permission, and a new document tree takes read and write permission. This
   * way a replaced pending tree does not keep the grant it got here.
   */
  private void applySystemDir(VirtualPath path) {
    if (EmulatorSettings.pendingSystemPath != null) {
      // Persisted URI permissions belong to the Storage Access Framework, available from API 21,
      // hence the version checks.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        VirtualPath pending = EmulatorSettings.pendingSystemPath;
        if (pending instanceof StorageFile) {
          SafHelper.releasePermission(this, ((StorageFile) pending).getRoot().getUri());
        }
      }
      EmulatorSettings.pendingSystemPath = null;
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && path instanceof StorageFile) {
      SafHelper.takePermission(this, ((StorageFile) path).getRoot().getUri(), Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    }
    EmulatorSettings.pendingSystemPath = path;
    EmulatorSettings.saveFileSystemPaths(this);
    // With path null, the label describes the current system path without the pending prefix, as
    // in onCreate. Otherwise it names the new path with the prefix.
    VirtualPath current = GamePaths.getSystemPath();
    String label = path == null
      ? (ControllerUtil.getDefaultExternal().equals(current) ? "Default External"
        : ControllerUtil.getDefaultInternal(this).equals(current) ? "Default Internal" : current.getCacheKey(this))
      : ControllerUtil.getDefaultExternal().equals(path) ? "(Pending) Default External"
        : ControllerUtil.getDefaultInternal(this).equals(path) ? "(Pending) Default Internal"
        : String.format("(Pending) %s", path.getCacheKey(this));
    ((TextView) this.findViewById(R.id.set_selection_sysdir)).setText(label);
    // Shown in every case, including a reset back to the current directory.
    showToast(getResources().getString(R.string.str_set_restart_req));
  }

  /**
   * Called from the cb_mic click on API 23 and up. If RECORD_AUDIO is already granted, the
   * checkbox state is applied at once. Otherwise micEnabled is left as it was, and request code 1
   * brings the answer to onRequestPermissionsResult, which applies or reverts the checkbox.
   */
  private void requestMicPermission() {
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
      String[] permissions = new String[] {
          Manifest.permission.RECORD_AUDIO
      };
      // When the platform asks for a rationale, MicRationaleRunnable is posted on the UI thread
      // with the permission list instead of requesting directly.
      if (shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)) {
        runOnUiThread(new MicRationaleRunnable(this, this, permissions));
      } else {
        requestPermissions(permissions, 1);
      }
    } else {
      EmulatorSettings.micEnabled = ((CheckBox) this.findViewById(R.id.cb_mic)).isChecked();
    }
  }

  // Strikes through global settings that the per-game configuration overrides
  private void updateOverrideMarks() {
    // This runs before the isGameMenu check, so the snapshot also happens outside the game menu.
    // It is skipped once a game config is loaded or per-game edits are pending.
    if (!EmulatorSettings.gameConfigLoaded && !needsStorageRefresh) {
      EmulatorSettings.snapshotGameSettings();
    }

    if (!isGameMenu) return;

    // Each block below compares a global field with its game field. A difference strikes through
    // the global control by OR-ing STRIKE_THRU_TEXT_FLAG into its paint flags, and equality masks
    // the flag out. Other paint flags are kept, and repeated calls give the same result.
    boolean warn = false;

    if (EmulatorSettings.hires3D != EmulatorSettings.gameHires3D) {
      ((CheckBox) this.findViewById(R.id.cb_hires)).setPaintFlags(((CheckBox) this.findViewById(R.id.cb_hires)).getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
      warn = true;
    } else {
      ((CheckBox) this.findViewById(R.id.cb_hires)).setPaintFlags(((CheckBox) this.findViewById(R.id.cb_hires)).getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
    }

    if (EmulatorSettings.frameskipType != EmulatorSettings.gameFrameskipType) {
      ((TextView) this.findViewById(R.id.set_select_fs)).setPaintFlags(((TextView) this.findViewById(R.id.set_select_fs)).getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
      warn = true;
    } else {
      ((TextView) this.findViewById(R.id.set_select_fs)).setPaintFlags(((TextView) this.findViewById(R.id.set_select_fs)).getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
    }

    // For the frame skip value, threaded rendering and CPU load, the header TextView is struck
    // rather than the seek bar or the row button.
    if (EmulatorSettings.gameFrameskipValue != EmulatorSettings.frameskipValue) {
      ((TextView) this.findViewById(R.id.set_fs_value_hdr)).setPaintFlags(((TextView) this.findViewById(R.id.set_fs_value_hdr)).getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
      warn = true;
    } else {
      ((TextView) this.findViewById(R.id.set_fs_value_hdr)).setPaintFlags(((TextView) this.findViewById(R.id.set_fs_value_hdr)).getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
    }

    if (EmulatorSettings.gameAudioLatency != EmulatorSettings.audioLatency) {
      ((TextView) this.findViewById(R.id.set_select_soundlatency)).setPaintFlags(((TextView) this.findViewById(R.id.set_select_soundlatency)).getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
      warn = true;
    } else {
      ((TextView) this.findViewById(R.id.set_select_soundlatency)).setPaintFlags(((TextView) this.findViewById(R.id.set_select_soundlatency)).getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
    }

    // A null game filter counts as no override, so a game filter is marked only when it is set and
    // different.
    if (EmulatorSettings.gameCurrentFx != null && !EmulatorSettings.gameCurrentFx.equals(EmulatorSettings.currentFx)) {
      ((TextView) this.findViewById(R.id.set_select_filter)).setPaintFlags(((TextView) this.findViewById(R.id.set_select_filter)).getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
      warn = true;
    } else {
      ((TextView) this.findViewById(R.id.set_select_filter)).setPaintFlags(((TextView) this.findViewById(R.id.set_select_filter)).getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
    }

    if (EmulatorSettings.gameThreaded3D != EmulatorSettings.threaded3D) {
      ((TextView) this.findViewById(R.id.set_threaded_hdr)).setPaintFlags(((TextView) this.findViewById(R.id.set_threaded_hdr)).getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
      warn = true;
    } else {
      ((TextView) this.findViewById(R.id.set_threaded_hdr)).setPaintFlags(((TextView) this.findViewById(R.id.set_threaded_hdr)).getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
    }

    if (EmulatorSettings.gameGlUse16Bit != EmulatorSettings.glUse16Bit) {
      ((CheckBox) this.findViewById(R.id.cb_gl16bit)).setPaintFlags(((CheckBox) this.findViewById(R.id.cb_gl16bit)).getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
      warn = true;
    } else {
      ((CheckBox) this.findViewById(R.id.cb_gl16bit)).setPaintFlags(((CheckBox) this.findViewById(R.id.cb_gl16bit)).getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
    }

    if (EmulatorSettings.gameDisableEdgeMarking != EmulatorSettings.disableEdgeMarking) {
      ((CheckBox) this.findViewById(R.id.cb_edge_marking)).setPaintFlags(((CheckBox) this.findViewById(R.id.cb_edge_marking)).getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
      warn = true;
    } else {
      ((CheckBox) this.findViewById(R.id.cb_edge_marking)).setPaintFlags(((CheckBox) this.findViewById(R.id.cb_edge_marking)).getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
    }

    if (EmulatorSettings.gameFixMainEngineScreen != EmulatorSettings.fixMainEngineScreen) {
      ((CheckBox) this.findViewById(R.id.cb_fixmainscreen)).setPaintFlags(((CheckBox) this.findViewById(R.id.cb_fixmainscreen)).getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
      warn = true;
    } else {
      ((CheckBox) this.findViewById(R.id.cb_fixmainscreen)).setPaintFlags(((CheckBox) this.findViewById(R.id.cb_fixmainscreen)).getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
    }

    if (EmulatorSettings.frameskipSafe != EmulatorSettings.gameFrameskipSafe) {
      ((CheckBox) this.findViewById(R.id.cb_fs_safe)).setPaintFlags(((CheckBox) this.findViewById(R.id.cb_fs_safe)).getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
      warn = true;
    } else {
      ((CheckBox) this.findViewById(R.id.cb_fs_safe)).setPaintFlags(((CheckBox) this.findViewById(R.id.cb_fs_safe)).getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
    }

    if (EmulatorSettings.gameSlot2Type != EmulatorSettings.slot2Type) {
      ((TextView) this.findViewById(R.id.set_select_slot2_type)).setPaintFlags(((TextView) this.findViewById(R.id.set_select_slot2_type)).getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
      warn = true;
    } else {
      ((TextView) this.findViewById(R.id.set_select_slot2_type)).setPaintFlags(((TextView) this.findViewById(R.id.set_select_slot2_type)).getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
    }

    if (EmulatorSettings.gameCpuLoad != EmulatorSettings.cpuLoad) {
      ((TextView) this.findViewById(R.id.set_cpu_load_value_hdr)).setPaintFlags(((TextView) this.findViewById(R.id.set_cpu_load_value_hdr)).getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
      warn = true;
    } else {
      ((TextView) this.findViewById(R.id.set_cpu_load_value_hdr)).setPaintFlags(((TextView) this.findViewById(R.id.set_cpu_load_value_hdr)).getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
    }

    // The explanation dialog appears only the first time any override is found.
    // firstOverrideInfoShown is set as soon as the dialog is posted, so later calls skip it even
    // before it is on screen.
    if (warn && !EmulatorSettings.firstOverrideInfoShown) {
      // Show info dialog for override
      final Context context = this;
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          AlertDialog.Builder builder = new AlertDialog.Builder(context);
          builder.setMessage(getResources().getString(R.string.str_set_menu_override_msg))
            .setCancelable(false)
            .setPositiveButton(getResources().getString(R.string.str_menu_continue), new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
              }
            });
          AlertDialog alert = builder.create();
          alert.show();
        }
      });
      EmulatorSettings.firstOverrideInfoShown = true;
    }
  }

  /**
   * Switches to the default external directory, first asking for both storage permissions on API
   * 23 and up. If either is missing, a code 2 request follows, directly or after a rationale
   * dialog, and onRequestPermissionsResult case 2 then creates and applies the directory. With
   * both permissions held, or below API 23, the directory is created and applied at once.
   */
  private void chooseDefaultSystemDir() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
      (( ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
       || (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED))) {
      boolean showRationale = false;
      String[] permissions = new String[] {
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE
      };
      // A rationale is shown if the platform wants one for either permission.
      for (String permission : permissions) {
        if (shouldShowRequestPermissionRationale(permission)) {
          showRationale = true;
          break;
        }
      }
      if (showRationale) {
        // explain info
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("DraStic needs the storage permission to use the default external system directory")
          .setCancelable(false)
          .setPositiveButton(android.R.string.ok, (dialog, which) -> requestStorageAfterRationale(permissions, dialog, which));
        AlertDialog alert = builder.create();
        alert.show();
      } else {
        // request
        requestPermissions(permissions, 2);
      }
    } else {
      // mkdir runs before applySystemDir so the pending directory exists; its result is not
      // checked.
      VirtualPath path = ControllerUtil.getDefaultExternal();
      path.mkdir(this);
      applySystemDir(path);
    }
  }

  /**
   * Switches page 250 ms later on the animator's handler. The focus group changes in the same
   * runnable, so FocusNavigator never points at a page other than the one on screen. Several quick
   * taps each post their own switch.
   */
  private void showPageDelayed(final int page) {
    animator.postDelayed(new Runnable() {
      @Override
      public void run() {
        animator.setDisplayedChild(page);
        presenter.setGroup(page);
      }
    }, 250 /* delay in milliseconds */);
  }

  /**
   * Walks every id in the table and skips ids whose view is not in the current layout. With
   * per_game true, only untagged views and views tagged per_game are touched. Each kept view gets
   * the listener for its type, then its current value through updateSettingView.
   */
  private void initSettingViews(int[][] pageTable, boolean per_game) {
    for (int pageViews[] : pageTable) {
      for (int id : pageViews) {
        View v = this.findViewById(id);
        if (v != null) {
          if (!per_game || v.getTag() == null || ((String) v.getTag()).equals("per_game")) {
            // A Button is a TextView too, so it is left out here for the branch below.
            if ((v instanceof TextView && !(v instanceof Button))
                || v instanceof LinearLayout
                || v instanceof CheckBox) {
              // A CheckBox is also a Button subclass, so naming it in the condition above sends it
              // here. Checkboxes thus get only the click listener and never the touch color
              // handler.
              v.setOnClickListener(this);
            } else if (v instanceof Button) {
              // Plain buttons also get onTouch, which recolors their text on press and release.
              v.setOnClickListener(this);
              v.setOnTouchListener(this);
            } else if (v instanceof SeekBar) {
              ((SeekBar) v).setOnSeekBarChangeListener(this);
              // SeekBars are enabled before updateSettingView runs, and that call may disable the
              // frame skip bars again when their type is 1, so this order matters.
              v.setEnabled(true);
            }

            // init view
            updateSettingView(v, id);
          }
        }
      }
    }
  }

  /**
   * Positive button of the storage rationale dialog. It issues the same code 2 request as the
   * direct path.
   */
  private void requestStorageAfterRationale(String[] permissions, DialogInterface dialog, int which) {
      requestPermissions(permissions, 2);
  }

  /**
   * Positive-button handlers like this one do nothing, because an AlertDialog closes itself when a
   * button is pressed and these notices need no further step.
   */
  private static void onScopedStorageNoticeDismissed(DialogInterface dialog, int which) {
  }

  private static void onTreeAlreadySelectedDismissed(DialogInterface dialog, int which) {
  }

  private static void onTreeUnusableDismissed(DialogInterface dialog, int which) {
  }

  private static void onPickedDirAlreadySelectedDismissed(DialogInterface dialog, int which) {
  }

  private static void onPickedDirUnusableDismissed(DialogInterface dialog, int which) {
  }

  private static void onKitKatNoticeDismissed(DialogInterface dialog, int which) {
  }

  private static void onAlreadyExternalDismissed(DialogInterface dialog, int which) {
  }

  /**
   * Item handler of the pre-Q directory list. Position 0 is the default external directory; any
   * other position opens the document tree picker with request code 2, handled in
   * onActivityResult. For position 0 there are three cases. If external is already the effective
   * directory, a notice is shown. If a pending choice exists while the current path already is
   * external, the pending choice is dropped. Otherwise chooseDefaultSystemDir asks for permissions
   * and applies.
   */
  private void onExternalDirChosen(DialogInterface dialog, int which) {
    if (which == 0) {
      final LocalPath path = ControllerUtil.getDefaultExternal();
      // The effective directory is the pending one if any, else the current one. Example: the
      // current directory is external, a tree is pending and external is picked. This is not equal
      // to the pending tree, so the reset branch runs.
      if ((EmulatorSettings.pendingSystemPath != null && EmulatorSettings.pendingSystemPath.equals(path)) ||
          (EmulatorSettings.pendingSystemPath == null && GamePaths.getSystemPath().equals(path))) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("The system directory is already external")
               .setCancelable(false)
               .setPositiveButton(android.R.string.ok, (DialogInterface notice, int button) -> onAlreadyExternalDismissed(notice, button));
        AlertDialog alert = builder.create();
        alert.show();
      } else if (EmulatorSettings.pendingSystemPath != null && GamePaths.getSystemPath().equals(path)) {
        // Reset to original.
        applySystemDir(null);
      } else {
        chooseDefaultSystemDir();
      }
    } else {
      SafHelper.requestTree(this, 2);
    }
  }

  private static void onAlreadyInternalDismissed(DialogInterface dialog, int which) {
  }

  /**
   * Q and later variant for the internal directory, with the same three cases. It needs no
   * permission, so the directory is made and applied right here.
   */
  private void onInternalDirChosen(final DialogInterface dialog, final int id) {

    if (id == 0) {
      VirtualPath path = ControllerUtil.getDefaultInternal(this);
      if ((EmulatorSettings.pendingSystemPath != null && EmulatorSettings.pendingSystemPath.equals(path)) ||
          (EmulatorSettings.pendingSystemPath == null && GamePaths.getSystemPath().equals(path))) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("The system directory is already internal")
               .setCancelable(false)
               .setPositiveButton(android.R.string.ok, (DialogInterface notice, int button) -> onAlreadyInternalDismissed(notice, button));
        AlertDialog alert = builder.create();
        alert.show();
      } else {
        // When a choice is pending and the current path already is internal, passing null drops
        // the pending choice. No mkdir is needed because that directory is already in use.
        if (!(EmulatorSettings.pendingSystemPath != null && GamePaths.getSystemPath().equals(path))) {
          path.mkdir(this);
        } else {
          path = null; // Reset to original.
        }
        applySystemDir(path);
      }
    } else {
      SafHelper.requestTree(this, 2);
    }
  }

  private static void onStorageDeniedDismissed(DialogInterface dialog, int which) {
  }

  /**
   * Back from the main page finishes with 4098 if a rotation mode was picked during this visit,
   * and with 4097 otherwise. In per-game scope, back from any other page except the per-game menu
   * returns to that menu. In every other case the main page is shown and the scope returns to
   * Global. Example on phone in PerGame scope: child 10 goes to 8, then 8 goes to 0.
   */
  private void goBack() {
    if (animator.getDisplayedChild() == 0) {
      // feedback results
      if (rotationChanged) {
        setResult(4098);
      } else {
        setResult(4097);
      }
      finish();
    } else {
      if (scope != ConfigScope.Global &&
        animator.getDisplayedChild() != gamePageIndex) {
        animator.setDisplayedChild(gamePageIndex);
        presenter.setGroup(gamePageIndex);
      } else {
        animator.setDisplayedChild(0);
        presenter.setGroup(0);
        scope = ConfigScope.Global;
      }
    }
  }

  /**
   * Common step after every per-game edit. It flags the game config for saving on the next focus
   * loss and refreshes the strike-through marks.
   */
  private void markGameSettingChanged() {
    needsStorageRefresh = true;
    updateOverrideMarks();
  }

  /**
   * List adapter for the firmware color dialog, with one row per color showing a swatch and, when
   * the names array fits, its name. Positions are color indexes, which the dialog stores directly.
   */
  private class ColorAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private int[] colors;
    private String[] colorNames;

    public ColorAdapter(Context context, int[] colors) {
      super();
      inflater = LayoutInflater.from(context);
      this.colors = colors;
      colorNames = getResources().getStringArray(R.array.set_fw_colors);
      // Names are dropped if the counts differ, so getView never reads past the names array; rows
      // then show only the swatch.
      if (colorNames != null && colors != null && colorNames.length != colors.length) {
        colorNames = null;
      }
    }

    @Override
    public int getCount() {
      return colors.length;
    }

    @Override
    public Object getItem(int position) {
      return colors[position];
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    /**
     * Cached child views of a row, kept in the row's tag so recycled rows skip findViewById.
     */
    class ColorViewHolder {
      View colorView;
      TextView nameView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      ColorViewHolder holder;
      View view = null;

      if (convertView == null) {
        view = inflater.inflate(R.layout.color_view, null);
        holder = new ColorViewHolder();
        holder.colorView = view.findViewById(R.id.list_color);
        holder.nameView = (TextView) view.findViewById(R.id.list_color_name);
        view.setTag(holder);
      } else {
        view = convertView;
        holder = (ColorViewHolder) view.getTag();
      }

      holder.colorView.setBackgroundColor(colors[position]);
      if (colorNames != null) {
        holder.nameView.setText(colorNames[position]);
      }

      return view;
    }
  }

  /**
   * Two-step picker. The date dialog is shown first, and its listener opens the time dialog, so
   * the time always combines with the date just chosen through customClockOffset. Both dialogs
   * start from the stored custom clock, or from now when it is 0. Cancelling either dialog leaves
   * EmulatorSettings.customClock unchanged.
   */
  private void showCustomClockDialog() {
    Calendar calendar = Calendar.getInstance(Locale.getDefault());
    if (EmulatorSettings.customClock != 0) {
      calendar.setTimeInMillis(EmulatorSettings.customClock);
    }
    final TimePickerDialog timeDialog =
            new TimePickerDialog(this,
                    new TimePickerDialog.OnTimeSetListener() {
                      public void onTimeSet(TimePicker view, int hour, int minute) {
                        // Time of day in milliseconds. The largest value, 23:59, is 1439 * 60000 =
                        // 86,340,000, which fits in the int arithmetic. Example: 14:30 gives 870 *
                        // 60000 = 52,200,000.
                        long millis = ((hour * 60) + minute)*60*1000;
                        try {
                          // The result is the chosen day plus the time. The label is then redrawn
                          // in the device's formats, and failures are ignored.
                          EmulatorSettings.customClock = customClockOffset + millis;
                          Calendar calendar = Calendar.getInstance(Locale.getDefault());
                          calendar.setTimeInMillis(EmulatorSettings.customClock);
                          Date date = new Date(calendar.getTimeInMillis());
                          ((TextView) findViewById(R.id.set_selection_custom_clock)).setText(
                                  android.text.format.DateFormat.getDateFormat(getApplicationContext()).format(date) + "  " +
                                  android.text.format.DateFormat.getTimeFormat(getApplicationContext()).format(date));
                        } catch (Exception e) {
                        }
                      }
                    },
                    calendar.get(Calendar.HOUR_OF_DAY),
                    calendar.get(Calendar.MINUTE),
                    DateFormat.is24HourFormat(this));

    final DatePickerDialog dateDialog =
            new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
              @Override
              public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
                // The year is clamped to 2000 through 2037 before use, matching the picker limits
                // set below.
                int fix_year = (year < 2000) ? 2000 : year;
                fix_year = (fix_year > 2037) ? 2037 : fix_year;
                try {
                  Calendar calendar = Calendar.getInstance(Locale.getDefault());
                  // Hour and minute are set to zero. Fields not passed to set keep the values from
                  // getInstance.
                  calendar.set(fix_year, monthOfYear, dayOfMonth, 0, 0);
                  customClockOffset = calendar.getTimeInMillis();
                  timeDialog.show();
                } catch (Exception e) {
                }
              }
            }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));

    dateDialog.setTitle(R.string.str_set_custom_clock);
    // The deprecated Date constructor counts years from 1900 and months from 0, so these bounds
    // are the first day of 2000 and the last day of 2037.
    dateDialog.getDatePicker().setMinDate(new Date(100, 0, 1, 0, 0).getTime());
    dateDialog.getDatePicker().setMaxDate(new Date(137, 11, 31, 0, 0).getTime());
    dateDialog.show();
  }

  /**
   * Reloads the per-game controls and re-registers their listeners after the game config changes,
   * using the per_game filter of initSettingViews.
   */
  private void refreshPerGameViews() {
    initSettingViews(pageIds, true);
  }

  /**
   * Stores a latency option for either scope, but only when it differs from the stored one.
   * Options 0, 1 and 3 are kept and anything else becomes 2, so 7 is stored as 2. A per-game
   * change goes through markGameSettingChanged; a global change only refreshes the override marks.
   */
  private void setAudioLatency(int option, boolean per_game) {
    if (per_game) {
      if (option != EmulatorSettings.gameAudioLatency) {
        switch (option) {
          case 0:
            EmulatorSettings.gameAudioLatency = 0;
            break;
          case 1:
            EmulatorSettings.gameAudioLatency = 1;
            break;
          case 3:
            EmulatorSettings.gameAudioLatency = 3;
            break;
          default:
            EmulatorSettings.gameAudioLatency = 2;
            break;
        }
        markGameSettingChanged();
      }
    } else {
      if (option != EmulatorSettings.audioLatency) {
        switch (option) {
          case 0:
            EmulatorSettings.audioLatency = 0;
            break;
          case 1:
            EmulatorSettings.audioLatency = 1;
            break;
          case 3:
            EmulatorSettings.audioLatency = 3;
            break;
          default:
            EmulatorSettings.audioLatency = 2;
            break;
        }
        updateOverrideMarks();
      }
    }
  }

  /**
   * Index 0, 1 or 2 selects which extra function slot the dialog edits. Indexes 1 and 2 pick their
   * own title and label; any other index uses the first slot's. The chosen position is stored in
   * extraFuncs[index] only when it is inside the list.
   */
  private void showExtraFuncDialog(final int index) {
    final int viewId;
    final int titleId;

    if (index == 1) {
      titleId = R.string.str_set_extrafunc_2;
      viewId = R.id.set_selection_extrafunc_2;
    } else if (index == 2) {
      titleId = R.string.str_set_extrafunc_3;
      viewId = R.id.set_selection_extrafunc_3;
    } else {
      titleId = R.string.str_set_extrafunc_1;
      viewId = R.id.set_selection_extrafunc_1;
    }

    AlertDialog alertDialog;
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(titleId)
      .setItems(R.array.set_extra_funcs, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          String modes[] = getResources().getStringArray(R.array.set_extra_funcs);
          if (modes != null && which >= 0 && which < modes.length) {
            EmulatorSettings.extraFuncs[index] = which;
            ((TextView) findViewById(viewId)).setText(modes[which]);
          }
        }
      });
    alertDialog = builder.create();
    alertDialog.show();
  }

  /**
   * Finds the button's position p in row 0 of the active table and shows child p + 1, so
   * btn_set_audio at position 1 opens child 2. An id not in row 0, such as btn_set_input on TV,
   * opens nothing.
   */
  private void openPage(int id) {
    int page = 1;
    for (int buttonId : pageIds[0]) {
      if (buttonId == id) {
        showPageDelayed(page);
        break;
      }
      page++;
    }
  }

  /**
   * Same pattern as setAudioLatency: types 1 to 5 are stored as given and any other value as 0,
   * only when it differs, and per-game changes are flagged for saving.
   */
  private void setSlot2Type(int type, boolean per_game) {
    if (per_game) {
      if (type != EmulatorSettings.gameSlot2Type) {
        switch (type) {
          case 1:
            EmulatorSettings.gameSlot2Type = 1;
            break;
          case 2:
            EmulatorSettings.gameSlot2Type = 2;
            break;
          case 3:
            EmulatorSettings.gameSlot2Type = 3;
            break;
          case 4:
            EmulatorSettings.gameSlot2Type = 4;
            break;
          case 5:
            EmulatorSettings.gameSlot2Type = 5;
            break;
          default:
            EmulatorSettings.gameSlot2Type = 0;
            break;
        }
        markGameSettingChanged();
      }
    } else {
      if (type != EmulatorSettings.slot2Type) {
        switch (type) {
          case 1:
            EmulatorSettings.slot2Type = 1;
            break;
          case 2:
            EmulatorSettings.slot2Type = 2;
            break;
          case 3:
            EmulatorSettings.slot2Type = 3;
            break;
          case 4:
            EmulatorSettings.slot2Type = 4;
            break;
          case 5:
            EmulatorSettings.slot2Type = 5;
            break;
          default:
            EmulatorSettings.slot2Type = 0;
            break;
        }
        updateOverrideMarks();
      }
    }
  }

  /**
   * Popup anchored to the pressed more button, inflated from the global or the game menu resource
   * by scope. findItem is used without a null check, so both menu resources need
   * menu_set_delete_game. The item is enabled only while a game config is loaded.
   */
  @SuppressLint("NewApi")
  private void showMoreMenu(int btnID) {
    PopupMenu popup = new PopupMenu(this, this.findViewById(btnID));
    popup.getMenuInflater().inflate((scope == ConfigScope.Global) ? R.menu.settings_menu_global : R.menu.settings_menu_game, popup.getMenu());
    popup.getMenu().findItem(R.id.menu_set_delete_game).setEnabled(EmulatorSettings.gameConfigLoaded);
    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
      @Override
      public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
          // After the game config is deleted, the view returns to the main page in global scope,
          // the per-game controls are reloaded from the changed settings and the marks are
          // recomputed.
          case R.id.menu_set_delete_game:
            EmulatorSettings.deleteGameConfig(getApplicationContext());
            scope = ConfigScope.Global;
            animator.setDisplayedChild(0);
            presenter.setGroup(0);
            refreshPerGameViews();
            updateOverrideMarks();
            return true;
          // Only the scope and the page change; nothing is saved.
          case R.id.menu_set_goto_global:
            scope = ConfigScope.Global;
            animator.setDisplayedChild(0);
            presenter.setGroup(0);
            return true;
          // In per-game scope, goBack and the TV popup treat the per-game menu as the home page.
          case R.id.menu_set_goto_game:
            scope = ConfigScope.PerGame;
            animator.setDisplayedChild(gamePageIndex);
            presenter.setGroup(gamePageIndex);
            return true;
          default:
            break;
        }
        // Unknown items are left to the platform by returning false.
        return false;
      }
    });
    popup.show();
  }

  /**
   * runOnUiThread runs the toast at once when already on the UI thread, as from dialog listeners,
   * and posts it otherwise.
   */
  private void showToast(final String msg) {
    // need UI thread
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
      }
    });
  }

  /**
   * Every key event passes through keyFilter first. A null result is reported as handled, so the
   * platform drops it; otherwise the translated event is dispatched normally.
   */
  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    event = keyFilter.translate(event);
    if (event != null) {
      return super.dispatchKeyEvent(event);
    }
    return true;
  }

  /**
   * Handles four request codes: 0 (key mapper) and 1 (key namer), which can report a device name,
   * 2 (document tree picker) and 3 (file picker for the system directory). A null intent ends
   * processing for every code, so a cancelled pick without data shows nothing.
   */
  @Override
  protected void onActivityResult(
    final int requestCode, final int resultCode, Intent data
  ) {
    AlertDialog.Builder builder;
    AlertDialog alert;

    if (data == null) return;

    // Mapper and namer results are read only with RESULT_CANCELED, and only when they carry
    // DEVICENAME. That name becomes the device of the active slot and enables the rename button.
    if ((requestCode == 0 && resultCode == RESULT_CANCELED) ||
        (requestCode == 1 && resultCode == RESULT_CANCELED)) {
      Bundle extras = data.getExtras();
      String devicename = extras.getString("DEVICENAME");
      if (devicename != null) {

        EmulatorSettings.setKeyMapDevice(devicename);
        ((TextView) this.findViewById(R.id.set_selection_keymapid)).setText(devicename);
        ((Button) this.findViewById(R.id.btn_inputname)).setEnabled(true);
        ((Button) this.findViewById(R.id.btn_inputname)).setTextColor(0xFFFFFFFE);
      }
    } else if (requestCode == 2) {
        // Request code 2 reaches this method only from SafHelper.requestTree, which the system
        // directory dialogs offer from API 21. The storage permission request also uses code 2,
        // but its answer goes to onRequestPermissionsResult. The else branch below is therefore
        // not expected to run.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // part of Storage Access Framework
            Uri uri = data.getData();
            int bits = data.getFlags();
            // A null URI falls through to the unusable notice at the end of this branch.
            if (uri != null) {
                // Our own documents provider is rejected in favor of the "Internal" option
                if (uri.getHost().equals("com.aldetro.drastic.provider")) {
                    builder = new AlertDialog.Builder(this);
                    builder.setMessage("Please select \"Internal\" instead of \"Scoped Storage\" to use DraStic's internal data directory.").
                            setCancelable(false).
                            setPositiveButton(android.R.string.ok, (DialogInterface dialog, int id) -> onScopedStorageNoticeDismissed(dialog, id));
                    alert = builder.create();
                    alert.show();
                    return;
                }
                // All four grant flags must be present on the result. A result granting read and
                // write but no persistable grant, for example, is treated as unusable.
                final int requiredBits = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION;
                if ((bits & requiredBits) == requiredBits) {
                    final DocumentTreeRoot newRoot = DocumentTreeRoot.get(uri);
                    final VirtualPath newPath = newRoot.toVirtualPath();
                    // The tree must exist and be readable. Otherwise, as for a missing flag or
                    // URI, control reaches the unusable notice.
                    if (newPath.exists(this) && newPath.canRead(this)) {
                        // Same three cases as the directory list. If the effective directory
                        // already equals the pick, a notice is shown. If a choice is pending and
                        // the pick is the current directory, the pending choice is dropped.
                        // Otherwise the pick becomes pending.
                        if (EmulatorSettings.pendingSystemPath != null && EmulatorSettings.pendingSystemPath.equals(newPath) ||
                                EmulatorSettings.pendingSystemPath == null && GamePaths.getSystemPath().equals(newPath)) {
                            builder = new AlertDialog.Builder(this);
                            builder.setMessage("The system directory is already " + newPath.getCacheKey(this))
                                    .setCancelable(false)
                                    .setPositiveButton(android.R.string.ok, (DialogInterface dialog, int id) -> onTreeAlreadySelectedDismissed(dialog, id));
                            alert = builder.create();
                            alert.show();
                        } else {
                            if (EmulatorSettings.pendingSystemPath != null && GamePaths.getSystemPath().equals(newPath)) {
                                // Reset to original.
                                applySystemDir(null);
                            } else {
                                applySystemDir(newPath);
                            }
                        }
                        return;
                    }
                }
            }
            builder = new AlertDialog.Builder(this);
            builder.setMessage("This directory is unusable").setCancelable(false).
                    setPositiveButton(android.R.string.ok, (DialogInterface dialog, int id) -> onTreeUnusableDismissed(dialog, id));
            alert = builder.create();
            alert.show();
        } else {
            throw new RuntimeException("Unreachable");
        }
    } else if (requestCode == 3) {
      // File picker result, used below API 19. The Path extra must name an existing, readable
      // directory, which is wrapped as a local path and then checked with the same three cases.
      Bundle extras = data.getExtras();
      if (extras != null) {
        String path = data.getStringExtra("Path");
        if (path != null) {
          File diskFile = new File(path);
          if (diskFile.exists() &&
                  diskFile.canRead() && diskFile.isDirectory()) {
            final VirtualPath newPath = new FileStorageBuilder(diskFile).build();
            if (EmulatorSettings.pendingSystemPath != null && EmulatorSettings.pendingSystemPath.equals(newPath) ||
                    EmulatorSettings.pendingSystemPath == null && GamePaths.getSystemPath().equals(newPath)) {
              builder = new AlertDialog.Builder(this);
              builder.setMessage("The system directory is already " + newPath.getCacheKey(this))
                      .setCancelable(false)
                      .setPositiveButton(android.R.string.ok, (DialogInterface dialog, int id) -> onPickedDirAlreadySelectedDismissed(dialog, id));
              alert = builder.create();
              alert.show();
            } else {
                if (EmulatorSettings.pendingSystemPath != null && GamePaths.getSystemPath().equals(newPath)) {
                  // Reset to original.
                  applySystemDir(null);
                } else {
                  applySystemDir(newPath);
                }
            }
            return;
          }
        }
      }
      builder = new AlertDialog.Builder(this);
      builder.setMessage("This directory is unusable").setCancelable(false).
              setPositiveButton(android.R.string.ok, (DialogInterface dialog, int id) -> onPickedDirUnusableDismissed(dialog, id));
      alert = builder.create();
      alert.show();
    }
  }

  /**
   * Single dispatcher for all registered views, keyed by view id. Cases that build a dialog assign
   * alert and break so it is shown at the end; page openers return early since they show nothing.
   * Checkbox cases read the new state from the view itself and write it straight into
   * EmulatorSettings.
   */
  @Override
  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  public void onClick(View v) {
    AlertDialog alert = null;
    switch (v.getId()) {
      case R.id.btn_settings_back:
        goBack(); // feedback and finish
        break;
      // Back from a main sub-page, or from the per-game menu itself, returns to the main page in
      // global scope.
      case R.id.btn_settings_back_video:
      case R.id.btn_settings_back_audio:
      case R.id.btn_settings_back_input:
      case R.id.btn_settings_back_controller:
      case R.id.btn_settings_back_general:
      case R.id.btn_settings_back_game:
        animator.setDisplayedChild(0);
        presenter.setGroup(0);
        scope = ConfigScope.Global;
        break;
      // Back from a per-game detail page returns to the per-game menu and keeps the scope.
      case R.id.btn_settings_back_video_game:
      case R.id.btn_settings_back_audio_game:
        animator.setDisplayedChild(gamePageIndex);
        presenter.setGroup(gamePageIndex);
        break;
      case R.id.btn_settings_back_system:
      case R.id.btn_settings_back_advanced:
        animator.setDisplayedChild(0);
        presenter.setGroup(0);
        scope = ConfigScope.Global;
        break;
      case R.id.btn_settings_back_system_game:
      case R.id.btn_settings_back_advanced_game:
        animator.setDisplayedChild(gamePageIndex);
        presenter.setGroup(gamePageIndex);
        break;
      case R.id.btn_settings_more:
        showMoreMenu(R.id.btn_settings_more);
        break;
      case R.id.btn_settings_more_game:
        showMoreMenu(R.id.btn_settings_more_game);
        break;
      // The mapping screen gets one of two mapping arrays, chosen by presenter.isRumbleAvailable,
      // together with a matching display name.
      case R.id.set_show_moga_mapping: // Show MOGA Mapping
        Intent intentMappingInfo = new Intent(this, MappingInfo.class);
        String mapname = "MOGA Pocket";
        if (presenter.isRumbleAvailable()) {
          mapname = "MOGA Pro";
          intentMappingInfo.putExtra("MAPPINGID", R.array.set_mapping_moga_pro);
        } else {
          intentMappingInfo.putExtra("MAPPINGID", R.array.set_mapping_moga_pocket);
        }
        intentMappingInfo.putExtra("MAPPINGNAME", mapname);
        this.startActivity(intentMappingInfo);
        break;
      case R.id.set_select_custom_clock: // Choose custom clock
        showCustomClockDialog();
        break;
      case R.id.set_select_slot2_type:
      {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.str_set_slot2_type_title)
          .setItems(R.array.set_slot2_cart_type, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              String labels[] = getResources().getStringArray(R.array.set_slot2_cart_type);
              // A position outside the list falls back to type 0 and the first label.
              if (which >= 0 && which < labels.length) {
                setSlot2Type(which, false);
                ((TextView) findViewById(R.id.set_selection_slot2_type)).setText(labels[which]);
              } else {
                setSlot2Type(0, false);
                ((TextView) findViewById(R.id.set_selection_slot2_type)).setText(labels[0]);
              }
            }
          });
        alert = builder.create();
        break;
      }
      case R.id.set_select_slot2_type_game:
      {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.str_set_slot2_type_title)
          .setItems(R.array.set_slot2_cart_type, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              String labels[] = getResources().getStringArray(R.array.set_slot2_cart_type);
              if (which >= 0 && which < labels.length) {
                setSlot2Type(which, true);
                ((TextView) findViewById(R.id.set_selection_slot2_type_game)).setText(labels[which]);
              } else {
                setSlot2Type(0, true);
                ((TextView) findViewById(R.id.set_selection_slot2_type_game)).setText(labels[0]);
              }
            }
          });
        alert = builder.create();
        break;
      }
      case R.id.set_select_rumbledev:
      {
        AlertDialog.Builder rdbuilder = new AlertDialog.Builder(this);
        rdbuilder.setTitle(R.string.str_set_rumble_dev_title)
          .setItems(ControllerUtil.isTv(this) ? R.array.set_rumble_dev_tv : R.array.set_rumble_dev, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              String labels[] = getResources().getStringArray(ControllerUtil.isTv(Settings.this) ? R.array.set_rumble_dev_tv : R.array.set_rumble_dev);
              // The same TV check picks the list when the dialog is built and when the click is
              // read, so positions match labels.
              if (which >= 0 && which < labels.length) {
                EmulatorSettings.rumbleDevice = which;
                ((TextView) findViewById(R.id.set_selection_rumbledev)).setText(labels[which]);
              } else {
                EmulatorSettings.rumbleDevice = 0;
                ((TextView) findViewById(R.id.set_selection_rumbledev)).setText(labels[0]);
              }
            }
          });
        alert = rdbuilder.create();
        break;
      }
      // Input Mapping
      case R.id.set_select_keymapid:
      {
        // Position 0 is the controller's built-in mapping. Positions 1 to 3 are the three user
        // slots, shown by device name or by the empty-slot text.
        final String emptySlot = getResources().getString(R.string.str_set_keymapnull),
          items[] = new String[] {
          EmulatorSettings.controllerName,
          EmulatorSettings.getKeyMapDevice(0) != null ? EmulatorSettings.getKeyMapDevice(0) : emptySlot,
          EmulatorSettings.getKeyMapDevice(1) != null ? EmulatorSettings.getKeyMapDevice(1) : emptySlot,
          EmulatorSettings.getKeyMapDevice(2) != null ? EmulatorSettings.getKeyMapDevice(2) : emptySlot
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.str_set_keymapid)
          .setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              // Position 0 maps to slot -1 (built-in) and positions 1 to 3 to slots 0 to 2.
              int slot = -1;
              switch (which) {
                case 1:
                  slot = 0;
                  break;
                case 2:
                  slot = 1;
                  break;
                case 3:
                  slot = 2;
                  break;
              }

              EmulatorSettings.selectKeyMapSlot(slot);

              // Update on UI
              if (slot == -1) {
                // For the built-in mapping the buttons get the same states as in onCreate for an
                // invalid keyMapId.
                if (EmulatorSettings.controllerHasMap) {
                  ((Button) findViewById(R.id.btn_inputconfig)).setEnabled(true);
                  ((Button) findViewById(R.id.btn_inputconfig)).setTextColor(0xFFFFFFFE);
                  ((Button) findViewById(R.id.btn_inputconfig)).setText(R.string.str_set_keymap_show);
                } else {
                  ((Button) findViewById(R.id.btn_inputconfig)).setEnabled(false);
                  ((Button) findViewById(R.id.btn_inputconfig)).setTextColor(0x55FFFFFE);
                  ((Button) findViewById(R.id.btn_inputconfig)).setText(R.string.str_set_keymap);
                }
                ((Button) findViewById(R.id.btn_inputconfig_extra)).setEnabled(false);
                ((Button) findViewById(R.id.btn_inputconfig_extra)).setTextColor(0x55FFFFFE);
                ((Button) findViewById(R.id.btn_inputname)).setEnabled(false);
                ((Button) findViewById(R.id.btn_inputname)).setTextColor(0x55FFFFFE);
                ((TextView) findViewById(R.id.set_selection_keymapid)).setText(EmulatorSettings.controllerName);
              } else {
                ((Button) findViewById(R.id.btn_inputconfig)).setEnabled(true);
                ((Button) findViewById(R.id.btn_inputconfig)).setTextColor(0xFFFFFFFE);
                ((Button) findViewById(R.id.btn_inputconfig)).setText(R.string.str_set_keymap);
                ((Button) findViewById(R.id.btn_inputconfig_extra)).setEnabled(true);
                ((Button) findViewById(R.id.btn_inputconfig_extra)).setTextColor(0xFFFFFFFE);

                // An empty slot can be configured but not renamed, and it is labeled with the
                // empty-slot text.
                if (EmulatorSettings.getKeyMapDevice(slot) == null) {
                  ((Button) findViewById(R.id.btn_inputname)).setEnabled(false);
                  ((Button) findViewById(R.id.btn_inputname)).setTextColor(0x55FFFFFE);
                  ((TextView) findViewById(R.id.set_selection_keymapid)).setText(R.string.str_set_keymapnull);
                } else {
                  ((Button) findViewById(R.id.btn_inputname)).setEnabled(true);
                  ((Button) findViewById(R.id.btn_inputname)).setTextColor(0xFFFFFFFE);
                  ((TextView) findViewById(R.id.set_selection_keymapid)).setText(EmulatorSettings.getKeyMapDevice(slot));
                }
              }
            }
          });
        alert = builder.create();
        break;
      }
      case R.id.btn_inputconfig:
      {
        // The mapper opens for a user slot, or when the controller has no built-in map; its
        // results come back with request code 0. Otherwise the built-in map is only displayed,
        // passing the controller index as MAPPINGID.
        if (!EmulatorSettings.controllerHasMap || EmulatorSettings.keyMapId != -1) {
          Intent intentMapper;
          if (isTv) {
            intentMapper = new Intent(this, KeyMapperTV.class);
          } else {
            intentMapper = new Intent(this, KeyMapper.class);
          }
          intentMapper.putExtra("INPUTTYPEEXT", false);
          startActivityForResult(intentMapper, 0);
        } else {
          // Show the controller's built-in mapping
          Intent intentMappingInfoBuiltin = new Intent(this, MappingInfo.class);
          intentMappingInfoBuiltin.putExtra("MAPPINGID", EmulatorSettings.controllerIndex);
          intentMappingInfoBuiltin.putExtra("MAPPINGNAME", EmulatorSettings.controllerName);
          this.startActivity(intentMappingInfoBuiltin);
        }
        break;
      }
      // Same mapper with INPUTTYPEEXT true. The button is enabled only while a user slot is
      // selected.
      case R.id.btn_inputconfig_extra:
      {
        Intent intentMapperExt;
        if (isTv) {
          intentMapperExt = new Intent(this, KeyMapperTV.class);
        } else {
          intentMapperExt = new Intent(this, KeyMapper.class);
        }
        intentMapperExt.putExtra("INPUTTYPEEXT", true);
        startActivityForResult(intentMapperExt, 0);
        break;
      }
      case R.id.btn_inputname:
      {
        // The namer's result returns with request code 1 and may carry a new DEVICENAME.
        startActivityForResult(new Intent(this, KeyNamer.class), 1);
        break;
      }
      // cb_devicebtn, cb_disablemapped and the threaded checkboxes are not in the page tables.
      // updateSettingView attaches this listener to them, and their row buttons forward taps with
      // performClick, which runs these cases.
      case R.id.cb_devicebtn:
        EmulatorSettings.disableBackButton = ((CheckBox) v).isChecked();
        break;
      case R.id.btn_set_ext_devicebtn:
      {
        ((CheckBox) this.findViewById(R.id.cb_devicebtn)).performClick();
        break;
      }
      case R.id.cb_disablemapped:
        EmulatorSettings.disableMapped = ((CheckBox) v).isChecked();
        break;
      case R.id.btn_set_ext_disablemapped:
      {
        ((CheckBox) this.findViewById(R.id.cb_disablemapped)).performClick();
        break;
      }
      // Per-game detail pages sit at fixed offsets after the per-game menu: +1 video, +2 audio, +3
      // system, +4 advanced.
      case R.id.btn_set_video_game:
      {
        showPageDelayed(gamePageIndex + 1);
        return;
      }
      case R.id.btn_set_video:
        openPage(R.id.btn_set_video);
        return;
      case R.id.btn_set_audio:
        openPage(R.id.btn_set_audio);
        return;
      case R.id.btn_set_audio_game:
      {
        showPageDelayed(gamePageIndex + 2);
        return;
      }
      case R.id.btn_set_input:
        openPage(R.id.btn_set_input);
        return;
      case R.id.btn_set_controller:
      {
        // The mapping entry and its separator are shown only while a controller is connected,
        // checked each time this page opens. INVISIBLE keeps their space in the layout.
        if (presenter.isConnected()) {
          this.findViewById(R.id.set_moga_seperator).setVisibility(View.VISIBLE);
          ((TextView) this.findViewById(R.id.set_show_moga_mapping)).setVisibility(View.VISIBLE);
          ((TextView) this.findViewById(R.id.set_show_moga_mapping)).setEnabled(true);
        } else {
          this.findViewById(R.id.set_moga_seperator).setVisibility(View.INVISIBLE);
          ((TextView) this.findViewById(R.id.set_show_moga_mapping)).setVisibility(View.INVISIBLE);
          ((TextView) this.findViewById(R.id.set_show_moga_mapping)).setEnabled(false);
        }
        openPage(R.id.btn_set_controller);
        return;
      }
      case R.id.set_select_ctrlskin:
      {
        String[] dirnames;
        // Entry 0 is always the default skin, followed by the names from listSkinNames shifted by
        // one.
        String virtualPadNames[] = VirtualController.listSkinNames(getApplicationContext());
        if (virtualPadNames != null && virtualPadNames.length > 0) {
          int namesLength = virtualPadNames.length;
          dirnames = new String[namesLength + 1]; // add default entry
          dirnames[0] = getResources().getString(R.string.str_set_ctrlskin_default);
          for (int k = 1; k < dirnames.length; k++) {
            dirnames[k] = virtualPadNames[k - 1];
          }
        } else {
          dirnames = new String[] { getResources().getString(R.string.str_set_ctrlskin_default) };
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.str_set_ctrlskin)
          .setItems(dirnames, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              // Position 0 stores null, which updateSettingView shows as the default skin; other
              // positions store the skin name.
              if (which > 0 && which < dirnames.length) {
                EmulatorSettings.virtualPadSkinFolder = dirnames[which];
                ((TextView) findViewById(R.id.set_selection_ctrlskin)).setText(EmulatorSettings.virtualPadSkinFolder);
              } else {
                EmulatorSettings.virtualPadSkinFolder = null;
                ((TextView) findViewById(R.id.set_selection_ctrlskin)).setText(getResources().getString(R.string.str_set_ctrlskin_default));
              }
            }
          });
        alert = builder.create();
        break;
      }
      case R.id.btn_set_system:
        openPage(R.id.btn_set_system);
        return;
      case R.id.btn_set_system_game:
        showPageDelayed(gamePageIndex + 3);
        return;
      case R.id.btn_set_advanced:
        openPage(R.id.btn_set_advanced);
        return;
      case R.id.btn_set_advanced_game:
        showPageDelayed(gamePageIndex + 4);
        return;
      case R.id.btn_set_general:
        openPage(R.id.btn_set_general);
        return;
      case R.id.btn_wifi:
      {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(R.string.str_set_wifi_msg))
          .setCancelable(true)
          .setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
              dialog.cancel();
            }
          });
        alert = builder.create();
        break;
      }
      case R.id.set_select_sysdir:
      {
        // Below API 19, a file picker returns a plain path with request code 3, starting at the
        // current directory when it is local. On API 19 and 20 only a notice is shown. From API 21
        // a list is offered: before API 29 its first entry is the default external directory, from
        // API 29 the default internal one. Any other entry opens the document tree picker.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
          final VirtualPath old = GamePaths.getSystemPath();
          FilePicker.launchPickerWithOptions(this, 3, true, (old instanceof LocalPath ? ((LocalPath) old).getPath() : null), null);
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
          AlertDialog.Builder builder = new AlertDialog.Builder(this);
          builder.setMessage("Sorry, the system directory cannot be changed on KitKat.")
                 .setPositiveButton(android.R.string.ok, (DialogInterface dialog, int id) -> onKitKatNoticeDismissed(dialog, id));
          alert = builder.create();
        } else {
          AlertDialog.Builder builder = new AlertDialog.Builder(this);
          builder.setTitle("Select New System Directory");
          if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            builder.setItems(R.array.set_sysdir_l, (DialogInterface dialog, int id) -> onExternalDirChosen(dialog, id));
          } else {
            builder.setItems(R.array.set_sysdir_q, (DialogInterface dialog, int id) -> onInternalDirChosen(dialog, id));
          }
          alert = builder.create();
        }
        break;
      }
      case R.id.set_select_extrafunc_1:
        showExtraFuncDialog(0);
        break;
      case R.id.set_select_extrafunc_2:
        showExtraFuncDialog(1);
        break;
      case R.id.set_select_extrafunc_3:
        showExtraFuncDialog(2);
        break;
      case R.id.cb_menubtn:
        EmulatorSettings.disableMenuButton = ((CheckBox) v).isChecked();
        break;
      case R.id.cb_showfps:
        EmulatorSettings.showFps = ((CheckBox) v).isChecked();
        break;
      case R.id.cb_fpstransparent:
        EmulatorSettings.fpsTransparent = ((CheckBox) v).isChecked();
        break;
      case R.id.cb_gl_sleep:
        EmulatorSettings.glThreadSleep = ((CheckBox) v).isChecked();
        break;
      case R.id.cb_nodiagonals:
        EmulatorSettings.noDiagonals = ((CheckBox) v).isChecked();
        break;
      case R.id.cb_touchthrough:
        EmulatorSettings.touchThrough = ((CheckBox) v).isChecked();
        break;
      case R.id.cb_haptic:
        EmulatorSettings.hapticFeedback = ((CheckBox) v).isChecked();
        break;
      // From API 23 the microphone needs a runtime permission, so the checkbox state is applied
      // only once that permission is granted.
      case R.id.cb_mic:
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
          requestMicPermission();
        } else {
          EmulatorSettings.micEnabled = ((CheckBox) v).isChecked();
        }
        break;
      case R.id.cb_overwrite:
        EmulatorSettings.overwriteNeedsConfirm = ((CheckBox) v).isChecked();
        break;
      case R.id.cb_caching:
        EmulatorSettings.zipCaching = ((CheckBox) v).isChecked();
        break;
      case R.id.cb_loadconfirm:
        EmulatorSettings.loadNeedsConfirm = ((CheckBox) v).isChecked();
        break;
      case R.id.cb_sound:
        EmulatorSettings.soundEnabled = ((CheckBox) v).isChecked();
        break;
      case R.id.cb_threaded:
        // The chained assignment stores the setting and keeps the value for the warning, which
        // appears only when enabling.
        boolean useThreaded = EmulatorSettings.threaded3D = ((CheckBox) v).isChecked();
        if (useThreaded) {
          showToast(getResources().getString(R.string.str_set_threaded_warn));
        }
        updateOverrideMarks();
        break;
      case R.id.cb_threaded_game:
        useThreaded = EmulatorSettings.gameThreaded3D = ((CheckBox) v).isChecked();
        if (useThreaded) {
          showToast(getResources().getString(R.string.str_set_threaded_warn));
        }
        markGameSettingChanged();
        break;
      case R.id.cb_hires:
        EmulatorSettings.hires3D = ((CheckBox) v).isChecked();
        updateOverrideMarks();
        break;
      case R.id.cb_hires_game:
        EmulatorSettings.gameHires3D = ((CheckBox) v).isChecked();
        markGameSettingChanged();
        break;
      case R.id.cb_lowrestextures:
        EmulatorSettings.useLowResTextures = ((CheckBox) v).isChecked();
        break;
      case R.id.cb_edge_marking:
        EmulatorSettings.disableEdgeMarking = ((CheckBox) v).isChecked();
        updateOverrideMarks();
        break;
      case R.id.cb_edge_marking_game:
        EmulatorSettings.gameDisableEdgeMarking = ((CheckBox) v).isChecked();
        markGameSettingChanged();
        break;
      case R.id.cb_fixmainscreen:
        EmulatorSettings.fixMainEngineScreen = ((CheckBox) v).isChecked();
        updateOverrideMarks();
        break;
      case R.id.cb_fixmainscreen_game:
        EmulatorSettings.gameFixMainEngineScreen = ((CheckBox) v).isChecked();
        markGameSettingChanged();
        break;
      case R.id.cb_gl16bit:
        EmulatorSettings.glUse16Bit = ((CheckBox) v).isChecked();
        updateOverrideMarks();
        break;
      case R.id.cb_gl16bit_game:
        EmulatorSettings.gameGlUse16Bit = ((CheckBox) v).isChecked();
        markGameSettingChanged();
        break;
      case R.id.cb_fs_safe:
        EmulatorSettings.frameskipSafe = ((CheckBox) v).isChecked();
        updateOverrideMarks();
        break;
      case R.id.cb_fs_safe_game:
        EmulatorSettings.gameFrameskipSafe = ((CheckBox) v).isChecked();
        markGameSettingChanged();
        break;
      case R.id.cb_ffwd_indicator:
        EmulatorSettings.showFfwdIndicator = ((CheckBox) v).isChecked();
        break;
      case R.id.cb_ffwdtoggle:
        EmulatorSettings.fastForwardToggle = ((CheckBox) v).isChecked();
        break;
      case R.id.cb_rawsavformat:
        EmulatorSettings.rawSavFormat = ((CheckBox) v).isChecked();
        break;
      case R.id.cb_backupinsave:
        EmulatorSettings.backupInSavestates = ((CheckBox) v).isChecked();
        // Enabling shows the restart message; disabling shows a separate warning.
        showToast(getResources().getString(EmulatorSettings.backupInSavestates ? R.string.str_set_restart_req : R.string.str_set_backupinsave_warn));
        break;
      case R.id.cb_cheats:
        EmulatorSettings.cheatsEnabled = ((CheckBox) v).isChecked();
        break;
      case R.id.cb_autoresume:
        EmulatorSettings.shortcutAutoResume = ((CheckBox) v).isChecked();
        break;
      case R.id.cb_ignorecardlimit:
      {
        EmulatorSettings.ignoreGamecardLimit = ((CheckBox) v).isChecked();
        break;
      }
      case R.id.cb_rtc_system_time:
      {
        // Unlike onCreate, which only disables and greys, this also re-enables the custom clock
        // controls and restores their color when system time is switched off.
        EmulatorSettings.rtcSystemTime = ((CheckBox) v).isChecked();
        // start Custom clock feature
        ((CheckBox) this.findViewById(R.id.cb_custom_clock)).setEnabled(EmulatorSettings.rtcSystemTime != true);
        ((TextView) this.findViewById(R.id.set_select_custom_clock)).setEnabled(EmulatorSettings.rtcSystemTime != true);
        ((CheckBox) this.findViewById(R.id.cb_custom_clock)).setTextColor(EmulatorSettings.rtcSystemTime ? 0xFF444444 : 0xFF000000);
        ((TextView) this.findViewById(R.id.set_select_custom_clock)).setTextColor(EmulatorSettings.rtcSystemTime ? 0xFF444444 : 0xFF000000);
        // end Custom clock feature
        break;
      }
      case R.id.cb_custom_clock: // start Custom clock feature
      {
        EmulatorSettings.customClockEnable  = ((CheckBox) v).isChecked();
        // The custom clock notice is shown only when the clock is switched on.
        if (EmulatorSettings.customClockEnable) {
          AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
          dialogBuilder.setMessage(getResources().getString(R.string.str_set_custom_clock_msg))
            .setCancelable(true)
            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
              }
            });
          alert = dialogBuilder.create();
        }
        break;
      }
      case R.id.cb_lua:
      {
        EmulatorSettings.luaEnabled = ((CheckBox) v).isChecked();
        break;
      }
      case R.id.cb_autotrim:
        EmulatorSettings.autoTrim = ((CheckBox) v).isChecked();
        break;
      case R.id.cb_smartedit:
        EmulatorSettings.smartEdit = ((CheckBox) v).isChecked();
        break;
      case R.id.set_select_fs_game:
      {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.str_set_fs)
          .setItems(R.array.set_fs_items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              // List positions and stored frame skip types differ. Position 0 stores type 1 and
              // disables the value bar, position 1 stores 2 and position 2 stores 0.
              // updateSettingView reads the types with the same mapping, so both places must
              // change together.
              switch (which) {
                case 0:
                  EmulatorSettings.gameFrameskipType = 1;
                  ((SeekBar) findViewById(R.id.sb_fs_value_game)).setEnabled(false);
                  ((TextView) findViewById(R.id.set_selection_fs_game)).setText(R.string.str_set_fs_none);
                  break;
                case 1:
                  EmulatorSettings.gameFrameskipType = 2;
                  ((SeekBar) findViewById(R.id.sb_fs_value_game)).setEnabled(true);
                  ((TextView) findViewById(R.id.set_selection_fs_game)).setText(R.string.str_set_fs_manual);
                  break;
                case 2:
                  EmulatorSettings.gameFrameskipType = 0;
                  ((SeekBar) findViewById(R.id.sb_fs_value_game)).setEnabled(true);
                  ((TextView) findViewById(R.id.set_selection_fs_game)).setText(R.string.str_set_fs_auto);
                  break;
              }

              markGameSettingChanged();
            }
          });
        alert = builder.create();
        break;
      }
      case R.id.btn_set_ext_threaded:
      {
        ((CheckBox) this.findViewById(R.id.cb_threaded)).performClick();
        break;
      }
      case R.id.btn_set_ext_threaded_game:
      {
        ((CheckBox) this.findViewById(R.id.cb_threaded_game)).performClick();
        break;
      }
      case R.id.set_select_filter:
      {
        // The shader list is read when the dialog opens. The click checks for null and bounds
        // before storing the chosen name.
        final String fxShaderList[] = EmulatorSettings.listShaders(getApplicationContext());

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.str_set_filter)
          .setItems(fxShaderList, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              if (fxShaderList != null && which >= 0 && which < fxShaderList.length) {
                EmulatorSettings.currentFx = fxShaderList[which];
                ((TextView) findViewById(R.id.set_selection_filter)).setText(fxShaderList[which]);
                updateOverrideMarks();
              }
            }
          });
        alert = builder.create();
        break;
      }
      case R.id.set_select_filter_game:
      {
        final String fxShaderList[] = EmulatorSettings.listShaders(getApplicationContext());

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.str_set_filter)
          .setItems(fxShaderList, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              if (fxShaderList != null && which >= 0 && which < fxShaderList.length) {
                EmulatorSettings.gameCurrentFx = fxShaderList[which];
                ((TextView) findViewById(R.id.set_selection_filter_game)).setText(fxShaderList[which]);
                markGameSettingChanged();
              }
            }
          });
        alert = builder.create();
        break;
      }
      case R.id.cb_showmore:
        EmulatorSettings.showMore = ((CheckBox) v).isChecked();

        break;
      case R.id.set_select_miclevel:
      {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.str_set_miclevel)
          .setItems(R.array.set_mic_level_items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              String micLevel[] = getResources().getStringArray(R.array.set_mic_level_items);
              if (micLevel != null && which >= 0 && which < micLevel.length) {
                EmulatorSettings.micLevel = which;
                ((TextView) findViewById(R.id.set_selection_miclevel)).setText(micLevel[which]);
              }
            }
          });
        alert = builder.create();
        break;
      }
      case R.id.cb_analogtriggers:
      {
        EmulatorSettings.analogTriggers = ((CheckBox) v).isChecked();

        break;
      }
      case R.id.set_select_analogtouch:
      {
        final String analogSticks[] = getResources().getStringArray(R.array.set_analogstick_items);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.str_set_analogtouch_title)
          .setItems(analogSticks, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                // Position 0 turns analog touch off with stick mode -1; positions 1 to 3 turn it
                // on with modes 0 to 2. updateSettingView shows label mode + 1 for the reverse
                // direction.
                switch (which) {
                  case 0:
                    EmulatorSettings.analogStickMode = -1;
                    ((TextView) findViewById(R.id.set_selection_analogtouch)).setText(analogSticks[which]);
                    EmulatorSettings.analogTouch = false;
                    break;
                  case 1:
                    EmulatorSettings.analogStickMode = 0;
                    ((TextView) findViewById(R.id.set_selection_analogtouch)).setText(analogSticks[which]);
                    EmulatorSettings.analogTouch = true;
                    break;
                  case 2:
                    EmulatorSettings.analogStickMode = 1;
                    ((TextView) findViewById(R.id.set_selection_analogtouch)).setText(analogSticks[which]);
                    EmulatorSettings.analogTouch = true;
                    break;
                  case 3:
                    EmulatorSettings.analogStickMode = 2;
                    ((TextView) findViewById(R.id.set_selection_analogtouch)).setText(analogSticks[which]);
                    EmulatorSettings.analogTouch = true;
                    break;
                  default:
                    break;
                }
              }
          });
        alert = builder.create();
        break;
      }
      case R.id.set_select_extdisplay:
      {
        final String items[] = getResources().getStringArray(R.array.set_extdisplay_type);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.str_set_extdisplay)
          .setItems(R.array.set_extdisplay_type, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              // Types 1 and 2 are stored as chosen and anything else as 0. A restart notice
              // appears only when switching between 0 and a non-zero type: 0 to 1 shows it, 1 to 2
              // does not.
              int oldType = EmulatorSettings.extDisplayType;
              switch (which) {
                case 1:
                  EmulatorSettings.extDisplayType = 1;
                  break;
                case 2:
                  EmulatorSettings.extDisplayType = 2;
                  break;
                default:
                  EmulatorSettings.extDisplayType = 0;
                  break;
              }
              if (items != null && EmulatorSettings.extDisplayType >= 0 && EmulatorSettings.extDisplayType < items.length) {
                ((TextView) findViewById(R.id.set_selection_extdisplay)).setText(items[EmulatorSettings.extDisplayType]);
              }
              if (oldType != EmulatorSettings.extDisplayType &&
                (oldType == 0 || EmulatorSettings.extDisplayType == 0)) {
                // restart needed
                showToast(getResources().getString(R.string.str_set_restart_req));
              }
            }
          });
        alert = builder.create();
        break;
      }
      case R.id.set_select_extdisplay_screen:
      {
        final String items[] = getResources().getStringArray(R.array.set_extdisplay_screen);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.str_set_extdisplay_screen)
          .setItems(R.array.set_extdisplay_screen, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              // Only screen 1 is kept; any other position stores 0.
              switch (which) {
                case 1:
                  EmulatorSettings.extDisplayScreen = 1;
                  break;
                default:
                  EmulatorSettings.extDisplayScreen = 0;
                  break;
              }
              if (items != null && EmulatorSettings.extDisplayScreen >= 0 && EmulatorSettings.extDisplayScreen < items.length) {
                ((TextView) findViewById(R.id.set_selection_extdisplay_screen)).setText(items[EmulatorSettings.extDisplayScreen]);
              }
            }
          });
        alert = builder.create();
        break;
      }
      case R.id.set_select_ffwd_speed:
      {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.str_set_ffwd_speed)
          .setItems(R.array.set_ffwd_speed_items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              // Positions 0 to 5 are stored unchanged, each with its label; any other position
              // changes nothing.
              switch (which) {
                case 0:
                  EmulatorSettings.ffwdSpeed = 0;
                  ((TextView) findViewById(R.id.set_selection_ffwd_speed)).setText(R.string.str_set_ffwd_50);
                  break;
                case 1:
                  EmulatorSettings.ffwdSpeed = 1;
                  ((TextView) findViewById(R.id.set_selection_ffwd_speed)).setText(R.string.str_set_ffwd_150);
                  break;
                case 2:
                  EmulatorSettings.ffwdSpeed = 2;
                  ((TextView) findViewById(R.id.set_selection_ffwd_speed)).setText(R.string.str_set_ffwd_200);
                  break;
                case 3:
                  EmulatorSettings.ffwdSpeed = 3;
                  ((TextView) findViewById(R.id.set_selection_ffwd_speed)).setText(R.string.str_set_ffwd_300);
                  break;
                case 4:
                  EmulatorSettings.ffwdSpeed = 4;
                  ((TextView) findViewById(R.id.set_selection_ffwd_speed)).setText(R.string.str_set_ffwd_400);
                  break;
                case 5:
                  EmulatorSettings.ffwdSpeed = 5;
                  ((TextView) findViewById(R.id.set_selection_ffwd_speed)).setText(R.string.str_set_ffwd_unlimited);
                  break;
                default:
                  break;
              }
            }
          });
        alert = builder.create();
        break;
      }
      case R.id.set_select_fs:
      {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.str_set_fs)
          .setItems(R.array.set_fs_items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              switch (which) {
                case 0:
                  EmulatorSettings.frameskipType = 1;
                  ((SeekBar) findViewById(R.id.sb_fs_value)).setEnabled(false);
                  ((TextView) findViewById(R.id.set_selection_fs)).setText(R.string.str_set_fs_none);
                  break;
                case 1:
                  EmulatorSettings.frameskipType = 2;
                  ((SeekBar) findViewById(R.id.sb_fs_value)).setEnabled(true);
                  ((TextView) findViewById(R.id.set_selection_fs)).setText(R.string.str_set_fs_manual);
                  break;
                case 2:
                  EmulatorSettings.frameskipType = 0;
                  ((SeekBar) findViewById(R.id.sb_fs_value)).setEnabled(true);
                  ((TextView) findViewById(R.id.set_selection_fs)).setText(R.string.str_set_fs_auto);
                  break;
              }

              updateOverrideMarks();
            }
          });
        alert = builder.create();
        break;
      }
      case R.id.set_select_soundlatency:
      {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.str_set_soundlatency)
          .setItems(R.array.set_audio_latency_items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              // List positions are the latency values themselves. The default branch covers 2 and
              // anything else, matching setAudioLatency's fallback.
              switch (which) {
                case 1:
                  setAudioLatency(1, false);
                  ((TextView) findViewById(R.id.set_selection_soundlatency)).setText(R.string.str_set_sl_med);
                  break;
                case 3:
                  setAudioLatency(3, false);
                  ((TextView) findViewById(R.id.set_selection_soundlatency)).setText(R.string.str_set_sl_vhi);
                  break;
                case 0:
                  setAudioLatency(0, false);
                  ((TextView) findViewById(R.id.set_selection_soundlatency)).setText(R.string.str_set_sl_low);
                  break;
                default: // 2
                  setAudioLatency(2, false);
                  ((TextView) findViewById(R.id.set_selection_soundlatency)).setText(R.string.str_set_sl_hi);
                  break;
              }

              updateOverrideMarks();
            }
          });
        alert = builder.create();
        break;
      }
      case R.id.set_select_soundlatency_game:
      {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.str_set_soundlatency)
          .setItems(R.array.set_audio_latency_items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              switch (which) {
                case 1:
                  setAudioLatency(1, true);
                  ((TextView) findViewById(R.id.set_selection_soundlatency_game)).setText(R.string.str_set_sl_med);
                  break;
                case 3:
                  setAudioLatency(3, true);
                  ((TextView) findViewById(R.id.set_selection_soundlatency_game)).setText(R.string.str_set_sl_vhi);
                  break;
                case 0:
                  setAudioLatency(0, true);
                  ((TextView) findViewById(R.id.set_selection_soundlatency_game)).setText(R.string.str_set_sl_low);
                  break;
                default: // 2
                  setAudioLatency(2, true);
                  ((TextView) findViewById(R.id.set_selection_soundlatency_game)).setText(R.string.str_set_sl_hi);
                  break;
              }

              markGameSettingChanged();
            }
          });
        alert = builder.create();
        break;
      }
      case R.id.set_select_menubtn_pos:
      {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.str_set_menubtn_pos)
          .setItems(R.array.set_menu_button_position, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              String menuPos[] = getResources().getStringArray(R.array.set_menu_button_position);
              if (menuPos != null && which >= 0 && which < menuPos.length) {
                EmulatorSettings.menuButtonPos = which;
                ((TextView) findViewById(R.id.set_selection_menubtn_pos)).setText(menuPos[which]);
                // Position 4 of the menu button list adds a warning toast.
                if (which == 4) {
                  showToast(getResources().getString(R.string.str_set_menubtn_warn));
                }
              }
            }
          });
        alert = builder.create();
        break;
      }
      case R.id.set_select_rotation:
      {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.str_set_autorotate)
          .setItems(R.array.set_rotation_type, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              String rotation[] = getResources().getStringArray(R.array.set_rotation_type);
              if (rotation != null && which >= 0 && which < rotation.length) {
                EmulatorSettings.rotationMode = which;
                ((TextView) findViewById(R.id.set_selection_rotation)).setText(rotation[which]);
                // Picking any rotation, even the current one, sets rotationChanged, so goBack will
                // report 4098.
                rotationChanged = true;
              }
            }
          });
        alert = builder.create();
        break;
      }
      case R.id.cb_preload:
      {
        EmulatorSettings.preloadRoms = ((CheckBox) v).isChecked();
        break;
      }
      case R.id.set_select_color:
      {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.str_set_color)
          .setSingleChoiceItems(new ColorAdapter(this, colorValues), -1, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              int index = 0;
              if (which >= 0 && which < colorValues.length) {
                index = which;
              }
              EmulatorSettings.firmwareColor = index;
              findViewById(R.id.set_selection_color).setBackgroundColor(colorValues[index]);
              dialog.dismiss();
            }
          });
        alert = builder.create();
        break;
      }
      case R.id.set_select_autosave:
      {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.str_set_autosave)
          .setItems(R.array.set_autosave_type, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              String modes[] = getResources().getStringArray(R.array.set_autosave_type);
              if (modes != null && which >= 0 && which < modes.length) {
                EmulatorSettings.autosaveMode = which;
                ((TextView) findViewById(R.id.set_selection_autosave)).setText(modes[which]);
              }
            }
          });
        alert = builder.create();
        break;
      }
      case R.id.set_select_autofirespeed:
      {
        final String labels[] = getResources().getStringArray(R.array.set_autofire_frequency);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.str_set_autofirespeed)
          .setItems(R.array.set_autofire_frequency, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              if (labels != null && which >= 0 && which < labels.length) {
                EmulatorSettings.autoFireSpeed = which;
                ((TextView) findViewById(R.id.set_selection_autofirespeed)).setText(labels[which]);
              }
            }
          });
        alert = builder.create();
        break;
      }
      case R.id.set_select_defaultlayout:
      {
        // The TV or phone label list is chosen with the same isTv flag as the LayoutListAdapter,
        // so positions line up.
        final String labels[] = getResources().getStringArray(isTv ? R.array.set_gm_layouts_tv : R.array.set_gm_layouts);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.str_set_defaultlayout)
          .setSingleChoiceItems(new LayoutListAdapter(this, isTv), -1, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
              // Layouts 0 to 6 are stored and labeled, then fall into the empty default; any other
              // id stores nothing. The dialog is dismissed in every case. The label array must
              // hold at least seven entries for this indexing.
              switch (id) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                  EmulatorSettings.defaultLayout = id;
                  ((TextView) findViewById(R.id.set_selection_defaultlayout)).setText(labels[EmulatorSettings.defaultLayout]);
                default:
              }
              dialog.dismiss();
            }
          });
        alert = builder.create();
        break;
      }
      case R.id.set_select_language:
      {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.str_set_language_title)
          .setItems(R.array.set_fw_languages, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              String items[] = getResources().getStringArray(R.array.set_fw_languages);
              // An invalid position stores 1 with the fixed English label, as onCreate does.
              if (items != null && which >= 0 && which < items.length) {
                EmulatorSettings.firmwareLanguage = which;
                ((TextView) findViewById(R.id.set_selection_language)).setText(items[which]);
              } else {
                EmulatorSettings.firmwareLanguage = 1;
                ((TextView) findViewById(R.id.set_selection_language)).setText("English");
              }
            }
          });
        alert = builder.create();
        break;
      }
    }
    // Only the cases that build a dialog reach this point with an alert; all others leave it null.
    if (alert != null) {
      alert.show();
    }
  }
  
  /**
   * Releases the FocusNavigator. The null check covers an onCreate that finished before creating
   * it, as in the restored-without-settings case.
   */
  @Override
  public void onDestroy() {
    if (presenter != null) {
      presenter.release();
    }
    super.onDestroy();
  }
  
  /**
   * On TV, the X button or the key at keyMap[1] opens the popup menu. This happens only when the
   * more button is visible (launched from the game menu) and the main page or the per-game menu is
   * on screen; the scope picks the anchor and the menu. Every other key goes to the
   * FocusNavigator, whose answer is returned.
   */
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    int key_code = event.getKeyCode();
    if (isTv
        && findViewById(R.id.btn_settings_more).getVisibility() == View.VISIBLE
        && (animator.getDisplayedChild() == 0 || animator.getDisplayedChild() == gamePageIndex)
        && (key_code == KeyEvent.KEYCODE_BUTTON_X || key_code == EmulatorSettings.keyMap[1])) {
      // Show more menu
      if (scope == ConfigScope.Global) {
        showMoreMenu(R.id.btn_settings_more);
      } else {
        showMoreMenu(R.id.btn_settings_more_game);
      }
      return true;
    }
    return presenter.onKeyDown(key_code);
  }

  /**
   * Returns false without calling super, so Activity's default key-up handling, where the back key
   * would normally end the activity, never runs. Back navigation is left to the key-down path and
   * the back buttons.
   */
  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    return false;
  }
  
  /**
   * Pause and resume are forwarded to the FocusNavigator with the same null check as onDestroy.
   */
  @Override
  public void onPause() {
    if (presenter != null) {
      presenter.onPause();
    }
    super.onPause();
  }
  
  /**
   * Writes each seek bar's position into its setting and mirrors it in the value label.
   * setProgress calls from updateSettingView also arrive here, with fromUser false. That is why
   * the override-mark and per-game save steps run only for user moves.
   */
  @Override
  public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    switch (seekBar.getId()) {
      case R.id.sb_volume_value:
        // Volume uses steps 0 to 10, shown as tenths, so 7 becomes 70%.
        if (progress < 0) progress = 0;
        if (progress > 10) progress = 10;

        EmulatorSettings.volume = progress;
        ((TextView) this.findViewById(R.id.set_volume_value)).setText((progress * 10) + "%");
        break;
      case R.id.sb_fs_value:
        EmulatorSettings.frameskipValue = progress;
        ((TextView) this.findViewById(R.id.set_fs_value)).setText("" + progress);
        if (fromUser) {
          updateOverrideMarks();
        }
        break;
      case R.id.sb_cpu_load_value:
        // The label shows 10^(progress/100) - 1 with two decimals: 0 gives 0.00, 50 gives 2.16 and
        // 100 gives 9.00.
        EmulatorSettings.cpuLoad = progress;
        ((TextView) this.findViewById(R.id.set_cpu_load_value)).setText(String.format("%.2f", Math.pow(10, (double) progress / 100) - 1));
        if (fromUser) {
          updateOverrideMarks();
        }
        break;
      case R.id.sb_cpu_load_value_game:
        EmulatorSettings.gameCpuLoad = progress;
        ((TextView) this.findViewById(R.id.set_cpu_load_value_game)).setText(String.format("%.2f", Math.pow(10, (double) progress / 100) - 1));
        if (fromUser) {
          markGameSettingChanged();
        }
        break;
      case R.id.sb_ctrlalpha_value:
      {
        if (progress > 100) { progress = 100; }
        // Alpha is progress/100 after capping at 100, so 75 stores 0.75 and shows 75%.
        EmulatorSettings.controllerAlpha = (float) progress / 100;
        ((TextView) this.findViewById(R.id.set_ctrlalpha_value)).setText("" + progress + "%");
        break;
      }
      case R.id.sb_deadzone_value:
      {
        if (progress > 100) { progress = 100; }
        EmulatorSettings.analogDeadzone = (float) progress / 100;
        ((TextView) this.findViewById(R.id.set_deadzone_value)).setText("" + progress + "%");
        break;
      }
      case R.id.sb_dpadmod_value:
        if (progress > 100) progress = 100;
        // Modifier = 1 + 0.02 * progress, so 0 gives 1.00, 50 gives 2.00 and 100 gives 3.00.
        // updateSettingView inverts it as (modifier - 1) * 50.
        EmulatorSettings.dpadModifier = ((float) progress * 0.02f) + 1.0f;
        ((TextView) this.findViewById(R.id.set_dpadmod_value)).setText(String.format("%2.2f", EmulatorSettings.dpadModifier));
        break;
      case R.id.sb_btnmod_value:
        if (progress > 100) progress = 100;
        EmulatorSettings.buttonModifier = ((float) progress * 0.02f) + 1.0f;
        ((TextView) this.findViewById(R.id.set_btnmod_value)).setText(String.format("%2.2f", EmulatorSettings.buttonModifier));
        break;
      case R.id.sb_extborder_value:
        // The external display border is kept between 0 and 20 percent.
        if (progress < 0) {
          progress = 0;
        } else if (progress > 20) {
          progress = 20;
        }
        EmulatorSettings.extDisplayBorder = progress;
        ((TextView) this.findViewById(R.id.set_extborder_value)).setText("" + EmulatorSettings.extDisplayBorder + "%");
        break;
      case R.id.sb_fs_value_game:
        EmulatorSettings.gameFrameskipValue = progress;
        ((TextView) this.findViewById(R.id.set_fs_value_game)).setText("" + progress);
        if (fromUser) {
          markGameSettingChanged();
        }
        break;
    }
  }

  /**
   * Code 1 answers the microphone request from requestMicPermission. Code 2 answers the storage
   * request from chooseDefaultSystemDir or its rationale dialog.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case 1: {
        // If granted, the checkbox's current state becomes the setting. Otherwise the checkbox is
        // unchecked, the setting is cleared in the same statement and a warning is shown.
        if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          EmulatorSettings.micEnabled = ((CheckBox) findViewById(R.id.cb_mic)).isChecked();
        } else {
          ((CheckBox) findViewById(R.id.cb_mic)).setChecked(EmulatorSettings.micEnabled = false);
          final Activity ref = this;
          runOnUiThread(new Runnable() {
            public void run() {
              AlertDialog.Builder builder = new AlertDialog.Builder(ref);
              builder.setMessage(getResources().getString(R.string.str_perm_mic_warn))
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                  }
                });
              AlertDialog alert = builder.create();
              alert.show();
            }
          });
        }
        break;
      }
      case 2: {
        // One denied storage permission is enough to stop: a notice is shown and no directory is
        // applied. An interrupted request has no results and applies nothing either.
        if (grantResults.length == 0)
          return;
        for (int grant : grantResults) {
          if (grant != PackageManager.PERMISSION_GRANTED) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("DraStic requires storage permissions to use the default external system directory.")
              .setCancelable(false)
              .setPositiveButton(android.R.string.ok, (DialogInterface dialog, int id) -> onStorageDeniedDismissed(dialog, id));
            AlertDialog alert = builder.create();
            alert.show();
            return;
          }
        }
        // With every storage permission granted, the default external directory is created and
        // made pending, as chooseDefaultSystemDir does when the permissions are already held.
        VirtualPath path = ControllerUtil.getDefaultExternal();
        path.mkdir(this);
        applySystemDir(path);
        break;
      }
    }
  }

  @Override
  public void onResume() {
    if (presenter != null) {
      presenter.onResume();
    }
    super.onResume();
  }
  
  /**
   * Required by OnSeekBarChangeListener; all the work happens in onProgressChanged.
   */
  @Override
  public void onStartTrackingTouch(SeekBar seekBar) {
  }
  
  @Override
  public void onStopTrackingTouch(SeekBar seekBar) {
  }

  /**
   * Recolors a plain button's text while it is pressed. ACTION_DOWN sets the press color and falls
   * through into the ACTION_UP case, where the non-zero color skips the reset. A real ACTION_UP
   * finds color 0 and restores the normal color. Other actions change nothing, and returning false
   * lets the click still be delivered.
   */
  @Override
  public boolean onTouch(View view, MotionEvent event) {
    Button btn = (Button) view;
    int color = 0;
    switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN:
        color = 0xFFFF6600;
      case MotionEvent.ACTION_UP:
        if (color == 0) {
          color = 0xFFFFFFFE;
        }
        btn.setTextColor(color);
    }
    return false;
  }
  
  /**
   * Loads one control from EmulatorSettings while the page table is walked. Checkbox cases only
   * choose the CompoundButton and its value, which is applied once at the end. Seek bar and
   * selector cases write their views directly. Ids without a case, such as plain buttons, are left
   * alone.
   */
  private void updateSettingView(View v, int id) {
    if (v == null) return;

    CompoundButton cb = null;
    boolean value = false;

    switch (id) {
      // Row buttons for options whose checkbox is not in the table: the checkbox gets the click
      // listener here and its value at the end.
      case R.id.btn_set_ext_devicebtn:
        cb = (CheckBox) this.findViewById(R.id.cb_devicebtn);
        ((CheckBox) this.findViewById(R.id.cb_devicebtn)).setOnClickListener(this);
        value = EmulatorSettings.disableBackButton;
        break;
      case R.id.btn_set_ext_disablemapped:
        cb = (CheckBox) this.findViewById(R.id.cb_disablemapped);
        ((CheckBox) this.findViewById(R.id.cb_disablemapped)).setOnClickListener(this);
        value = EmulatorSettings.disableMapped;
        break;
      case R.id.btn_set_ext_threaded:
        cb = (CheckBox) this.findViewById(R.id.cb_threaded);
        ((CheckBox) this.findViewById(R.id.cb_threaded)).setOnClickListener(this);
        value = EmulatorSettings.threaded3D;
        break;
      case R.id.btn_set_ext_threaded_game:
        cb = (CheckBox) this.findViewById(R.id.cb_threaded_game);
        ((CheckBox) this.findViewById(R.id.cb_threaded_game)).setOnClickListener(this);
        value = EmulatorSettings.gameThreaded3D;
        break;
      // The analog touch label is also filled here, since set_select_analogtouch has no case of
      // its own. Label mode + 1 is shown; analog touch off, or a mode outside 0 to length - 2,
      // shows label 0. With four labels, mode 2 shows label 3 and mode 3 shows label 0.
      case R.id.cb_analogtriggers:
      {
        final String analogSticks[] = getResources().getStringArray(R.array.set_analogstick_items);

        if (!EmulatorSettings.analogTouch ||
          EmulatorSettings.analogStickMode < 0 ||
          EmulatorSettings.analogStickMode >= analogSticks.length - 1) {
          ((TextView) findViewById(R.id.set_selection_analogtouch)).setText(analogSticks[0]);
        } else {
          ((TextView) findViewById(R.id.set_selection_analogtouch)).setText(analogSticks[EmulatorSettings.analogStickMode + 1]);
        }
        cb = (CheckBox) v;
        value = EmulatorSettings.analogTriggers;
        break;
      }
      case R.id.cb_autoresume:
        cb = (CheckBox) v;
        value = EmulatorSettings.shortcutAutoResume;
        break;
      case R.id.cb_autotrim:
        cb = (CheckBox) v;
        value = EmulatorSettings.autoTrim;
        break;
      case R.id.cb_backupinsave:
        cb = (CheckBox) v;
        value = EmulatorSettings.backupInSavestates;
        break;
      case R.id.cb_caching:
        cb = (CheckBox) v;
        value = EmulatorSettings.zipCaching;
        break;
      case R.id.cb_cheats:
        cb = (CheckBox) v;
        value = EmulatorSettings.cheatsEnabled;
        break;
      case R.id.cb_custom_clock: // Update the custom clock
        cb = (CheckBox) v;
        value = EmulatorSettings.customClockEnable;
        break;
      case R.id.cb_edge_marking:
        cb = (CheckBox) v;
        value = EmulatorSettings.disableEdgeMarking;
        break;
      case R.id.cb_edge_marking_game:
        cb = (CheckBox) v;
        value = EmulatorSettings.gameDisableEdgeMarking;
        break;
      case R.id.cb_ffwd_indicator:
        cb = (CheckBox) v;
        value = EmulatorSettings.showFfwdIndicator;
        break;
      case R.id.cb_ffwdtoggle:
        cb = (CheckBox) v;
        value = EmulatorSettings.fastForwardToggle;
        break;
      case R.id.cb_fixmainscreen:
        cb = (CheckBox) v;
        value = EmulatorSettings.fixMainEngineScreen;
        break;
      case R.id.cb_fixmainscreen_game:
        cb = (CheckBox) v;
        value = EmulatorSettings.gameFixMainEngineScreen;
        break;
      // Same formula as onProgressChanged. setProgress here may also call onProgressChanged with
      // fromUser false, which writes the same value back.
      case R.id.sb_cpu_load_value:
        ((SeekBar) v).setProgress(EmulatorSettings.cpuLoad);
        ((TextView) this.findViewById(R.id.set_cpu_load_value)).setText(String.format("%.2f", Math.pow(10, (double) EmulatorSettings.cpuLoad / 100) - 1));
        break;
      case R.id.sb_cpu_load_value_game:
        ((SeekBar) v).setProgress(EmulatorSettings.gameCpuLoad);
        ((TextView) this.findViewById(R.id.set_cpu_load_value_game)).setText(String.format("%.2f", Math.pow(10, (double) EmulatorSettings.gameCpuLoad / 100) - 1));
        break;
      case R.id.cb_fpstransparent:
        cb = (CheckBox) v;
        value = EmulatorSettings.fpsTransparent;
        break;
      case R.id.cb_fs_safe:
        cb = (CheckBox) v;
        value = EmulatorSettings.frameskipSafe;
        break;
      case R.id.cb_fs_safe_game:
        cb = (CheckBox) v;
        value = EmulatorSettings.gameFrameskipSafe;
        break;
      case R.id.cb_gl16bit:
        cb = (CheckBox) v;
        value = EmulatorSettings.glUse16Bit;
        break;
      case R.id.cb_gl16bit_game:
        cb = (CheckBox) v;
        value = EmulatorSettings.gameGlUse16Bit;
        break;
      case R.id.cb_gl_sleep:
        cb = (CheckBox) v;
        value = EmulatorSettings.glThreadSleep;
        break;
      case R.id.cb_haptic:
        cb = (CheckBox) v;
        value = EmulatorSettings.hapticFeedback;
        break;
      case R.id.cb_hires:
        cb = (CheckBox) v;
        value = EmulatorSettings.hires3D;
        break;
      case R.id.cb_hires_game:
        cb = (CheckBox) v;
        value = EmulatorSettings.gameHires3D;
        break;
      case R.id.cb_ignorecardlimit:
        cb = (CheckBox) v;
        value = EmulatorSettings.ignoreGamecardLimit;
        break;
      case R.id.cb_loadconfirm:
        cb = (CheckBox) v;
        value = EmulatorSettings.loadNeedsConfirm;
        break;
      case R.id.cb_lowrestextures:
        cb = (CheckBox) v;
        value = EmulatorSettings.useLowResTextures;
        break;
      case R.id.cb_lua:
        cb = (CheckBox) v;
        value = EmulatorSettings.luaEnabled;
        break;
      case R.id.cb_menubtn:
        cb = (CheckBox) v;
        value = EmulatorSettings.disableMenuButton;
        break;
      case R.id.cb_mic:
        cb = (CheckBox) v;
        value = EmulatorSettings.micEnabled;
        break;
      case R.id.cb_nodiagonals:
        cb = (CheckBox) v;
        value = EmulatorSettings.noDiagonals;
        break;
      case R.id.cb_overwrite:
        cb = (CheckBox) v;
        value = EmulatorSettings.overwriteNeedsConfirm;
        break;
      case R.id.cb_preload:
        cb = (CheckBox) v;
        value = EmulatorSettings.preloadRoms;
        break;
      case R.id.cb_rawsavformat:
        cb = (CheckBox) v;
        value = EmulatorSettings.rawSavFormat;
        break;
      case R.id.cb_rtc_system_time: { // Update the system clock
        cb = (CheckBox) v;
        value = EmulatorSettings.rtcSystemTime;
        break;
      }
      case R.id.cb_showfps:
        cb = (CheckBox) v;
        value = EmulatorSettings.showFps;
        break;
      case R.id.cb_showmore:
        cb = (CheckBox) v;
        value = EmulatorSettings.showMore;
        break;
      case R.id.cb_smartedit:
        cb = (CheckBox) v;
        value = EmulatorSettings.smartEdit;
        break;
      case R.id.cb_sound:
        cb = (CheckBox) v;
        value = EmulatorSettings.soundEnabled;
        break;
      case R.id.cb_touchthrough:
        cb = (CheckBox) v;
        value = EmulatorSettings.touchThrough;
        break;
      // Alpha and deadzone are stored as fractions and shown as whole percents, truncated by the
      // int cast.
      case R.id.sb_ctrlalpha_value:
        ((SeekBar) v).setProgress((int) (EmulatorSettings.controllerAlpha * 100));
        ((TextView) this.findViewById(R.id.set_ctrlalpha_value)).setText(
          "" + (int) (EmulatorSettings.controllerAlpha * 100) + "%");
        break;
      case R.id.sb_deadzone_value:
        ((SeekBar) v).setProgress((int) (EmulatorSettings.analogDeadzone * 100));
        ((TextView) this.findViewById(R.id.set_deadzone_value)).setText(
          "" + (int) (EmulatorSettings.analogDeadzone * 100) + "%");
        break;
      // Inverse of the modifier formula in onProgressChanged, so 2.00 becomes progress 50.
      case R.id.sb_dpadmod_value:
        ((SeekBar) v).setProgress((int) ((EmulatorSettings.dpadModifier - 1.0f) * 50.0f));
        ((TextView) this.findViewById(R.id.set_dpadmod_value)).setText(String.format("%2.2f", EmulatorSettings.dpadModifier));
        break;
      case R.id.sb_btnmod_value:
        ((SeekBar) v).setProgress((int) ((EmulatorSettings.buttonModifier - 1.0f) * 50.0f));
        ((TextView) this.findViewById(R.id.set_btnmod_value)).setText(String.format("%2.2f", EmulatorSettings.buttonModifier));
        break;
      case R.id.sb_extborder_value:
        // Below API 17 the border bar is disabled and shows 0%. The external display selectors
        // below use the same cut-off.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
          ((SeekBar) v).setProgress(0);
          ((SeekBar) v).setEnabled(false);
          ((TextView) this.findViewById(R.id.set_extborder_value)).setText("0%");
          break;
        }
        
        ((SeekBar) v).setProgress(EmulatorSettings.extDisplayBorder);
        ((TextView) this.findViewById(R.id.set_extborder_value)).setText("" + EmulatorSettings.extDisplayBorder + "%");
        break;
      case R.id.sb_fs_value:
        ((SeekBar) v).setProgress(EmulatorSettings.frameskipValue);
        ((TextView) this.findViewById(R.id.set_fs_value)).setText("" + EmulatorSettings.frameskipValue);
        // Frame skip type 1 has no value to edit, so the bar is disabled again after
        // initSettingViews enabled it.
        if (EmulatorSettings.frameskipType == 1) {
          ((SeekBar) v).setEnabled(false);
        }
        break;
      case R.id.sb_fs_value_game:
        ((SeekBar) v).setProgress(EmulatorSettings.gameFrameskipValue);
        ((TextView) this.findViewById(R.id.set_fs_value_game)).setText("" + EmulatorSettings.gameFrameskipValue);
        if (EmulatorSettings.gameFrameskipType == 1) {
          ((SeekBar) v).setEnabled(false);
        }
        break;
      // Progress holds 0 to 10, shown times ten as a percent.
      case R.id.sb_volume_value:
        ((SeekBar) v).setProgress(EmulatorSettings.volume);
        ((TextView) this.findViewById(R.id.set_volume_value)).setText("" + (EmulatorSettings.volume * 10) + "%");
        break;
      case R.id.set_select_ctrlskin:
      {
        if (EmulatorSettings.virtualPadSkinFolder == null) {
          ((TextView) this.findViewById(R.id.set_selection_ctrlskin)).setText(getResources().getString(R.string.str_set_ctrlskin_default));
        } else {
          ((TextView) this.findViewById(R.id.set_selection_ctrlskin)).setText(EmulatorSettings.virtualPadSkinFolder);
        }
        break;
      }
      case R.id.set_select_extdisplay:
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
          ((TextView) this.findViewById(R.id.set_selection_extdisplay)).setText(R.string.str_set_extdisplay_na);
          v.setEnabled(false);
          break;
        }

        String items[] = getResources().getStringArray(R.array.set_extdisplay_type);
        if (items != null && EmulatorSettings.extDisplayType >= 0 && EmulatorSettings.extDisplayType < items.length) {
          ((TextView) this.findViewById(R.id.set_selection_extdisplay)).setText(items[EmulatorSettings.extDisplayType]);
        }
        break;
      case R.id.set_select_extdisplay_screen:
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
          ((TextView) this.findViewById(R.id.set_selection_extdisplay_screen)).setText(R.string.str_set_extdisplay_na);
          v.setEnabled(false);
          break;
        }

        String screen[] = getResources().getStringArray(R.array.set_extdisplay_screen);
        if (screen != null && EmulatorSettings.extDisplayScreen >= 0 && EmulatorSettings.extDisplayScreen < screen.length) {
          ((TextView) this.findViewById(R.id.set_selection_extdisplay_screen)).setText(screen[EmulatorSettings.extDisplayScreen]);
        }
        break;
      case R.id.set_select_extrafunc_1:
      {
        // This one case fills all three extra function labels, since only set_select_extrafunc_1
        // has a case. A stored index outside the list shows label 0 but keeps its value.
        final String extras[] = getResources().getStringArray(R.array.set_extra_funcs);
        if (extras != null) {
          int first = 0, second = 0, third = 0;
          if (EmulatorSettings.extraFuncs[0] >= 0 && EmulatorSettings.extraFuncs[0] < extras.length) {
            first = EmulatorSettings.extraFuncs[0];
          }
          if (EmulatorSettings.extraFuncs[1] >= 0 && EmulatorSettings.extraFuncs[1] < extras.length) {
            second = EmulatorSettings.extraFuncs[1];
          }
          if (EmulatorSettings.extraFuncs[2] >= 0 && EmulatorSettings.extraFuncs[2] < extras.length) {
            third = EmulatorSettings.extraFuncs[2];
          }
          ((TextView) findViewById(R.id.set_selection_extrafunc_1)).setText(extras[first]);
          ((TextView) findViewById(R.id.set_selection_extrafunc_2)).setText(extras[second]);
          ((TextView) findViewById(R.id.set_selection_extrafunc_3)).setText(extras[third]);
        }
        break;
      }
      case R.id.set_select_ffwd_speed:
        // An ffwdSpeed outside 0 to 5 leaves the label as laid out.
        switch (EmulatorSettings.ffwdSpeed) {
          case 0:
            ((TextView) this.findViewById(R.id.set_selection_ffwd_speed)).setText(R.string.str_set_ffwd_50);
            break;
          case 1:
            ((TextView) this.findViewById(R.id.set_selection_ffwd_speed)).setText(R.string.str_set_ffwd_150);
            break;
          case 2:
            ((TextView) this.findViewById(R.id.set_selection_ffwd_speed)).setText(R.string.str_set_ffwd_200);
            break;
          case 3:
            ((TextView) this.findViewById(R.id.set_selection_ffwd_speed)).setText(R.string.str_set_ffwd_300);
            break;
          case 4:
            ((TextView) this.findViewById(R.id.set_selection_ffwd_speed)).setText(R.string.str_set_ffwd_400);
            break;
          case 5:
            ((TextView) this.findViewById(R.id.set_selection_ffwd_speed)).setText(R.string.str_set_ffwd_unlimited);
            break;
        }
        break;
      case R.id.set_select_fs:
        // Type 1 is none, 2 manual and 0 auto. The dialogs in onClick store these same types for
        // list positions 0, 1 and 2.
        switch (EmulatorSettings.frameskipType) {
          case 1:
            ((TextView) this.findViewById(R.id.set_selection_fs)).setText(R.string.str_set_fs_none);
            break;
          case 2:
            ((TextView) this.findViewById(R.id.set_selection_fs)).setText(R.string.str_set_fs_manual);
            break;
          case 0:
            ((TextView) this.findViewById(R.id.set_selection_fs)).setText(R.string.str_set_fs_auto);
            break;
        }
        break;
      case R.id.set_select_fs_game:
        switch (EmulatorSettings.gameFrameskipType) {
          case 1:
            ((TextView) this.findViewById(R.id.set_selection_fs_game)).setText(R.string.str_set_fs_none);
            break;
          case 2:
            ((TextView) this.findViewById(R.id.set_selection_fs_game)).setText(R.string.str_set_fs_manual);
            break;
          case 0:
            ((TextView) this.findViewById(R.id.set_selection_fs_game)).setText(R.string.str_set_fs_auto);
            break;
        }
        break;
      case R.id.set_select_filter:
      {
        ((TextView) this.findViewById(R.id.set_selection_filter)).setText(EmulatorSettings.currentFx);
        break;
      }
      case R.id.set_select_filter_game:
      {
        ((TextView) this.findViewById(R.id.set_selection_filter_game)).setText(EmulatorSettings.gameCurrentFx);
        break;
      }
      case R.id.set_select_menubtn_pos:
      {
        String menuPos[] = getResources().getStringArray(R.array.set_menu_button_position);
        if (menuPos != null && EmulatorSettings.menuButtonPos >= 0 && EmulatorSettings.menuButtonPos < menuPos.length) {
          ((TextView) this.findViewById(R.id.set_selection_menubtn_pos)).setText(menuPos[EmulatorSettings.menuButtonPos]);
        }
        break;
      }
      case R.id.set_select_rotation:
      {
        String rotation[] = getResources().getStringArray(R.array.set_rotation_type);
        if (rotation != null && EmulatorSettings.rotationMode >= 0 && EmulatorSettings.rotationMode < rotation.length) {
          ((TextView) this.findViewById(R.id.set_selection_rotation)).setText(rotation[EmulatorSettings.rotationMode]);
        }
        break;
      }
      case R.id.set_select_miclevel:
      {
        String micLevel[] = getResources().getStringArray(R.array.set_mic_level_items);
        if (micLevel != null && EmulatorSettings.micLevel >= 0 && EmulatorSettings.micLevel < micLevel.length) {
          ((TextView) this.findViewById(R.id.set_selection_miclevel)).setText(micLevel[EmulatorSettings.micLevel]);
        }
        break;
      }
      case R.id.set_select_slot2_type: {
        String labels[] = getResources().getStringArray(R.array.set_slot2_cart_type);
        // An out-of-range slot-2 type shows the first label without changing the stored value.
        if (EmulatorSettings.slot2Type >= 0 && EmulatorSettings.slot2Type < labels.length) {
          ((TextView) this.findViewById(R.id.set_selection_slot2_type)).setText(labels[EmulatorSettings.slot2Type]);
        } else {
          ((TextView) this.findViewById(R.id.set_selection_slot2_type)).setText(labels[0]);
        }
        break;
      }
      case R.id.set_select_slot2_type_game: {
        String labels[] = getResources().getStringArray(R.array.set_slot2_cart_type);
        if (EmulatorSettings.gameSlot2Type >= 0 && EmulatorSettings.gameSlot2Type < labels.length) {
          ((TextView) this.findViewById(R.id.set_selection_slot2_type_game)).setText(labels[EmulatorSettings.gameSlot2Type]);
        } else {
          ((TextView) this.findViewById(R.id.set_selection_slot2_type_game)).setText(labels[0]);
        }
        break;
      }
      case R.id.set_select_soundlatency:
      {
        // Latency label by value; the default branch covers 2 and any other value.
        switch (EmulatorSettings.audioLatency) {
          case 1:
            ((TextView)this.findViewById(R.id.set_selection_soundlatency)).setText(R.string.str_set_sl_med);
            break;
          case 3:
            ((TextView)this.findViewById(R.id.set_selection_soundlatency)).setText(R.string.str_set_sl_vhi);
            break;
          case 0:
            ((TextView)this.findViewById(R.id.set_selection_soundlatency)).setText(R.string.str_set_sl_low);
            break;
          default: // 2
            ((TextView)this.findViewById(R.id.set_selection_soundlatency)).setText(R.string.str_set_sl_hi);
            break;
        }
        break;
      }
      case R.id.set_select_soundlatency_game: {
        switch (EmulatorSettings.gameAudioLatency) {
          case 1:
            ((TextView)this.findViewById(R.id.set_selection_soundlatency_game)).setText(R.string.str_set_sl_med);
            break;
          case 3:
            ((TextView)this.findViewById(R.id.set_selection_soundlatency_game)).setText(R.string.str_set_sl_vhi);
            break;
          case 0:
            ((TextView)this.findViewById(R.id.set_selection_soundlatency_game)).setText(R.string.str_set_sl_low);
            break;
          default: // 2
            ((TextView)this.findViewById(R.id.set_selection_soundlatency_game)).setText(R.string.str_set_sl_hi);
            break;
        }
        break;
      }
    }

    // setChecked does not fire the click listener, so loading a value here does not run the
    // onClick case that would write it back.
    if (cb != null) {
      cb.setChecked(value);
    }
  }

  /**
   * Global covers the main pages. PerGame is entered from the popup menu and sends goBack to the
   * per-game menu first.
   */
  private enum ConfigScope {
    Global,
    PerGame
  }
}
