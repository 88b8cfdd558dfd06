/*
 * Marker interface: an Iterator over single elements that adds no methods.
 */
package app.iter.api;

import java.util.Iterator;

public interface ElementIterator<E> extends Iterator<E> {

}
