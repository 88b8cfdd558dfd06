/*
 * Verifies key navigation on the Help screen while a gamepad is attached. The first item starts
 * highlighted, the d-pad moves the highlight and wraps around at the ends, and Back closes the
 * screen. press sends a down event and then an up event through dispatchKeyEvent, as a real key
 * press would, so handlers that act on either one see it. The gamepad is registered and the
 * settings are loaded before the activity is built, because the highlight is set up when the
 * screen is created.
 */
package font;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.input.InputManager;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.View;

import com.aldetro.drastic.R;
import com.aldetro.drastic.ui.Help;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.InputDeviceBuilder;

import app.device.EmulatorSettings;

/** Menu navigation by keys on the help screen, with a gamepad attached. */
@RunWith(RobolectricTestRunner.class)
public class FocusNavigatorJobTest {

    private static void press(Help help, int keyCode) {
        help.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        help.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    @Test
    public void dpadMovesHighlightAndBackLeavesMenu() {
        Context context = RuntimeEnvironment.getApplication();
        // With a gamepad attached the menu highlights its first item at once.
        InputManager im = (InputManager) context.getSystemService(Context.INPUT_SERVICE);
        // A device reporting the gamepad source is what counts as an attached controller here.
        shadowOf(im).addInputDevice(InputDeviceBuilder.newBuilder().setId(7).setName("Pad")
                .setSources(InputDevice.SOURCE_GAMEPAD).build());
        // Loaded after the device is added and before Help is built.
        EmulatorSettings.loadSettings(context);

        ActivityController<Help> controller = Robolectric.buildActivity(Help.class).setup();
        Help help = controller.get();
        View first = help.findViewById(R.id.btn_help_instructions);
        View second = help.findViewById(R.id.btn_help_faq);
        View last = help.findViewById(R.id.btn_help_about);
        // The highlight is the selected state, not input focus.
        assertTrue(first.isSelected());

        press(help, KeyEvent.KEYCODE_DPAD_DOWN);
        assertFalse(first.isSelected());
        assertTrue(second.isSelected());

        // Up twice wraps round from the first item to the last.
        press(help, KeyEvent.KEYCODE_DPAD_UP);
        // The first Up returns to the first item, and the second wraps round to the last.
        press(help, KeyEvent.KEYCODE_DPAD_UP);
        assertTrue(last.isSelected());
        assertFalse(first.isSelected());

        // Back on the topic index calls the screen's onBack, which closes it.
        assertFalse(help.isFinishing());
        press(help, KeyEvent.KEYCODE_BACK);
        assertTrue(help.isFinishing());
    }
}
