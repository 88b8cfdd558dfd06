/*
 * Empty key-value iterator shared as one raw instance: hasNext() returns false, next() throws
 * NoSuchElementException, and getValue() keeps the inherited IllegalStateException.
 */
package app.iter.impl;

import app.iter.api.ElementIterator;
import app.iter.api.KeyValueIterator;

import java.util.NoSuchElementException;

public class EmptyMapIterator<K, V> extends AbstractKeyValueIterator<K, V>
    implements KeyValueIterator<K, V>, ElementIterator<K> {

  @SuppressWarnings("rawtypes")
  public static final KeyValueIterator INSTANCE = new EmptyMapIterator<>();

  protected EmptyMapIterator() {
    // singleton
  }

  /**
   * The unchecked cast cannot surface a wrong type, since no key or value is ever returned.
   */
  @SuppressWarnings("unchecked")
  public static <K, V> KeyValueIterator<K, V> getInstance() {
    return (KeyValueIterator<K, V>)INSTANCE;
  }

  @Override
  public boolean hasNext() {
    return false;
  }

  @Override
  public K next() {
    throw new NoSuchElementException();
  }

}
