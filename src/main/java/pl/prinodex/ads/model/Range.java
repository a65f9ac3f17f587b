/*
 * Public mutable start and end ints, with no ordering check.
 */
package pl.prinodex.ads.model;

public class Range {
    public int start;
    public int end;

    public Range(int start, int end) {
        this.start = start;
        this.end = end;
    }
}
