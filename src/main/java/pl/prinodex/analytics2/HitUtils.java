/*
 * Static helpers: the two resolvers return null for any code, and recordEvent does nothing.
 */
package pl.prinodex.analytics2;

public class HitUtils {
    public static String resolveAlias(int code) {
        return null;
    }

    public static String resolveLabel(int code) {
        return null;
    }

    public static void recordEvent(boolean b, int code1, String code2) {
    }
}
