/*
 * Splits a 100-unit weight sum evenly across tiles, counting the next-item tile when present.
 */
package pl.prinodex.fmcmodule;

public class WeightCalculator {
    static float weightPerItem(int count, boolean hasNext) {
        return 100.0f / (count + (hasNext ? 1 : 0));
    }

    static float weightForCount(int count, boolean hasNext) {
        return 100.0f / (count + (hasNext ? 1 : 0)) * count;
    }
}
