/*
 * Default VirtualPath behaviour for one standalone entry with no parent, children or root. The
 * listing methods, getParent, child and getRoot return null, and delete, mkdir, renameTo,
 * isDirectory, isEncrypted and canRead return false. Subclasses must supply equals, exists and
 * getCacheKey. getUriString reuses the cache key, and canWrite reports whether the entry exists.
 */
package app.path.base;

import android.annotation.SuppressLint;
import android.content.Context;

import com.aldetro.drastic.filesystem.VirtualPath;

import storage.StorageRoot;

@SuppressLint("ParcelCreator")
public abstract class BaseStandalonePath implements VirtualPath {

  @Override
  public boolean canRead(Context inContext) {
    return false;
  }

  @Override
  public boolean canWrite(Context inContext) {
    // Writable exactly when the subclass reports the target present; no permission check is made
    // here.
    return exists(inContext);
  }

  @Override
  public abstract boolean equals(Object inObject);

  @Override
  public abstract boolean exists(Context inContext);

  @Override
  public boolean delete(Context inContext) {
    return false;
  }

  @Override
  public VirtualPath[] list(Context inContext) {
    // Callers of every listing method here get null rather than an empty array, so they must check
    // for it.
    return null;
  }

  @Override
  public String getUriString(Context inContext) {
    // Two paths with the same cache key give the same URI string.
    return getCacheKey(inContext);
  }

  @Override
  public VirtualPath[] listChildren(Context inContext, VirtualPath.EntryFilter inFilter) {
    return null;
  }

  @Override
  public VirtualPath child(String inName) {
    return null;
  }

  @Override
  public boolean isDirectory(Context inContext) {
    return false;
  }

  @Override
  public boolean isEncrypted(Context inContext) {
    return false;
  }

  @Override
  public boolean mkdir(Context inContext) {
    return false;
  }

  @Override
  public abstract String getCacheKey(Context inContext);

  @Override
  public VirtualPath[] listAll(Context inContext) {
    return null;
  }

  @Override
  public VirtualPath[] listDescendants(Context inContext, VirtualPath.EntryFilter inFilter) {
    return null;
  }

  @Override
  public VirtualPath getParent() {
    return null;
  }

  @Override
  public boolean renameTo(Context inContext, String inName) {
    return false;
  }

  @Override
  public StorageRoot getRoot() {
    return null;
  }
}
