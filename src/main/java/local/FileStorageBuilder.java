package local;

import java.io.File;

/**
 * Makes a path for a local folder, with that folder as the root of its storage.
 */
public class FileStorageBuilder {

    private final File mFile;

    public FileStorageBuilder(File inFile) {
        mFile = inFile;
    }

    public LocalPath build() {
        return new LocalPath(mFile.getAbsolutePath(), "");
    }
}
