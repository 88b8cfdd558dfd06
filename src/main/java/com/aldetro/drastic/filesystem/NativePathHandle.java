/*
 * Carries a file to the native core as a path or URI string, plus an optional descriptor that is
 * already open; the two-argument constructor sets the descriptor to -1.
 */
package com.aldetro.drastic.filesystem;

/**
 * What the core needs to open a file: its path or URI string, an open file descriptor (-1 when
 * the core opens the path itself) and the file's name.
 */
public class NativePathHandle {

    public final String path;

    public final int fd;

    public final String name;

    public NativePathHandle(String inPath, String inName) {
        this(inPath, -1, inName);
    }

    public NativePathHandle(String inPath, int inFd, String inName) {
        path = inPath;
        fd = inFd;
        name = inName;
    }
}
