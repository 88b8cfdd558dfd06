/*
 * Wraps the ContentResolver for document URIs: callers query a document, open it as a descriptor
 * or a stream, and manage the persisted grants that let the app reach picked document trees again
 * later. requestTree starts the picker, and takePermission keeps the returned Uri;
 * retainPermissions later drops the grants for trees that are no longer listed.
 */
package com.aldetro.drastic.filesystem;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import storage.document.DocumentInfo;

/**
 * Documents reached through content URIs (the storage access framework): queries, streams and
 * the persisted grants for document trees.
 */
public class SafHelper {

    /**
     * The read and write flags together; every grant is released with these.
     */
    private static final int RW = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;

    /** The document inUri names, or null when it cannot be queried. */
    public static DocumentInfo queryDocument(Context inContext, Uri inUri) {
        List<DocumentInfo> list = DocumentInfo.query(inContext, inUri);
        // Only the first row of the query is used; an empty result gives null.
        return list.isEmpty() ? null : list.get(0);
    }

    /** An open file descriptor the core takes over, or -1 when the document cannot be opened. */
    public static int openFd(Context inContext, Uri inUri, VirtualPath.OpenMode inMode) {
        try {
            ParcelFileDescriptor pfd = inContext.getContentResolver().openFileDescriptor(inUri,
                inMode == VirtualPath.OpenMode.WRITE ? "rw" : "r");
            // detachFd hands the raw descriptor to the caller, so the ParcelFileDescriptor no
            // longer closes it and whoever receives it must close it.
            return pfd == null ? -1 : pfd.detachFd();
        } catch (FileNotFoundException e) {
            return -1;
        }
    }

    public static OutputStream openOutputStream(Context inContext, Uri inUri) throws FileNotFoundException {
        // Mode "wt" truncates the document, so writing always starts from an empty file.
        OutputStream out = inContext.getContentResolver().openOutputStream(inUri, "wt");
        if (out == null) {
            throw new FileNotFoundException(inUri.toString());
        }
        return out;
    }

    public static InputStream openInputStream(Context inContext, Uri inUri) throws FileNotFoundException {
        InputStream in = inContext.getContentResolver().openInputStream(inUri);
        if (in == null) {
            throw new FileNotFoundException(inUri.toString());
        }
        return in;
    }

    /** Keeps the persisted grants for inUris and gives back every other one. */
    public static void retainPermissions(Context inContext, List<Uri> inUris) {
        ContentResolver resolver = inContext.getContentResolver();
        for (UriPermission permission : resolver.getPersistedUriPermissions()) {
            // Grants whose Uri is not in inUris are released, so inUris must list every tree still
            // in use; an empty list releases them all.
            if (!inUris.contains(permission.getUri())) {
                resolver.releasePersistableUriPermission(permission.getUri(), RW);
            }
        }
    }

    public static void takePermission(Context inContext, Uri inUri, int inFlags) {
        inContext.getContentResolver().takePersistableUriPermission(inUri, inFlags);
    }

    public static void releasePermission(Context inContext, Uri inUri) {
        try {
            inContext.getContentResolver().releasePersistableUriPermission(inUri, RW);
        } catch (SecurityException e) {
            // No grant was held for it.
        }
    }

    /** Opens the system's folder picker; the tree comes back to onActivityResult under inRequestCode. */
    public static void requestTree(Activity inActivity, int inRequestCode) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.addFlags(RW | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
        inActivity.startActivityForResult(intent, inRequestCode);
    }
}
