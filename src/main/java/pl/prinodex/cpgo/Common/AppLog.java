/*
 * Logging facade in which every level method has an empty body, so any call produces no output.
 * Only getStackTrace does work, returning a throwable's stack trace as text through
 * android.util.Log.
 */
package pl.prinodex.cpgo.Common;

import android.util.Log;

/**
 * No-op logging shim. All logging methods are empty.
 */
public class AppLog {

    private static final boolean ENABLED = false;

    /**
     * Works even though the logging methods do nothing, so callers can still turn a throwable into
     * text for their own use.
     */
    public static String getStackTrace(Throwable e) {
        return Log.getStackTraceString(e);
    }

    public static void verbose(String tag, String msg) {
    }

    public static void verbose(String tag, String msg, Throwable e) {
    }

    public static void debug(String tag, String msg) {
    }

    public static void debug(String tag, String msg, Throwable e) {
    }

    public static void info(String tag, String msg) {
    }

    public static void info(String tag, String msg, Throwable e) {
    }

    public static void warn(String tag, String msg) {
    }

    public static void warn(String tag, String msg, Throwable e) {
    }

    public static void error(String tag, String msg) {
    }

    public static void error(String tag, String msg, Throwable e) {
    }

    public static void wtf(String tag, String msg) {
    }

    public static void wtf(String tag, String msg, Throwable e) {
    }

}
