package local;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.aldetro.drastic.filesystem.NativePathHandle;
import com.aldetro.drastic.filesystem.PathUtils;
import com.aldetro.drastic.filesystem.VirtualPath;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import storage.StorageRoot;

/**
 * A local file or folder: a root folder and a path relative to it ("" for the root itself).
 * Two paths are equal when they name the same file, whatever their roots.
 */
public class LocalPath implements VirtualPath {

    private final String mRoot;

    private final String mRel;

    public LocalPath(String inRoot, String inRel) {
        mRoot = inRoot;
        mRel = inRel;
    }

    protected LocalPath(Parcel in) {
        mRoot = in.readString();
        mRel = in.readString();
    }

    public static final Creator<LocalPath> CREATOR = new Creator<LocalPath>() {
        @Override
        public LocalPath createFromParcel(Parcel in) {
            return new LocalPath(in);
        }

        @Override
        public LocalPath[] newArray(int size) {
            return new LocalPath[size];
        }
    };

    /**
     * Reverses toPrefixedString: "/fp" + the root's length + the root + "/" + the relative path, as
     * "/fp19/storage/emulated/0/Android/data" gives root "/storage/emulated/0" and
     * "Android/data". Returns null for other forms.
     */
    public static LocalPath fromPrefixedString(String inStr) {
        String[] parts = PathUtils.splitLengthPrefixed(inStr, "/fp");
        return parts == null ? null : new LocalPath(parts[0], parts[1]);
    }

    private File getFile() {
        return new File(getPath());
    }

    private VirtualPath[] toPaths(List<VirtualPath> inList) {
        return inList.toArray(new VirtualPath[0]);
    }

    private void collect(File inDir, String inRel, EntryFilter inFilter, boolean inDeep, List<VirtualPath> outList) {
        File[] files = inDir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            String rel = inRel.isEmpty() ? file.getName() : inRel + "/" + file.getName();
            boolean isDirectory = file.isDirectory();
            if (inFilter == null || inFilter.accept(file.getName(), isDirectory)) {
                outList.add(new LocalPath(mRoot, rel));
            }
            if (inDeep && isDirectory) {
                collect(file, rel, inFilter, true, outList);
            }
        }
    }

    public String getPath() {
        return mRel.isEmpty() ? mRoot : new File(mRoot, mRel).getPath();
    }

    @Override
    public boolean canRead(Context inContext) {
        return getFile().canRead();
    }

    @Override
    public boolean canWrite(Context inContext) {
        return getFile().canWrite();
    }

    @Override
    public boolean exists(Context inContext) {
        return getFile().exists();
    }

    @Override
    public boolean delete(Context inContext) {
        return getFile().delete();
    }

    @Override
    public VirtualPath[] list(Context inContext) {
        return listChildren(inContext, null);
    }

    @Override
    public String getUriString(Context inContext) {
        return Uri.fromFile(getFile()).toString();
    }

    @Override
    public VirtualPath[] listChildren(Context inContext, EntryFilter inFilter) {
        List<VirtualPath> list = new ArrayList<VirtualPath>();
        collect(getFile(), mRel, inFilter, false, list);
        return toPaths(list);
    }

    @Override
    public VirtualPath child(String inName) {
        return new LocalPath(mRoot, mRel.isEmpty() ? inName : mRel + "/" + inName);
    }

    @Override
    public boolean isDirectory(Context inContext) {
        return getFile().isDirectory();
    }

    @Override
    public boolean isEncrypted(Context inContext) {
        return false;
    }

    @Override
    public boolean mkdir(Context inContext) {
        File file = getFile();
        return file.mkdirs() || file.isDirectory();
    }

    @Override
    public String getCacheKey(Context inContext) {
        return getFile().getName();
    }

    @Override
    public VirtualPath[] listAll(Context inContext) {
        return listDescendants(inContext, (name, isDirectory) -> !isDirectory);
    }

    @Override
    public VirtualPath[] listDescendants(Context inContext, EntryFilter inFilter) {
        List<VirtualPath> list = new ArrayList<VirtualPath>();
        collect(getFile(), mRel, inFilter, true, list);
        return toPaths(list);
    }

    @Override
    public VirtualPath getParent() {
        if (mRel.isEmpty()) {
            return null;
        }
        int slash = mRel.lastIndexOf('/');
        return new LocalPath(mRoot, slash < 0 ? "" : mRel.substring(0, slash));
    }

    @Override
    public boolean renameTo(Context inContext, String inName) {
        File file = getFile();
        return file.renameTo(new File(file.getParentFile(), inName));
    }

    @Override
    public StorageRoot getRoot() {
        return () -> new LocalPath(mRoot, "");
    }

    @Override
    public NativePathHandle toNativeHandle(Context inContext, OpenMode inMode) {
        return new NativePathHandle(getPath(), getCacheKey(inContext));
    }

    @Override
    public String toPrefixedString(Context inContext) {
        return "/fp" + mRoot.length() + mRoot + "/" + mRel;
    }

    @Override
    public OutputStream openOutput(Context inContext) throws FileNotFoundException {
        return new FileOutputStream(getFile());
    }

    @Override
    public InputStream openInput(Context inContext) throws FileNotFoundException {
        return new FileInputStream(getFile());
    }

    @Override
    public long length(Context inContext) {
        return getFile().length();
    }

    @Override
    public long lastModified(Context inContext) {
        return getFile().lastModified();
    }

    @Override
    public boolean equals(Object inOther) {
        return inOther instanceof LocalPath && getFile().equals(((LocalPath) inOther).getFile());
    }

    @Override
    public int hashCode() {
        return getFile().hashCode();
    }

    @Override
    public String toString() {
        return getPath();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mRoot);
        dest.writeString(mRel);
    }
}
