/*
 * Keeps the emulator's settings as static fields and moves them between those fields, Android
 * SharedPreferences, small binary layout files and the native core. loadSettings must run first.
 * It picks the active preferences file for the current user, fills every field, detects a game pad
 * and sets settingsLoaded; until then the save methods return at once. A per-game layer of
 * game-prefixed fields starts as a copy of the global values, and setLastGame overrides it with
 * keys named after the current game. buildConfigFlags packs that layer, together with global
 * options, into one long for the native side.
 */
package app.device;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.WindowManager;

import app.path.base.BaseStandalonePath;
import com.aldetro.drastic.DraSticJNI;
import com.aldetro.drastic.R;
import com.aldetro.drastic.filesystem.DraSticPathCache;
import com.aldetro.drastic.filesystem.GamePaths;
import com.aldetro.drastic.filesystem.PathUtils;
import com.aldetro.drastic.filesystem.SafHelper;
import com.aldetro.drastic.filesystem.VirtualPath;
import com.aldetro.drastic.ui.ControllerUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Every field and method is static, so all callers share one set of settings; nothing here
 * synchronizes access.
 */
public class EmulatorSettings
{
  /**
   * Raw string under the system path key of the base preferences file; loadPaths reads it, and
   * saveFileSystemPaths writes it back only when that key already exists there.
   */
  public static String systemPath;
  /**
   * Saved in prefixed form by saveSettings; loadSettings swaps in GamePaths.getNullPath() when the
   * stored value fails to parse, does not exist, or has a root that GamePaths.isGame rejects.
   */
  public static VirtualPath basePath;
  public static VirtualPath lastGame;
  /**
   * Kept in the file-system preferences file; saveFileSystemPaths removes its key when this is
   * null, so a cleared value does not come back on the next loadPaths.
   */
  public static VirtualPath pendingSystemPath;
  public static String virtualPadSkinFolder;
  /**
   * Cache key of lastGame, set together with it; per-game layout file names are built from it by
   * cutting at its last dot.
   */
  public static String lastGamePath;
  public static String controllerName;
  public static String currentFx;
  public static long customClock = 0;
  public static int biosVersion = 0;
  public static int shaderVersion = 0;
  public static int defaultConfigVersion = 0;
  /**
   * Worked out in loadSettings from cpuCount or threads.cfg, then packed into bits 16 to 19 of the
   * native flags, so only 0 to 15 survive the mask.
   */
  public static int threadCount;
  public static int frameskipType = 0;
  public static int frameskipValue = 4;
  public static int audioLatency;
  public static int lastRomlistType = 1;
  public static int firmwareLanguage = 1;
  public static int firmwareColor = 0;
  public static int firmwareBdayMonth = 0;
  public static int firmwareBdayDay = 0;
  public static String firmwareNick = "";
  public static int slot2Type = 1;
  public static int touchMode = 1;
  public static int ffwdSpeed;
  public static int analogStickMode;
  public static int menuButtonPos;
  public static int autosaveMode;
  public static int defaultLayout;
  public static int extDisplayType;
  public static int extDisplayScreen;
  public static int extDisplayBorder;
  public static int autoFireSpeed;
  public static int micLevel;
  public static int rotationMode;
  public static int volume;
  /**
   * Three entries, saved as one integer key per index and read back with 0 as the default.
   */
  public static int[] extraFuncs = new int[3];
  public static float controllerAlpha = 0.45f;
  public static float dpadModifier = 2.0f;
  public static float buttonModifier = 2.0f;
  public static float analogDeadzone = 0.01f;
  public static boolean soundEnabled = true;
  public static boolean micEnabled = true;
  public static boolean showFps = false;
  public static boolean vsync = false;
  public static boolean hapticFeedback = false;
  public static boolean noDiagonals = false;
  public static boolean analogTouch = false;
  public static boolean analogTriggers = true;
  public static boolean touchThrough = false;
  public static boolean fastForwardToggle = false;
  public static boolean showMore = false;
  public static boolean disableMapped = true;
  public static boolean disableBackButton = true;
  public static boolean disableMenuButton = false;
  public static boolean threaded3D = false;
  public static boolean overwriteNeedsConfirm = false;
  public static boolean loadNeedsConfirm = false;
  public static boolean cheatsEnabled = true;
  public static boolean zipCaching = true;
  public static boolean shortcutAutoResume = false;
  public static boolean rawSavFormat = false;
  public static boolean backupInSavestates = true;
  public static boolean ignoreGamecardLimit = false;
  public static boolean autoTrim = true;
  public static boolean lowMemWarningDisabled = false;
  public static boolean glUse16Bit = false;
  public static boolean useLowResTextures = false;
  /**
   * Set from GamepadConfig.hasDedicatedButtons() during loadSettings; when it is true, showMore is
   * forced off.
   */
  public static boolean controllerDetected = false;
  /**
   * True only when the detected pad supplied a key map, which loadSettings then copies into
   * defaultKeyMap.
   */
  public static boolean controllerHasMap = false;
  /**
   * The axis the detected pad's analog triggers report on (AXIS_LTRIGGER, with AXIS_RTRIGGER), or
   * -1 when it has none. Set by loadSettings from GamepadConfig.
   */
  public static int triggerAxis = -1;
  /**
   * True while the active key map binds a pad trigger key (L2 or R2).
   */
  public static boolean triggerButtonsMapped = false;
  public static boolean fpsTransparent = true;
  public static boolean smartEdit = true;
  public static boolean showFfwdIndicator = true;
  public static boolean fixMainEngineScreen = false;
  public static boolean customClockEnable = false;
  public static boolean rtcSystemTime = false;
  public static boolean disableEdgeMarking = false;
  public static boolean frameskipSafe = false;
  public static boolean hires3D = false;
  public static boolean glThreadSleep = true;
  public static boolean reserved = false;
  public static boolean luaEnabled = true;
  public static boolean preloadRoms = false;
  public static boolean blend = false;
  /**
   * Tells whether the game-prefixed fields came from stored per-game keys (true) or are a plain
   * snapshot of the globals (false).
   */
  public static boolean gameConfigLoaded = false;
  /**
   * The game-prefixed fields below are what buildConfigFlags and getShaderPath use.
   * snapshotGameSettings resets them to the globals, and loadGameConfig may then override them per
   * game.
   */
  public static int gameFrameskipType = 0;
  public static int gameFrameskipValue = 4;
  public static int gameAudioLatency;
  public static int gameSlot2Type = 0;
  public static int gameCpuLoad = 0;
  public static String gameCurrentFx = null;
  public static boolean gameThreaded3D = false;
  public static boolean gameGlUse16Bit = false;
  public static boolean gameDisableEdgeMarking = false;
  public static boolean gameFixMainEngineScreen = false;
  public static boolean gameFrameskipSafe = false;
  public static boolean gameHires3D = false;
  public static boolean gameBlend = false;
  /**
   * The first-shown flags are always stored in the base preferences file, even when a user is
   * active, so they are shared by all users.
   */
  public static boolean firstSingleScreenShown = false;
  public static boolean firstGameMenuInfoShown = false;
  public static boolean firstShortcutInfoShown = false;
  public static boolean firstDeviceInfoShown = false;
  public static boolean firstMoveSystemDirInfoShown = false;
  public static boolean firstDeviceDetect = true;
  public static boolean firstSavestateWarningShown = false;
  public static boolean firstRestartInfoShown = false;
  public static boolean firstOverrideInfoShown = false;
  public static boolean firstDirectoryAdded = false;
  /**
   * Refers directly to one row of keyMapTable or to defaultKeyMap and is not a copy, so later
   * writes into that row are seen here at once.
   */
  public static int[] keyMap = null;
  /**
   * Either -1, meaning no user slot is in use and defaultKeyMap applies, or a slot index from 0 to
   * 2.
   */
  public static int keyMapId = -1;
  /**
   * Device name per slot; "<unknown device>" is stored when a mapping is made without a name, and
   * getVibrator and isControllerConnected treat that like null.
   */
  public static String[] keyMapDevices = new String[3];
  /**
   * Three user slots of 29 entries each, holding key codes, with -1 meaning unbound; they are
   * saved and loaded key by key.
   */
  private static int[][] keyMapTable = new int[3][29];
  /**
   * Starts all -1; loadSettings overwrites it in place with a detected pad's built-in map.
   */
  private static int[] defaultKeyMap = new int[29];
  /**
   * Name of the preferences file used for per-user and per-game values; loadSettings switches it
   * to a user-specific file when a user is selected.
   */
  private static String prefsName = "_Dra$t1c_Pref$_";
  /**
   * -1 unless the detected pad provided a map, in which case GamepadConfig.getMappingArrayId() is
   * stored.
   */
  public static int controllerIndex;
  /**
   * Filled once by the static block below and used to choose threadCount and the low-resolution
   * texture default.
   */
  public static int cpuCount = 0;
  public static int cpuLoad = 0;
  /**
   * Most recent first, capped at 10 entries; the list object is final and is changed only in
   * place.
   */
  private static final List<VirtualPath> recentGames = new ArrayList<>();
  /**
   * Null when no user is selected or the stored user's folder is missing, which makes every read
   * and write use the base preferences file.
   */
  public static String userName;
  public static int rumbleDevice = 0;
  public static boolean rumbleWarningDisabled;
  /**
   * Set only at the very end of a full loadSettings run; saveSettings, saveGameConfig and
   * deleteGameConfig's removal step all check it so that defaults are never saved over stored
   * values.
   */
  public static boolean settingsLoaded = false;
  /**
   * Suffixes appended to the game name to form per-game keys. There are 13, matching the 13 fields
   * copied by snapshotGameSettings and written by saveGameConfig.
   */
  private static final String[] gameConfigKeys =
  {
    "_FrameskipType", "_FrameskipValue", "_FrameskipSafe", "_AudioLatency", "_Threaded3D", "_GlUse16Bit",
    "_DisableEdgeMarking", "_FixMainEngineScreen", "_Hires3D", "_CurrentFx", "_Blend", "_Slot2Type", "_CpuLoad"
  };

  /**
   * Runs once when the class loads: it clears the extra functions, marks every default and slot
   * entry unbound, clears device names and counts CPU cores.
   */
  static
  {
    for(int i=0; i<3; i++)
      extraFuncs[i] = 0;
    for(int i=0; i<defaultKeyMap.length; i++)
      defaultKeyMap[i] = -1;
    for(int i=0; i<3; i++)
    {
      for(int j=0; j<29; j++)
        keyMapTable[i][j] = -1;
      keyMapDevices[i] = null;
    }
    cpuCount = 0;
    // Counting stops at the first missing index, so cores numbered cpu0, cpu1 and cpu2 give 3. An
    // exception keeps whatever count had been reached.
    try
    {
      // count the cpu cores listed by the kernel
      while(new File("/sys/devices/system/cpu/cpu" + cpuCount).exists())
        cpuCount++;
    }
    catch(Exception e) {}
  }

  /**
   * Copies the 13 global values that have per-game versions into the game-prefixed fields, so that
   * a game without its own keys runs on the globals.
   */
  public static void snapshotGameSettings()
  {
    gameFrameskipType = frameskipType;
    gameFrameskipValue = frameskipValue;
    gameFrameskipSafe = frameskipSafe;
    gameAudioLatency = audioLatency;
    gameSlot2Type = slot2Type;
    gameCurrentFx = currentFx;
    gameThreaded3D = threaded3D;
    gameGlUse16Bit = glUse16Bit;
    gameDisableEdgeMarking = disableEdgeMarking;
    gameFixMainEngineScreen = fixMainEngineScreen;
    gameHires3D = hires3D;
    gameCpuLoad = cpuLoad;
    gameBlend = blend;
  }

  /**
   * Writes the global settings, key maps and recent-games list. The first-shown flags go to the
   * base file, and everything else goes to the current user's file when a user is active.
   */
  public static void saveSettings(Context context)
  {
    // Returns until loadSettings has finished, so field defaults never overwrite stored values.
    if(context == null || !settingsLoaded)
      return;
    SharedPreferences pref = context.getSharedPreferences("_Dra$t1c_Pref$_", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = pref.edit();
    editor.putBoolean("_First_SingleScreenShown", firstSingleScreenShown);
    editor.putBoolean("_First_GameMenuInfoShown", firstGameMenuInfoShown);
    editor.putBoolean("_First_ShortcutInfoShown", firstShortcutInfoShown);
    editor.putBoolean("_First_DeviceInfoShown", firstDeviceInfoShown);
    editor.putBoolean("_First_MoveSystemDirInfoShown", firstMoveSystemDirInfoShown);
    editor.putBoolean("_First_DeviceDetect", firstDeviceDetect);
    editor.putBoolean("_First_SavestateWarningShown", firstSavestateWarningShown);
    editor.putBoolean("_First_RestartInfoShown", firstRestartInfoShown);
    editor.putBoolean("_First_OverrideInfoShown", firstOverrideInfoShown);
    editor.putBoolean("_First_DirectoryAdded", firstDirectoryAdded);
    // With a user active, the flags written so far are committed to the base file, and the editor
    // is then swapped for one on the user's own file.
    if(userName != null)
    {
      editor.commit();
      pref = context.getSharedPreferences("_DraStic_Prefs_" + userName, Context.MODE_PRIVATE);
      editor = pref.edit();
    }
    // basePath is never saved as null; a missing value is replaced with the null path first, which
    // also updates the field.
    if(EmulatorSettings.basePath == null)
      EmulatorSettings.basePath = GamePaths.getNullPath();
    editor.putString("_BasePathGeneric", EmulatorSettings.basePath.toPrefixedString(context));
    // With no last game, the stored last-game key is left as it was rather than cleared.
    if(EmulatorSettings.lastGame != null)
      editor.putString("_LastGamePathGeneric", EmulatorSettings.lastGame.toPrefixedString(context));
    editor.putString("_VirtualPadSkinFolder", EmulatorSettings.virtualPadSkinFolder);
    editor.putString("_CurrentFx", EmulatorSettings.currentFx);
    editor.putBoolean("_SoundEnabled", EmulatorSettings.soundEnabled);
    editor.putBoolean("_MicEnabled", EmulatorSettings.micEnabled);
    editor.putBoolean("_ShowFPS", EmulatorSettings.showFps);
    editor.putBoolean("_HapticFeedback", EmulatorSettings.hapticFeedback);
    editor.putBoolean("_TouchThrough", EmulatorSettings.touchThrough);
    editor.putBoolean("_DisableMapped", EmulatorSettings.disableMapped);
    editor.putBoolean("_ShowMore", EmulatorSettings.showMore);
    editor.putBoolean("_DisableBackButton", EmulatorSettings.disableBackButton);
    editor.putBoolean("_DisableMenuButton", EmulatorSettings.disableMenuButton);
    editor.putBoolean("_Threaded3D", EmulatorSettings.threaded3D);
    editor.putBoolean("_OverwriteNeedsConfirm", EmulatorSettings.overwriteNeedsConfirm);
    editor.putBoolean("_LoadNeedsConfirm", EmulatorSettings.loadNeedsConfirm);
    editor.putBoolean("_CheatsEnabled", EmulatorSettings.cheatsEnabled);
    editor.putBoolean("_ZipCaching", EmulatorSettings.zipCaching);
    editor.putBoolean("_PreloadRoms", EmulatorSettings.preloadRoms);
    editor.putBoolean("_ShortcutAutoResume", EmulatorSettings.shortcutAutoResume);
    editor.putBoolean("_RawSavFormat", EmulatorSettings.rawSavFormat);
    editor.putBoolean("_BackupInSavestates", EmulatorSettings.backupInSavestates);
    editor.putBoolean("_IgnoreGamecardLimit", EmulatorSettings.ignoreGamecardLimit);
    editor.putBoolean("_AutoTrim", EmulatorSettings.autoTrim);
    editor.putBoolean("_AnalogTouch", EmulatorSettings.analogTouch);
    editor.putBoolean("_AnalogTriggers", EmulatorSettings.analogTriggers);
    editor.putBoolean("_NoDiagonals", EmulatorSettings.noDiagonals);
    editor.putBoolean("_FastForwardToggle", EmulatorSettings.fastForwardToggle);
    editor.putBoolean("_LowMemWarningDisabled", EmulatorSettings.lowMemWarningDisabled);
    editor.putBoolean("_GlUse16Bit", EmulatorSettings.glUse16Bit);
    editor.putBoolean("_UseLowResTextures", EmulatorSettings.useLowResTextures);
    editor.putBoolean("_FpsTransparent", EmulatorSettings.fpsTransparent);
    editor.putBoolean("_SmartEdit", EmulatorSettings.smartEdit);
    editor.putBoolean("_ShowFfwdIndicator", EmulatorSettings.showFfwdIndicator);
    editor.putBoolean("_FixMainEngineScreen", EmulatorSettings.fixMainEngineScreen);
    editor.putBoolean("_CustomClockEnable", EmulatorSettings.customClockEnable);
    editor.putBoolean("_RtcSystemTime", rtcSystemTime);
    editor.putBoolean("_DisableEdgeMarking", disableEdgeMarking);
    editor.putBoolean("_FrameskipSafe", frameskipSafe);
    editor.putBoolean("_Hires3D", hires3D);
    editor.putBoolean("_GlThreadSleep", glThreadSleep);
    editor.putBoolean("_Blend", blend);
    editor.putBoolean("_LuaEnabled", luaEnabled);
    editor.putFloat("_ControllerAlpha", EmulatorSettings.controllerAlpha);
    editor.putFloat("_DpadModifier", EmulatorSettings.dpadModifier);
    editor.putFloat("_ButtonModifier", EmulatorSettings.buttonModifier);
    editor.putFloat("_AnalogDeadzone", EmulatorSettings.analogDeadzone);
    editor.putLong("_CustomClock", EmulatorSettings.customClock);
    // Fixed numbers are written here, not the loaded biosVersion, shaderVersion and
    // defaultConfigVersion, so the next load reads 3, 2 and 2.
    editor.putInt("_BiosVersion", 3);
    editor.putInt("_ShaderVersion", 2);
    editor.putInt("_DefaultConfigVersion", 2);
    editor.putInt("_FrameskipType", EmulatorSettings.frameskipType);
    editor.putInt("_FrameskipValue", EmulatorSettings.frameskipValue);
    editor.putInt("_LastRomlistType", EmulatorSettings.lastRomlistType);
    // Only the low two bits are kept, so a latency of 5 is stored as 1; buildConfigFlags applies
    // the same mask.
    editor.putInt("_AudioLatency", EmulatorSettings.audioLatency & 3);
    editor.putInt("_AnalogStickMode", EmulatorSettings.analogStickMode);
    editor.putInt("_FfwdSpeed", ffwdSpeed);
    editor.putInt("_MenuButtonPos", menuButtonPos);
    editor.putInt("_AutosaveMode", autosaveMode);
    editor.putInt("_DefaultLayout", defaultLayout);
    editor.putInt("_ExtDisplayType", extDisplayType);
    editor.putInt("_ExtDisplayScreen", extDisplayScreen);
    editor.putInt("_ExtDisplayBorder", extDisplayBorder);
    editor.putInt("_AutoFireSpeed", autoFireSpeed);
    editor.putInt("_MicLevel", micLevel);
    editor.putInt("_RotationMode", rotationMode);
    editor.putInt("_Volume", volume);
    editor.putInt("_FirmwareLanguage", firmwareLanguage);
    editor.putInt("_FirmwareColor", firmwareColor);
    editor.putInt("_FirmwareBdayDay", firmwareBdayDay);
    editor.putInt("_FirmwareBdayMonth", firmwareBdayMonth);
    editor.putString("_FirmwareNick", firmwareNick);
    editor.putInt("_Slot2Type", slot2Type);
    editor.putInt("_RumbleDev", rumbleDevice);
    editor.putBoolean("_RumbleWarningDisabled", rumbleWarningDisabled);
    editor.putInt("_KeyMapId", EmulatorSettings.keyMapId);
    //store all key map configs
    for(int i=0; i<EmulatorSettings.keyMapTable.length; i++)
    {
      // Keys take the form "_KeyMapConfigs_<slot>_<entry>", for example "_KeyMapConfigs_1_5" for
      // entry 5 of slot 1, which is what loadSettings reads back.
      for(int j=0; j<29; j++)
        editor.putInt("_KeyMapConfigs_" + i + "_" + j, EmulatorSettings.keyMapTable[i][j]);

      editor.putString("_KeyMapDevices_" + i, EmulatorSettings.keyMapDevices[i]);
    }
    //save extra functions
    for(int i=0; i<EmulatorSettings.extraFuncs.length; i++)
      editor.putInt("_ExtraFuncs_" + i, EmulatorSettings.extraFuncs[i]);

    editor.putInt("_CpuLoad", EmulatorSettings.cpuLoad);
    // A string set has no order, so each entry gets a two-digit position prefix that loadSettings
    // sorts on and then strips; at most 10 are written.
    Set<String> recentSet = new HashSet<>();
    int len = 0;
    for(final VirtualPath game : EmulatorSettings.recentGames) {
      if(len >= 10)
        break;
      // The US locale keeps the digits ASCII; the first game becomes "00" followed by its prefixed
      // path, and the second gets "01".
      recentSet.add(String.format(Locale.US, "%02d", len++) + game.toPrefixedString(context));
    }
    editor.putStringSet("_RecentGamesSet", recentSet);
    // commit() writes synchronously, so the data is on disk when this method returns.
    editor.commit();
  }

  /**
   * Stores the game-prefixed fields under keys made from getGameName plus each suffix, for example
   * "Game_FrameskipType", in the active preferences file.
   */
  public static void saveGameConfig(Context context)
  {
    if(context == null || !settingsLoaded || EmulatorSettings.lastGame == null)
      return;
    SharedPreferences pref = context.getSharedPreferences(EmulatorSettings.prefsName, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = pref.edit();
    // The name drops the folder and extension, so games with the same file name in different
    // folders share one set of keys.
    String gameName = getGameName(context);
    editor.putInt(gameName + "_FrameskipType", EmulatorSettings.gameFrameskipType);
    editor.putInt(gameName + "_FrameskipValue", EmulatorSettings.gameFrameskipValue);
    editor.putInt(gameName + "_AudioLatency", EmulatorSettings.gameAudioLatency);
    editor.putInt(gameName + "_Slot2Type", EmulatorSettings.gameSlot2Type);
    editor.putInt(gameName + "_CpuLoad", EmulatorSettings.gameCpuLoad);
    editor.putBoolean(gameName + "_FrameskipSafe", EmulatorSettings.gameFrameskipSafe);
    editor.putBoolean(gameName + "_Threaded3D", EmulatorSettings.gameThreaded3D);
    editor.putBoolean(gameName + "_GlUse16Bit", EmulatorSettings.gameGlUse16Bit);
    editor.putBoolean(gameName + "_DisableEdgeMarking", EmulatorSettings.gameDisableEdgeMarking);
    editor.putBoolean(gameName + "_FixMainEngineScreen", EmulatorSettings.gameFixMainEngineScreen);
    editor.putBoolean(gameName + "_Hires3D", EmulatorSettings.gameHires3D);
    editor.putBoolean(gameName + "_Blend", EmulatorSettings.gameBlend);
    editor.putString(gameName + "_CurrentFx", EmulatorSettings.gameCurrentFx);
    editor.commit();
    // After saving, the game-prefixed values count as this game's own config.
    gameConfigLoaded = true;
    ControllerUtil.log("Saved per-game config for '" + gameName + "'");
  }

  /**
   * Writes the system path, the pending system path and the set of game folders to the separate
   * file-system preferences file, then mirrors systemPath into the base file.
   */
  public static void saveFileSystemPaths(Context context)
  {
    if(context == null)
      return;

    SharedPreferences pref = context.getSharedPreferences("_Dra$t1c_FS$_", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = pref.edit();
    // GamePaths.getSystemPath() is called with no null check, so a system path must already be
    // set.
    editor.putString("_SystemPath", GamePaths.getSystemPath().toPrefixedString(context));
    if(pendingSystemPath != null)
      editor.putString("_PendingSystemPath", pendingSystemPath.toPrefixedString(context));
    else
      editor.remove("_PendingSystemPath");
    // Folders are stored as an unordered set, so loadPaths gets them back in no fixed order.
    Set<String> paths = new HashSet<>();
    for(final VirtualPath game : GamePaths.getGames())
      paths.add(game.toPrefixedString(context));
    editor.putStringSet("_GamesPaths", paths);
    editor.commit();
    // The base file is updated only if it already has a system path entry; otherwise the method
    // stops here without creating one.
    pref = context.getSharedPreferences("_Dra$t1c_Pref$_", Context.MODE_PRIVATE);
    if(!pref.contains("_SystemPath"))
      return;
    editor = pref.edit();
    if(systemPath == null)
      editor.remove("_SystemPath");
    else
      editor.putString("_SystemPath", EmulatorSettings.systemPath);

    editor.commit();
  }

  /**
   * Writes one layout as a version-7 binary file in the user's config folder, either shared for
   * slot idx or specific to the current game. Any exception ends the write silently.
   */
  public static void writeLayoutConfig(Context context, int idx, ScreenLayoutState layout,
                                       DisplayState controls, boolean game, IndexedText text)
  {
    if(layout == null)
      return;
    try
    {
      VirtualPath file;
      // For a game layout, lastGamePath must be set and contain a dot. "Game.nds" with idx 0 gives
      // "config/LC_0_Game.dat"; without a dot, substring throws and nothing is written.
      if(game)
      {
        String lcp = EmulatorSettings.lastGamePath;
        lcp = lcp.substring(0, lcp.lastIndexOf("."));
        file = GamePaths.getUserPath().child("config/LC_" + idx + "_" + lcp + ".dat");
      }
      else
        file = GamePaths.getUserPath().child("config/LC_" + idx + ".dat");

      // The config folder is made when missing; the file itself is created by openOutput.
      if(!file.exists(context))
        file.getParent().mkdir(context);

      // DataOutputStream writes big-endian. Each rectangle is four shorts (left, top, width,
      // height), so values outside the short range wrap when cast.
      DataOutputStream out = new DataOutputStream(file.openOutput(context));
      // Version header that readLayoutConfig uses to decide which later sections follow; without a
      // name, a file is 111 bytes in total.
      out.writeInt(7);
      out.writeShort((short) layout.topScreen.left);
      out.writeShort((short) layout.topScreen.top);
      out.writeShort((short) layout.topScreen.width);
      out.writeShort((short) layout.topScreen.height);
      out.writeShort((short) layout.bottomScreen.left);
      out.writeShort((short) layout.bottomScreen.top);
      out.writeShort((short) layout.bottomScreen.width);
      out.writeShort((short) layout.bottomScreen.height);
      // Placeholder byte; the reader reads it and throws it away, and it must stay to keep later
      // fields aligned.
      out.writeBoolean(false);
      out.writeBoolean(layout.twoScreens);
      out.writeShort((short) controls.dpad.left);
      out.writeShort((short) controls.dpad.top);
      out.writeShort((short) controls.dpad.width);
      out.writeShort((short) controls.dpad.height);
      out.writeShort((short) controls.faceButtons.left);
      out.writeShort((short) controls.faceButtons.top);
      out.writeShort((short) controls.faceButtons.width);
      out.writeShort((short) controls.faceButtons.height);
      out.writeShort((short) controls.lButton.left);
      out.writeShort((short) controls.lButton.top);
      out.writeShort((short) controls.lButton.width);
      out.writeShort((short) controls.lButton.height);
      out.writeShort((short) controls.rButton.left);
      out.writeShort((short) controls.rButton.top);
      out.writeShort((short) controls.rButton.width);
      out.writeShort((short) controls.rButton.height);
      out.writeShort((short) controls.startButton.left);
      out.writeShort((short) controls.startButton.top);
      out.writeShort((short) controls.startButton.width);
      out.writeShort((short) controls.startButton.height);
      out.writeShort((short) controls.selectButton.left);
      out.writeShort((short) controls.selectButton.top);
      out.writeShort((short) controls.selectButton.width);
      out.writeShort((short) controls.selectButton.height);
      // v4
      out.writeBoolean(controls.faceButtons.shown);
      // faceButtons' flag is written before dpad's, and readLayoutConfig reads them in that same order.
      out.writeBoolean(controls.dpad.shown);
      out.writeBoolean(controls.lButton.shown);
      out.writeBoolean(controls.rButton.shown);
      out.writeBoolean(controls.startButton.shown);
      out.writeBoolean(controls.selectButton.shown);
      // v5
      out.writeShort((short) controls.extra1.left);
      out.writeShort((short) controls.extra1.top);
      out.writeShort((short) controls.extra1.width);
      out.writeShort((short) controls.extra1.height);
      out.writeShort((short) controls.extra2.left);
      out.writeShort((short) controls.extra2.top);
      out.writeShort((short) controls.extra2.width);
      out.writeShort((short) controls.extra2.height);
      out.writeShort((short) controls.extra3.left);
      out.writeShort((short) controls.extra3.top);
      out.writeShort((short) controls.extra3.width);
      out.writeShort((short) controls.extra3.height);
      out.writeBoolean(controls.extra1.shown);
      out.writeBoolean(controls.extra2.shown);
      out.writeBoolean(controls.extra3.shown);
      // v6
      out.writeBoolean(controls.showA);
      out.writeBoolean(controls.showB);
      out.writeBoolean(controls.showX);
      out.writeBoolean(controls.showY);
      //v7
      byte[] name = (text != null && text.text != null && text.text.length() > 0) ? text.text.getBytes() : null;
      if(name != null && name.length > 0)
      {
        out.writeInt(name.length);
        out.write(name);
      }
      else
        out.writeInt(0);

      out.close();
    }
    catch(Exception e) {}
  }

  /**
   * Binds DS key index key (0 to 28) to keyCode in the current slot and records the device name. A
   * slot must already be chosen, because keyMapId is used as an array index.
   */
  public static void setKeyMapping(int key, int keyCode, String devName)
  {
    if(key < 0 || key >= 29)
      return;
    if(devName == null)
      devName = "<unknown device>";
    // Writing through the table row also changes keyMap whenever it already refers to this row.
    EmulatorSettings.keyMapTable[EmulatorSettings.keyMapId][key] = keyCode;
    EmulatorSettings.keyMapDevices[EmulatorSettings.keyMapId] = devName;
    EmulatorSettings.keyMap = EmulatorSettings.keyMapTable[EmulatorSettings.keyMapId];
    updateTriggerButtons();
  }

  /**
   * An index outside 0 to 2 falls back to no slot and the default map, for example -1 or 3.
   */
  public static void selectKeyMapSlot(int idx)
  {
    if(idx < 0 || idx >= 3)
    {
      EmulatorSettings.keyMapId = -1;
      EmulatorSettings.keyMap = defaultKeyMap;
    }
    else
    {
      EmulatorSettings.keyMapId = idx;
      EmulatorSettings.keyMap = EmulatorSettings.keyMapTable[idx];
    }
    updateTriggerButtons();
  }

  /**
   * A key map is in use for a controller: a user slot, or the built-in map of a detected pad.
   */
  public static boolean isControllerMapped()
  {
    return EmulatorSettings.keyMapId >= 0 || EmulatorSettings.controllerHasMap;
  }

  /**
   * Sets the flag if any entry of the active map is the L2 or R2 key code, and must run after
   * every change to keyMap or its row.
   */
  private static void updateTriggerButtons()
  {
    EmulatorSettings.triggerButtonsMapped = false;
    for(int i=0; i<EmulatorSettings.keyMap.length; i++)
      if(EmulatorSettings.keyMap[i] == KeyEvent.KEYCODE_BUTTON_L2 || EmulatorSettings.keyMap[i] == KeyEvent.KEYCODE_BUTTON_R2)
        EmulatorSettings.triggerButtonsMapped = true;
  }

  /**
   * Ignored while no slot is selected.
   */
  public static void setKeyMapDevice(String devName)
  {
    if(EmulatorSettings.keyMapId >= 0 && EmulatorSettings.keyMapId < EmulatorSettings.keyMapDevices.length)
      EmulatorSettings.keyMapDevices[EmulatorSettings.keyMapId] = devName;
  }

  /**
   * Makes game current, moves it to the front of the recent list, loads its per-game config and
   * pushes the resulting flags to the native core. game must not be null, because its cache key is
   * read at once.
   */
  public static void setLastGame(VirtualPath game, Context context)
  {
    EmulatorSettings.lastGame = game;
    EmulatorSettings.lastGamePath = game.getCacheKey(context);
    // Standalone paths are never added to the recent list.
    if(!(game instanceof BaseStandalonePath))
    {
      // If game is already first, the list is left alone; otherwise it is removed and reinserted
      // at index 0. An eleventh entry is then trimmed, keeping at most 10.
      if(recentGames.size() == 0)
        recentGames.add(game);
      else if(!recentGames.get(0).equals(game)) { //always place at beginning of list
        recentGames.remove(game);     //remove if it was already in list
        recentGames.add(0, game);
      }
      //limit to 10
      while(recentGames.size() > 10)
        recentGames.remove(10);
    }
    // With a null context, only the current game and recent list change, and neither the game
    // config nor the native flags are updated.
    if(context != null)
    {
      EmulatorSettings.gameConfigLoaded = loadGameConfig(context);
      // Called after loadGameConfig so that the flags carry this game's values.
      DraSticJNI.applyConfig(EmulatorSettings.buildConfigFlags());
    }
  }

  /**
   * Stored under the game's full cache key, unlike the per-game config, which uses the shortened
   * name.
   */
  public static void saveLastSlot(Context context, int slot)
  {
    if(EmulatorSettings.lastGame == null)
      return;
    SharedPreferences pref = context.getSharedPreferences(EmulatorSettings.prefsName, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = pref.edit();
    editor.putInt("_LastSlot_" + EmulatorSettings.lastGame.getCacheKey(context), slot);
    editor.commit();
  }

  /**
   * Per-game screen layout, read back by getScreenLayout; it does nothing when no game is current.
   */
  public static void saveScreenLayout(Context context, int layout)
  {
    if(EmulatorSettings.lastGame == null)
      return;
    SharedPreferences pref = context.getSharedPreferences(EmulatorSettings.prefsName, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = pref.edit();
    editor.putInt("_ScreenLayout_" + EmulatorSettings.lastGame.getCacheKey(context), layout);
    editor.commit();
  }

  /**
   * Per-game swap flag, read back by isScreenSwapped.
   */
  public static void saveScreenSwap(Context context, boolean swapped)
  {
    if(EmulatorSettings.lastGame == null)
      return;
    SharedPreferences pref = context.getSharedPreferences(EmulatorSettings.prefsName, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = pref.edit();
    editor.putBoolean("_ScreenSwap_" + EmulatorSettings.lastGame.getCacheKey(context), swapped);
    editor.commit();
  }

  /**
   * Any mode other than 1, 2 or 3 is stored as 0, so 5 becomes 0. Returns the stored value, or 0
   * without storing when no game is current.
   */
  public static int saveTouchMode(Context context, int mode)
  {
    if(EmulatorSettings.lastGame == null)
      return 0;
    if(mode != 1 && mode != 2 && mode != 3)
      mode = 0;
    SharedPreferences pref = context.getSharedPreferences(EmulatorSettings.prefsName, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = pref.edit();
    editor.putInt("_TouchMode_" + EmulatorSettings.lastGame.getCacheKey(context), mode);
    editor.commit();
    return mode;
  }

  /**
   * Stored in its own user-selection file, which getCurrentUser reads; no check is made that the
   * user's folder exists.
   */
  public static void saveUser(Context context, String name)
  {
    if(context == null)
      return;
    SharedPreferences pref = context.getSharedPreferences("_DraStic_User_", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = pref.edit();
    editor.putString("_CurrentUser", name);
    editor.commit();
  }

  /**
   * Copies keys[start] to keys[length - 1] into the current slot; start 4 and length 8 copy
   * entries 4 to 7. length acts as an end index, not a count.
   */
  public static void addKeyMapping(int[] keys, String devName, int start, int length)
  {
    // Requires a 29-entry array and 0 <= start <= length <= 29; anything else is logged and
    // ignored.
    if(keys == null || keys.length != 29 || (start > length) || (start < 0) || (length > keys.length))
    {
      ControllerUtil.log("addKeyMapping::invalid args");
      return;
    }

    if(devName == null)
      devName = "<unknown device>";

    for(int i=start; i<length; i++)
      EmulatorSettings.keyMapTable[EmulatorSettings.keyMapId][i] = keys[i];

    // The device name is replaced even when start equals length and no keys were copied.
    EmulatorSettings.keyMapDevices[EmulatorSettings.keyMapId] = devName;
    EmulatorSettings.keyMap = EmulatorSettings.keyMapTable[EmulatorSettings.keyMapId];
    updateTriggerButtons();
  }

  /**
   * Unbinds one key in the current slot and leaves the slot's device name as it is.
   */
  public static void clearKeyMapping(int key)
  {
    if(key < 0 || key >= 29)
      return;
    EmulatorSettings.keyMapTable[EmulatorSettings.keyMapId][key] = -1;
    updateTriggerButtons();
  }

  /**
   * Removes this game's stored per-game keys and puts the game-prefixed fields back to the
   * globals.
   */
  public static void deleteGameConfig(Context context)
  {
    if(context != null && settingsLoaded && EmulatorSettings.lastGame != null)
    {
      SharedPreferences pref = context.getSharedPreferences(EmulatorSettings.prefsName, Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = pref.edit();
      String gameName = getGameName(context);
      for(int i=0; i<gameConfigKeys.length; i++)
      {
        if(pref.contains(gameName + gameConfigKeys[i]))
          editor.remove(gameName + gameConfigKeys[i]);
      }
      ControllerUtil.log("Deleted per-game config for '" + gameName + "'");
      editor.commit();
    }
    // Runs even when the removal was skipped, so the in-memory values always fall back to the
    // globals.
    snapshotGameSettings();
    gameConfigLoaded = false;
  }

  /**
   * Returns true only if at least one key for this game exists. The snapshot comes first, so on
   * false the game-prefixed fields already match the globals.
   */
  private static boolean loadGameConfig(Context context)
  {
    snapshotGameSettings();
    if(context == null || EmulatorSettings.lastGame == null)
      return false;
    SharedPreferences pref = context.getSharedPreferences(EmulatorSettings.prefsName, Context.MODE_PRIVATE);
    String gameName = getGameName(context);
    boolean foundPrefs = false;
    // A single stored key is enough to count as a saved config.
    for(int i=0; i<gameConfigKeys.length; i++)
    {
      if(pref.contains(gameName + gameConfigKeys[i]))
      {
        foundPrefs = true;
        break;
      }
    }
    if(!foundPrefs)
      return false;
    // Each key read falls back to the global value, so a partly saved config mixes stored and
    // global values.
    gameFrameskipType = pref.getInt(gameName + "_FrameskipType", EmulatorSettings.frameskipType);
    gameFrameskipValue = pref.getInt(gameName + "_FrameskipValue", EmulatorSettings.frameskipValue);
    gameFrameskipSafe = pref.getBoolean(gameName + "_FrameskipSafe", EmulatorSettings.frameskipSafe);
    gameAudioLatency = pref.getInt(gameName + "_AudioLatency", EmulatorSettings.audioLatency);
    gameSlot2Type = pref.getInt(gameName + "_Slot2Type", EmulatorSettings.slot2Type);
    gameCpuLoad = pref.getInt(gameName + "_CpuLoad", EmulatorSettings.cpuLoad);
    gameThreaded3D = pref.getBoolean(gameName + "_Threaded3D", EmulatorSettings.threaded3D);
    gameGlUse16Bit = pref.getBoolean(gameName + "_GlUse16Bit", EmulatorSettings.glUse16Bit);
    gameDisableEdgeMarking = pref.getBoolean(gameName + "_DisableEdgeMarking", EmulatorSettings.disableEdgeMarking);
    gameFixMainEngineScreen = pref.getBoolean(gameName + "_FixMainEngineScreen", EmulatorSettings.fixMainEngineScreen);
    gameHires3D = pref.getBoolean(gameName + "_Hires3D", EmulatorSettings.hires3D);
    gameBlend = pref.getBoolean(gameName + "_Blend", EmulatorSettings.blend);
    gameCurrentFx = pref.getString(gameName + "_CurrentFx", EmulatorSettings.currentFx);
    ControllerUtil.log("Loaded per-game config for '" + gameName + "'");
    return true;
  }

  /**
   * Restores the system path, pending system path and game folders from the file-system
   * preferences file. It gathers the storage roots of document-based paths so their permissions
   * can be kept, then reads systemPath from the base file.
   */
  public static void loadPaths(Context context)
  {
    if(context == null)
      return;
    SharedPreferences pref;
    pref = context.getSharedPreferences("_Dra$t1c_FS$_", Context.MODE_PRIVATE);
    List<Uri> sdRoots = new ArrayList<>();
    String pathStr = pref.getString("_SystemPath", null);
    if(pathStr != null)
    {
      VirtualPath sysPath = PathUtils.fromSerialized(pathStr);
      if(sysPath != null)
      {
        // Roots are gathered only on Lollipop and later and only for document-based paths; plain
        // file paths add nothing.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
            sysPath instanceof storage.document.StorageFile)
          sdRoots.add(((storage.document.StorageFile)sysPath).getRoot().getUri());

        GamePaths.setSystemPath(sysPath);
      }
    }
    pathStr = pref.getString("_PendingSystemPath", null);
    if(pathStr != null)
    {
      VirtualPath pendingPath = PathUtils.fromSerialized(pathStr);
      if(pendingPath != null)
      {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
            pendingPath instanceof storage.document.StorageFile)
          sdRoots.add(((storage.document.StorageFile) pendingPath).getRoot().getUri());

        EmulatorSettings.pendingSystemPath = pendingPath;
      }
    }
    // Entries that fail to parse are skipped, and the other folders are still set.
    Set<String> sPaths = pref.getStringSet("_GamesPaths", new HashSet<String>());
    List<VirtualPath> pathList = new ArrayList<>();
    for(final String s : sPaths)
    {
      VirtualPath p = PathUtils.fromSerialized(s);
      if(p != null)
      {
        pathList.add(p);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
            p instanceof storage.document.StorageFile)
          sdRoots.add(((storage.document.StorageFile) p).getRoot().getUri());
      }
    }
    GamePaths.setGames(pathList);
    // The gathered roots are passed to SafHelper.retainPermissions on KitKat and later, even when
    // the list is empty.
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
      SafHelper.retainPermissions(context, sdRoots);

    // systemPath always comes from the base file, whichever user is active.
    pref = context.getSharedPreferences("_Dra$t1c_Pref$_", Context.MODE_PRIVATE);
    EmulatorSettings.systemPath = pref.getString("_SystemPath", null);
  }

  /**
   * Checks for the shared or per-game layout file; any exception, such as a missing dot in
   * lastGamePath, gives false.
   */
  public static boolean layoutConfigExists(Context context, int idx, boolean game)
  {
    try
    {
      VirtualPath file;
      // game picks the per-game file, as in the read and write methods.
      if(!game)
        file = GamePaths.getUserPath().child("config/LC_" + idx + ".dat");
      else
      {
        String lcp = EmulatorSettings.lastGamePath;
        lcp = lcp.substring(0, lcp.lastIndexOf("."));
        file = GamePaths.getUserPath().child("config/LC_" + idx + "_" + lcp + ".dat");
      }
      return file.exists(context);
    }
    catch(Exception e) {
      return false;
    }
  }

  /**
   * Fills layout, controls and text from the per-game file if game is set and it exists, otherwise
   * from the shared file. Returns true only after a full read.
   */
  public static boolean readLayoutConfig(Context context, int idx, ScreenLayoutState layout, DisplayState controls, boolean game, IndexedText text)
  {
    boolean retStatus = false;
    if(layout == null)
      return false;
    int version;
    DataInputStream in = null;
    try
    {
      VirtualPath file = null;
      VirtualPath configFolder = GamePaths.getUserPath().child("config");
      // The config folder is created here, so reading can leave an empty folder behind.
      configFolder.mkdir(context);
      file = configFolder.child("LC_" + idx + ".dat");
      // The per-game name is built before game is tested, so any read needs lastGamePath set and
      // containing a dot; otherwise the exception returns false.
      String fName = EmulatorSettings.lastGamePath;
      fName = fName.substring(0, fName.lastIndexOf("."));
      VirtualPath lcFile = configFolder.child("LC_" + idx + "_" + fName + ".dat");
      // A game read falls back to the shared file when no per-game file exists.
      if(game && lcFile.exists(context))
        file = lcFile;
      else if(!file.exists(context))
        file = null;
      if(file != null)
      {
        int textLength;
        byte[] name;
        in = new DataInputStream(file.openInput(context));
        // A file with no header holds exactly the 50 bytes read up to the R button, so only longer
        // files start with a version. A version-7 file without a name is 111 bytes.
        if(file.length(context) > 50)
          version = in.readInt();
        else
          version = 1;
        // Slot 2 files older than version 6 are closed and ignored, leaving layout and controls
        // untouched.
        if(idx != 2 || version >= 6)
        {
          layout.topScreen.left = in.readShort();
          layout.topScreen.top = in.readShort();
          layout.topScreen.width = in.readShort();
          layout.topScreen.height = in.readShort();
          layout.bottomScreen.left = in.readShort();
          layout.bottomScreen.top = in.readShort();
          layout.bottomScreen.width = in.readShort();
          layout.bottomScreen.height = in.readShort();
          // Placeholder byte written as false by writeLayoutConfig.
          in.readBoolean();
          layout.twoScreens = in.readBoolean();
          controls.dpad.left = in.readShort();
          controls.dpad.top = in.readShort();
          controls.dpad.width = in.readShort();
          controls.dpad.height = in.readShort();
          controls.faceButtons.left = in.readShort();
          controls.faceButtons.top = in.readShort();
          controls.faceButtons.width = in.readShort();
          controls.faceButtons.height = in.readShort();
          controls.lButton.left = in.readShort();
          controls.lButton.top = in.readShort();
          controls.lButton.width = in.readShort();
          controls.lButton.height = in.readShort();
          controls.rButton.left = in.readShort();
          controls.rButton.top = in.readShort();
          controls.rButton.width = in.readShort();
          controls.rButton.height = in.readShort();
          // Each later section is read only when the version includes it, so older files leave
          // those controls at their current values.
          if(version >= 3)
          {
            controls.startButton.left = in.readShort();
            controls.startButton.top = in.readShort();
            controls.startButton.width = in.readShort();
            controls.startButton.height = in.readShort();
            controls.selectButton.left = in.readShort();
            controls.selectButton.top = in.readShort();
            controls.selectButton.width = in.readShort();
            controls.selectButton.height = in.readShort();
          }
          if(version >= 4)
          {
            controls.faceButtons.shown = in.readBoolean();
            controls.dpad.shown = in.readBoolean();
            controls.lButton.shown = in.readBoolean();
            controls.rButton.shown = in.readBoolean();
            controls.startButton.shown = in.readBoolean();
            controls.selectButton.shown = in.readBoolean();
          }
          if(version >= 5)
          {
            controls.extra1.left = in.readShort();
            controls.extra1.top = in.readShort();
            controls.extra1.width = in.readShort();
            controls.extra1.height = in.readShort();
            controls.extra2.left = in.readShort();
            controls.extra2.top = in.readShort();
            controls.extra2.width = in.readShort();
            controls.extra2.height = in.readShort();
            controls.extra3.left = in.readShort();
            controls.extra3.top = in.readShort();
            controls.extra3.width = in.readShort();
            controls.extra3.height = in.readShort();
            controls.extra1.shown = in.readBoolean();
            controls.extra2.shown = in.readBoolean();
            controls.extra3.shown = in.readBoolean();
          }
          if(version >= 6)
          {
            controls.showA = in.readBoolean();
            controls.showB = in.readBoolean();
            controls.showX = in.readBoolean();
            controls.showY = in.readBoolean();
          }
          if(version >= 7)
          {
            // text.text is cleared first, so a stored length of 0 gives null.
            textLength = in.readInt();
            text.text = null;
            if(textLength > 0)
            {
              name = new byte[textLength];
              in.readFully(name);
              // Decoded with the platform default charset, to match getBytes() on the write side.
              text.text = new String(name, 0, textLength);
              ControllerUtil.log("Config:: loaded layout bg name '" + text.text + "'");
            }
          }
          in.close();
          retStatus = true;
        }
        else
          in.close();
      }

    }
    catch(Exception e)
    {
      // A file that ends early stops the read; its stream is closed here.
      try { if(in != null) in.close(); } catch(Exception e2) {}
    }
    // False if the file is missing, is an old slot 2 file, or ends early.
    return retStatus;
  }

  /**
   * Removes only the current game's file for slot idx; the shared file is not touched. Errors,
   * including a missing dot in lastGamePath, are ignored.
   */
  public static void deleteLayoutConfig(Context context, int idx)
  {
    try
    {
      String fName = EmulatorSettings.lastGamePath;
      fName = fName.substring(0, fName.lastIndexOf("."));
      VirtualPath file = GamePaths.getUserPath().child("config/LC_" + idx + "_" + fName + ".dat");
      file.delete(context);
    }
    catch(Exception e) {}
  }

  /**
   * Returns background image files from the system backgrounds folder, or null when the folder is
   * missing or unreadable.
   */
  public static VirtualPath[] listBackgrounds(Context context)
  {
    VirtualPath backgroundRoot = getBackgroundsDir();
    if(backgroundRoot == null || !backgroundRoot.exists(context) || !backgroundRoot.canRead(context))
      return null;
    return backgroundRoot.listChildren(context, new VirtualPath.EntryFilter() {
      // The match is anchored at the end and ignores case, so "Sky.PNG" is accepted and
      // "sky.png.txt" is not.
      final Pattern pattern = Pattern.compile("(\\.png|\\.jpg|\\.jpeg|\\.bmp|\\.dbg)$",
          Pattern.CASE_INSENSITIVE);
      @Override
      public boolean accept(String name, boolean isDirectory) {
        return !isDirectory && pattern.matcher(name).find();
      }
    });
  }

  /**
   * Also stores "Linear" into gameCurrentFx when it is null, so later reads see that name;
   * "Linear" gives the system prefix followed by "shaders/Linear.dfx".
   */
  public static String getShaderPath()
  {
    if(EmulatorSettings.gameCurrentFx == null)
      EmulatorSettings.gameCurrentFx = "Linear";
    return DraSticPathCache.SYS_PREFIX + "shaders/" + EmulatorSettings.gameCurrentFx + ".dfx";
  }

  /**
   * Shortens the cache key to the part after the last slash without its extension: "dir/Game.nds"
   * gives "Game". A name whose only dot is at index 0 keeps it.
   */
  private static String getGameName(Context context)
  {
    if(EmulatorSettings.lastGame == null)
      return null;
    String gameName = EmulatorSettings.lastGame.getCacheKey(context);
    if(gameName.contains("/"))
      gameName = gameName.substring(gameName.lastIndexOf("/") + 1);
    if(gameName.lastIndexOf('.') > 0)
      gameName = gameName.substring(0, gameName.lastIndexOf('.'));
    return gameName;
  }

  /**
   * Returns the sorted names of shader files without ".dfx", or null when none are found or
   * listing fails.
   */
  public static String[] listShaders(Context context)
  {
    String[] s = null;
    try
    {
      List<String> names = new ArrayList<>();
      for(final VirtualPath p : GamePaths.getSystemPath().child("shaders").list(context))
      {
        // Only entries that report as writable are listed, and the ".dfx" suffix test is
        // case-sensitive.
        if(p.canWrite(context))
        {
          String name = p.getCacheKey(context);
          if(name.endsWith(".dfx"))
            names.add(name.substring(0, name.lastIndexOf('.')));
        }
      }
      if(names.size() > 0)
      {
        Collections.sort(names);
        s = new String[names.size()];
        for(int i=0; i<names.size(); i++)
          s[i] = names.get(i);
      }
    }
    catch(Exception e) {}
    return s;
  }

  /**
   * Returns null for an index outside the three slots as well as for an empty slot.
   */
  public static String getKeyMapDevice(int index)
  {
    if(index < 0 || index >= EmulatorSettings.keyMapDevices.length)
      return null;
    return EmulatorSettings.keyMapDevices[index];
  }

  /**
   * Returns null rather than an empty array when there are no recent games; otherwise a new array,
   * most recent first.
   */
  public static VirtualPath[] getRecentGames()
  {
    if(recentGames.size() == 0)
      return null;

    VirtualPath[] paths;
    paths = new VirtualPath[recentGames.size()];
    for(int i=0; i<paths.length; i++)
      paths[i] = recentGames.get(i);

    return paths;
  }

  /**
   * getSystemPath() is used directly, so a system path must be set.
   */
  public static VirtualPath getBackgroundsDir()
  {
    return GamePaths.getSystemPath().child("backgrounds");
  }

  /**
   * A null name gives null instead of a child path.
   */
  public static VirtualPath getBackgroundFolder(String name)
  {
    if(name == null)
      return null;
    return getBackgroundsDir().child(name);
  }

  /**
   * Orders entries by their two-digit prefix: "03…" sorts after "01…". An entry with no numeric
   * prefix sorts after the other entry, and when both lack one the first argument wins.
   */
  private static int compareRecentNames(String name1, String name2)
  {
    int d1, d2;
    try
    {
      d1 = Integer.parseInt(name1.substring(0, 2));
    }
    catch(NumberFormatException e) {
      return 1;
    }
    catch(StringIndexOutOfBoundsException e)
    {
      return 1;
    }
    try
    {
      d2 = Integer.parseInt(name2.substring(0, 2));
    }
    catch(NumberFormatException e) {
      return -1;
    }
    catch(StringIndexOutOfBoundsException e)
    {
      return -1;
    }
    return Integer.compare(d1, d2);
  }

  // pack the current settings into the bit field passed to the native core
  public static long buildConfigFlags()
  {
    long flags = 0;
    // Low fields: frameskip value 4, type 1, latency 3, fast-forward 2 and 3 threads give 0x4 |
    // 0x20 | 0x300 | 0x2000 | 0x30000 = 0x32324.
    flags |= (EmulatorSettings.gameFrameskipValue & 15);
    // The frameskip type is shifted without a mask, so values above 7 run into the latency bits at
    // 8 and up.
    flags |= ((gameFrameskipType << 5));
    flags |= ((EmulatorSettings.gameAudioLatency & 3) << 8);
    flags |= ((ffwdSpeed & 15) << 12);
    flags |= ((EmulatorSettings.threadCount & 15) << 16);
    // The cast to long is needed before shifting past bit 31; an int shift by 32 would be a shift
    // by 0.
    flags |= ((long)(EmulatorSettings.autoFireSpeed & 7) << 32);
    flags |= ((long)(EmulatorSettings.micLevel & 3) << 37);
    flags |= ((long)(EmulatorSettings.gameSlot2Type & 15) << 43);
    // Single-bit options take bits 23 to 31 and 35, 36 and 39 to 42 and 47 to 50. Fields sit in
    // bits 32 to 34 (auto-fire), 37 and 38 (mic level) and 43 to 46 (slot 2), so no two overlap.
    if(EmulatorSettings.soundEnabled)
      flags |= 0x80000000l;
    if(EmulatorSettings.showFps)
      flags |= 0x40000000l;
    if(EmulatorSettings.vsync)
      flags |= 0x20000000l;
    if(EmulatorSettings.gameThreaded3D)
      flags |= 0x10000000l;
    if(EmulatorSettings.cheatsEnabled)
      flags |= 0x8000000l;
    if(EmulatorSettings.micEnabled)
      flags |= 0x4000000l;
    if(EmulatorSettings.backupInSavestates)
      flags |= 0x2000000l;
    if(EmulatorSettings.ignoreGamecardLimit)
      flags |= 0x1000000l;
    if(EmulatorSettings.gameGlUse16Bit)
      flags |= 0x800000l;
    if(EmulatorSettings.autoTrim)
      flags |= 0x1000000000l;
    if(EmulatorSettings.gameFixMainEngineScreen)
      flags |= 0x800000000l;
    if(EmulatorSettings.rtcSystemTime)
      flags |= 0x8000000000l;
    if(EmulatorSettings.gameDisableEdgeMarking)
      flags |= 0x10000000000l;
    if(EmulatorSettings.gameHires3D)
      flags |= 0x20000000000l;
    if(EmulatorSettings.luaEnabled)
      flags |= 0x40000000000l;
    if(EmulatorSettings.gameFrameskipSafe)
      flags |= 0x800000000000l;
    if(EmulatorSettings.preloadRoms)
      flags |= 0x1000000000000l;
    if(EmulatorSettings.gameBlend)
      flags |= 0x2000000000000l;
    if(EmulatorSettings.rawSavFormat)
      flags |= 0x4000000000000l;
    return flags;
  }

  /**
   * Returns the per-game layout saved by saveScreenLayout, or defaultLayout when no game is
   * current or nothing is stored.
   */
  public static int getScreenLayout(Context context)
  {
    if(lastGame == null)
      return defaultLayout;
    return context.getSharedPreferences(EmulatorSettings.prefsName, Context.MODE_PRIVATE).getInt(
        "_ScreenLayout_" + EmulatorSettings.lastGame.getCacheKey(context), defaultLayout);
  }

  /**
   * False when no game is current or no swap flag is stored for it.
   */
  public static boolean isScreenSwapped(Context context) {
    if (lastGame == null)
      return false;
    return context.getSharedPreferences(EmulatorSettings.prefsName, Context.MODE_PRIVATE).getBoolean(
        "_ScreenSwap_" + EmulatorSettings.lastGame.getCacheKey(context), false);
  }

  /**
   * 0 when no game is current or no mode is stored, the same value saveTouchMode uses for an
   * invalid mode.
   */
  public static int getTouchMode(Context context) {
    if(lastGame == null)
      return 0;
    return context.getSharedPreferences(EmulatorSettings.prefsName, Context.MODE_PRIVATE).getInt(
        "_TouchMode_" + EmulatorSettings.lastGame.getCacheKey(context), 0);
  }

  /**
   * Returns the selected user name only if that user's folder exists under the system path. An
   * unset name gives null, and getSystemPath() is not consulted then.
   */
  public static String getCurrentUser(Context context)
  {
    if(context == null)
      return null;

    String u = context.getSharedPreferences("_DraStic_User_", Context.MODE_PRIVATE).getString("_CurrentUser", null);

    if(u == null || GamePaths.getSystemPath().child("users" + File.separator + u).exists(context))
      return u;

    return null;
  }

  /**
   * rumbleDevice 0 gives no vibrator. 2, or any value before Jelly Bean, gives the system
   * vibrator. Any other value looks for the input device whose name matches the active slot's
   * device.
   */
  public static Vibrator getVibrator(Context context)
  {
    if(EmulatorSettings.rumbleDevice == 0)
      return null;

    if(EmulatorSettings.rumbleDevice == 2 || Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
      return (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

    try
    {
      // Without a selected slot, there is no device name to match, so no vibrator is returned.
      if(EmulatorSettings.keyMapId < 0 || EmulatorSettings.keyMapDevices == null || EmulatorSettings.keyMapDevices.length <= EmulatorSettings.keyMapId)
        return null;

      String devName = EmulatorSettings.keyMapDevices[EmulatorSettings.keyMapId];

      if(devName == null || devName.equals("<unknown device>"))
        return null;

      // The first device whose name matches is used, so two pads with the same name cannot be told
      // apart.
      int[] ids = InputDevice.getDeviceIds();
      for(int i=0; i<ids.length; i++)
      {
        InputDevice dev = InputDevice.getDevice(ids[i]);
        if(devName.equals(dev.getName()))
          return dev.getVibrator();
      }
    }
    catch(Exception e) { }

    return null;
  }

  /**
   * Same name lookup as getVibrator: true when an attached input device has the active slot's
   * device name.
   */
  public static boolean isControllerConnected()
  {
    try
    {
      if(EmulatorSettings.keyMapId < 0 || EmulatorSettings.keyMapDevices == null || EmulatorSettings.keyMapDevices.length <= EmulatorSettings.keyMapId)
        return false;

      String devName = EmulatorSettings.keyMapDevices[EmulatorSettings.keyMapId];

      if(devName == null || devName.equals("<unknown device>"))
        return false;

      int[] ids = InputDevice.getDeviceIds();
      for(int i=0; i<ids.length; i++)
      {
        InputDevice dev = InputDevice.getDevice(ids[i]);
        if(devName.equals(dev.getName()))
          return true;
      }
    }
    catch(Exception e) { }

    return false;
  }

  /**
   * Loads every setting in a fixed order: user, shared flags, per-user values, key maps, recent
   * games, thread count, game-layer snapshot, pad detection, and finally settingsLoaded. With a
   * null context, nothing is loaded and settingsLoaded stays false.
   */
  @SuppressLint("InlinedApi")
  public static void loadSettings(Context context)
  {
    SharedPreferences pref;
    // Chosen first, because it decides which file the later reads and all later saves use.
    EmulatorSettings.userName = EmulatorSettings.getCurrentUser(context);
    if(context != null)
    {
      pref = context.getSharedPreferences("_Dra$t1c_Pref$_", Context.MODE_PRIVATE);
      // Several defaults read here differ from the field initializers, such as disableMapped false
      // and dpadModifier 1.6, so the stored or default value read here is what takes effect.
      EmulatorSettings.firstSingleScreenShown = pref.getBoolean("_First_SingleScreenShown", false);
      EmulatorSettings.firstGameMenuInfoShown = pref.getBoolean("_First_GameMenuInfoShown", false);
      EmulatorSettings.firstShortcutInfoShown = pref.getBoolean("_First_ShortcutInfoShown", false);
      firstDeviceInfoShown = pref.getBoolean("_First_DeviceInfoShown", false);
      EmulatorSettings.firstMoveSystemDirInfoShown = pref.getBoolean("_First_MoveSystemDirInfoShown", false);
      EmulatorSettings.firstDeviceDetect = pref.getBoolean("_First_DeviceDetect", true);
      firstSavestateWarningShown = pref.getBoolean("_First_SavestateWarningShown", false);
      firstRestartInfoShown = pref.getBoolean("_First_RestartInfoShown", false);
      firstOverrideInfoShown = pref.getBoolean("_First_OverrideInfoShown", false);
      firstDirectoryAdded = pref.getBoolean("_First_DirectoryAdded", false);
      // prefsName is switched here as well, so per-game and per-slot methods use the same file as
      // these reads.
      if(EmulatorSettings.userName != null)
      {
        pref = context.getSharedPreferences("_DraStic_Prefs_" + EmulatorSettings.userName, Context.MODE_PRIVATE);
        EmulatorSettings.prefsName = "_DraStic_Prefs_" + EmulatorSettings.userName;
      }
      else
        EmulatorSettings.prefsName = "_Dra$t1c_Pref$_";
      // A stored base path that no longer exists, fails to parse, or is not under a known games
      // root becomes the null path; with no stored value, basePath is left as it was.
      String pathStr = pref.getString("_BasePathGeneric", null);
      if(pathStr != null)
      {
        EmulatorSettings.basePath = PathUtils.fromSerialized(pathStr);
        if(EmulatorSettings.basePath == null || !GamePaths.isGame(EmulatorSettings.basePath.getRoot().toVirtualPath()) ||
            !EmulatorSettings.basePath.exists(context))
          EmulatorSettings.basePath = GamePaths.getNullPath();
      }
      // A last game that has vanished clears both lastGame and lastGamePath, which the layout
      // methods depend on.
      pathStr = pref.getString("_LastGamePathGeneric", null);
      if(pathStr != null)
      {
        EmulatorSettings.lastGame = PathUtils.fromSerialized(pathStr);
        if(EmulatorSettings.lastGame == null || !EmulatorSettings.lastGame.exists(context))
        {
          EmulatorSettings.lastGame = null;
          EmulatorSettings.lastGamePath = null;
        }
        else
          EmulatorSettings.lastGamePath = EmulatorSettings.lastGame.getCacheKey(context);
      }
      EmulatorSettings.virtualPadSkinFolder = pref.getString("_VirtualPadSkinFolder", null);
      EmulatorSettings.currentFx = pref.getString("_CurrentFx", "Linear");
      EmulatorSettings.soundEnabled = pref.getBoolean("_SoundEnabled", true);
      EmulatorSettings.micEnabled = pref.getBoolean("_MicEnabled", true);
      EmulatorSettings.showFps = pref.getBoolean("_ShowFPS", false);
      // vsync is reset to false on every load and is never read from or written to preferences.
      EmulatorSettings.vsync = false;
      EmulatorSettings.hapticFeedback = pref.getBoolean("_HapticFeedback", false);
      EmulatorSettings.touchThrough = pref.getBoolean("_TouchThrough", false);
      EmulatorSettings.disableMapped = pref.getBoolean("_DisableMapped", false);
      EmulatorSettings.showMore = pref.getBoolean("_ShowMore", true);
      EmulatorSettings.disableBackButton = pref.getBoolean("_DisableBackButton", true);
      EmulatorSettings.disableMenuButton = pref.getBoolean("_DisableMenuButton", false);
      EmulatorSettings.threaded3D = pref.getBoolean("_Threaded3D", false);
      EmulatorSettings.overwriteNeedsConfirm = pref.getBoolean("_OverwriteNeedsConfirm", true);
      EmulatorSettings.loadNeedsConfirm = pref.getBoolean("_LoadNeedsConfirm", false);
      EmulatorSettings.zipCaching = pref.getBoolean("_ZipCaching", true);
      EmulatorSettings.preloadRoms = pref.getBoolean("_PreloadRoms", false);
      EmulatorSettings.cheatsEnabled = pref.getBoolean("_CheatsEnabled", true);
      EmulatorSettings.shortcutAutoResume = pref.getBoolean("_ShortcutAutoResume", true);
      EmulatorSettings.rawSavFormat = pref.getBoolean("_RawSavFormat", false);
      EmulatorSettings.backupInSavestates = pref.getBoolean("_BackupInSavestates", true);
      EmulatorSettings.ignoreGamecardLimit = pref.getBoolean("_IgnoreGamecardLimit", false);
      EmulatorSettings.autoTrim = pref.getBoolean("_AutoTrim", false);
      EmulatorSettings.lowMemWarningDisabled = pref.getBoolean("_LowMemWarningDisabled", false);
      EmulatorSettings.glUse16Bit = pref.getBoolean("_GlUse16Bit", false);
      EmulatorSettings.fpsTransparent = pref.getBoolean("_FpsTransparent", true);
      EmulatorSettings.noDiagonals = pref.getBoolean("_NoDiagonals", false);
      EmulatorSettings.fastForwardToggle = pref.getBoolean("_FastForwardToggle", true);
      EmulatorSettings.smartEdit = pref.getBoolean("_SmartEdit", true);
      EmulatorSettings.showFfwdIndicator = pref.getBoolean("_ShowFfwdIndicator", true);
      EmulatorSettings.fixMainEngineScreen = pref.getBoolean("_FixMainEngineScreen", false);
      EmulatorSettings.customClockEnable = pref.getBoolean("_CustomClockEnable", false);
      EmulatorSettings.rtcSystemTime = pref.getBoolean("_RtcSystemTime", false);
      EmulatorSettings.disableEdgeMarking = pref.getBoolean("_DisableEdgeMarking", false);
      EmulatorSettings.frameskipSafe = pref.getBoolean("_FrameskipSafe", false);
      EmulatorSettings.hires3D = pref.getBoolean("_Hires3D", false);
      EmulatorSettings.glThreadSleep = pref.getBoolean("_GlThreadSleep", true);
      EmulatorSettings.blend = pref.getBoolean("_Blend", false);
      EmulatorSettings.luaEnabled = pref.getBoolean("_LuaEnabled", true);
      EmulatorSettings.analogTouch = pref.getBoolean("_AnalogTouch", false);
      EmulatorSettings.analogTriggers = pref.getBoolean("_AnalogTriggers", true);
      EmulatorSettings.controllerAlpha = pref.getFloat("_ControllerAlpha", 0.45f);
      EmulatorSettings.dpadModifier = pref.getFloat("_DpadModifier", 1.6f);
      EmulatorSettings.buttonModifier = pref.getFloat("_ButtonModifier", 1.6f);
      EmulatorSettings.analogDeadzone = pref.getFloat("_AnalogDeadzone", 0.05f);
      EmulatorSettings.biosVersion = pref.getInt("_BiosVersion", 0);
      EmulatorSettings.shaderVersion = pref.getInt("_ShaderVersion", 0);
      EmulatorSettings.defaultConfigVersion = pref.getInt("_DefaultConfigVersion", 0);
      EmulatorSettings.frameskipType = pref.getInt("_FrameskipType", 0);
      EmulatorSettings.frameskipValue = pref.getInt("_FrameskipValue", 4);
      EmulatorSettings.lastRomlistType = pref.getInt("_LastRomlistType", 1);
      // Defaults to 3, the largest value the two-bit mask keeps.
      EmulatorSettings.audioLatency = pref.getInt("_AudioLatency", 3);
      EmulatorSettings.customClock = pref.getLong("_CustomClock", 0l);
      EmulatorSettings.ffwdSpeed = pref.getInt("_FfwdSpeed", 2);
      EmulatorSettings.analogStickMode = pref.getInt("_AnalogStickMode", -1);
      EmulatorSettings.menuButtonPos = pref.getInt("_MenuButtonPos", 0);
      EmulatorSettings.autosaveMode = pref.getInt("_AutosaveMode", 0);
      EmulatorSettings.defaultLayout = pref.getInt("_DefaultLayout", 0);
      EmulatorSettings.extDisplayType = pref.getInt("_ExtDisplayType", 0);
      EmulatorSettings.extDisplayScreen = pref.getInt("_ExtDisplayScreen", 0);
      EmulatorSettings.extDisplayBorder = pref.getInt("_ExtDisplayBorder", 5);
      EmulatorSettings.autoFireSpeed = pref.getInt("_AutoFireSpeed", 2);
      EmulatorSettings.micLevel = pref.getInt("_MicLevel", 1);
      EmulatorSettings.rotationMode = pref.getInt("_RotationMode", 0);
      EmulatorSettings.volume = pref.getInt("_Volume", 10);
      EmulatorSettings.firmwareLanguage = pref.getInt("_FirmwareLanguage", 1);
      EmulatorSettings.firmwareColor = pref.getInt("_FirmwareColor", 0);
      EmulatorSettings.firmwareBdayMonth = pref.getInt("_FirmwareBdayMonth", 6);
      EmulatorSettings.firmwareBdayDay = pref.getInt("_FirmwareBdayDay", 6);
      EmulatorSettings.firmwareNick = pref.getString("_FirmwareNick", "Dr Drastic");
      EmulatorSettings.slot2Type = pref.getInt("_Slot2Type", 1);
      // Default depends on ControllerUtil.isTv(context): 1 when it is true, otherwise 2.
      EmulatorSettings.rumbleDevice = pref.getInt("_RumbleDev", ControllerUtil.isTv(context) ? 1 : 2);
      EmulatorSettings.rumbleWarningDisabled = pref.getBoolean("_RumbleWarningDisabled", false);
      if(EmulatorSettings.firmwareNick == null)
        EmulatorSettings.firmwareNick = "Dr Drastic";
      EmulatorSettings.keyMapId = pref.getInt("_KeyMapId", -1);
      // A stored slot outside 0 to 2 is treated as no slot.
      if(EmulatorSettings.keyMapId < 0 || EmulatorSettings.keyMapId >= 3)
        EmulatorSettings.keyMapId = -1;

      //load all key map configs
      for(int i=0; i<EmulatorSettings.keyMapTable.length; i++)
      {
        for(int j=0; j<29; j++)
          EmulatorSettings.keyMapTable[i][j] = pref.getInt("_KeyMapConfigs_" + i + "_" + j, -1);

        EmulatorSettings.keyMapDevices[i] = pref.getString("_KeyMapDevices_" + i, null);
      }

      // keyMap refers to defaultKeyMap unless a slot is active, so the pad map copied in further
      // down applies directly when no slot is chosen.
      EmulatorSettings.keyMap = defaultKeyMap;
      if(EmulatorSettings.keyMapId >= 0 && EmulatorSettings.keyMapId < 3)
      {
        EmulatorSettings.keyMap = EmulatorSettings.keyMapTable[EmulatorSettings.keyMapId];
        ControllerUtil.log("Using controller device: " + EmulatorSettings.keyMapDevices[EmulatorSettings.keyMapId]);
      }
      //load extra functions
      for(int i=0; i<EmulatorSettings.extraFuncs.length; i++)
        EmulatorSettings.extraFuncs[i] = pref.getInt("_ExtraFuncs_" + i, 0);

      EmulatorSettings.cpuLoad = pref.getInt("_CpuLoad", 0);
      // With no stored choice, low-resolution textures are turned off only on multi-core devices
      // whose longer screen side is over 800 pixels: 1920x1080 on 4 cores gives false, 800x480
      // gives true.
      if(!pref.contains("_UseLowResTextures"))
      {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        int max = Math.max(metrics.widthPixels, metrics.heightPixels);
        if(cpuCount > 1 && max > 800)
          EmulatorSettings.useLowResTextures = false;
        else
          EmulatorSettings.useLowResTextures = true;
      }
      else
        EmulatorSettings.useLowResTextures = pref.getBoolean("_UseLowResTextures", true);

      // Rebuilt from scratch, so calling loadSettings again does not duplicate entries.
      recentGames.clear();
      Set<String> recent = pref.getStringSet("_RecentGamesSet", new HashSet<String>());
      int len = 0;
      if(recent.size() > 0)
      {
        List<String> sorted = new ArrayList<>(recent);
        // Sorting by the two-digit prefix restores the order saveSettings wrote, since the set
        // itself has none.
        Collections.sort(sorted, (s1, s2) -> EmulatorSettings.compareRecentNames(s1, s2));
        for(final String s : sorted) {
          // The 10-entry cap counts entries that are skipped below too, so fewer than 10 games may
          // be kept.
          if(len++ >= 10)
            break;
          if(s.length() > 2) {
            // Entries of two characters or fewer, and games that no longer exist, are dropped.
            VirtualPath game = PathUtils.fromSerialized(s.substring(2)); //skip "dd" in front of names
            if(game != null && game.exists(context))
              recentGames.add(game);
          }
        }
      }
      // Default threads: 4 or more cores give 3, 2 or 3 cores give 2, and otherwise 1.
      EmulatorSettings.threadCount = 1;
      if(EmulatorSettings.cpuCount >= 4)
        EmulatorSettings.threadCount = 3;
      else if(EmulatorSettings.cpuCount >= 2)
        EmulatorSettings.threadCount = 2;

      try
      {
        VirtualPath p = GamePaths.getSystemPath().child("config/threads.cfg");
        if(p.exists(context))
        {
          InputStream in = p.openInput(context);
          // Only the first byte of threads.cfg is read, as an ASCII digit.
          int tc = in.read();
          in.close();
          // '6' gives 6. Anything outside 1 to 8, including an empty file (-1 minus '0'), keeps
          // the default.
          tc -= '0';
          if(tc >= 1 && tc <= 8)
            EmulatorSettings.threadCount = tc;
        }
      }
      catch(Exception e) {}
      // Taken after all globals are read, so that the game-prefixed fields start from the loaded
      // values.
      EmulatorSettings.snapshotGameSettings();
      EmulatorSettings.controllerName = context.getResources().getString(R.string.str_set_none);
      EmulatorSettings.controllerHasMap = false;
      EmulatorSettings.triggerAxis = -1;
      EmulatorSettings.controllerDetected = false;
      EmulatorSettings.controllerIndex = -1;
      // Pad state is reset above, so with no pad detected the name shows the "none" string and the
      // default map stays unbound.
      if(GamepadConfig.detectType())
      {
        EmulatorSettings.controllerName = GamepadConfig.getTypeName();
        int[] configMap = GamepadConfig.getKeyMap();
        if(configMap != null)
        {
          // Copied element by element into the existing array, so keyMap sees the pad's map when
          // it already refers to defaultKeyMap.
          for(int i=0; i<defaultKeyMap.length; i++)
            defaultKeyMap[i] = configMap[i];
          EmulatorSettings.controllerHasMap = true;
          EmulatorSettings.controllerIndex = GamepadConfig.getMappingArrayId();
        }
        // GamepadConfig.applyDefaults runs only on the first detection ever, because
        // firstDeviceDetect is cleared below and saved with the other flags.
        if(EmulatorSettings.firstDeviceDetect)
          GamepadConfig.applyDefaults(context);
        EmulatorSettings.triggerAxis = GamepadConfig.getTriggerAxis(context);
        EmulatorSettings.controllerDetected = GamepadConfig.hasDedicatedButtons();
        if(EmulatorSettings.controllerDetected)
          EmulatorSettings.showMore = false;
        ControllerUtil.log(EmulatorSettings.controllerName + " detected..");
      }
      EmulatorSettings.firstDeviceDetect = false;
      updateTriggerButtons();
      // Set last, so a load that stops early leaves the save methods disabled.
      EmulatorSettings.settingsLoaded = true;
    }
  }
}
