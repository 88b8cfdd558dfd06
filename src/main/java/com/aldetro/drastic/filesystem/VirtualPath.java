/*
 * Lists the operations that every storage backend offers for a file or folder, so screens and the
 * native core can work with one type whatever the storage is. Most calls take a Context, which the
 * content-URI helpers in SafHelper need to reach the ContentResolver.
 */
package com.aldetro.drastic.filesystem;

import android.content.Context;
import android.os.Parcelable;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;

import storage.StorageRoot;

/**
 * A file or folder in one of the app's storages: plain files (local.LocalPath,
 * FileStandalonePath) or documents reached through content URIs (storage.document.StorageFile,
 * SafStandalonePath). Paths travel in intents as Parcelables and in preferences as the string
 * toPrefixedString gives, which PathUtils.fromSerialized turns back into a path.
 */
public interface VirtualPath extends Parcelable {

    /** Decides which entries a listing keeps. */
    interface EntryFilter {
        /**
         * Returns true to keep an entry; it sees only the entry's name and whether it is a folder,
         * never the path itself.
         */
        boolean accept(String name, boolean isDirectory);
    }

    /** How toNativeHandle opens a file. */
    enum OpenMode {
        READ,
        /**
         * SafHelper.openFd maps WRITE to "rw" and anything else to "r", so WRITE also allows
         * reading.
         */
        WRITE
    }

    boolean canRead(Context inContext);

    boolean canWrite(Context inContext);

    boolean exists(Context inContext);

    boolean delete(Context inContext);

    /** The entries directly in this folder, folders included; an empty array when there are none. */
    VirtualPath[] list(Context inContext);

    String getUriString(Context inContext);

    /** The entries directly in this folder that the filter accepts. */
    VirtualPath[] listChildren(Context inContext, EntryFilter inFilter);

    /** The path of inName below this one; inName may hold several parts separated by '/'. */
    VirtualPath child(String inName);

    boolean isDirectory(Context inContext);

    boolean isEncrypted(Context inContext);

    /** Makes this folder and any missing parents; true when it is a folder afterwards. */
    boolean mkdir(Context inContext);

    /** The entry's name. */
    String getCacheKey(Context inContext);

    /** Every file below this folder, in all its subfolders. */
    VirtualPath[] listAll(Context inContext);

    /** Every file below this folder, in all its subfolders, that the filter accepts. */
    VirtualPath[] listDescendants(Context inContext, EntryFilter inFilter);

    /** The folder holding this entry, or null at the top of its storage. */
    VirtualPath getParent();

    boolean renameTo(Context inContext, String inName);

    StorageRoot getRoot();

    NativePathHandle toNativeHandle(Context inContext, OpenMode inMode);

    /** The path as one string, as stored in preferences and passed to the core. */
    String toPrefixedString(Context inContext);

    /** Writes the file from its start, making it when it is missing. */
    OutputStream openOutput(Context inContext) throws FileNotFoundException;

    /**
     * Throws FileNotFoundException when the file cannot be opened; the caller owns the stream and
     * closes it, as ControllerUtil.copyStream does.
     */
    InputStream openInput(Context inContext) throws FileNotFoundException;

    long length(Context inContext);

    long lastModified(Context inContext);
}
