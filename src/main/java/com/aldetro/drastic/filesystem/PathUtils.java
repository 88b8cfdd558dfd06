/*
 * Parses the one-string form of paths back into VirtualPath objects, and splits the
 * length-prefixed form that some of those strings use.
 */
package com.aldetro.drastic.filesystem;

import app.path.file.FileStandalonePath;
import app.path.saf.SafStandalonePath;
import local.LocalPath;
import storage.document.StorageFile;

public class PathUtils {

    /**
     * Turns a string made by toPrefixedString back into its path: "/fp" local paths, "/dt" document
     * tree paths, "/sf" and "/ss" single files, and the null path. Returns null for other strings.
     */
    public static VirtualPath fromSerialized(String inStr) {
        if (inStr == null) {
            return null;
        }
        // The null path is matched first by its own string; after that each storage's parser is
        // tried in turn, and the first one that recognises the string wins.
        if (inStr.equals(GamePaths.getNullPath().toPrefixedString(null))) {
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

    /**
     * Splits inPrefix + a root's length + the root + "/" + a relative path, the form of "/fp" and
     * "/dt" paths, into the root and the relative path. Returns null for other forms.
     */
    public static String[] splitLengthPrefixed(String inStr, String inPrefix) {
        if (!inStr.startsWith(inPrefix)) {
            return null;
        }
        int start = inPrefix.length();
        while (start < inStr.length() && Character.isDigit(inStr.charAt(start))) {
            start++;
        }
        // Throws NumberFormatException when no digit follows the prefix. Example with prefix "/fp"
        // and "/fp7/sdcard/DS/a.nds": the digits end at index 4 and count is 7, so the root is
        // "/sdcard" and the part past the '/' is "DS/a.nds".
        int count = Integer.parseInt(inStr.substring(inPrefix.length(), start));
        // When the string ends right after the root, there is no '/' to skip and the relative part
        // is empty.
        String rel = inStr.length() > start + count ? inStr.substring(start + count + 1) : "";
        return new String[] { inStr.substring(start, start + count), rel };
    }
}
