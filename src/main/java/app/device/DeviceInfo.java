/*
 * Device checks made before a game loads: a one-time warning dialog for listed models, free memory
 * and storage in megabytes, and a choice of where a ROM is held. chooseCacheMode combines those
 * two figures with the ROM size from native code. It reads the zipCaching flag from
 * EmulatorSettings. showDeviceWarning sets firstDeviceInfoShown itself, so later calls only return
 * the model string; its context must be able to host an AlertDialog.
 */
package app.device;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import com.aldetro.drastic.DraSticJNI;
import com.aldetro.drastic.filesystem.GamePaths;
import com.aldetro.drastic.filesystem.VirtualPath;
import com.aldetro.drastic.R;

import java.util.Locale;

public class DeviceInfo {
    /**
     * Each entry is matched exactly against Build.MODEL and names the string resource used as its
     * warning.
     */
    private static DeviceQuirk[] KNOWN_DEVICES = new DeviceQuirk[]{
            new DeviceQuirk("HTC One", R.string.str_dev_htcone)
    };

    public static String showDeviceWarning(Context context) {
        // The flag is set before the lookup, so while it stays true no later call shows a dialog,
        // even on models with no entry.
        if (!EmulatorSettings.firstDeviceInfoShown) {
            EmulatorSettings.firstDeviceInfoShown = true;
            String result = null;
            for (DeviceQuirk q : KNOWN_DEVICES) {
                if (q.name.equals(Build.MODEL)) {
                    result = context.getString(q.messageResId);
                    break;
                }
            }
            if (result != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage(result)
                        .setCancelable(false)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                builder.create().show();
            }
        }
        // Model and manufacturer joined by a comma, returned on every call.
        return Build.MODEL + "," + Build.MANUFACTURER;
    }

    public static long getAvailableMemoryMb(Activity context) {
        ActivityManager actManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        actManager.getMemoryInfo(memInfo);
        // 0x100000 is 1,048,576 bytes and the division floors, so 2,000,000,000 bytes gives 1907.
        return memInfo.availMem / 0x100000L;
    }

    public static long getFreeStorageMb() {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        // Both factors are widened to long before multiplying so large volumes don't overflow int.
        long bytesAvailable = (long) stat.getBlockSize() * (long) stat.getAvailableBlocks();
        return bytesAvailable / 0x100000L;
    }

    public static CacheMode chooseCacheMode(Activity context, VirtualPath romFile) {
        if (!EmulatorSettings.zipCaching) {
            return CacheMode.UseRam;
        }
        // returns: UseCache if the unzipped ROM fits the cache, UseRam if the ROM can be loaded without caching,
        // NoSpace if the zip is too big for memory and storage, RomError if the ROM size can't be read,
        // GeneralError on other errors.
        try {
            String filename = romFile.getCacheKey(context);
            if (!filename.toLowerCase(Locale.US).endsWith(".nds")) {
                // Zipped ROM: check room for unzipping to the cache file.
                long zipSize = DraSticJNI.getRomSize(romFile.toPrefixedString(context));
                // A zero or negative size from native code counts as unreadable.
                if (zipSize <= 0)
                    return CacheMode.RomError;
                long zipSizeMb = zipSize / 0x100000;
                // 64 MiB of storage is held back as a margin.
                long availableMb = getFreeStorageMb() - 64;
                VirtualPath zipPath = GamePaths.getSystemPath().child("unzip_cache");
                zipPath.mkdir(context);
                VirtualPath zipFile = zipPath.child("unzipped_rom.nds");
                // Space taken by an existing cache file is counted as free as well.
                if (zipFile.exists(context))
                    availableMb += zipFile.length(context) / 0x100000;
                // Example: a 300 MiB ROM with 200 MiB usable storage and 500 MiB free memory gives
                // UseRam (300 <= 436); with 300 MiB free memory it gives NoSpace.
                if (zipSizeMb > availableMb) {
                    if (zipSizeMb > getAvailableMemoryMb(context) - 64) {
                        return CacheMode.NoSpace;
                    } else {
                        return CacheMode.UseRam;
                    }
                }
                return CacheMode.UseCache;
            }
            // A name ending in .nds, in any case, skips the zip checks and loads to RAM.
            return CacheMode.UseRam;
        } catch (Exception e) {
            // Any exception, whether from the native size lookup, the path calls or the storage
            // query, maps to GeneralError.
            return CacheMode.GeneralError;
        }
    }

    public enum CacheMode {
        UseCache,
        UseRam,
        NoSpace,
        RomError,
        GeneralError
    }

    private static class DeviceQuirk {
        public String name;
        public int messageResId;

        public DeviceQuirk(String n, int msgId) {
            name = n;
            messageResId = msgId;
        }
    }
}
