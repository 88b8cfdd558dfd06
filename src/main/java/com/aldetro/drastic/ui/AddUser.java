/*
 * Creates a new user profile from a typed name. onCreate wires the name field and OK button, and a
 * click checks that "users/<name>" under the system path does not yet exist. It then shows a wait
 * dialog and starts a worker thread that builds the folder tree and copies the bundled cheat
 * database. The activity then finishes, returning the name in the "Username" extra only when the
 * top folder could be made. The name field, set in onCreate, is the only state the handlers share,
 * so it must be bound before any click.
 */
package com.aldetro.drastic.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.aldetro.drastic.filesystem.GamePaths;
import com.aldetro.drastic.filesystem.VirtualPath;
import com.aldetro.drastic.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import font.ViewFonts;

public class AddUser extends Activity {

    private EditText usernameField;

    /**
     * Handler for the OK button of the "user exists" dialog; it only closes the dialog and leaves
     * the activity open for another name.
     */
    private static void cancelDialog(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    // Copies the bundled cheat database into the given directory.
    public static void copyUserCheatFile(Context context, VirtualPath directory) {
        // The asset is opened before anything is created, so a missing asset creates nothing. Any
        // IOException ends the method quietly, so callers get no signal that the copy failed.
        try {
            InputStream inputStream = context.getAssets().open("usrcheat.dat");
            VirtualPath cheatFile = directory.child("usrcheat.dat");
            // The parent folder is made only when the target file is not there yet; an existing
            // file is opened for output again.
            if (!cheatFile.exists(context)) {
                cheatFile.getParent().mkdir(context);
            }
            OutputStream outputStream = cheatFile.openOutput(context);
            ControllerUtil.copyStream(inputStream, outputStream);
            return;
        } catch (IOException iOException) {
            return;
        }
    }

    /**
     * Runs on the worker thread started in onAddUserClicked. When initUserDirs returns false, no
     * result is set, so the caller sees the Activity default, RESULT_CANCELED. The dialog is
     * dismissed and the activity finished in either case.
     */
    private void finishAddUser(VirtualPath userDir, String username, AlertDialog waitDialog) {
        if (initUserDirs(userDir)) {
            Intent intent = new Intent();
            intent.putExtra("Username", username);
            setResult(RESULT_OK, intent);
        }
        waitDialog.dismiss();
        finish();
    }

    /**
     * Returns false only when the user folder cannot be made; both other branches return true.
     */
    private boolean initUserDirs(VirtualPath userDir) {
        if (userDir.mkdir(getApplicationContext())) {
            VirtualPath savestateDir = userDir.child("savestates");
            VirtualPath configDir = userDir.child("config");
            VirtualPath backupDir = userDir.child("backup");
            VirtualPath cheatDir = userDir.child("cheats");
            // The cheat database is only copied once every subdirectory succeeded.
            if (!savestateDir.mkdir(getApplicationContext())
                    || !configDir.mkdir(getApplicationContext())
                    || !backupDir.mkdir(getApplicationContext())
                    || !cheatDir.mkdir(getApplicationContext())) {
                return true;
            }
            copyUserCheatFile(getApplicationContext(), userDir);
            return true;
        }
        return false;
    }

    /**
     * Consumes only the DONE and SEARCH actions after hiding the keyboard; returning false for any
     * other action lets the default editor handling run.
     */
    private boolean onUsernameEditorAction(TextView view, int actionId, KeyEvent event) {
        if (actionId != EditorInfo.IME_ACTION_DONE && actionId != EditorInfo.IME_ACTION_SEARCH) {
            return false;
        }
        ((InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(usernameField.getWindowToken(), InputMethodManager.RESULT_UNCHANGED_SHOWN);
        return true;
    }

    /**
     * A name that is empty after trimming does nothing. For example, "  Ana " becomes "Ana",
     * giving the folder "users/Ana".
     */
    private void onAddUserClicked(Activity activity, View view) {
        if (usernameField.getText() != null) {
            String username = usernameField.getText().toString().trim();
            if (username.length() > 0) {
                String userPath = "users/" + username;
                VirtualPath userDir = GamePaths.getSystemPath().child(userPath);
                // An existing folder only shows a message: no thread starts and the activity stays
                // open.
                if (userDir.exists(getApplicationContext())) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
                    alertDialog.setMessage(getResources().getString(R.string.str_add_user_exists)).setCancelable(false).setPositiveButton("OK", (dialog, which) -> cancelDialog(dialog, which));
                    alertDialog.create().show();
                    return;
                }
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(usernameField.getWindowToken(), InputMethodManager.RESULT_UNCHANGED_SHOWN);
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                alertDialog.setTitle("Please wait...").setMessage("Initializing user dir...").setCancelable(false);
                AlertDialog dialog = alertDialog.create();
                dialog.show();
                // Directory setup runs off the UI thread while the wait dialog is shown.
                new Thread(() -> finishAddUser(userDir, username, dialog)).start();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_FULLSCREEN is passed as both the flag and the mask.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The layout is inflated first so its root can be found and given the default typeface
        // before being set as content again.
        setContentView(R.layout.adduser);
        ViewGroup viewGroup = findViewById(R.id.adduser_root);
        ViewFonts.applyTypeface(ViewFonts.getDefaultTypeface(getApplicationContext()), viewGroup);
        setContentView(viewGroup);
        usernameField = this.findViewById(R.id.username);
        // Typed text passes through ControllerUtil.usernameFilter before it becomes the trimmed
        // folder name.
        usernameField.setFilters(new InputFilter[]{ControllerUtil.usernameFilter});
        usernameField.setOnEditorActionListener((view, editorAction, event) -> onUsernameEditorAction(view, editorAction, event));
        ((Button) findViewById(R.id.btn_adduser_ok)).setOnClickListener(view -> onAddUserClicked(AddUser.this, view));
    }
}
