/*
 * Keeps the login session alive by checking its expiry against server time and asking AuthManager
 * to refresh it. startTimer either requests a refresh at once, when 10 minutes or less remain, or
 * schedules a java.util.Timer that every 5 minutes posts execute() to the main thread, and
 * execute() requests a refresh once that margin is reached. AuthManager reports back through
 * onRefreshSuccess, which restarts the schedule from the new expiry, or through onError, which
 * stops the schedule and counts the failure. On the first failure that finds the session gone
 * while the device is online, onError also runs a quiet auto-login and shows an error dialog. The
 * timer, the retry count and the relogin flag all live on the single shared instance returned by
 * getInstance.
 */
package pl.prinodex.cpgo.General;

import android.os.Handler;
import android.os.Looper;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import pl.prinodex.cpgo.Common.AppLog;
import pl.prinodex.cpgo.GUI.Activities.MainActivity;
import pl.prinodex.cpgo.R;
import pl.prinodex.cpgo.Session.Management.AuthManager;
import pl.prinodex.cpgo.Session.Management.AutoLogin;
import pl.prinodex.cpgo.Session.Management.ConfigurationCache;
import pl.prinodex.cpgo.parser.AuthParser;
import pl.prinodex.cpgo.Utils.AppUtils;
import pl.prinodex.cpgo.Utils.Errors.ApiResolver;
import pl.prinodex.cpgo.Utils.Network.NetworkUtils;

/**
 *
 * This timer checks status of session every 5 minutes and call refreshSession method when needed.
 */
public class SessionTimer implements Callback, AuthManager.RefreshCallback {
    /**
     * 2 minutes
     */
    public static final long DEFAULT_REFRESH_INTERVAL = 2 * 60 * 1000;
    /**
     * 1 minute
     */
    private static final long RETRY_DELAY = 1 * 60 * 1000;
    /**
     * Check period for expiration time (constant - 5 min)
     */
    private static final long CHECK_PERIOD = 5 * 60 * 1000;
    /**
     * Min expiration time left (constant - 10 min)
     */
    private static final long MIN_EXPIRATION_MARGIN = 10 * 60 * 1000;
    /**
     * tag for debug
     */
    private final String tag = getClass().getSimpleName();
    /**
     * Flag indicates that quiet re-login after session expiration was performed
     */
    private boolean reloginDone;
    /**
     * TimerTask for refreshSession task
     */
    private TimerTask timerTask;
    /**
     * Current schedule, or null when nothing is scheduled; startTimer replaces it and stopTimer
     * clears it.
     */
    private Timer timer;
    /**
     * Number of onError calls since the last time startTimer actually scheduled checks; execute
     * stops requesting refreshes once it reaches 3.
     */
    private int retryCount = 0;
    /**
     * hander for UI thread
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    // ~ Methods
    // =================================================================================================================
    private SessionTimer() {

    }

    /**
     * SessionHolder fills its field when that nested class is first initialised, which happens on
     * this first access, so the same object is returned on every call.
     */
    public static SessionTimer getInstance(){
        if(SessionHolder.instance == null){
            SessionHolder.instance = new SessionTimer();
        }
        return SessionHolder.instance;
    }

    /**
     * Starts task for refresh the session
     */
    public void startWithConfig(){
        // Passes AuthManager's stored expiry value, which startTimer reads as epoch seconds.
        startTimer(AuthManager.getInstance().getExpireTimeValue());
    }

    public void startTimer(int sessionExpirationEpochSec) {
        // The multiplication is done in long arithmetic; as an int product it would overflow for
        // any value above about 2,147,483 seconds.
        long sessionExpirationTimeMillis = sessionExpirationEpochSec * 1000L;
        long currentTime = ConfigurationCache.getInstance().getServerTimeMillis();
        // calculate left time to expiration
        long timeForExpirationInMinutes = (sessionExpirationTimeMillis - currentTime) / 60000L;

        // When 10 minutes or less remain, isRefreshNeeded has already asked AuthManager for a
        // refresh with this object as the callback, so no timer is created and retryCount is not
        // reset; onRefreshSuccess calls startTimer again with the new expiry.
        if(isRefreshNeeded(sessionExpirationTimeMillis, currentTime)) {
            return;
        }
        retryCount = 0;
        try {
            // The previous Timer is cancelled first, so repeated starts never leave an older
            // schedule running beside the new one.
            if (timer != null) {
                timer.cancel();
            }
            timer = new Timer();
            timerTask = createRefreshTask(SessionTimer.this);
            // The first check runs 5 minutes after the start and then every 5 minutes. If server
            // time advances with the timer, some check falls while 5 to 10 minutes of the session
            // remain.
            timer.schedule(timerTask, CHECK_PERIOD, CHECK_PERIOD);
            AppLog.verbose(tag, "Start session timer");
            AppLog.verbose(tag, "currentTime: " + Long.toString(ConfigurationCache.getInstance().getServerTimeMillis()) + " " + new Date(ConfigurationCache.getInstance().getServerTimeMillis()));
            AppLog.verbose(tag, "expTime: " + Long.toString(sessionExpirationTimeMillis) + " " + new Date(sessionExpirationTimeMillis));
        } catch (Exception e) {
            // The exception is logged and swallowed, so the caller is not told that no schedule
            // started.
            AppLog.verbose(tag, "Exception during start session timer: " + AppLog.getStackTrace(e));
            AppUtils.logError("Start session timer error!", e);
            e.printStackTrace();
        }
    }

    /**
     * Checks if expiration time is valid
     *
     * @return false if expiration time is less than min expiration time
     */
    public boolean checkExpiration(int expirationTime) {
        // Example: if the expiry is 90,000 ms after server time, then x2 is 1, x is no more than
        // 120,000 and the method returns false. At 5 minutes it returns true. The threshold is
        // DEFAULT_REFRESH_INTERVAL, 2 minutes, not the 10-minute margin.
        long c = ConfigurationCache.getInstance().getServerTimeMillis();
        long x = expirationTime * 1000L - c;
        long x2 = x / 60000L;
        if (x <= DEFAULT_REFRESH_INTERVAL) {
            AppLog.info(tag, "Expiration time less than min expiration time! Something went wrong. Diff in minutes " + x2 + ", exp time " + expirationTime);
            // The new RuntimeException is created only so that the logged error carries a stack
            // trace.
            AppUtils.logError("Wrong session expiration time! Session expTime : " +
                            x2 + " minutes (exp time: " + expirationTime + ", diff: " + x + ", current time: " + c + ") " +
                            "Configuration downloaded: " + (ConfigurationCache.getInstance().getConfiguration() != null),
                    new RuntimeException());
            return false;
        }

        return true;
    }

    // ~ Private methods
    // ===============================================================================================================
    private boolean isRefreshNeeded(long timeForExpirationInMinutes, long currentTime) {
        // if the session stays valid longer than MIN_EXPIRATION_MARGIN, do nothing
        if (exceedsMargin(timeForExpirationInMinutes, currentTime, MIN_EXPIRATION_MARGIN)) {
            // exceedsMargin subtracts currentTime from the first argument, which startTimer fills
            // with the absolute expiry in milliseconds, so this branch means more than 10 minutes
            // remain.
            AppLog.verbose(tag, "session will be valid for at least next 10 minutes");
            return false;
        } else {
            AppLog.verbose(tag, "it's time for refresh session!");
            // The refresh is requested as a side effect. Returning true tells startTimer to skip
            // scheduling.
            AuthManager.getInstance().refreshSession(this);
            return true;
        }
    }

    public Timer getTimer() {
        return timer;
    }

    /**
     * Timer.cancel drops the pending runs, but a check already posted to mainHandler still
     * executes. Nulling the field makes getTimer report null.
     */
    public void stopTimer() {
        AppLog.verbose(tag, "Stop session timer task");
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    // ~ Callback
    // ===============================================================================================================
    @Override
    public void execute() {
        // check the time for session expiration
        long time = AuthManager.getInstance().getSessionExpireTime() * 1000L;
        // Reads the expiry AuthManager holds now rather than the value startTimer was given, so
        // each check follows any update made in between.
        long currentTime = ConfigurationCache.getInstance().getServerTimeMillis();

        long timeForExpiration = time - currentTime;
        long timeForExpirationInMinutes = timeForExpiration / 60000L;
        AppLog.verbose(tag, "Session refresh timer task execute!");
        AppLog.verbose(tag, "current time: " + currentTime + " " + new Date(currentTime));
        AppLog.verbose(tag, "expiration time: " + time + " " + new Date(time));
        AppLog.verbose(tag, "session will expire in " + timeForExpirationInMinutes + " minutes, max time before session expiration is 10 minutes");

        // no more than MIN_EXPIRATION_MARGIN left
        if (timeForExpiration <= MIN_EXPIRATION_MARGIN) {
            if(retryCount < 3) {
                AppLog.verbose(tag, "it's time for refresh session!");
                AuthManager.getInstance().refreshSession(this);
            } else {
                AppLog.wtf(tag, "too many retries :(");
                // After three counted failures this reports error -1 with null data, which again
                // stops the timer and increments retryCount.
                onError(-1, null);
            }
        }
    }

    @Override
    public void onRefreshSuccess(AuthParser.Session session) {
        // Stopping here is followed by startTimer, which schedules afresh or, if the new key
        // expires within 10 minutes, requests yet another refresh.
        stopTimer();
        startTimer(session.getKeyExpirationTime());
        long time = AuthManager.getInstance().getSessionExpireTime() * 1000L;
        AppLog.verbose(tag, "refreshSession success. New expiration time: " + session.getKeyExpirationTime() + " " + new Date(time));
    }

    @Override
    public void onError(int errorCode, Object data) {
        AppLog.info(tag, "refreshSession fail, error code: " + errorCode);
        // Every failure ends the schedule; checks resume only when something calls startTimer
        // again.
        stopTimer();
        // Quiet relogin is attempted only when there is a network connection and the session is
        // expired or has no key.
        if (NetworkUtils.isConnected() && (AuthManager.getInstance().isSessionExpired() || AuthManager.getInstance().getSessionKey() == null)) {
            // reloginDone is never cleared in this class, so the auto-login and the dialog happen
            // at most once for the lifetime of the instance.
            if (!reloginDone) {
                reloginDone = true;
                relogin();
                showSessionErrorDialog(data);
            } else {
                AppLog.info(tag, "Quiet relogin on refresh session fail not performed due to the limitation");
            }
        }
        // Incremented on every failure, including the ones execute reports itself.
        retryCount++;
    }

    // ~ Helpers
    // ===============================================================================================================

    /**
     * Creates task for refresh the session
     *
     * @param callback callback
     * @return timer task
     */
    private TimerTask createRefreshTask(final Callback callback) {
        // TimerTask.run executes on the Timer's own thread. Posting through the main-looper
        // handler moves execute(), and with it every AuthManager call, onto the UI thread.
        return new TimerTask() {
            @Override
            public void run() {
                if (mainHandler != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.execute();
                        }
                    });
                }
            }
        };
    }

    private void relogin() {
        // Skipped when no MainActivity instance exists, because auto-login needs it as the
        // context.
        if (MainActivity.getInstance() != null) {
            AutoLogin.autoLogin(MainActivity.getInstance(), new AuthManager.AuthCallback() {
                @Override
                public void onSuccess() {

                }

                @Override
                public void onError(int code, Object data) {
                    // A failed relogin is only logged, tagged with the authentication API
                    // description.
                    AppUtils.logErrorWithTag("Auth fail on relogin after session expiration, code " + code, new Exception(), ApiResolver.ApiType.AUTHENTICATION_API.getDescription());
                }
            });
        }
    }


    private void showSessionErrorDialog(Object data){
        // Any Throwable raised while showing the dialog is printed and dropped, so the failure
        // handling in onError still completes. No dialog is shown when there is no current
        // activity.
        try {
            android.support.v4.app.FragmentActivity activity = AppUtils.getCurrentActivity();
            if (activity != null) {
                AppUtils.showFeedbackDialog(activity,
                        3,
                        CpGoProcess.getInstance().getString(R.string.server_error),
                        "sessionErrorDialog",
                        this);
            }
        }catch(Throwable e){
            e.printStackTrace();
        }
    }

    /**
     * Checks if first argument is greater then second for given margin
     *
     * @param first        first argument
     * @param second       second argument
     * @param marginMillis margin length
     * @return true if the first argument exceeds margin
     */
    public boolean exceedsMargin(long first, long second, long marginMillis) {
        // The comparison is strict. Example: expiry = now + 600,000 gives 600,000 > 600,000, which
        // is false, so a refresh starts. At now + 600,001 it is true.
        return first - second > marginMillis;
    }

    /**
     * The instance is created eagerly, when this holder class is initialised.
     */
    private static class SessionHolder {
        private static SessionTimer instance = new SessionTimer();
    }
}
