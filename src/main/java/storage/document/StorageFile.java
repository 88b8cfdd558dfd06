package storage.document;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import com.aldetro.drastic.filesystem.NativePathHandle;
import com.aldetro.drastic.filesystem.PathUtils;
import com.aldetro.drastic.filesystem.SafHelper;
import com.aldetro.drastic.filesystem.VirtualPath;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A file or folder in a document tree: the tree and a path of display names below its top
 * ("" for the top itself). The document is looked up by name, one level at a time, on each use.
 */
public class StorageFile implements VirtualPath {

    private final DocumentTreeRoot mRoot;

    private final String mRel;

    public StorageFile(DocumentTreeRoot inRoot, String inRel) {
        mRoot = inRoot;
        mRel = inRel;
    }

    protected StorageFile(Parcel in) {
        mRoot = DocumentTreeRoot.get(in.readParcelable(Uri.class.getClassLoader()));
        mRel = in.readString();
    }

    public static final Creator<StorageFile> CREATOR = new Creator<StorageFile>() {
        @Override
        public StorageFile createFromParcel(Parcel in) {
            return new StorageFile(in);
        }

        @Override
        public StorageFile[] newArray(int size) {
            return new StorageFile[size];
        }
    };

    /**
     * Reverses toPrefixedString: "/dt" + the tree URI's length + the tree URI + "/" + the path below
     * it. Returns null for other forms.
     */
    public static StorageFile fromPrefixedString(String inStr) {
        String[] parts = PathUtils.splitLengthPrefixed(inStr, "/dt");
        return parts == null ? null : new StorageFile(DocumentTreeRoot.get(Uri.parse(parts[0])), parts[1]);
    }

    private Uri getTreeUri() {
        return mRoot.getUri();
    }

    private Uri getDocumentUri(DocumentInfo inInfo) {
        return DocumentsContract.buildDocumentUriUsingTree(getTreeUri(), inInfo.getDocumentId());
    }

    private List<DocumentInfo> queryChildren(Context inContext, DocumentInfo inInfo) {
        return DocumentInfo.query(inContext, DocumentsContract.buildChildDocumentsUriUsingTree(getTreeUri(), inInfo.getDocumentId()));
    }

    /** The document this path names, or null when it is missing. */
    private DocumentInfo find(Context inContext) {
        Uri top = DocumentsContract.buildDocumentUriUsingTree(getTreeUri(), DocumentsContract.getTreeDocumentId(getTreeUri()));
        DocumentInfo info = SafHelper.queryDocument(inContext, top);
        if (mRel.isEmpty()) {
            return info;
        }
        for (String part : mRel.split("/")) {
            if (info == null || !info.isDirectory()) {
                return null;
            }
            DocumentInfo next = null;
            for (DocumentInfo entry : queryChildren(inContext, info)) {
                if (part.equals(entry.getDisplayName())) {
                    next = entry;
                    break;
                }
            }
            info = next;
        }
        return info;
    }

    private String getName() {
        return mRel.substring(mRel.lastIndexOf('/') + 1);
    }

    /** Makes the document in the parent folder; false when that fails. */
    private boolean create(Context inContext, String inMimeType) {
        StorageFile parent = getParent();
        if (parent == null || !parent.mkdir(inContext)) {
            return false;
        }
        try {
            return DocumentsContract.createDocument(inContext.getContentResolver(),
                parent.getDocumentUri(parent.find(inContext)), inMimeType, getName()) != null;
        } catch (Exception e) {
            return false;
        }
    }

    private void collect(Context inContext, DocumentInfo inDir, String inRel, EntryFilter inFilter, boolean inDeep, List<VirtualPath> outList) {
        if (inDir == null) {
            return;
        }
        for (DocumentInfo entry : queryChildren(inContext, inDir)) {
            String rel = inRel.isEmpty() ? entry.getDisplayName() : inRel + "/" + entry.getDisplayName();
            if (inFilter == null || inFilter.accept(entry.getDisplayName(), entry.isDirectory())) {
                outList.add(new StorageFile(mRoot, rel));
            }
            if (inDeep && entry.isDirectory()) {
                collect(inContext, entry, rel, inFilter, true, outList);
            }
        }
    }

    @Override
    public DocumentTreeRoot getRoot() {
        return mRoot;
    }

    @Override
    public boolean canRead(Context inContext) {
        return exists(inContext);
    }

    @Override
    public boolean canWrite(Context inContext) {
        return exists(inContext);
    }

    @Override
    public boolean exists(Context inContext) {
        return find(inContext) != null;
    }

    @Override
    public boolean delete(Context inContext) {
        DocumentInfo info = find(inContext);
        try {
            return info != null && DocumentsContract.deleteDocument(inContext.getContentResolver(), getDocumentUri(info));
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public VirtualPath[] list(Context inContext) {
        return listChildren(inContext, null);
    }

    @Override
    public String getUriString(Context inContext) {
        DocumentInfo info = find(inContext);
        return info == null ? null : getDocumentUri(info).toString();
    }

    @Override
    public VirtualPath[] listChildren(Context inContext, EntryFilter inFilter) {
        List<VirtualPath> list = new ArrayList<VirtualPath>();
        collect(inContext, find(inContext), mRel, inFilter, false, list);
        return list.toArray(new VirtualPath[0]);
    }

    @Override
    public VirtualPath child(String inName) {
        return new StorageFile(mRoot, mRel.isEmpty() ? inName : mRel + "/" + inName);
    }

    @Override
    public boolean isDirectory(Context inContext) {
        DocumentInfo info = find(inContext);
        return info != null && info.isDirectory();
    }

    @Override
    public boolean isEncrypted(Context inContext) {
        return false;
    }

    @Override
    public boolean mkdir(Context inContext) {
        DocumentInfo info = find(inContext);
        if (info != null) {
            return info.isDirectory();
        }
        return create(inContext, Document.MIME_TYPE_DIR);
    }

    @Override
    public String getCacheKey(Context inContext) {
        if (!mRel.isEmpty()) {
            return getName();
        }
        DocumentInfo info = find(inContext);
        return info == null ? "" : info.getDisplayName();
    }

    @Override
    public VirtualPath[] listAll(Context inContext) {
        return listDescendants(inContext, (name, isDirectory) -> !isDirectory);
    }

    @Override
    public VirtualPath[] listDescendants(Context inContext, EntryFilter inFilter) {
        List<VirtualPath> list = new ArrayList<VirtualPath>();
        collect(inContext, find(inContext), mRel, inFilter, true, list);
        return list.toArray(new VirtualPath[0]);
    }

    @Override
    public StorageFile getParent() {
        if (mRel.isEmpty()) {
            return null;
        }
        int slash = mRel.lastIndexOf('/');
        return new StorageFile(mRoot, slash < 0 ? "" : mRel.substring(0, slash));
    }

    @Override
    public boolean renameTo(Context inContext, String inName) {
        DocumentInfo info = find(inContext);
        try {
            return info != null && DocumentsContract.renameDocument(inContext.getContentResolver(), getDocumentUri(info), inName) != null;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public NativePathHandle toNativeHandle(Context inContext, OpenMode inMode) {
        DocumentInfo info = find(inContext);
        if (info == null || info.isDirectory()) {
            return null;
        }
        Uri uri = getDocumentUri(info);
        return new NativePathHandle(uri.toString(), SafHelper.openFd(inContext, uri, inMode), info.getDisplayName());
    }

    @Override
    public String toPrefixedString(Context inContext) {
        String tree = getTreeUri().toString();
        return "/dt" + tree.length() + tree + "/" + mRel;
    }

    @Override
    public OutputStream openOutput(Context inContext) throws FileNotFoundException {
        DocumentInfo info = find(inContext);
        if (info == null && create(inContext, "application/octet-stream")) {
            info = find(inContext);
        }
        if (info == null) {
            throw new FileNotFoundException(toPrefixedString(inContext));
        }
        return SafHelper.openOutputStream(inContext, getDocumentUri(info));
    }

    @Override
    public InputStream openInput(Context inContext) throws FileNotFoundException {
        DocumentInfo info = find(inContext);
        if (info == null) {
            throw new FileNotFoundException(toPrefixedString(inContext));
        }
        return SafHelper.openInputStream(inContext, getDocumentUri(info));
    }

    @Override
    public long length(Context inContext) {
        DocumentInfo info = find(inContext);
        return info == null ? 0L : info.getSize();
    }

    @Override
    public long lastModified(Context inContext) {
        DocumentInfo info = find(inContext);
        return info == null ? 0L : info.getLastModified();
    }

    @Override
    public boolean equals(Object inOther) {
        if (!(inOther instanceof StorageFile)) {
            return false;
        }
        StorageFile other = (StorageFile) inOther;
        return getTreeUri().equals(other.getTreeUri()) && mRel.equals(other.mRel);
    }

    @Override
    public int hashCode() {
        return getTreeUri().hashCode() * 31 + mRel.hashCode();
    }

    @Override
    public String toString() {
        return toPrefixedString(null);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(getTreeUri(), flags);
        dest.writeString(mRel);
    }
}
