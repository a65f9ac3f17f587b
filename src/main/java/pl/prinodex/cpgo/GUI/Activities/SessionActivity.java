/*
 * Base class for activities that need a login session. onCreate sends the user to LoginActivity
 * when no configuration is cached, MainActivity is not running, and neither offline nor kid mode
 * is on. onRestart starts an auto-login when the session has expired or has no key, and sets
 * skipSessionCheck so the next onResume skips restoreSession. Otherwise onResume restarts the
 * session timer, and onPause stops it. The AuthCallback methods report the auto-login outcome, and
 * onActivityResult handles a player that finished with an error.
 */
package pl.prinodex.cpgo.GUI.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import pl.prinodex.cpgo.Common.AppLog;
import pl.prinodex.cpgo.GUI.CustomViews.ToastHelper;
import pl.prinodex.cpgo.General.CpGoProcess;
import pl.prinodex.cpgo.General.SessionTimer;
import pl.prinodex.cpgo.R;
import pl.prinodex.cpgo.Session.Management.AuthManager;
import pl.prinodex.cpgo.Session.Management.AutoLogin;
import pl.prinodex.cpgo.Session.Management.ConfigurationCache;
import pl.prinodex.cpgo.Utils.AppUtils;
import pl.prinodex.cpgo.Utils.Errors.ApiResolver;
import pl.prinodex.cpgo.Utils.Errors.RpcException;
import pl.prinodex.cpgo.Utils.Network.NetworkUtils;

/**
 * Activity to be extended by all activities with login session awareness. Provides mechanism for session
 * restoration and verification.
 */
public abstract class SessionActivity extends FragmentActivity implements AuthManager.AuthCallback {
    private static final String RELOGIN_TAG = "ReloginFragmentActivity";
    private static final String LOGIN_DIALOG_TAG = "LoginNotificationDialog";
    /**
     * Set in onRestart, read and cleared in the onResume that follows. Android calls onRestart,
     * onStart, onResume in that order, so one resume is skipped.
     */
    private boolean skipSessionCheck = false;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // finish only schedules closing, so a subclass's onCreate still runs on after this
        // returns.
        redirectToLoginIfNeeded();
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // Auto-login is skipped when there is no AuthManager or the app is in offline mode.
        if (AuthManager.getInstance() != null && !CpGoProcess.getInstance().isOfflineMode()) {
            if (AuthManager.getInstance().isSessionExpired() || AuthManager.getInstance().getSessionKey() == null) {
                skipSessionCheck = true;
                AutoLogin.autoLogin(this, this);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppLog.verbose(RELOGIN_TAG, "Base activity pause");
        // The timer is stopped on every pause, and restoreSession starts it again on resume if it
        // is gone.
        SessionTimer.getInstance().stopTimer();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppLog.verbose(RELOGIN_TAG, "Base activity resume");

        if (!skipSessionCheck) {
            restoreSession();
        }

        // Reset so that only the resume right after an auto-login is skipped.
        skipSessionCheck = false;
    }

    @Override
    public void onSuccess() {
        // Any exception while showing the toast is caught and dropped.
        try {
            ToastHelper.showLong(getString(R.string.login_success_toast), this);
        } catch (Exception e) {
        }
    }

    @Override
    public void onError(int errorCode, Object details) {

        try {
            // 12016: access blocked
            if (errorCode != 12016) {
                // For all codes except access blocked, a toast is shown first, then a log entry is
                // built.
                ToastHelper.showLong(getString(R.string.login_message_login_error), this);
                String details2 = "";
                // A String detail is added on a new line, and an RpcException adds its request,
                // response, server code name and detail. Other types add nothing. Example: details
                // "timeout" gives the login error text, a newline, then "timeout".
                if (details != null && details instanceof String) {
                    details2 = "\n" + details;
                } else if (details != null && details instanceof RpcException) {
                    details2 = "\nREQUEST: " + ((RpcException) details).getRequestText() + ", RESPONSE: " +
                            ((RpcException) details).getResponseText() + ", GM_CODE_STR: " + ((RpcException) details)
                            .getServerCodeName() + ", MESSAGE: " + ((RpcException) details).getDetail();
                }
                details2 = getString(R.string.login_message_login_error) + details2;
                // The log carries the current connection type and a new Exception for the stack
                // trace, and is tagged with the authentication API description.
                AppUtils.logErrorWithTag("LOGIN METHOD: " +
                        "AUTOLOGIN " + " " + "ERROR: " + details2 + ", NETWORK STATUS " + Integer.toString(NetworkUtils.getConnectionType()), new Exception(), ApiResolver.ApiType.AUTHENTICATION_API.getDescription
                        ());
            } else {
                // A blocked account gets a feedback dialog instead of the error toast and log.
                AppUtils.showFeedbackDialog(this, 3, getString(R.string.login_message_access_blocked), LOGIN_DIALOG_TAG, this);
            }
        } catch (Exception e) {
        }
    }

    private void restoreSession() {
        AppLog.verbose(RELOGIN_TAG, "Handle session state on resume");
        // restart the session timer if the configuration is present but the timer is gone
        if (ConfigurationCache.getInstance().getConfiguration() != null && SessionTimer.getInstance().getTimer() == null) {
            AppLog.verbose(RELOGIN_TAG, "restart session timer");
            SessionTimer.getInstance().startWithConfig();
        }
    }

    private void redirectToLoginIfNeeded() {
        // Redirection needs all four conditions, so kid mode or offline mode can open screens
        // without a cached configuration.
        if (ConfigurationCache.getInstance().getConfiguration() == null && MainActivity.getInstance() == null && !CpGoProcess.getInstance().isOfflineMode() && !CpGoProcess.getInstance().isKidModeEnabled()) {
            AppLog.verbose(RELOGIN_TAG, "App restart required!");
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // player activity finished with an error
        if (requestCode == 9 && resultCode == -9) {
            // Offline mode shows the license error. Online with a connection shows the player
            // error, and with no connection the no-internet dialog is shown.
            if (CpGoProcess.getInstance().isOfflineMode()) {
                AppUtils.showErrorDialog(this, 3, getString(R.string.player_invalid_license_error), getClass().getName());
            } else if (pl.prinodex.cpgo.Utils.Network.NetworkUtils.isConnected()) {
                StringBuilder errorStringBuilder = new StringBuilder(getString(R.string.player_state_error_dialog_text));
                // An ERROR extra of 0 counts as absent. Example: ERROR 5 gives the error text
                // followed by " (5)".
                if (data != null && data.getIntExtra("ERROR",0) != 0) {
                    errorStringBuilder.append(" (");
                    errorStringBuilder.append(data.getIntExtra("ERROR",0));
                    errorStringBuilder.append(")");
                }
                AppUtils.showErrorDialog(this, 3, errorStringBuilder.toString(), getClass().getName());

            } else {
                AppUtils.showLoadingDialog(SessionActivity.this, "NoInternetDialog");
            }
        }
    }
}
