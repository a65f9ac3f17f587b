/*
 * Static wrappers around the Android Log class that write errors and info messages, either under
 * the fixed tag "flexi" or under a tag built from a class's simple name.
 */
package pl.prinodex.commonutils;

import android.util.Log;

public class AppLog {

    private final static String TAG = "flexi";

    public static void error(String log) {
        Log.e(TAG, log);
    }

    public static void error(Class<?> clazz, String log) {
        Log.e(clazz.getSimpleName(), log);
    }

    public static void error(String TAG, String log) {
        Log.e(TAG, log);
    }

    public static void errorNumber(Class<?> clazz, int number)
    {
        // The tag joins the fixed tag and the simple name with a space, as in "flexi MyView", and
        // the message reads "number: 7".
        Log.e(TAG + " " + clazz.getSimpleName(), "number: " + number);
    }

    public static void info(String log) {
        Log.i(TAG, log);
    }

    public static void info(Class<?> clazz, String log) {
        Log.i(TAG + " " + clazz.getSimpleName(), log);
    }
}
