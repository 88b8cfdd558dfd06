/*
 * Identifies the device's gamepad from the Build model and manufacturer, or else from
 * ControllerUtil, and keeps the result in one static field that every other method reads.
 * detectType must run first. Until it does, the type is NotSupported, and the lookups return null,
 * -1 or false and applyDefaults changes nothing. For a recognised type the class supplies a key
 * table, display name, mapping resource id and trigger axis. It also writes that pad's preferred
 * values into EmulatorSettings.
 */
package app.device;

import android.content.Context;
import android.os.Build;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.aldetro.drastic.ui.ControllerUtil;
import com.aldetro.drastic.R;

public class GamepadConfig {
    /**
     * Set only by detectType.
     */
    private static GamepadType detectedType = GamepadType.NotSupported;
    /**
     * All three tables have 29 entries and getKeyMap hands out any one of them, so an index must
     * mean the same input in each. -1 leaves that index unbound.
     */
    private static final int[] genericKeyMap = new int[]{
            KeyEvent.KEYCODE_BUTTON_Y, KeyEvent.KEYCODE_BUTTON_X, KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_B,
            KeyEvent.KEYCODE_BUTTON_R1, KeyEvent.KEYCODE_BUTTON_L1, KeyEvent.KEYCODE_BUTTON_START, KeyEvent.KEYCODE_BUTTON_SELECT,
            -1, -1, -1, -1,
            KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_LEFT,   // d-pad
            KeyEvent.KEYCODE_BUTTON_THUMBL, -1, -1, -1,
            KeyEvent.KEYCODE_BACK, -1, -1, -1,
            -1, KeyEvent.KEYCODE_BUTTON_THUMBR, -1, -1, -1
    };
    /**
     * Compared with the generic table, R1 and L1 move to indexes 17 and 28, and indexes 4, 5 and 7
     * are unbound.
     */
    private static final int[] shieldKeyMap = new int[]{
            KeyEvent.KEYCODE_BUTTON_Y, KeyEvent.KEYCODE_BUTTON_X, KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_B,
            -1, -1, KeyEvent.KEYCODE_BUTTON_START, -1,
            -1, -1, -1, -1,
            KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_LEFT,   // d-pad
            KeyEvent.KEYCODE_BUTTON_THUMBL, KeyEvent.KEYCODE_BUTTON_R1, -1, -1,
            KeyEvent.KEYCODE_BACK, -1, -1, -1,
            -1, KeyEvent.KEYCODE_BUTTON_THUMBR, -1, -1, KeyEvent.KEYCODE_BUTTON_L1
    };
    /**
     * Indexes 2 and 3 use DPAD_CENTER and BACK, and index 20 uses MENU where the other tables use
     * BACK.
     */
    private static final int[] xperiaKeyMap = new int[]{
            KeyEvent.KEYCODE_BUTTON_Y, KeyEvent.KEYCODE_BUTTON_X, KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_BACK,
            KeyEvent.KEYCODE_BUTTON_R1, KeyEvent.KEYCODE_BUTTON_L1, KeyEvent.KEYCODE_BUTTON_START, KeyEvent.KEYCODE_BUTTON_SELECT,
            -1, -1, -1, -1,
            KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_LEFT,   // d-pad
            -1, -1, -1, -1,
            KeyEvent.KEYCODE_MENU, -1, -1, -1,
            -1, -1, -1, -1, -1
    };

    public static boolean detectType() {
        // Checks run in order and the first match wins. Model strings compare exactly, except that
        // any model starting with R800 matches the Sony Ericsson case.
        if (Build.MODEL.equals("SHIELD") && Build.MANUFACTURER.equals("NVIDIA")) {
            detectedType = GamepadType.Shield;
        } else if ((Build.MODEL.equals("SHIELD Console") || Build.MODEL.equals("SHIELD Android TV")) && Build.MANUFACTURER.equals("NVIDIA")) {
            detectedType = GamepadType.ShieldConsole;
        } else if (Build.MODEL.startsWith("R800") && Build.MANUFACTURER.equals("Sony Ericsson")) {
            detectedType = GamepadType.XperiaPlay;
        } else {
            // Generic depends on ControllerUtil at call time, so calling again after a pad is
            // connected can change the result.
            detectedType = (ControllerUtil.hasGamepad() ? GamepadType.Generic : GamepadType.NotSupported);
        }
        // True for every type except NotSupported.
        return detectedType != GamepadType.NotSupported;
    }

    public static final int[] getKeyMap() {
        // Shield and ShieldConsole share one table; NotSupported gives null, so callers must check
        // for it.
        switch (detectedType) {
            case Generic:
                return genericKeyMap;
            case XperiaPlay:
                return xperiaKeyMap;
            case Shield:
            case ShieldConsole:
                return shieldKeyMap;
            default:
                return null;
        }
    }


    public static final String getTypeName() {
        switch (detectedType) {
            case Generic:
                return "Generic gamepad";
            case Shield:
                return "NVIDIA SHIELD";
            case ShieldConsole:
                return "SHIELD Android TV";
            case XperiaPlay:
                return "Xperia Play";
            default:
                return null;
        }
    }

    /**
     * NotSupported gives -1 in place of a resource id.
     */
    public static final int getMappingArrayId() {
        switch (detectedType) {
            case Generic:
                return R.array.set_mapping_default;
            case XperiaPlay:
                return R.array.set_mapping_xperiaplay;
            case Shield:
            case ShieldConsole:
                return R.array.set_mapping_shield;
            default:
                return -1;
        }
    }

    public static final boolean hasDedicatedButtons() {
        // Generic is excluded even when a pad was detected.
        return detectedType == GamepadType.Shield || detectedType == GamepadType.XperiaPlay || detectedType == GamepadType.ShieldConsole;
    }

    /**
     * Each case overwrites only the settings it names. A Generic pad without analog input, and
     * NotSupported, change nothing.
     */
    public static final void applyDefaults(Context context) {
        switch (detectedType) {
            case Generic:
                if (ControllerUtil.hasAnalogGamepad(context)) {
                    EmulatorSettings.analogTriggers = true;
                    EmulatorSettings.disableMapped = true;
                    EmulatorSettings.rotationMode = 1;
                    EmulatorSettings.micEnabled = false;
                    EmulatorSettings.analogStickMode = 2;
                    EmulatorSettings.analogTouch = true;
                }
                break;
            case Shield:
                EmulatorSettings.analogTriggers = true;
                EmulatorSettings.disableMapped = true;
                EmulatorSettings.audioLatency = 1;
                EmulatorSettings.rotationMode = 1;
                EmulatorSettings.glThreadSleep = false;
                break;
            case ShieldConsole:
                EmulatorSettings.analogTriggers = true;
                EmulatorSettings.disableMapped = true;
                EmulatorSettings.micEnabled = false;
                EmulatorSettings.audioLatency = 0;
                EmulatorSettings.rotationMode = 1;
                EmulatorSettings.glThreadSleep = false;
                EmulatorSettings.analogStickMode = 2;
                EmulatorSettings.analogTouch = true;
                break;
            case XperiaPlay:
                EmulatorSettings.analogTriggers = false;
                EmulatorSettings.disableMapped = true;
                EmulatorSettings.rotationMode = 1;
                EmulatorSettings.micLevel = 2;
                break;
        }
    }

    /**
     * The pads applyDefaults turns analog triggers on for have them, reported on AXIS_LTRIGGER
     * and AXIS_RTRIGGER; -1 for the others.
     */
    public static final int getTriggerAxis(Context context) {
        // For Generic the analog check is made again here, so the result agrees with applyDefaults
        // only while the same pads stay connected.
        switch (detectedType) {
            case Generic:
                return ControllerUtil.hasAnalogGamepad(context) ? MotionEvent.AXIS_LTRIGGER : -1;
            case Shield:
            case ShieldConsole:
                return MotionEvent.AXIS_LTRIGGER;
            default:
                return -1;
        }
    }

    private enum GamepadType {
        NotSupported,
        Generic,
        Shield,
        ShieldConsole,
        XperiaPlay;

        private GamepadType() {
        }
    }
}
