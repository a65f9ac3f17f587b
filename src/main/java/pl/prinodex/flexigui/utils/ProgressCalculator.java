/*
 * Turns a position and a duration into a whole percentage, truncating any fraction.
 */
package pl.prinodex.flexigui.utils;

public class ProgressCalculator {

	public static int calculatePercent(long position, long duration) {
		// Float division by a zero duration does not throw: a positive position gives Infinity,
		// cast to Integer.MAX_VALUE, and 0/0 gives NaN, cast to 0.
		float percent = position * 100.0f / duration;
		return (int)percent;
	}
}
