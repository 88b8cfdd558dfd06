/*
 * Iterator over keys of type K that also exposes getValue() returning a V.
 */
package app.iter.api;

import java.util.Iterator;

public interface KeyValueIterator<K, V> extends Iterator<K> {

  @Override
  boolean hasNext();

  @Override
  K next();

  public abstract V getValue();

}
