/*
 * Base for key-value iterators whose getValue() throws IllegalStateException unless a subclass
 * overrides it.
 */
package app.iter.impl;

public abstract class AbstractKeyValueIterator<K, V> extends AbstractIterator<K> {

  public V getValue() {
    throw new IllegalStateException("Iterator contains no elements");
  }

}
