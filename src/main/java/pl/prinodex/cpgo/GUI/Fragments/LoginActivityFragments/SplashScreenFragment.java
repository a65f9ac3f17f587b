/*
 * Runs the first login screen: creating the view queues a configuration request with this fragment
 * as listener. When the configuration arrives, its reporting settings reconfigure the tracker.
 * Then the app either shows a force-update dialog, when its version is below the configured
 * minimum, or waits a second on a background thread and checks the session. A stored session
 * reports success straight away, stored credentials start a LOGIN request with this fragment as
 * AuthCallback, and otherwise the activity is told to move on. Results go to LoginActivity through
 * onFragmentEvent, and login errors also log and may show an error dialog.
 */
package pl.prinodex.cpgo.GUI.Fragments.LoginActivityFragments;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import pl.prinodex.cpgo.Common.AppLog;
import pl.prinodex.cpgo.Common.AppContext;
import pl.prinodex.cpgo.GUI.Activities.LoginActivity;
import pl.prinodex.cpgo.GUI.CustomViews.ToastHelper;
import pl.prinodex.cpgo.GUI.Components.NotificationDialog;
import pl.prinodex.cpgo.General.CpGoProcess;
import pl.prinodex.cpgo.Media.Configuration;
import pl.prinodex.cpgo.R;
import pl.prinodex.cpgo.Session.Management.AuthManager;
import pl.prinodex.cpgo.Utils.Errors.ApiResolver;
import pl.prinodex.cpgo.Utils.Errors.RpcException;
import pl.prinodex.cpgo.Utils.Network.NetworkUtils;
import pl.prinodex.cpgo.Utils.AppUtils;
import pl.prinodex.cpgo.Utils.helpers.FeedbackUtils;
import pl.prinodex.cpgo.Common.AppConfig;
import pl.prinodex.cpgo.request.AuthRequest;
import pl.prinodex.cpgo.request.RequestQueue;
import pl.prinodex.cpgo.request.RequestTask;
import pl.prinodex.cpgo.Session.Management.ConfigurationCache;

public class SplashScreenFragment extends Fragment implements ConfigurationCache.Listener, AuthManager.AuthCallback {

    private final String logTag = getClass().getSimpleName();

    /**
     * Pause between the configuration arriving and the session check.
     */
    private static final long SPLASH_DELAY_MS = 1000L;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppLog.verbose(logTag, "onCreateView");
        View view = inflater.inflate(R.layout.fragment_splash_screen, container, false);

        // A new configuration request is queued each time the view is created.
        RequestTask requestTask = new RequestTask(RequestTask.RequestType.GET_CONFIGURATION
                , new AuthRequest.Builder()
                .setConfig((ConfigurationCache.Listener) this)
                .build()
        );

        RequestQueue.getInstance().enqueue(requestTask);
        RequestQueue.getInstance().processNext();

        return view;
    }

    @Override
    public void onConfigurationLoaded(Configuration configuration) {
        final Activity activity = getActivity();

        // Only the first prism tag and the first view entry are used. Each step is skipped when
        // its part of the reporting section is absent or empty.
        if(configuration != null) {
            if(configuration.reporting != null){
                if(configuration.reporting.prism != null){
                    if(configuration.reporting.prism.prismTags != null && configuration.reporting.prism.prismTags.size() > 0) {
                        String tag = configuration.reporting.prism.prismTags.get(0);
                        String audiencename = configuration.reporting.prism.prismId;
                        CpGoProcess.getInstance().restartTracker(tag, audiencename);
                    }
                }
                if(configuration.reporting.views != null){
                    if(configuration.reporting.views.viewType != null && configuration.reporting.views.viewList != null
                            && configuration.reporting.views.viewList.size() > 0){
                        CpGoProcess.getInstance().configureAudience(configuration.reporting.views.viewType, configuration.reporting.views.viewList.get(0));
                    }
                }
                // The dispatch interval is set whenever a reporting section exists, whether or not
                // the tracker was restarted above.
                CpGoProcess.getInstance().getTracker().setDispatchInterval(1L);
            }
        }

        if(isUpdateRequired(configuration)) {
            showForceUpdateDialog();
        }
        else if (activity != null) {
            // The sleep runs off the UI thread so the screen stays responsive. The activity is
            // checked again afterwards because the fragment may have detached meanwhile.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(SPLASH_DELAY_MS);
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    AppLog.verbose(logTag, "Configuration loaded");
                                    checkSessionOrAutoLogin();
                                }
                            });
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }

    private boolean isUpdateRequired(Configuration configuration) {
        // VERSION_NAME must parse as a whole number. For example, "42" against a configured
        // version of 43 returns true and logs the pair, while 43 or more returns false.
        final int appVersion = Integer.parseInt(AppConfig.VERSION_NAME);
        final int minAppVersion = configuration.version;
        if (appVersion >= minAppVersion) {
            return false;
        } else {
            logForceUpdate(appVersion, minAppVersion);
            return true;
        }
    }

    private static void logForceUpdate(final int appVersion, final int minAppVersion) {
        try {
            // The log goes through the error path with a marker exception. Any failure while
            // logging is printed and swallowed.
            AppUtils.logError("Force update for app version: " + appVersion + ", gm min required version: " + minAppVersion, new Exception("FORCE_UPDATE_INFO_LOG"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showForceUpdateDialog() {
        final String msg = CpGoProcess.getStringResource(R.string.feedback_error_version_too_old);
        // The click opens the URL from a string resource with ACTION_VIEW. A failure, such as no
        // app able to handle it, is ignored and the dialog stays.
        final View.OnClickListener poll = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(CpGoProcess.getStringResource(R.string.app_google_play_url)));
                    startActivity(browserIntent);
                } catch (Exception e) {
                    // ignore
                }
            }
        };
        AppUtils.showFeedbackDialog( getActivity(), 6, msg, "forceUpdate", poll);
    }

    @Override
    public void onConfigurationError(RpcException e) {
        AppLog.info(logTag, "Configuration load failed");
        final Activity activity = getActivity();
        // The dialog is shown only when the activity is alive, the fragment is added and no
        // NotificationDialog is already showing, which avoids stacking dialogs. This fragment is
        // passed in as the dialog's listener.
        if (activity != null && !activity.isFinishing() && isAdded() && !NotificationDialog.isShowing) {
            AppUtils.showFeedbackDialog((FragmentActivity) activity, 5, CpGoProcess.getInstance().getString(R.string.splash_screen_configuration_error), "SplashNotificationDialog", this);
        }
    }

    /**
     * Chooses between a stored session, stored credentials and the manual login path.
     */
    private void checkSessionOrAutoLogin(){

        if(AuthManager.getInstance().hasSessionData()) {
            AppLog.verbose(logTag, "Has valid session in memory");
            // Here the return value of restoreLogin is not used. The login is restored so that
            // getLogin in onSuccess has a value.
            AuthManager.getInstance().restoreLogin();
            AuthManager.getInstance().setAuthResult(AuthManager.getInstance().loadSessionData());
            onSuccess();
        } else {
            AppLog.verbose(logTag, "Attempt to autologin user from shared preferences");
            // True means stored credentials were found. The queued request sets no login or
            // password of its own.
            if (AuthManager.getInstance().restoreLogin()) {
                RequestTask requestTask = new RequestTask(RequestTask.RequestType.LOGIN
                        , new AuthRequest.Builder()
                        .setListener((AuthManager.AuthCallback) this)
                        .build()
                );

                RequestQueue.getInstance().enqueue(requestTask);
                RequestQueue.getInstance().processNext();
            } else {
                AppLog.verbose(logTag, "User autologin fail: no credentials in shared preferences");
                if(getActivity() != null) {
                    ((LoginActivity) getActivity()).onFragmentEvent(10, 25, null);
                }
            }
        }

    }

    /**
     * Reached both from the LOGIN request and directly from the session check. The guards skip all
     * work once the activity is finishing or the fragment is no longer added.
     */
    @Override
    public void onSuccess() {
        final Activity activity = getActivity();
        if (activity != null && !activity.isFinishing() && isAdded()) {

            AuthManager.getInstance().recordLogin(AuthManager.getInstance().getLogin());

            AppLog.verbose(logTag, "User autologin success");
            AppContext.getInstance().getSessionManager().onLoginSuccess();
            ToastHelper.showLong( getString(R.string.login_success_toast), activity);
            ((LoginActivity) activity).onFragmentEvent(10, 24, null);
            CpGoProcess.getInstance().trackEvent("Interfejs/Login", null);
        }
    }

    @Override
    public void onError(int errorCode, Object result) {
        final FragmentActivity activity = getActivity();
        if (activity != null && isAdded()) {
            String mainAlias = null;
            String lastAlias = null;
            String errorMessage = null;
            // A String[] result is read as main alias, last alias and message, in that order, so
            // it needs at least three elements.
            if(result != null && result instanceof String[]){
                String[] error = (String[])result;
                mainAlias = error[0];
                lastAlias = error[1];
                errorMessage = error[2];
            }
            AppLog.info(logTag, "User autologin fail: " + Integer.toString(errorCode));
            // Code -6 only shows a retry toast, and 12017 sends its own event. Every other code
            // sends the fallback event, shows the error dialog and logs.
            if(errorCode == -6) {
                AppUtils.showRetryToast((Activity) activity);
            } else if(errorCode == 12017) {
                ((LoginActivity) activity).onFragmentEvent(10, 26, Integer.valueOf(errorCode));
            } else {
                ((LoginActivity) activity).onFragmentEvent(10, 25, Integer.valueOf(errorCode));
                // Built from the unpacked fields, and used for the email dialog only when the
                // result is not an RpcException.
                RpcException rpcResult = new RpcException(ApiResolver.ApiErrorCode.AUTH_LOGIN_EXCEPTION, errorCode, mainAlias, "login", errorMessage, lastAlias, null);

                String message = activity.getString(R.string.login_message_login_error);
                // The most recently added fragment serves as the dialog callback only if it
                // implements AuthCallback. Otherwise no dialog is shown.
                List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
                AuthManager.AuthCallback callback = null;
                if (!fragments.isEmpty() && (fragments.get(fragments.size() - 1) != null) && (fragments.get(fragments.size() - 1) instanceof AuthManager.AuthCallback)) {
                    callback = (AuthManager.AuthCallback) fragments.get(fragments.size() - 1);
                }
                if (callback != null) {
                    if (result != null && result instanceof RpcException) {
                        AppUtils.showErrorEmailDialogWithAction(activity, message, callback, new FeedbackUtils.ErrorEmailListener((RpcException)result, null));
                    } else {
                        AppUtils.showErrorEmailDialogWithAction(activity, message, callback, new FeedbackUtils.ErrorEmailListener(rpcResult, null));
                    }
                }

                // Same server-code suffix rule as on the rules screen: an RpcException code name
                // overrides a String result.
                String serverCode = "";
                if(result != null && result instanceof String){
                    serverCode = "\n" + result;
                }
                if(result != null && result instanceof RpcException && ((RpcException)result).getServerCodeName()!= null){
                    serverCode = "\n" + ((RpcException)result).getServerCodeName();
                }
                String errorString = activity.getString(R.string.login_message_login_error) + serverCode;
                String networkStatus = ", NETWORK STATUS " + Integer.toString(NetworkUtils.getConnectionType());
                AppUtils.logErrorWithTag("LOGIN METHOD login ERROR: " + errorString + networkStatus, new Exception(), ApiResolver.ApiType.AUTHENTICATION_API.getDescription());
            }
        }
    }


}
