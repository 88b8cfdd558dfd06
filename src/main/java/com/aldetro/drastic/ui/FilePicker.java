/*
 * An Android activity that lets the user browse the file system and hands back either a chosen
 * directory or a chosen file through the result extra "Path". Callers start it through
 * launchPickerWithOptions, which packs the mode flags, an optional start directory and an optional
 * file-name regex into intent extras. onCreate reads these extras, builds a FileFilter and wires
 * up the list, the path box, the Go button and the optional create-folder button. mCurrentDir is
 * the shared state: each way of moving (tapping a row, Go, the keyboard Go action, creating a
 * folder) reads or updates it and replaces the list's adapter with a fresh FileAdapter built by
 * getDirEntries. It is saved in onSaveInstanceState and restored when the activity is recreated.
 */
package com.aldetro.drastic.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.text.InputFilter;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.aldetro.drastic.R;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import font.ViewFonts;

public class FilePicker extends Activity {
    /**
     * Directory currently listed. It is returned by the OK button, used as the parent for new
     * folders, used to label the ".." row and saved across recreation.
     */
    private File mCurrentDir;
    private EditText pathEdittext;
    /**
     * Always set in onCreate before the first listing, though getDirEntries also copes with null.
     */
    private FileFilter fileFilter;

    /**
     * Opens a directory picker with no create-folder button and no regex; the null start directory
     * makes it open at external storage.
     */
    public static void launchPicker(Activity callingActivity, int requestCode) {
        launchPickerWithOptions(callingActivity, requestCode, false, null, null);
    }

    /**
     * PickDir is always true here, so pickers started through these helpers are directory pickers.
     * filterFolders becomes the MkDir extra, which only controls whether the create-folder button
     * is shown. The caller gets the result in onActivityResult under requestCode.
     */
    public static void launchPickerWithOptions(Activity callingActivity, int requestCode, boolean filterFolders, String initialDir, String regex) {
        Intent intent = new Intent(callingActivity, FilePicker.class);
        intent.putExtra("PickDir", true);
        intent.putExtra("MkDir", filterFolders);
        intent.putExtra("InitialDir", initialDir);
        intent.putExtra("FilterRegex", regex);
        callingActivity.startActivityForResult(intent, requestCode);
    }


    /**
     * Returns null when listFiles fails, for example when the directory is unreadable; FileAdapter
     * shows that as an empty list. The parent is inserted at index 0 after sorting so the ".." row
     * stays on top. It is left out at the filesystem root and at the default start directory.
     * Example: listing /storage/emulated/0 gives [/storage/emulated, folders A-Z, files A-Z].
     */
    private List<File> getDirEntries(File dir) {
        List<File> entries = null;
        if (dir != null) {
            File[] files = fileFilter != null ? dir.listFiles(fileFilter) : dir.listFiles();
            if (files == null) {
                return null;
            }
            entries = new ArrayList<>(Arrays.asList(files));
            Collections.sort(entries, new FileComparator());
            if (dir.getParentFile() != null && !dir.getAbsolutePath().equals(getDefaultPickerStart().getAbsolutePath())) {
                entries.add(0, dir.getParentFile());
            }
        }
        return entries;
    }

    /**
     * Tries the root, then /storage, then /storage/emulated/0, and falls back to the root even if
     * it is unreadable, so the result is never null.
     */
    private static File getDefaultPickerStart() {
        File dir = new File(File.separator);
        if (!dir.canRead()) {
            dir = new File("/storage");
            if (!dir.canRead()) {
                dir = new File("/storage/emulated/0");
                if (!dir.canRead()) {
                    dir = new File(File.separator);
                }
            }
        }
        return dir;
    }

    @Override // Activity
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Missing extras read as false, so an intent built without the helpers opens in file mode
        // with no create-folder button.
        final boolean pickDir = getIntent().getBooleanExtra("PickDir", false);
        final boolean mkDir = getIntent().getBooleanExtra("MkDir", false);
        String initialPath = getIntent().getStringExtra("InitialDir");
        String filterRegex = getIntent().getStringExtra("FilterRegex");
        // A saved directory takes precedence over InitialDir; this relies on onSaveInstanceState
        // having stored the "mCurrentDir" key.
        if (savedInstanceState != null) {
            mCurrentDir = new File(savedInstanceState.getString("mCurrentDir"));
        } else {
            // InitialDir is used only if it is an existing, readable directory; otherwise the
            // picker starts at external storage.
            File file = initialPath != null ? new File(initialPath) : null;
            if (file != null && file.exists() && file.canRead() && file.isDirectory()) {
                mCurrentDir = file;
            } else {
                mCurrentDir = Environment.getExternalStorageDirectory();
            }
        }
        // Directories pass both filters so navigation keeps working. With a regex, in file mode a
        // file is kept only if its whole name matches, because matches() is used rather than
        // find(). Example: ".*\\.nds" keeps "game.nds" but not "game.nds.bak". In directory mode
        // all files are hidden. An invalid regex makes Pattern.compile throw here.
        if (filterRegex != null) {
            final Pattern pattern = Pattern.compile(filterRegex);
            fileFilter = new FileFilter() {
                @Override // java.io.FileFilter
                public boolean accept(File pathname) {
                    if (pathname.isDirectory()) {
                        return true;
                    }
                    if (!pickDir) {
                        Matcher matcher = pattern.matcher(pathname.getName());
                        return matcher.matches();
                    }
                    return false;
                }
            };
        } else {
            // Without a regex, every file is shown in file mode and none in directory mode.
            fileFilter = new FileFilter() {
                @Override // java.io.FileFilter
                public boolean accept(File pathname) {
                    if (pathname.isDirectory()) {
                        return true;
                    }
                    return !pickDir;
                }
            };
        }
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.file_picker);

        // The typeface is applied to the whole inflated tree before the same root is set again as
        // the content view.
        ViewGroup root = findViewById(R.id.file_picker_root);
        ViewFonts.applyTypeface(ViewFonts.getDefaultTypeface(this.getApplicationContext()), root);

        setContentView(root);

        TextView header = findViewById(R.id.picker_header_text);
        String headerText = pickDir ? "Pick Directory" : "Open File";
        header.setText(headerText);
        pathEdittext = findViewById(R.id.directory_path_edittext);
        Button okButton = findViewById(R.id.btn_selectfolder_ok);
        // The OK button exists only in directory mode; in file mode the picker returns when a file
        // row is tapped.
        if (!pickDir) {
            okButton.setVisibility(View.GONE);
        }
        else {
            okButton.setOnClickListener(this::confirmSelection);
        }
        // This is the same view as pathEdittext: it shows the current path and also takes a typed
        // path for Go.
        TextView pathText = findViewById(R.id.directory_path_edittext);
        pathText.setText(mCurrentDir.getAbsolutePath());
        final ListView pathpicker = findViewById(R.id.pathpicker);
        pathpicker.setAdapter(new FileAdapter(this, getDirEntries(mCurrentDir)));
        // The handlers capture pathpicker so that they can swap its adapter when the directory
        // changes.
        pathpicker.setOnItemClickListener(
                (parent, view, position, id) -> FilePicker.this.onEntryClicked(pathpicker, pickDir, parent, view, position, id));
        Button gobtn = findViewById(R.id.btn_path_go);
        gobtn.setOnClickListener(v -> FilePicker.this.onGoPathClicked(pathpicker, v));
        pathEdittext.setOnEditorActionListener(
                (v, actionId, event) -> FilePicker.this.onPathEditorAction(pathpicker, v, actionId, event));
        if (mkDir) {
            findViewById(R.id.btn_folder_add).setVisibility(View.VISIBLE);
            findViewById(R.id.btn_folder_add).setOnClickListener(v -> FilePicker.this.showCreateFolderDialog(pathpicker, v));
        } else {
            findViewById(R.id.btn_folder_add).setVisibility(View.GONE);
        }

    }

    /**
     * The name passes through ControllerUtil.fileNameFilter as it is typed. Create calls
     * createFolder; Cancel only dismisses the dialog.
     */
    private void showCreateFolderDialog(ListView pathpicker, View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setFilters(new InputFilter[]{ControllerUtil.fileNameFilter});
        input.setOnEditorActionListener((view, actionId, event) ->
                onNameEditorAction(input, view, actionId, event));
        builder.setTitle("Create Folder").setView(input)
                .setPositiveButton("Create", (dialog, which) ->
                        createFolder(input, pathpicker, dialog, which))
                .setNegativeButton(android.R.string.cancel, (dialog, which) ->
                        ignoreCancelClick(dialog, which));
        builder.create().show();
    }

    /**
     * Returns the directory being shown, not a row the user tapped.
     */
    private void confirmSelection(View v) {
        Intent data = new Intent();
        data.putExtra("Path", mCurrentDir != null ? mCurrentDir.getAbsolutePath() : null);
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * The tapped entry goes through resolveReadable first, so an unreadable row can lead to a
     * fallback directory instead. A directory becomes current and is relisted. A file in file mode
     * ends the activity with its path. A file in directory mode is ignored.
     */
    private void onEntryClicked(ListView pathpicker, boolean pickDir, AdapterView<?> parent, View view, int position, long id) {
        File file = (File) parent.getItemAtPosition(position);
        if (file != null) {
            file = resolveReadable(file);
            if (file.isDirectory()) {
                mCurrentDir = file;
                TextView pathText = findViewById(R.id.directory_path_edittext);
                pathText.setText(file.getAbsolutePath());
                pathpicker.setAdapter(new FileAdapter(this, getDirEntries(file)));
            } else if (!pickDir) {
                Intent data = new Intent();
                data.putExtra("Path", file.getAbsolutePath());
                setResult(RESULT_OK, data);
                finish();
            }
        }
    }

    /**
     * If the typed path is not a readable directory, nothing changes and the box keeps the typed
     * text.
     */
    private void onGoPathClicked(ListView pathpicker, View v) {
        File file = new File(pathEdittext.getText().toString());
        if (file.canRead() && file.isDirectory()) {
            mCurrentDir = file;
            TextView pathText = findViewById(R.id.directory_path_edittext);
            pathText.setText(this.mCurrentDir.getAbsolutePath());
            pathpicker.setAdapter(new FileAdapter(this, getDirEntries(this.mCurrentDir)));
        }
    }

    /**
     * Does the same navigation as the Go button, but for the keyboard's Go action. Returning true
     * consumes only that action; other actions fall through to default handling.
     */
    private boolean onPathEditorAction(ListView pathpicker, TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_GO) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(pathEdittext.getApplicationWindowToken(), 0);
            File file = new File(pathEdittext.getText().toString());
            if (file.canRead() && file.isDirectory()) {
                mCurrentDir = file;
                TextView pathText = findViewById(R.id.directory_path_edittext);
                pathText.setText(this.mCurrentDir.getAbsolutePath());
                pathpicker.setAdapter(new FileAdapter(this, getDirEntries(this.mCurrentDir)));
            }
            return true;
        }
        return false;
    }

    /**
     * Done or Search only hides the keyboard; the folder is created only when the Create button is
     * pressed.
     */
    private boolean onNameEditorAction(EditText input, TextView view, int actionId, KeyEvent event) {
        if (actionId != EditorInfo.IME_ACTION_DONE && actionId != EditorInfo.IME_ACTION_SEARCH) {
            return false;
        }
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
        return true;
    }

    private static void ignoreDialogClick(DialogInterface dialog, int which) {
    }

    /**
     * The Create click has already closed the name dialog, so an empty name shows a separate
     * message and creates nothing.
     */
    private void createFolder(EditText input, ListView pathpicker, DialogInterface dialog, int which) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
        if (input.getText().toString().isEmpty()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(FilePicker.this);
            builder.setMessage("Folder name is empty!");
            builder.setPositiveButton(android.R.string.ok, (dialogCtrl, whichButton) ->
                    ignoreDialogClick(dialogCtrl, whichButton));
            builder.create().show();
            return;
        }
        // The name is appended to the current directory path. The list is refreshed whether or not
        // mkdir succeeds, so the new folder appears only if it was actually created.
        File folder = new File(this.mCurrentDir.getAbsolutePath() + File.separator + input.getText().toString());
        folder.mkdir();
        pathpicker.setAdapter(new FileAdapter(this, getDirEntries(this.mCurrentDir)));
    }

    private static void ignoreCancelClick(DialogInterface dialog, int which) {
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stored under the key that onCreate reads back on recreation.
        outState.putString("mCurrentDir", mCurrentDir.getAbsolutePath());
    }

    // Unreadable entries fall back to a readable location instead.
    private File resolveReadable(File file) {
        // Example: at the default start /storage, tapping the unreadable /storage/emulated opens
        // /storage/emulated/0. Any other unreadable entry sends the user back to the default start
        // directory.
        if (!file.canRead()) {
            if (file.getAbsolutePath().equals("/storage/emulated")
                    && mCurrentDir.getAbsolutePath().equals(getDefaultPickerStart().getAbsolutePath())) {
                return new File("/storage/emulated/0");
            }
            return getDefaultPickerStart();
        }
        return file;
    }

    /**
     * Holds the list exactly as given; a null list shows zero rows. getItem expects a position
     * inside the list.
     */
    private final class FileAdapter extends BaseAdapter {
        private final Context context;
        private final List<File> files;
        private final LayoutInflater inflater;

        public FileAdapter(Context context, List<File> files) {
            this.context = context;
            this.files = files;
            this.inflater = LayoutInflater.from(context);
        }

        @Override // android.widget.Adapter
        public int getCount() {
            return this.files == null ? 0 : this.files.size();
        }

        @Override // android.widget.Adapter
        public Object getItem(int position) {
            return this.files.get(position);
        }

        @Override // android.widget.Adapter
        public long getItemId(int position) {
            return position;
        }

        /**
         * A recycled row reuses the ViewHolder stored in its tag. The row for mCurrentDir's parent
         * is labelled "..", which relies on mCurrentDir being the directory this adapter lists.
         */
        @Override // android.widget.Adapter
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.directory_item, null);
                viewHolder = new ViewHolder();
                viewHolder.icon = (ImageView) convertView.findViewById(R.id.directoryicon);
                viewHolder.name = (TextView) convertView.findViewById(R.id.directorytext);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            if (this.files != null && this.files.size() > position) {
                File file = this.files.get(position);
                if (mCurrentDir != null && mCurrentDir.getParentFile() != null && mCurrentDir.getParentFile().equals(file)) {
                    viewHolder.name.setText("..");
                } else {
                    viewHolder.name.setText(file.getName());
                }

                viewHolder.icon.setImageResource(file.isDirectory() ? R.drawable.ic_folder_black_24dp : R.drawable.ic_file_black);
            } else {
                viewHolder.name.setText("");
            }
            viewHolder.name.setTextColor(Color.BLACK);
            viewHolder.name.setTypeface(ViewFonts.getDefaultTypeface(this.context));
            return convertView;
        }

        final class ViewHolder {
            ImageView icon;
            TextView name;

            ViewHolder() {
            }
        }
    }

    /**
     * Directories sort before files; within each group names are compared in lower case. Example:
     * a directory "Saves" comes before a file "a.nds", and files "b" and "A" order as "A", "b".
     */
    private static final class FileComparator implements Comparator<File> {
        private FileComparator() {
        }

        @Override // java.util.Comparator
        public int compare(File object1, File object2) {
            if (object1.isDirectory() == object2.isDirectory()) {
                return object1.getName().toLowerCase().compareTo(object2.getName().toLowerCase());
            }
            return object1.isDirectory() ? -1 : 1;
        }
    }
}
