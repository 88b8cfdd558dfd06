package storage;

import com.aldetro.drastic.filesystem.VirtualPath;

/**
 * The top of one storage: a local folder, or a document tree the user granted.
 */
public interface StorageRoot {

    /** The root itself as a path. */
    VirtualPath toVirtualPath();
}
