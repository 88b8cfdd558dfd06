package com.aldetro.drastic.filesystem;

import app.path.file.FileStandalonePath;
import app.path.saf.SafStandalonePath;
import local.LocalPath;
import storage.document.StorageFile;

public class PathUtils {

    /**
     * Turns a string made by getMimeType back into its path: "/fp" local paths, "/dt" document
     * tree paths, "/sf" and "/ss" single files, and the null path. Returns null for other strings.
     */
    public static VirtualPath fromSerialized(String inStr) {
        if (inStr == null) {
            return null;
        }
        if (inStr.equals(GamePaths.getNullPath().getMimeType(null))) {
            return GamePaths.getNullPath();
        }
        VirtualPath path = LocalPath.fromPrefixedString(inStr);
        if (path == null) {
            path = StorageFile.fromPrefixedString(inStr);
        }
        if (path == null) {
            path = FileStandalonePath.fromPrefixedString(inStr);
        }
        if (path == null) {
            path = SafStandalonePath.fromPrefixedString(inStr);
        }
        return path;
    }
}
