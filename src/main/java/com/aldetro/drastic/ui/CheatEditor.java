/*
 * Adds a custom cheat when the intent's "CheatMode" is 1; any other mode shows an existing cheat,
 * chosen by "CheatID", for toggling or deleting. All cheat storage goes through DraSticJNI native
 * calls. In add mode, save parses the code text into 32-bit words, rejects codes the native side
 * already holds, makes the user "cheats" folder, and adds the cheat. In edit mode, save only
 * stores the enable flag. Gamepad input from ControllerManager becomes key presses, and every key
 * event passes through KeyMapper in dispatchKeyEvent. Pause, resume and destroy are forwarded to
 * the controller manager.
 */
package com.aldetro.drastic.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.aldetro.drastic.DraSticJNI;
import com.aldetro.drastic.filesystem.GamePaths;
import com.aldetro.drastic.filesystem.VirtualPath;
import com.aldetro.drastic.R;

import controller.AxisEvent;
import controller.ButtonEvent;
import controller.ControllerManager;
import controller.GamepadListener;
import controller.HatEvent;

import app.device.EmulatorSettings;
import app.overlay.AdGate;
import app.overlay.KeyMapper;

import java.util.ArrayList;
import java.util.List;

import font.ViewFonts;

import static android.view.KeyEvent.KEYCODE_BACK;
import static android.view.KeyEvent.KEYCODE_BUTTON_A;
import static android.view.KeyEvent.KEYCODE_BUTTON_B;
import static android.view.KeyEvent.KEYCODE_DPAD_DOWN;
import static android.view.KeyEvent.KEYCODE_DPAD_LEFT;
import static android.view.KeyEvent.KEYCODE_DPAD_RIGHT;
import static android.view.KeyEvent.KEYCODE_DPAD_UP;
import static android.view.KeyEvent.KEYCODE_ENTER;

public class CheatEditor extends Activity implements View.OnClickListener, GamepadListener {
    /**
     * Fetched at the end of onCreate; dispatchKeyEvent routes every key event through it.
     */
    private KeyMapper keyMapper;
    private ControllerManager controllerManager;
    /**
     * True once the stick has sent a direction and stays true until both axes return within ±0.5.
     */
    private boolean dpadLatched;
    /**
     * Read from the "CheatMode" extra; 1 selects add mode, and every other value selects edit
     * mode.
     */
    private int cheatMode;
    private EditText nameField;
    private EditText codeField;
    /**
     * Stays -1 in add mode; in edit mode it holds the "CheatID" extra used by every native get,
     * set and remove call.
     */
    private int cheatId;

    /**
     * Any exception from the native call or the decoding yields an empty name. The bytes are
     * decoded with the platform default charset.
     */
    private final String loadCheatName(int id) {
        try {
            byte[] nameBytes = DraSticJNI.getCustomCheatName(id);
            return new String(nameBytes);
        } catch (Exception exception) {
            return "";
        }
    }

    // Splits the code text into hex words; an odd word count is rejected.
    private List<Integer> parseCheatCodes(String codeText) {
        List<Integer> codes = new ArrayList<>();
        String text = codeText.replace("\n", " ");
        String target = "\r";
        // Collapse carriage returns and repeated spaces into single spaces.
        do {
            text = text.replace(target, " ");
            target = "  ";
        } while (text.contains("  "));
        // Empty input splits into one empty word, so the odd-count check rejects it.
        String[] words = text.trim().split(" ");
        if (words.length % 2 != 0) {
            throw new NumberFormatException("Invalid cheat format");
        }
        int length = words.length;
        for (int i = 0; i < length; ++i) {
            String word = words[i];
            // Non-alphanumeric characters are stripped before hex parsing, so "0200:0000" reads as
            // 02000000. A word left empty, or holding non-hex letters, throws
            // NumberFormatException. The cast keeps the low 32 bits, so "FFFFFFFF" becomes -1.
            String digits = word.replaceAll("[^A-Za-z0-9]", "");
            long codeValue = Long.valueOf(digits, 16);
            codes.add((int) codeValue);
        }
        return codes;
    }

    /**
     * Posting through runOnUiThread lets callers show a toast from any thread.
     */
    private void showToast(String message, int duration) {
        this.runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(getApplicationContext(), message, duration).show();
            }
        });
    }

    // Translates gamepad buttons into injected key presses.
    @Override
    public void onButtonEvent(ButtonEvent event) {
        // ACTION_DOWN counts as a press; any other action counts as a release.
        boolean buttonPressed = (event.getAction() == KeyEvent.ACTION_DOWN);
        int keyCode = -1;
        int button = event.getKeyCode();
        // D-pad codes pass through unchanged and A becomes ENTER; any other button leaves the -1
        // sentinel.
        switch (button) {
            case KEYCODE_DPAD_UP:
                keyCode = KEYCODE_DPAD_UP;
                break;
            case KEYCODE_DPAD_DOWN:
                keyCode = KEYCODE_DPAD_DOWN;
                break;
            case KEYCODE_DPAD_LEFT:
                keyCode = KEYCODE_DPAD_LEFT;
                break;
            case KEYCODE_DPAD_RIGHT:
                keyCode = KEYCODE_DPAD_RIGHT;
                break;
            default:
                switch (button) {
                    case KEYCODE_BUTTON_A:
                        keyCode = KEYCODE_ENTER;
                        break;
                    case KEYCODE_BUTTON_B:
                        // B is sent straight through dispatchKeyEvent as BACK, keeping its own
                        // down and up actions and passing through keyMapper, unlike the injected
                        // keys.
                        KeyEvent keyEvent = new KeyEvent(buttonPressed ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP, KEYCODE_BACK);
                        dispatchKeyEvent(keyEvent);
                        return;
                }
        }
        // Only presses inject, because sendKeyDownUpSync sends both down and up. Unmapped buttons
        // leave keyCode at -1 and are dropped.
        if (keyCode != -1 && buttonPressed) {
            try {
                int key = keyCode;
                // Instrumentation.sendKeyDownUpSync cannot run on the main thread, so each press
                // starts its own thread.
                Thread keyCodeThread = new Thread() {
                    public void run() {
                        Instrumentation instrumentation = new Instrumentation();
                        instrumentation.sendKeyDownUpSync(key);
                    }
                };
                keyCodeThread.start();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Hat input is ignored; the D-pad arrives as button events and the stick as axis events.
     */
    @Override
    public void onHatEvent(HatEvent event) {}

    // Stick deflection sends one D-pad key until the stick returns to center.
    @Override
    public void onAxisEvent(AxisEvent event) {
        int keyCode = -1;
        float axisX = event.getAxisValue(MotionEvent.AXIS_X);
        float axisY = event.getAxisValue(MotionEvent.AXIS_Y);
        // Y is tested before X with a 0.5 dead zone, so a diagonal such as x 0.7, y 0.8 sends
        // DOWN. While latched, no direction sends a key, even after the stick swings to another
        // side. Only a return to center clears the latch.
        if (axisY > 0.5F) {
            if (!dpadLatched) {
                dpadLatched = true;
                keyCode = KEYCODE_DPAD_DOWN;
            }
        } else if (axisY < -0.5F) {
            if (!dpadLatched) {
                dpadLatched = true;
                keyCode = KEYCODE_DPAD_UP;
            }
        } else if (axisX > 0.5F) {
            if (!dpadLatched) {
                dpadLatched = true;
                keyCode = KEYCODE_DPAD_RIGHT;
            }
        } else if (axisX < -0.5F) {
            if (!dpadLatched) {
                dpadLatched = true;
                keyCode = KEYCODE_DPAD_LEFT;
            }
        } else {
            dpadLatched = false;
        }
        // A key is injected only on the move that sets the latch, on a separate thread for the
        // same reason as in onButtonEvent.
        if (keyCode != -1) {
            try {
                int key = keyCode;
                Thread keyCodeThread = new Thread() {
                    public void run() {
                        Instrumentation instrumentation = new Instrumentation();
                        instrumentation.sendKeyDownUpSync(key);
                    }
                };
                keyCodeThread.start();
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // A null translation consumes the event by returning true without dispatching it.
        KeyEvent translated = this.keyMapper.translate(event);
        return translated != null ? super.dispatchKeyEvent(translated) : true;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            // Delete is wired only in edit mode. "Yes" removes the cheat by cheatId and finishes;
            // "No" just closes the dialog.
            case R.id.btn_cheat_delete:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(this.getResources().getString(R.string.str_gm_cheats_delete_confirm))
                        .setCancelable(false).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int which) {
                        DraSticJNI.removeCustomCheat(cheatId);
                        finish();
                        dialogInterface.cancel();
                    }
                }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int which) {
                        dialogInterface.cancel();
                    }
                });
                builder.create().show();
                return;
            case R.id.btn_cheat_edit_back:
                finish();
                return;
            case R.id.btn_cheat_save:
                // Read before branching because both add and edit mode save this flag.
                boolean isChecked = ((CheckBox) findViewById(R.id.cb_custom_cheat_enable)).isChecked();
                if (cheatMode == 1) {
                    try {
                        List<Integer> codes = this.parseCheatCodes(this.codeField.getText().toString());
                        // parseCheatCodes guarantees an even count, so index i + 1 is always in
                        // range while each pair is logged.
                        for (int i = 0; i < codes.size(); i += 2) {
                            String cheatPair = String.format("%08X %08X", codes.get(i), codes.get(i + 1));
                            ControllerUtil.log(cheatPair);
                        }
                        int codeCount = codes.size();
                        int[] codeArray = new int[codeCount];
                        for (int i = 0; i < codes.size(); ++i) {
                            codeArray[i] = codes.get(i);
                        }
                        // A non-negative index means the same code words already exist; the
                        // warning's OK button finishes without adding anything.
                        int findIndex = DraSticJNI.findCustomCheat(codeArray, codeCount);
                        if (findIndex >= 0) {
                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                            alertDialog.setMessage(this.getResources()
                                    .getString(R.string.str_gm_custom_warning)).setCancelable(false)
                                    .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialogInterface, int which) {
                                            finish();
                                        }
                                    });
                            alertDialog.create().show();
                            return;
                        }
                        // The user "cheats" folder is made before the native add, which may save
                        // to it.
                        VirtualPath userPath = GamePaths.getUserPath();
                        VirtualPath cheatSubPath = userPath.child("cheats");
                        if (!cheatSubPath.exists(getApplicationContext())) {
                            cheatSubPath.mkdir(getApplicationContext());
                        }
                        int addResult = DraSticJNI.addCustomCheat(this.nameField.getText().toString(), codeArray, codeCount, isChecked);
                        // Result 0 finishes the activity; 1 and 2 show the add or save error; any
                        // other value returns quietly, leaving the activity open.
                        if (addResult != 0) {
                            String addStatusMessage = "";
                            switch (addResult) {
                                case 1:
                                    addStatusMessage = this.getResources().getString(R.string.str_gm_custom_error_add);
                                    break;
                                case 2:
                                    addStatusMessage = this.getResources().getString(R.string.str_gm_custom_error_save);
                                    break;
                                default:
                                    return;
                            }
                            this.showToast(addStatusMessage, Toast.LENGTH_LONG);
                        } else {
                            this.finish();
                        }
                        return;
                    } catch (Exception e) {
                        ControllerUtil.log(e.getMessage());
                        this.showToast(this.getResources().getString(R.string.str_gm_custom_invalid), Toast.LENGTH_LONG);
                        return;
                    }
                }
                // Edit mode saves only the enabled flag; name and code are never written back.
                DraSticJNI.setCustomCheatEnabled(this.cheatId, isChecked);
                finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // A restore with settings not loaded returns result 4113 and stops before any view or
        // controller setup.
        if (!EmulatorSettings.settingsLoaded && savedInstanceState != null) {
            this.setResult(4113);
            finish();
            return;
        }
        int layout = R.layout.cheat_edit;
        // setTheme must run before setContentView for the TV theme to apply to the TV layout.
        if (ControllerUtil.isTv(this)) {
            this.setTheme(R.style.AppTvTheme);
            layout = R.layout.cheat_edit_tv;
        }
        this.setContentView(layout);
        ViewGroup viewGroup = findViewById(R.id.cheat_edit_root);
        ViewFonts.applyTypeface(ViewFonts.getDefaultTypeface(this.getApplicationContext()), viewGroup);
        ((LinearLayout) this.findViewById(R.id.btn_cheat_edit_back)).setOnClickListener(this);
        ((Button) this.findViewById(R.id.btn_cheat_save)).setOnClickListener(this);
        this.nameField = this.findViewById(R.id.cheat_name);
        this.codeField = this.findViewById(R.id.cheat_code);
        this.codeField.setTypeface(Typeface.MONOSPACE);
        Bundle intentExtras = this.getIntent().getExtras();
        this.cheatMode = intentExtras.getInt("CheatMode");
        this.cheatId = -1;
        if (this.cheatMode == 1) {
            ((TextView) this.findViewById(R.id.cheat_edit_title)).setText(R.string.str_gm_cheats_add);
            ((Button) this.findViewById(R.id.btn_cheat_delete)).setVisibility(Button.INVISIBLE);
            ((CheckBox) this.findViewById(R.id.cb_custom_cheat_enable)).setChecked(false);
            this.nameField.setEnabled(true);
            this.codeField.setEnabled(true);
        } else {
            ((TextView) this.findViewById(R.id.cheat_edit_title)).setText(R.string.str_gm_cheats_edit);
            ((Button) this.findViewById(R.id.btn_cheat_delete)).setVisibility(Button.VISIBLE);
            ((Button) this.findViewById(R.id.btn_cheat_delete)).setOnClickListener(this);
            this.cheatId = this.getIntent().getExtras().getInt("CheatID");
            String cheatName = this.loadCheatName(this.cheatId);
            // Data is a flat array of word pairs: [0x02000000, 1, 0x12345678, 0x9ABCDEF0] shows
            // two lines, "02000000 00000001" and "12345678 9ABCDEF0".
            int[] cheatData = DraSticJNI.getCustomCheatData(this.cheatId);
            this.nameField.setText(cheatName);
            CheckBox checkBox = this.findViewById(R.id.cb_custom_cheat_enable);
            checkBox.setChecked(DraSticJNI.getCustomCheatEnabled(this.cheatId));
            if (cheatData != null) {
                int i = 0;
                while (i < cheatData.length) {
                    this.codeField.append(String.format("%08X %08X", cheatData[i], cheatData[i + 1]));
                    // Writes a newline after every pair except the last; with four words, only i =
                    // 0 adds one.
                    if (i < cheatData.length - 2) {
                        this.codeField.append("\n");
                    }
                    i += 2;
                }
            }
            // Existing cheats are shown read-only; only the enable flag can change.
            this.nameField.setFocusable(false);
            this.nameField.setClickable(true);
            this.nameField.setLongClickable(false);
            this.codeField.setFocusable(false);
            this.codeField.setClickable(true);
            this.codeField.setLongClickable(false);
            this.nameField.setTextColor(Color.GRAY);
            this.codeField.setTextColor(Color.GRAY);
            this.nameField.setInputType(InputType.TYPE_NULL);
            this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
        // The activity becomes the gamepad listener only when a manager exists and
        // AdGate.initialize accepts it. The Handler made here is bound to the main thread's
        // looper.
        this.controllerManager = ControllerManager.getInstance(this.getApplicationContext());
        if (this.controllerManager != null) {
            if (AdGate.initialize(controllerManager, this.getApplicationContext())) {
                this.controllerManager.setListener(this, new Handler());
            }
        }
        this.dpadLatched = false;
        this.keyMapper = KeyMapper.getInstance();
    }

    @Override
    public void onDestroy() {
        // Each lifecycle callback is forwarded only when a manager was obtained in onCreate.
        if (this.controllerManager != null) {
            this.controllerManager.exit();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        if (this.controllerManager != null) {
            controllerManager.onPause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        if (this.controllerManager != null) {
            this.controllerManager.onResume();
        }
        super.onResume();
    }
}
