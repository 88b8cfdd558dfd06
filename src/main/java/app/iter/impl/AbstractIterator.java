package app.iter.impl;

import java.util.Iterator;

/**
 * Base of the iterators here. remove stays unsupported, as Iterator's default has it.
 */
public abstract class AbstractIterator<E> implements Iterator<E> {

}
