package storage.document;

import android.net.Uri;

import storage.StorageRoot;

/**
 * A document tree the user granted through the system picker.
 */
public class DocumentTreeRoot implements StorageRoot {

    private final Uri mUri;

    private DocumentTreeRoot(Uri inUri) {
        mUri = inUri;
    }

    public static DocumentTreeRoot get(Uri inTreeUri) {
        return new DocumentTreeRoot(inTreeUri);
    }

    /** The tree URI the grant was given for. */
    public Uri getUri() {
        return mUri;
    }

    @Override
    public StorageFile toVirtualPath() {
        return new StorageFile(this, "");
    }
}
