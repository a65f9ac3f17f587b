/*
 * Thin static front over the Android Log class for the debug, info, error, wtf, verbose and warn
 * levels, each with and without a throwable. Every logging method forwards only while the ENABLED
 * constant is true, so changing that one value silences all of them at once; the stack-trace
 * helper is not gated.
 */
package pl.prinodex.commonutils;

import android.util.Log;

public class DebugLog {
    /**
     * Compile-time constant checked by every logging method; with false, each call returns without
     * logging anything.
     */
    private static final boolean ENABLED = true;

    public static void debug(String tag, String msg, Throwable tr) {
        if (ENABLED) {
            Log.d(tag, msg, tr);
        }
    }

    public static void debug(String tag, String msg) {
        if (ENABLED) {
            Log.d(tag, msg);
        }
    }

    public static void info(String tag, String msg, Throwable tr) {
        if (ENABLED) {
            Log.i(tag, msg, tr);
        }
    }

    public static void info(String tag, String msg) {
        if (ENABLED) {
            Log.i(tag, msg);
        }
    }

    public static void error(String tag, String msg, Throwable tr) {
        if (ENABLED) {
            Log.e(tag, msg, tr);
        }
    }

    public static void error(String tag, String msg) {
        if (ENABLED) {
            Log.e(tag, msg);
        }
    }

    public static void wtf(String tag, String msg, Throwable tr) {
        if (ENABLED) {
            Log.wtf(tag, msg, tr);
        }
    }

    public static void wtf(String tag, String msg) {
        if (ENABLED) {
            Log.wtf(tag, msg);
        }
    }

    public static void verbose(String tag, String msg, Throwable tr) {
        if (ENABLED) {
            Log.v(tag, msg, tr);
        }
    }

    public static void verbose(String tag, String msg) {
        if (ENABLED) {
            Log.v(tag, msg);
        }
    }

    public static void warn(String tag, String msg, Throwable tr) {
        if (ENABLED) {
            Log.w(tag, msg, tr);
        }
    }

    public static void warn(String tag, String msg) {
        if (ENABLED) {
            Log.w(tag, msg);
        }
    }

    /**
     * Returns the formatted trace even when logging is disabled, because it only formats and
     * writes nothing.
     */
    public static String getStackTraceString(Throwable tr) {
        return Log.getStackTraceString(tr);
    }
}
