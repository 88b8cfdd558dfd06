/*
 * A VirtualPath over one local file, identified by its absolute path string. The constructor
 * resolves the path once and builds a JSON descriptor, while streams, size and timestamps go
 * straight to java.io.File. toPrefixedString and fromPrefixedString convert to and from a
 * "/sf"-prefixed string. The parcel carries only the path, and the File and JSON are rebuilt from
 * it.
 */
package app.path.file;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.aldetro.drastic.filesystem.NativePathHandle;
import com.aldetro.drastic.filesystem.VirtualPath;

import app.path.base.BaseStandalonePath;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class FileStandalonePath extends BaseStandalonePath implements Parcelable {

    public FileStandalonePath(String inPath) {
        // Relative input resolves against the working directory, so "a.nds" becomes "<cwd>/a.nds".
        // getAbsolutePath does not collapse "..", so "/a/../b" stays as written.
        File file = new File(inPath);
        mPath = file.getAbsolutePath();
        mFile = file.getAbsoluteFile();
        mJson = toJson();
    }

    protected FileStandalonePath(Parcel in) {
        mPath = in.readString();
        // The parcelled string is already absolute because writeToParcel stores mPath, so a plain
        // File is enough.
        mFile = new File(mPath);
        mJson = toJson();
    }

    public static final Creator<FileStandalonePath> CREATOR = new Creator<FileStandalonePath>() {
        @Override
        public FileStandalonePath createFromParcel(Parcel in) {
            return new FileStandalonePath(in);
        }

        @Override
        public FileStandalonePath[] newArray(int size) {
            return new FileStandalonePath[size];
        }
    };

    /**
     * Descriptor holding a type tag, the file's last name component and the full path; it is null
     * if any put throws JSONException.
     */
    private JSONObject toJson() {
        try {
            JSONObject json = new JSONObject();
            json.put("type", "FileStandalonePath");
            json.put("displayName", mFile.getName());
            json.put("data", mPath);
            return json;
        } catch (JSONException e) {
            return null;
        }
    }

    private final File mFile;

    private final String mPath;

    private final JSONObject mJson;

    /**
     * Reverses toPrefixedString: "/sf/a/b.nds" gives path "/a/b.nds". A relative rest resolves against
     * the working directory, and null input throws.
     */
    public static FileStandalonePath fromPrefixedString(String inStr) {
        if (!inStr.startsWith("/sf")) {
            return null;
        }
        // Only the three prefix characters are checked, so "/sfx" yields the relative path "x",
        // which then resolves against the working directory.
        return new FileStandalonePath(inStr.substring(3));
    }

    @Override
    public boolean exists(Context inContext) {
        return mFile.exists();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public NativePathHandle toNativeHandle(Context inContext, VirtualPath.OpenMode inMode) {
        // The native handle receives the absolute path plus the bare file name as its key.
        return new NativePathHandle(mPath, getCacheKey(inContext));
    }

    @Override
    public boolean equals(Object inOther) {
        if (!(inOther instanceof FileStandalonePath)) {
            return false;
        }
        FileStandalonePath other = (FileStandalonePath) inOther;
        // Compares absolute path strings only, so "/a/../b" and "/b" are unequal even though they
        // name one file.
        return mPath.equals(other.mPath);
    }

    @Override
    public String toPrefixedString(Context inContext) {
        // Example: "/a/b.nds" becomes "/sf/a/b.nds", and fromPrefixedString turns it back into
        // "/a/b.nds".
        return "/sf" + mPath;
    }

    @Override
    public OutputStream openOutput(Context inContext) throws FileNotFoundException {
        // FileOutputStream truncates an existing file and throws FileNotFoundException if the file
        // cannot be created or opened.
        return new FileOutputStream(mFile);
    }

    @Override
    public InputStream openInput(Context inContext) throws FileNotFoundException {
        return new FileInputStream(mFile);
    }

    @Override
    public long length(Context inContext) {
        // java.io.File returns 0 for a missing file, so length and lastModified give 0 instead of
        // failing.
        return mFile.length();
    }

    @Override
    public long lastModified(Context inContext) {
        return mFile.lastModified();
    }

    @Override
    public String toString() {
        return getPath();
    }

    @Override
    public String getCacheKey(Context inContext) {
        // The key is the last name component only, so "/a/x.nds" and "/b/x.nds" share the key
        // "x.nds".
        return mFile.getName();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the path is written; the Parcel constructor must read exactly this one string.
        dest.writeString(mPath);
    }

    public String getPath() {
        return mPath;
    }
}
