/*
 * Copies a bundled asset zip into a folder on the external storage the first time each version of
 * it is seen, and records that version in private preferences.
 */
package com.dalmeria.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** Unpacks a zip from the assets into the app's folder on the external storage. */
public class DataUtils {

    private static final String PREFS = "data_utils";

    /**
     * Unpacks the asset zip into Android/data/&lt;package&gt;/&lt;dir&gt; on the external storage,
     * once for each data version.
     */
    public static void init(Context context, String assetName, String dir, int version) {
        File target = new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + context.getPackageName() + "/" + dir);
        SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // The asset's name is the preference key, so each asset keeps its own version; for
        // example, stored 2 with version 3 unpacks again, and so does a missing target folder.
        if (sp.getInt(assetName, 0) >= version && target.isDirectory()) {
            return;
        }
        try {
            unzip(context.getAssets().open(assetName), target);
            // The version is recorded only after the unzip succeeds, so a failed unpack is tried
            // again on the next call; commit writes synchronously.
            sp.edit().putInt(assetName, version).commit();
        } catch (IOException e) {
            Log.e("DataUtils", "Cannot unpack " + assetName, e);
        }
    }

    private static void unzip(InputStream in, File target) throws IOException {
        byte[] buffer = new byte[8192];
        try (ZipInputStream zip = new ZipInputStream(in)) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                File file = new File(target, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                // A file entry may come before its folder's own entry, or without one, so each
                // file makes its parent folders first.
                file.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(file)) {
                    int n;
                    // Reads on the ZipInputStream stop at the end of the current entry, so each
                    // loop copies exactly one file.
                    while ((n = zip.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                    }
                }
            }
        }
    }
}
