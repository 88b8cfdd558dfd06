/*
 * Records one input key for each emulator button in turn: slots 0–15, or 16–28 when the
 * INPUTTYPEEXT extra is true. A key counts when its key-up matches the last key-down, and the
 * device name is taken from that event. When the range is full, the codes are stored with
 * EmulatorSettings.addKeyMapping and the activity finishes with a DEVICENAME extra. Cancel
 * finishes without storing anything.
 */
package com.aldetro.drastic.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.aldetro.drastic.R;

import app.device.EmulatorSettings;
import app.overlay.VirtualController;
import font.IntegerCache;
import font.ViewFonts;

public class KeyMapper extends Activity implements View.OnClickListener {

	private int mapIndex;
	private int startIndex;
	private int endIndex;
	private int pendingKey;
	private String deviceName;
	private int[] keyCodes;
	private IntegerCache keyCapture;
	private TextView label;
    private app.overlay.KeyMapper keyTranslator;

    /**
     * A code that is zero or more and already used in this session is ignored, and the label stays
     * on the same button. -1 marks a skipped slot and is never checked for duplicates. Slots with
     * no button name are skipped by recursing with -1.
     */
    private void mapKey(int keyCode) {
		if (keyCode >= 0) {
			for (int c = startIndex; c < mapIndex; c++) {
				if (keyCodes[c] == keyCode) {
					return;
				}
			}
		}

		keyCodes[mapIndex++] = keyCode;

		if (mapIndex >= endIndex) {
			mapIndex = startIndex;
			// mapIndex was reset just above, so the range passed is startIndex to endIndex, for
			// example 0–16 or 16–29.
			EmulatorSettings.addKeyMapping(keyCodes, deviceName, mapIndex, endIndex);
			getIntent().putExtra("DEVICENAME", (deviceName != null ? deviceName : "<unknown device>"));
			setResult(RESULT_CANCELED, getIntent());
			finish();
		} else {
			String btnname = VirtualController.getButtonName(mapIndex);
			if (btnname != null) {
				label.setText(btnname);
			} else {
				mapKey(-1);
			}
		}
	}

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        KeyEvent translated = keyTranslator.translate(event);
        return (translated == null ? true : super.dispatchKeyEvent(translated));
    }

    @Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_skip_keymap:
			mapKey(-1);
			break;
		case R.id.btn_cancel_keymap:
			mapIndex = startIndex;
			finish();
			break;
		}
		return;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
							 WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.keymapper);
		ViewGroup root = (ViewGroup)findViewById(R.id.keymapper_root);
		ViewFonts.applyTypeface(ViewFonts.getDefaultTypeface(getApplicationContext()), root);
		Bundle extras = getIntent().getExtras();
		boolean extended = extras.getBoolean("INPUTTYPEEXT", false);
		keyCapture = new IntegerCache();
		keyCapture.clear();
		mapIndex = 0;
		endIndex = 16;
		pendingKey = -1;
		if (extended) {
			mapIndex = 16;
			endIndex = 29;
		}
		startIndex = mapIndex;
		deviceName = null;
		// The array is sized for both ranges; slots outside the active range stay 0.
		keyCodes = new int[29];
		label = (TextView) findViewById(R.id.tw_mapbutton);
		label.setText(VirtualController.getButtonName(mapIndex));
		((Button) findViewById(R.id.btn_cancel_keymap)).setOnClickListener(this);
		((Button) findViewById(R.id.btn_skip_keymap)).setOnClickListener(this);
		root.setFocusableInTouchMode(true);
        keyTranslator = app.overlay.KeyMapper.getInstance();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Auto-repeats are ignored. Every key is consumed, so keys such as back are captured
		// rather than acted on.
		final int repeatCount = event.getRepeatCount();

		if (repeatCount > 0) {
			return true;
		}

		pendingKey = keyCode;
		return true;
	}

	@SuppressLint("InlinedApi") @Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		final int repeatCount = event.getRepeatCount();

		if (repeatCount > 0) {
			return true;
		}

		// Only a key-up that matches the latest key-down is mapped. If A is pressed, then B, then
		// A is released, A is ignored.
		if (pendingKey == keyCode) {
			InputDevice device;
			if ((device = event.getDevice()) != null) {
				deviceName = device.getName();
			}
			mapKey(keyCode);
		}
		return true;
	}

}
