/*
 * A VirtualPath over one Storage Access Framework document URI with a fallback display name.
 * Document metadata is fetched lazily through SafHelper.queryDocument and then reused for
 * existence, size, timestamps, the cache key and native handles, while streams go straight to
 * SafHelper. A "/ss" prefixed string encodes the URI length, the URI and the name so that
 * fromPrefixedString can split them again. The parcel carries the name and URI.
 */
package app.path.saf;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.aldetro.drastic.filesystem.NativePathHandle;
import com.aldetro.drastic.filesystem.SafHelper;
import com.aldetro.drastic.filesystem.VirtualPath;

import app.path.base.BaseStandalonePath;
import storage.document.DocumentInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class SafStandalonePath extends BaseStandalonePath implements Parcelable {

    public SafStandalonePath(Uri inUri) {
        // With no name given, a failed document query leaves the cache key, and the name part of
        // the prefixed string, empty.
        this(inUri, "");
    }

    protected SafStandalonePath(Parcel in) {
        // Reads in the order writeToParcel writes: name first, then URI. mDocument starts null, so
        // the document is queried again after unparcelling.
        mDisplayName = in.readString();
        mUri = in.readParcelable(Uri.class.getClassLoader());
        mJson = toJson();
    }

    /**
     * Queries on the first call and keeps a non-null result. A null result is not kept, so later
     * calls query again until the document is found. Both methods lock this object, so concurrent
     * first calls do not query twice.
     */
    private synchronized DocumentInfo getDocument(Context inContext) {
        if (mDocument == null) {
            initDocument(inContext);
        }
        return mDocument;
    }

    private synchronized void initDocument(Context inContext) {
        mDocument = SafHelper.queryDocument(inContext, mUri);
    }

    /**
     * Type tag, fallback display name and URI string; null if any put throws JSONException.
     */
    private JSONObject toJson() {
        try {
            JSONObject json = new JSONObject();
            json.put("type", "SAFStandalonePath");
            json.put("displayName", mDisplayName);
            json.put("data", mUri.toString());
            return json;
        } catch (JSONException e) {
            return null;
        }
    }

    private final String mDisplayName;

    /**
     * Null until a query succeeds; read and written only under this object's lock.
     */
    private DocumentInfo mDocument;

    private final Uri mUri;

    private final JSONObject mJson;

    public SafStandalonePath(Uri inUri, String inDisplayName) {
        mDisplayName = inDisplayName;
        mUri = inUri;
        mJson = toJson();
    }

    public static SafStandalonePath fromPrefixedString(String inStr) {
        if (!inStr.startsWith("/ss")) {
            return null;
        }
        // the length digits end at the first 'c', where the uri itself begins
        String countStr = inStr.substring(3, inStr.indexOf('c', 3));
        int count = Integer.parseInt(countStr);
        int start = 3 + countStr.length();
        Uri uri = Uri.parse(inStr.substring(start, start + count));
        // The +1 skips the one-character separator, leaving the name "a.nds".
        return new SafStandalonePath(uri, inStr.substring(start + count + 1));
    }

    public Uri getUri() {
        return mUri;
    }

    @Override
    public boolean exists(Context inContext) {
        // Any null query result counts as absent.
        return getDocument(inContext) != null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public NativePathHandle toNativeHandle(Context inContext, VirtualPath.OpenMode inMode) {
        // Returns null for a missing document or a directory, so a descriptor is opened only for a
        // single existing file.
        DocumentInfo info = getDocument(inContext);
        if (info == null) {
            return null;
        }
        if (info.isDirectory())  {
            return null;
        }
        // Passes the provider's current display name, not the fallback name, alongside a
        // descriptor opened in the requested mode.
        return new NativePathHandle(mUri.toString(), SafHelper.openFd(inContext, mUri, inMode), info.getDisplayName());
    }

    @Override
    public boolean equals(Object inOther) {
        if (!(inOther instanceof SafStandalonePath)) {
            return false;
        }
        SafStandalonePath other = (SafStandalonePath) inOther;
        // Equality is by URI alone, so the same URI with different display names compares equal.
        return mUri.equals(other.mUri);
    }

    @Override
    public String toPrefixedString(Context inContext) {
        String key = getCacheKey(inContext);
        return "/ss" + mUri.toString().length() + mUri + File.separator + key;
    }

    @Override
    public OutputStream openOutput(Context inContext) throws FileNotFoundException {
        return SafHelper.openOutputStream(inContext, mUri);
    }

    @Override
    public InputStream openInput(Context inContext) throws FileNotFoundException {
        return SafHelper.openInputStream(inContext, mUri);
    }

    @Override
    public long length(Context inContext) {
        DocumentInfo doc = getDocument(inContext);
        if (doc == null) {
            // An unqueryable document reports 0, as does lastModified below.
            return 0L;
        }
        return doc.getSize();
    }

    @Override
    public long lastModified(Context inContext) {
        DocumentInfo doc = getDocument(inContext);
        if (doc == null) {
            return 0L;
        }
        return doc.getLastModified();
    }

    @Override
    public String toString() {
        return mUri.toString();
    }

    @Override
    public String getCacheKey(Context inContext) {
        DocumentInfo doc = getDocument(inContext);
        // Prefers the provider's current display name and falls back to the name given at
        // construction.
        return (doc != null)
            ? doc.getDisplayName()
            : mDisplayName;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match the Parcel constructor. The cached document is not written.
        dest.writeString(mDisplayName);
        dest.writeParcelable(mUri, flags);
    }

    public static final Creator<SafStandalonePath> CREATOR = new Creator<SafStandalonePath>() {
        @Override
        public SafStandalonePath createFromParcel(Parcel in) {
            return new SafStandalonePath(in);
        }

        @Override
        public SafStandalonePath[] newArray(int size) {
            return new SafStandalonePath[size];
        }
    };
}
