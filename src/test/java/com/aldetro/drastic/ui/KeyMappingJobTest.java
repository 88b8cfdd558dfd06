/*
 * Tests the controller pages of Settings. KeyMapper binds keys in a fixed order, KeyNamer names
 * the device, MappingInfo lists a built-in mapping, and KeyMapperTV binds chosen rows when the
 * leanback feature is present. openControllerPage builds Settings with GameMenu as its caller,
 * opens the controller page and picks a custom slot. Each helper activity is then built from the
 * intent Settings started, and returnResult hands its result code and data back to Settings.
 * Bindings are read from EmulatorSettings.keyMap, and a save followed by a load checks that they
 * persist.
 */
package com.aldetro.drastic.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.aldetro.drastic.R;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import app.device.EmulatorSettings;

@RunWith(RobolectricTestRunner.class)
public class KeyMappingJobTest {

    private Application app;

    @Before
    public void loadSettings() {
        app = RuntimeEnvironment.getApplication();
        // Settings and the mappers read and write EmulatorSettings statics, so every test starts
        // from freshly loaded values.
        EmulatorSettings.loadSettings(app);
    }

    /** Settings from GameMenu, on the controller page with custom slot 0 chosen. */
    private Settings openControllerPage() {
        ActivityController<Settings> c = Robolectric.buildActivity(Settings.class, new Intent(app, Settings.class));
        // Set before setup so Settings already sees GameMenu as its caller while it is being
        // created.
        shadowOf(c.get()).setCallingActivity(new ComponentName(app, "com.aldetro.drastic.ui.GameMenu"));
        Settings s = c.setup().get();
        s.findViewById(R.id.btn_set_controller).performClick();
        // Lets the page switch finish before the slot selector is clicked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        s.findViewById(R.id.set_select_keymapid).performClick();
        // Item 1 of the slot dialog is picked; the tests then read keyMap and getKeyMapDevice(0)
        // for it.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        return s;
    }

    private static <T extends Activity> T start(Class<T> type, ShadowActivity.IntentForResult started) {
        // Checks the target class first, so a wrong screen fails here with a clear message rather
        // than later.
        assertEquals(type.getName(), started.intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, started.intent).setup().get();
    }

    private static void press(Activity a, int keyCode) {
        // A down and an up event with repeat count 0 and the gamepad source, so each call is one
        // button press from a controller.
        a.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, keyCode, 0, 0, 1, 0, 0, InputDevice.SOURCE_GAMEPAD));
        a.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, keyCode, 0, 0, 1, 0, 0, InputDevice.SOURCE_GAMEPAD));
    }

    private static void returnResult(Settings s, ShadowActivity.IntentForResult started, Activity done) {
        // Runs posted work so the finishing activity has set its result before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.isFinishing());
        // The helper's own result code and data are passed through unchanged, as the system would
        // deliver them.
        shadowOf(s).receiveResult(started.intent, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
    }

    @Test
    public void keyMapperBindsButtonsAndKeyNamerNamesTheDevice() {
        Settings s = openControllerPage();
        s.findViewById(R.id.btn_inputconfig).performClick();
        ShadowActivity.IntentForResult started = shadowOf(s).getNextStartedActivityForResult();
        KeyMapper mapper = start(KeyMapper.class, started);
        TextView label = mapper.findViewById(R.id.tw_mapbutton);
        // The mapper asks for buttons in the order X, then Y, then B.
        assertEquals("X", label.getText().toString());
        press(mapper, KeyEvent.KEYCODE_BUTTON_X);
        press(mapper, KeyEvent.KEYCODE_BUTTON_X); // already used: Y still waits
        assertEquals("Y", label.getText().toString());
        press(mapper, KeyEvent.KEYCODE_BUTTON_Y);
        assertEquals("B", label.getText().toString());
        while (!mapper.isFinishing()) mapper.findViewById(R.id.btn_skip_keymap).performClick();
        returnResult(s, started, mapper);
        // Index 0 holds X, index 1 holds Y, and the skipped B at index 2 holds -1.
        assertEquals(KeyEvent.KEYCODE_BUTTON_X, EmulatorSettings.keyMap[0]);
        assertEquals(KeyEvent.KEYCODE_BUTTON_Y, EmulatorSettings.keyMap[1]);
        assertEquals(-1, EmulatorSettings.keyMap[2]);
        // After a mapping exists, the naming button is enabled.
        assertTrue(s.findViewById(R.id.btn_inputname).isEnabled());

        s.findViewById(R.id.btn_inputname).performClick();
        started = shadowOf(s).getNextStartedActivityForResult();
        KeyNamer namer = start(KeyNamer.class, started);
        ((EditText) namer.findViewById(R.id.devicename)).setText("Pad One");
        namer.findViewById(R.id.btn_inputname_ok).performClick();
        returnResult(s, started, namer);
        // The slot label on the controller page now shows the new device name.
        assertEquals("Pad One", ((TextView) s.findViewById(R.id.set_selection_keymapid)).getText().toString());

        // Saving then loading checks that both the binding and the name survive a round trip
        // through storage.
        EmulatorSettings.saveSettings(app);
        EmulatorSettings.loadSettings(app);
        assertEquals(KeyEvent.KEYCODE_BUTTON_Y, EmulatorSettings.keyMap[1]);
        assertEquals("Pad One", EmulatorSettings.getKeyMapDevice(0));
    }

    @Test
    public void keyNamerOpensOnADeviceWithoutBluetooth() {
        // With the permission granted but no Bluetooth support, the namer must still open, and
        // with an empty device list.
        shadowOf(app).grantPermissions(android.Manifest.permission.BLUETOOTH_CONNECT);
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        KeyNamer namer = Robolectric.buildActivity(KeyNamer.class).setup().get();
        assertEquals(0, ((ListView) namer.findViewById(R.id.devicepicker)).getAdapter().getCount());
    }

    @Test
    public void mappingInfoListsTheBuiltInMapping() {
        Settings s = openControllerPage();
        s.findViewById(R.id.set_show_moga_mapping).performClick();
        // MappingInfo is started without a result, so the plain started-activity queue is read.
        Intent shown = shadowOf(s).getNextStartedActivity();
        MappingInfo info = Robolectric.buildActivity(MappingInfo.class, shown).setup().get();
        assertEquals("MOGA Pocket", ((TextView) info.findViewById(R.id.title_mapping_info)).getText().toString());
        ListView list = info.findViewById(R.id.mapping_info_list);
        String[] items = app.getResources().getStringArray(R.array.set_mapping_moga_pocket);
        // One list row per entry of the resource array; row 8 pairs "Left stick" with "D-pad".
        assertEquals(items.length, list.getAdapter().getCount());
        View row = list.getAdapter().getView(8, null, list);
        assertEquals("Left stick", ((TextView) row.findViewById(R.id.text_device)).getText().toString());
        assertEquals("D-pad", ((TextView) row.findViewById(R.id.text_mapping)).getText().toString());
    }

    @Test
    public void keyMapperTvBindsAPickedRowAndRefusesAKeyInUse() {
        // With the leanback feature set, the input config button starts KeyMapperTV instead of
        // KeyMapper.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
        Settings s = openControllerPage();
        s.findViewById(R.id.btn_inputconfig).performClick();
        ShadowActivity.IntentForResult started = shadowOf(s).getNextStartedActivityForResult();
        KeyMapperTV mapper = start(KeyMapperTV.class, started);
        ListView list = mapper.findViewById(R.id.keymapper_tv_list);
        // Clicking a row chooses which entry the next press binds, so row 0 gets A.
        list.performItemClick(null, 0, 0);
        press(mapper, KeyEvent.KEYCODE_BUTTON_A);
        // Row 1 tries A as well; A is already bound, so keyMap[1] stays -1.
        list.performItemClick(null, 1, 1);
        press(mapper, KeyEvent.KEYCODE_BUTTON_A);
        assertEquals(KeyEvent.KEYCODE_BUTTON_A, EmulatorSettings.keyMap[0]);
        assertEquals(-1, EmulatorSettings.keyMap[1]);
        // No key opens the menu yet: closing asks first.
        press(mapper, KeyEvent.KEYCODE_BUTTON_B);
        AlertDialog warn = ShadowAlertDialog.getLatestAlertDialog();
        // The neutral button closes the mapper anyway, and A stays bound at index 0.
        warn.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        returnResult(s, started, mapper);
        assertEquals(KeyEvent.KEYCODE_BUTTON_A, EmulatorSettings.keyMap[0]);
    }
}
