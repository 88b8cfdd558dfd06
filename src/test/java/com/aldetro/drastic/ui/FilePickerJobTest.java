/*
 * Runs the folder picker from Settings from start to finish. A launch with option 3 is captured,
 * the picker is built from that intent, the single subfolder is entered, and a new folder is
 * created through the add dialog and entered. OK then returns the folder's path in the Path extra.
 * That result is fed back to Settings, which must store it as EmulatorSettings.pendingSystemPath.
 */
package com.aldetro.drastic.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.aldetro.drastic.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import app.device.EmulatorSettings;

@RunWith(RobolectricTestRunner.class)
public class FilePickerJobTest {

    @Test
    public void browsesMakesAFolderAndReturnsItsPath() {
        Application app = RuntimeEnvironment.getApplication();
        // Settings reads the EmulatorSettings statics when it is created, so they are loaded
        // first.
        EmulatorSettings.loadSettings(app);
        File start = new File(app.getFilesDir(), "pick");
        // mkdirs creates both pick and its only child roms, so the picker lists exactly one
        // folder.
        new File(start, "roms").mkdirs();
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        // The system folder choice of old Android versions.
        FilePicker.launchPickerWithOptions(settings, 3, true, start.getAbsolutePath(), null);
        // The intent is kept so the picker's result can later be delivered to Settings under it.
        ShadowActivity.IntentForResult started = shadowOf(settings).getNextStartedActivityForResult();
        FilePicker picker = Robolectric.buildActivity(FilePicker.class, started.intent).setup().get();
        ListView list = picker.findViewById(R.id.pathpicker);
        TextView path = picker.findViewById(R.id.directory_path_edittext);

        // Row 0 is the parent folder, row 1 the only folder.
        assertEquals(2, list.getAdapter().getCount());
        // Entering roms also puts its absolute path in the path text field.
        list.performItemClick(null, 1, 1);
        File roms = new File(start, "roms");
        assertEquals(roms.getAbsolutePath(), path.getText().toString());

        picker.findViewById(R.id.btn_folder_add).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("saves");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work the OK click posted, so the folder exists and the list is rebuilt before
        // the checks.
        shadowOf(Looper.getMainLooper()).idle();
        File saves = new File(roms, "saves");
        assertTrue(saves.isDirectory());
        // Still two rows inside roms: the parent entry and the new saves folder.
        assertEquals(2, list.getAdapter().getCount());
        list.performItemClick(null, 1, 1);

        picker.findViewById(R.id.btn_selectfolder_ok).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Intent result = shadowOf(picker).getResultIntent();
        assertEquals(saves.getAbsolutePath(), result.getStringExtra("Path"));
        // Hands the picker's OK result back to Settings under the original intent, so Settings
        // records the chosen path.
        shadowOf(settings).receiveResult(started.intent, Activity.RESULT_OK, result);
        assertEquals(saves, new File(((local.LocalPath) EmulatorSettings.pendingSystemPath).getPath()));
    }
}
