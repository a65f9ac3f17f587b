/*
 * Suppresses repeated RpcExceptions of the same profile so that a burst is not logged in full. One
 * shared instance keeps, for each profile, the most recently stored error in a map. RpcException
 * calls throttle once per construction and logs only when it returns false.
 */
package pl.prinodex.cpgo.Utils.Errors;

import java.util.HashMap;

import pl.prinodex.cpgo.Utils.AppUtils;

public class ErrorThrottler {

    private final static long WINDOW_MS = 10000;
    private final static int MAX_REPEATS = 2;

    // Lock object for synchronization in getInstance.
    private static final Object lock = new Object();
    private static volatile ErrorThrottler instance = null;
    private HashMap<ApiResolver.ApiErrorCode, RpcException> recentErrors = new HashMap();

    private ErrorThrottler(){}

    public static ErrorThrottler getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null)
                    instance = new ErrorThrottler();
            }
        }

        return instance;
    }

    public boolean throttle(final RpcException error) {
        // Trace for one profile within the window: the first error is stored and returns false.
        // The second raises the stored count from 1 to 2 and extends its expiry. The third finds
        // count 2, equal to MAX_REPEATS, and drops the entry. The second and third return true.
        // The fourth is stored afresh and logged.
        error.repeatCount++;
        if (recentErrors.containsKey(error.getProfile())) {
            RpcException existingError = recentErrors.get(error.getProfile());
            if (existingError.repeatCount < MAX_REPEATS) {
                existingError.repeatCount++;
                existingError.expiresAt = System.currentTimeMillis() + WINDOW_MS;
            } else {
                recentErrors.remove(error.getProfile());
            }
            return true;
        } else {
            recentErrors.put(error.getProfile(), error);
            // This timer thread clears the entry once expiresAt passes. It sleeps again while
            // later duplicates keep pushing expiresAt forward by WINDOW_MS.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    error.expiresAt = System.currentTimeMillis() + WINDOW_MS;

                    AppUtils.sleepQuietly(WINDOW_MS);

                    while (System.currentTimeMillis() < error.expiresAt) {
                        AppUtils.sleepQuietly(error.expiresAt - System.currentTimeMillis());
                    }

                    recentErrors.remove(error.getProfile());
                }
            }).start();
            return false;
        }
    }
}
