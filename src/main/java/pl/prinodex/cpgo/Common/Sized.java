/*
 * Contract for objects that report an element count through size().
 */
package pl.prinodex.cpgo.Common;

public interface Sized {
    public int size();
}
