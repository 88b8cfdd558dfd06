/*
 * Builds icon cache files for ROMs that lack a valid one, then closes itself. onCreate scans the
 * directory from GamePaths.getNullPath(). If any ROM needs an icon, it shows a busy message and
 * writes the icons on a background thread, which finishes the activity when done; otherwise it
 * finishes at once.
 */
package com.aldetro.drastic.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.TextView;

import com.aldetro.drastic.DraSticJNI;
import com.aldetro.drastic.filesystem.GamePaths;
import com.aldetro.drastic.filesystem.VirtualPath;
import com.aldetro.drastic.R;

import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import font.ViewFonts;

public class IconCacheActivity extends Activity {

	/**
	 * A file is a candidate by extension (.nds, .zip, .7z, .rar, any case) and must then pass
	 * DraSticJNI.isNdsFile. Its icon name replaces the last extension of its cache key, so
	 * "Game.v2.nds" becomes "Game.v2.ico". Any exception returns null, which onCreate treats as
	 * nothing to do.
	 */
	private List<VirtualPath> collectRomsWithoutIcons(VirtualPath basePath) {
		try {
			final List<VirtualPath> iconless = new ArrayList<VirtualPath>();
			final VirtualPath[] romFiles = basePath.listAll(this.getApplicationContext());
			final VirtualPath iconCache = GamePaths.getIconCachePath(this);
			if (!iconCache.exists(this.getApplicationContext())) {
				iconCache.mkdir(this.getApplicationContext());
			} else {
				iconCache.listAll(this.getApplicationContext());
			}

			for (final VirtualPath file : romFiles) {
				String romName = file.getCacheKey(this.getApplicationContext()).toLowerCase(Locale.getDefault());
				if (romName.endsWith(".nds") || romName.endsWith(".zip") || romName.endsWith(".7z") 
				    || romName.endsWith(".rar")) {
				    String mimeType = file.toPrefixedString(this.getApplicationContext());
				    if (DraSticJNI.isNdsFile(mimeType)) {
					    romName = file.getCacheKey(this.getApplicationContext());
					    romName = romName.substring(0, romName.lastIndexOf(".")) + ".ico";
                        VirtualPath iconPath = iconCache.child(romName);
                        boolean needRebuild = true;
                        if (iconPath.exists(this.getApplicationContext())) {
                            long iconLength = iconPath.length(this.getApplicationContext());
                            // 1344 is the exact size writeIcons writes: 16 ints of 4 bytes plus
                            // 1024 bitmap bytes plus 256 palette bytes, that is 64 + 1024 + 256. A
                            // file of any other size is rebuilt.
                            if (iconLength == 1344L) {
                            	needRebuild = false;
                            }
                        }
                        if (needRebuild) {
                            iconless.add(file);
                        }
				    }
				}
			}
			return iconless;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The three buffers are reused for each ROM and refilled by the native call. ROMs whose data
	 * cannot be read are skipped. Runs off the UI thread and finishes the activity once every ROM
	 * has been tried.
	 */
	private void writeIcons(final List<VirtualPath> roms) {
		final VirtualPath iconCache = GamePaths.getIconCachePath(this);
	    int[] iconInfo = new int[16];
	    byte[] iconBitmap = new byte[1024];
	    byte[] iconPalette = new byte[256];
		for(final VirtualPath rom : roms) {
			String romName = rom.getCacheKey(this.getApplicationContext());
			romName = romName.substring(0, romName.lastIndexOf(".")) + ".ico";

			String mimeType = rom.toPrefixedString(this.getApplicationContext());
			if (!DraSticJNI.getRomIconData(mimeType, iconInfo, iconBitmap, iconPalette)) {
				continue;
			}
			
			VirtualPath iconPath = iconCache.child(romName);
			if (!iconPath.exists(this.getApplicationContext())) {
				iconPath.getParent().mkdir(this.getApplicationContext());
			}
			
		    // writeInt stores each value as four big-endian bytes, followed by the raw bitmap and
		    // then the palette.
		    try (DataOutputStream os = new DataOutputStream(iconPath.openOutput(this.getApplicationContext()))) {
		    	for (int c = 0; c < 16; c++) {
		    	    os.writeInt(iconInfo[c]);
		    	}
		    	os.write(iconBitmap);
		        os.write(iconPalette);
		        os.flush();
		    } catch (Exception e) {
		        // A failed write deletes the partial file, so the next scan finds it missing and
		        // retries that ROM.
		        iconPath.delete(this.getApplicationContext());
		    }
		}
		this.finish();
	}

	private void startWriting(List<VirtualPath> roms) {
		Thread t = new Thread(new Runnable() { public void run() { writeIcons(roms); } });
		t.start();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
						     WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// The activity stays open only when icon writing has started; in every other case it
		// finishes here.
		boolean finish = true;
		try {
			List<VirtualPath> iconless = collectRomsWithoutIcons(GamePaths.getNullPath());
			if (iconless != null && iconless.size() > 0) {
				setContentView(R.layout.busy_activity);
				((TextView)findViewById(R.id.tw_busymsg)).setTypeface(ViewFonts.getDefaultTypeface(this.getApplicationContext()));
				((TextView)findViewById(R.id.tw_busymsg)).setText(this.getResources().getString(R.string.str_menu_iconcache));
				finish = false;
				startWriting(iconless);
			}
		} catch (Exception e) {
			this.finish();
		}
		if (finish) {
			this.finish();
		}
	}
}
