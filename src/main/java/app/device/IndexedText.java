/*
 * Pairs an int index with a string, starting as -1 and null.
 */
package app.device;

public class IndexedText {
    public int index = -1;
    public String text = null;
}
