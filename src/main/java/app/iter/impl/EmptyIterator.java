/*
 * Shared iterator with no elements: hasNext() is always false and next() always throws
 * NoSuchElementException, so one raw instance serves every element type.
 */
package app.iter.impl;

import app.iter.api.ElementIterator;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class EmptyIterator<E> extends AbstractIterator<E> implements ElementIterator<E> {

  /**
   * Protected, so callers use INSTANCE while subclasses can still construct one.
   */
  protected EmptyIterator() {
    // singleton
  }

  public static final ElementIterator INSTANCE = new EmptyIterator<>();

  public static final Iterator ITERATOR = INSTANCE;

  /**
   * The unchecked cast cannot go wrong in use, because this iterator never returns an element.
   */
  @SuppressWarnings("unchecked")
  public static <E> Iterator<E> getIterator() {
    return (Iterator<E>)ITERATOR;
  }

  @Override
  public boolean hasNext() {
    return false;
  }

  @Override
  public E next() {
    throw new NoSuchElementException();
  }

}
