/*
 * An immutable-key pair whose value only subclasses may replace; toString renders it as key=value.
 */
package app.util;

public abstract class Pair<K,V> {
    private K key;
    private V value;

    protected Pair(K key, V value) {
        this.key = key;
        this.value = value;
    }

    public K getKey() { return key; }

    public V getValue() { return value; }

    /**
     * Returns the value being replaced, so callers can inspect or restore it.
     */
    protected V setValue(V newValue) {
        V oldValue = this.value;
        this.value = newValue;
        return (oldValue);
    }

    @Override
    public String toString() {
        return (getKey() + "=" + getValue());
    }
}
