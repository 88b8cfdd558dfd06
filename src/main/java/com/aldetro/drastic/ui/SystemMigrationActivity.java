package com.aldetro.drastic.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.aldetro.drastic.filesystem.VirtualPath;
import com.aldetro.drastic.R;

import java.util.HashSet;

import font.ViewFonts;

// This activity copies the system folder given as "SrcDir" to the folder given as "DstDir"
// When the user confirmed it, the copied content is removed from the source folder afterwards
public class SystemMigrationActivity extends Activity {

	// Sets of file and folder names used to filter the entries that are copied or deleted

	private static final HashSet<String> legacyNames;
	private static final HashSet<String> keptNames;
	private static final HashSet<String> cacheNames;

    static {
        keptNames = new HashSet<String>();
        keptNames.add("backgrounds");
        keptNames.add("backup");
        keptNames.add("cheats");
        keptNames.add("config");
        keptNames.add("icon_cache");
        keptNames.add("input_record");
        keptNames.add("microphone");
        keptNames.add("profiles");
        keptNames.add("savestates");
        keptNames.add("scripts");
        keptNames.add("shaders");
        keptNames.add("slot2");
        keptNames.add("system");
        keptNames.add("users");
        keptNames.add("virtual_controller");
        keptNames.add("crash_dump.txt");
        keptNames.add("drastic_bios.zip");
        keptNames.add("drastic_dldi.img");
        keptNames.add("game_database.xml");
        keptNames.add("gdb.dat");
        keptNames.add("usrcheat.dat");

        legacyNames = new HashSet<String>();

        cacheNames = new HashSet<String>();
        cacheNames.add("unzip_cache");
        cacheNames.add("icon_cache");
    }

	private TextView statusText;
	private ProgressBar progressBar;

	private long totalSize;
	private long copiedSize;

	private Handler handler;

	// This method copies the content of directory srcDir including all sub directories to folder dstDir
	// The method returns true when all files could be copied successfully
	private final boolean copyDirectory(VirtualPath srcDir, VirtualPath dstDir, VirtualPath.EntryFilter filter)
	{		
		// Get directory content of source directory
		final Context context = getApplicationContext();
		// The filter applies only at this level; recursive calls pass null, so the skip lists
		// match top-level names only.
		final VirtualPath[] dirContent = srcDir.listChildren(context, filter);
		boolean result = true;
		
		for (VirtualPath entry : dirContent)
		{			
			if (entry.isDirectory(context)) // Is entry a file or a directory ?
			{				
				VirtualPath targetDirectory = dstDir.child(entry.getCacheKey(context));
				
				// Create target sub directory if it doesn't yet exist and copy the directory
				// If it can't be created, remove what is in the way and try once more
				if ((!targetDirectory.exists(context) || !targetDirectory.isDirectory(context)) && !targetDirectory.mkdir(context))
				{
					targetDirectory.delete(context);
					targetDirectory.mkdir(context);
					if (!targetDirectory.exists(context) || !targetDirectory.isDirectory(context))
						result = false;
					else
						result = copyDirectory(entry, targetDirectory, null);
				}
				else result = copyDirectory(entry, targetDirectory, null);
			}					
			else
			{
				final String status = srcDir.getCacheKey(context);		
				// Percent of bytes copied, multiplied before dividing so integer division keeps
				// precision, e.g. 250 of 1000 bytes gives 25. A zero total yields 0 rather than
				// dividing by zero.
				final int progress = totalSize > 0 ? (int)(copiedSize * 100 / totalSize) : 0;

				// The values are captured as finals so the posted update shows this snapshot. The
				// handler was created on the UI thread in onCreate.
				handler.post(() -> showCopyProgress(status, progress));

				
				// Create destination file and copy content of file
				VirtualPath targetFile = dstDir.child(entry.getCacheKey(context));
				if (!targetFile.exists(context)) targetFile.getParent().mkdir(context);
				result = ControllerUtil.copyFile(context, entry, targetFile);
				copiedSize += entry.length(context);
			}

			// The loop stops at the first failure, so true at the end means every entry was
			// copied.
			if (!result) break; // When couldn't be copied, break loop			
		}
		
		return result;
	}

	// This method deletes all files in the directory directory and the directory itself
	// The method returns true when all files and directories could be deleted successfully
	private boolean deleteTree(VirtualPath directory, VirtualPath.EntryFilter filter)
	{				
		final Context context = getApplicationContext();
		final VirtualPath[] dirContent = directory.listChildren(context, filter);
		boolean result = true;
		
		// Unlike copying, deletion continues past failures and folds each outcome into the result
		// with &=.
		for (VirtualPath entry : dirContent)
		{			
			if (entry.isDirectory(context)) // Is entry a file or a directory ?
			{
				result &= deleteTree(entry, null); // No filter on recursive delete
			}
			else
			{
				final String status = entry.getCacheKey(context);				
				final int progress = totalSize > 0 ? (int)(copiedSize * 100 / totalSize) : 0;

				handler.post(() -> showDeleteProgress(status, progress));
				// copiedSize is reused as the byte counter for the delete phase after being reset
				// to 0.
				copiedSize += entry.length(context);
			}

			// Delete file or directory
			result &= entry.delete(context);
		}

		// Remove current directory
		directory.delete(this);

		return result;
	}
	
    private final long measureSize(VirtualPath directory)
    {

    		final Context context = getApplicationContext();
    		// The size is measured without a filter, so it includes entries the copy filter skips.
    		final VirtualPath[] dirContent = directory.list(context);    		
    		long totalSize = 0;

    		for (VirtualPath entry : dirContent)
    		{
    			// Check if current entry is a directory		    			
    			if (entry.isDirectory(context))
    				// Recursively check size of current directory
    				totalSize += measureSize(entry);
    			else
    				// Add size of current file
    				totalSize += entry.length(context);				
    		}

        return totalSize;
    }

	/**
	 * The filter keeps what it accepts: kept and legacy names are the ones copied.
	 */
	public static boolean isCopied(String name) { return keptNames.contains(name) || legacyNames.contains(name); }

	/**
	 * Kept and cache names are the ones deleted from the source, so unzip_cache is removed though
	 * not copied.
	 */
	public static boolean isDeleted(String name) { return keptNames.contains(name) || cacheNames.contains(name); }

	public static boolean isInAnySet(String name) { return keptNames.contains(name) || legacyNames.contains(name) || cacheNames.contains(name); }

	
	// This function is called on the UI thread to update the copy status and progress bar
	private void showCopyProgress(String status, int progress)
	{
		statusText.setText(status);
		progressBar.setProgress(progress);
	}

	// This function is called on the UI thread to update the delete status and progress bar
	private void showDeleteProgress(String status, int progress)
	{
		statusText.setText(status);
		progressBar.setProgress(progress);
	}
	
	// Delete folder confirmed -> start migrate
	private void onDeleteConfirmed(VirtualPath src, VirtualPath dst, DialogInterface dialog, int id)
	{
		startMigration(src, dst, true);
		dialog.cancel();
	}
	
	// Delete folder not confirmed -> start migrate
	private void onDeleteDeclined(final VirtualPath src, final VirtualPath dst, DialogInterface dialog, int id)
	{
		startMigration(src, dst, false);
		dialog.cancel();
	}
	
	// Kick off the actual migration process
	private void startMigration(final VirtualPath src, final VirtualPath dst, final boolean delSrc)
	{
	    final String msgSuccess = getResources().getString(R.string.str_cpy_success);
	    final String msgFail = getResources().getString(R.string.str_cpy_fail);

		// Measuring, copying and deleting run off the UI thread; UI changes go through handler or
		// runOnUiThread.
		new Thread(new Runnable()
		{
			public void run()
			{
				totalSize = measureSize(src);
				copiedSize = 0;

				if (copyDirectory(src, dst, (name, isDirectory) -> isCopied(name)))
				{
					showToast(msgSuccess);

					if (delSrc)
					{
						handler.post(new Runnable()
						{		
							@Override
							public void run()
							{
								((TextView)findViewById(R.id.tw_migratemsg)).setText(getResources().getString(R.string.str_sys_deletesysfolder));
								progressBar.setProgress(0);
							}
						});
						
						// Restart the byte counter so the delete progress starts again from 0.
						copiedSize = 0;
						
						// After the source content was copied to the destination, delete the source content
						deleteTree(src, (name, isDirectory) -> isDeleted(name));
					}
						
					// The delete outcome is not checked; once the copy succeeds the result is
					// always OK.
					setResult(RESULT_OK);
				}
				else
				{
					showToast(msgFail);
						
					setResult(RESULT_CANCELED);
				}

                finish();
			}
		}).start();
	}
	
	// Ask user whether the source folder content should be deleted after copying
	private void confirmDelete(final VirtualPath src, final VirtualPath dst)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The dialog cannot be dismissed without a choice, because both buttons are what start the
		// migration.
		builder.setMessage(getResources().getString(R.string.str_menu_delsysfolder))			
			.setCancelable(false)
			.setPositiveButton("Yes", (dialog, id) -> onDeleteConfirmed(src, dst, dialog, id))
			.setNegativeButton("No", (dialog, id) -> onDeleteDeclined(src, dst, dialog, id));
		
		AlertDialog alert = builder.create();
		alert.show();
	}

	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.migrationactivity);

		((TextView)findViewById(R.id.tw_migratemsg)).setTypeface(ViewFonts.getDefaultTypeface(getApplicationContext()));
		((TextView)findViewById(R.id.tw_migratemsg)).setText(getResources().getString(R.string.str_sys_copyingsysfolder));

		statusText = (TextView)findViewById(R.id.tw_migratestatus);
        statusText.setTypeface(ViewFonts.getDefaultTypeface(getApplicationContext()));
		progressBar = (ProgressBar)findViewById(R.id.progressBar);
		progressBar.setProgress(0);

		handler = new Handler();				
		
		// Only the first creation asks and migrates; a recreated activity does not start a second
		// run.
		if (savedInstanceState == null)
		{
		    // The intent must carry extras holding both "SrcDir" and "DstDir".
		    final VirtualPath src = getIntent().getExtras().getParcelable("SrcDir");
		    final VirtualPath dst = getIntent().getExtras().getParcelable("DstDir");

			// Start migration
			confirmDelete(src, dst);
		}
	}
	
	public void showToast(final String msg)
	{
	    runOnUiThread(new Runnable() {

            public void run()
            {
                Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
            }
        });
	}
}
