/*
 * Scans the "system" folder under the game system path and returns a bit mask of BIOS files. A bit
 * is set when a drastic_bios file for an ARM core is present but the nds_bios file for that core
 * is not.
 */
package app.device;

import android.content.Context;

import com.aldetro.drastic.filesystem.GamePaths;
import com.aldetro.drastic.filesystem.VirtualPath;

public class BiosDetector {
	public static final int detectBios(Context context) {
		int flags = 0;
		VirtualPath systemDir = GamePaths.getSystemPath().child("system");
		if (systemDir.exists(context)) {
            boolean drasticBios7 = false, nds7 = false, drasticBios9 = false, nds9 = false;
            for (VirtualPath entry : systemDir.list(context)) {
                // Names must match exactly, including case; any other entry is ignored.
                switch (entry.getCacheKey(context)) {
                    case "drastic_bios_arm7.bin":
                        drasticBios7 = true;
                        break;
                    case "nds_bios_arm7.bin":
                        nds7 = true;
                        break;
                    case "drastic_bios_arm9.bin":
                        drasticBios9 = true;
                        break;
                    case "nds_bios_arm9.bin":
                        nds9 = true;
                        break;
                }
            }
            // Example: drastic_bios_arm7.bin and drastic_bios_arm9.bin plus nds_bios_arm9.bin
            // gives 1; without nds_bios_arm9.bin it gives 3.
            if (drasticBios7 && !nds7)
                flags |= 1;
            if (drasticBios9 && !nds9)
                flags |= 2;
		}
		// 0 when the folder is missing or neither case holds.
		return flags;
	}
}
