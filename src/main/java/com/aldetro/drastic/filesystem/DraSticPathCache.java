/*
 * Holds the running ROM in one static field shared across the process: changeRom overwrites it,
 * null included, and getRom returns whatever was set last. SYS_PREFIX is a plain constant for
 * building system-folder paths.
 */
package com.aldetro.drastic.filesystem;

/**
 * Tells the core which files it works on: the running ROM, and the prefix that stands for the
 * system folder in the paths handed to it.
 */
public class DraSticPathCache {

    /** Start of a path inside the system folder, e.g. SYS_PREFIX + "shaders/Linear.dfx". */
    public static final String SYS_PREFIX = "sys:/";

    private static VirtualPath sRom;

    /** Makes inRom the ROM the core opens by its name. */
    public static void changeRom(VirtualPath inRom) {
        sRom = inRom;
    }

    /** The ROM set by changeRom, which the core opens; null before any. */
    public static VirtualPath getRom() {
        return sRom;
    }
}
