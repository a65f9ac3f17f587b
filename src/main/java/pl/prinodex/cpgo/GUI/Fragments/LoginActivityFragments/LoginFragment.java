/*
 * Shows a login form inside a container view and sends the entered credentials as a LOGIN request
 * through the shared request queue. The fragment is itself the AuthManager callback for that
 * request. onSuccess records and saves the session and then signals the hosting LoginActivity;
 * onError maps server codes to dialogs, a retry toast, an activity event or a rules-loading step.
 * Each callback checks that an activity is attached and then posts its UI work to the UI thread.
 * On a configuration change the form is rebuilt in place, and typed text is carried over through
 * savedEmail and savedPassword.
 */
package pl.prinodex.cpgo.GUI.Fragments.LoginActivityFragments;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import pl.prinodex.cpgo.Common.AppContext;
import pl.prinodex.cpgo.Common.AppLog;
import pl.prinodex.cpgo.GUI.Activities.LoginActivity;
import pl.prinodex.cpgo.GUI.CustomViews.LoadingDialog;
import pl.prinodex.cpgo.GUI.CustomViews.ToastHelper;
import pl.prinodex.cpgo.General.CpGoProcess;
import pl.prinodex.cpgo.R;
import pl.prinodex.cpgo.Session.Management.AuthManager;
import pl.prinodex.cpgo.Session.Management.ConfigurationCache;
import pl.prinodex.cpgo.request.AuthRequest;
import pl.prinodex.cpgo.request.RequestQueue;
import pl.prinodex.cpgo.request.RequestTask;
import pl.prinodex.cpgo.Utils.Errors.ApiResolver;
import pl.prinodex.cpgo.Utils.Errors.RpcException;
import pl.prinodex.cpgo.Utils.Network.NetworkUtils;
import pl.prinodex.cpgo.Utils.AppUtils;
import pl.prinodex.cpgo.Utils.helpers.CustomTabsUtils;
import pl.prinodex.cpgo.Utils.helpers.FeedbackUtils;
import pl.prinodex.cpgo.Utils.helpers.LoadingWheelHelper;
import pl.prinodex.cpgo.Utils.helpers.ScreenUtils;
import pl.prinodex.cpgo.Utils.helpers.SharedPreferencesUtils;
import pl.prinodex.cpgo.Utils.helpers.TextSpanUtils;

public class LoginFragment extends Fragment implements AuthManager.AuthCallback {
    public final static String loginTag = "login";
    private final String className = this.getClass().getSimpleName();
    private static final String NOTIFICATION_TAG = "LoginNotificationDialog";

    /**
     * Delegates to onLoginClicked, the same path that the Enter key on the password field takes.
     */
    private View.OnClickListener loginClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            onLoginClicked(v);
        }
    };

    private View.OnClickListener linkClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // getString needs an attached fragment, so clicks arriving after detach are dropped.
            if (!isAdded()) return;
            String url = null;
            try {
                if (v.equals(registerLink)) {
                    url = getString(R.string.login_register_link);
                } else if (v.equals(forgotPasswordLink)) {
                    url = getString(R.string.settings_pin_forgotten_link);
                } else if (v.equals(moreInfoLink)) {
                    url = getString(R.string.login_more_link);
                }
                // Each of the three links resolves to its own string resource and opens through
                // CustomTabsUtils.
                CustomTabsUtils.openUrl(getActivity(), url);
            } catch (ActivityNotFoundException e) {
                // If no app can open the link, the URL is copied to the clipboard and a toast is
                // shown, so the user can paste it elsewhere.
                if (null != url && getActivity() != null) {
                    ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(getActivity().CLIPBOARD_SERVICE);
                    clipboard.setPrimaryClip(ClipData.newPlainText(getString(R.string.login_no_browser_label), url));
                    ToastHelper.showLong(getString(R.string.login_no_browser_text), getActivity());
                }
            }
        }
    };

    /**
     * These are reassigned by bindViews on every rebuild, so they always point at the layout
     * currently shown.
     */
    private EditText emailField, passwordField;
    private TextView registerLink, forgotPasswordLink, moreInfoLink;
    private LoadingDialog loadingDialog;
    private ImageView logoImage;
    /**
     * Set in onCreateView and passed to the feedback and error dialogs as their target.
     */
    private LoginFragment currentFragment;

    /**
     * Filled by LoginFragment_ViewBinding, so it must not be private and must be rebound after
     * each layout swap.
     */
    @BindView(R.id.login_button) Button mLoginButton;
    /**
     * Holds the field text across rebuilds. Empty means "nothing typed", which lets bindViews fall
     * back to the stored login.
     */
    private String savedEmail = "", savedPassword = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The outer container is inflated against the parent; the login layout is added into it.
        // onConfigurationChanged clears and refills that container.
        View view = inflater.inflate(R.layout.fragment_container, container, false);
        View subView = inflater.inflate(R.layout.fragment_login, null);
        ViewGroup view1 = (ViewGroup) view;
        view1.addView(subView);
        currentFragment = this;

        CpGoProcess.getInstance().sendPageView();

        // Order matters: the ButterKnife bind sets mLoginButton before bindListeners uses it, and
        // bindViews must set the fields before restoreCredentials checks them for null.
        ButterKnife.bind(this, subView);
        bindViews(subView);
        bindListeners();
        // Runs after bindViews, so stored credentials overwrite whatever bindViews put in the
        // fields.
        restoreCredentials();
        return view;

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The text is read before the old views are removed. Otherwise the new layout would show
        // only the stored login and an empty password.
        savedEmail = emailField.getText().toString();
        savedPassword = passwordField.getText().toString();
        View subView = getActivity().getLayoutInflater().inflate(R.layout.fragment_login, null);
        // getView() is the container returned by onCreateView, so only the inner login layout is
        // replaced.
        ViewGroup viewGroup = ((ViewGroup)getView());
        viewGroup.removeAllViews();
        viewGroup.addView(subView);
        // The old button was removed with its layout, so the binding and listeners must be
        // attached to the new views.
        ButterKnife.bind(this, subView);
        bindViews(subView);
        bindListeners();
    }

    private void bindViews(View subView) {
        emailField = (EditText) subView.findViewById(R.id.login_email_edittext);
        passwordField = (EditText) subView.findViewById(R.id.login_password_edittext);
        registerLink = (TextView) subView.findViewById(R.id.login_register_link);
        forgotPasswordLink = (TextView) subView.findViewById(R.id.login_forgot_password_link);
        moreInfoLink = (TextView) subView.findViewById(R.id.login_more_info);
        logoImage = (ImageView) subView.findViewById(R.id.login_cp_logo);

        // Resets the font and reapplies masking, so the password uses the default typeface while
        // staying hidden.
        passwordField.setTypeface(Typeface.DEFAULT);
        passwordField.setTransformationMethod(new PasswordTransformationMethod());

        // Text carried over from a rebuild takes priority over the login stored under
        // "user_login". The password is filled only from savedPassword.
        if (!savedEmail.isEmpty()) {
            emailField.setText(savedEmail);
        } else {
            String saved_login = SharedPreferencesUtils.getString("user_login", null);
            if (saved_login != null) {
                emailField.setText(saved_login);
            }
        }

        if (!savedPassword.isEmpty()) {
            passwordField.setText(savedPassword);
        }

        emailField.requestFocus();
        // The loading dialog is created once and kept across rebuilds. It cannot be cancelled by
        // the user and has a dismiss delay of 0.
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog();
            loadingDialog.setCancelable(false);
            loadingDialog.setDismissDelay(0);
        }
    }

    private void restoreCredentials() {
        String saved_login = SharedPreferencesUtils.getString("user_login", null);
        String saved_password = SharedPreferencesUtils.getString("user_pwd", null);

        // Applies only when a login is stored and the fields are bound. A stored password without
        // a stored login is ignored.
        if (saved_login != null && emailField != null && passwordField != null) {
            savedEmail = saved_login;
            savedPassword = saved_password;
            emailField.setText(savedEmail);

            if (saved_password != null) {
                passwordField.setText(savedPassword);
            }
        }
    }

    private void bindListeners() {
        mLoginButton.setOnClickListener(loginClickListener);
        registerLink.setOnClickListener(linkClickListener);
        forgotPasswordLink.setOnClickListener(linkClickListener);
        moreInfoLink.setOnClickListener(linkClickListener);
        passwordField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Reacts only to ACTION_DOWN, so one Enter press starts one login. Returning false
                // lets the key event continue to other handlers.
                if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
                    onLoginClicked(v);
                }
                return false;
            }
        });
    }

    private void onLoginClicked(View v) {
        String login = emailField.getText().toString();
        String password = passwordField.getText().toString();

        ScreenUtils.hideKeyboard(v);

        // Only empty strings are rejected; input made only of spaces is sent as it is.
        if (login.isEmpty() || password.isEmpty()) {
            String message = getString(R.string.login_message_bad_credentials_error);
            AppUtils.showErrorDialog(getActivity(), 3, message, NOTIFICATION_TAG);
        } else {
            // The loading wheel is shown before the request is queued. The success, error and
            // rules paths later hide or dismiss it.
            showLoadingDialog();
            login(login, password);
        }
    }

    public void showLoadingDialog() {
        LoadingWheelHelper.getInstance().showLoadingWheel(loadingDialog, getActivity());
    }

    private void login (String login, String passwd) {
        RequestTask request = new RequestTask(RequestTask.RequestType.LOGIN, new AuthRequest.Builder()
                .setListener(this)
                .setLogin(login)
                .setPassword(passwd)
                .build());

        // processNext is called right after enqueue, so the request starts at once instead of
        // waiting for other queue activity.
        RequestQueue.getInstance().enqueue(request);
        RequestQueue.getInstance().processNext();
    }

    @Override
    public void onSuccess() {
        // Nothing happens if the fragment is detached; otherwise the work runs on the UI thread.
        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Order: record the login, hide the wheel, show a toast, persist credentials
                    // and session data, notify the login observer, and then send the completion
                    // event to LoginActivity.
                    AuthManager.getInstance().recordLogin(AuthManager.getInstance().getLogin());
                    LoadingWheelHelper.getInstance().hideLoadingWheel(loadingDialog, getActivity());
                    ToastHelper.showLong(CpGoProcess.getInstance().getString(R.string.login_success_toast), getActivity());
                    AuthManager.getInstance().saveCredentials();
                    AuthManager.getInstance().saveSessionData(AuthManager.getInstance().getAuthResult());
                    AppContext.getInstance().getLoginObserver().onUserLoggedIn();
                    ((LoginActivity) getActivity()).onFragmentEvent(11, 2, null);
                }
            });
        }
    }

    @Override
    public void onError(final int code, final Object message) {
        FragmentActivity activity = getActivity();
        // The code is logged even when no activity is attached and nothing else happens.
        AppLog.info(className, "onAuthFail: " + Integer.toString(code));
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // Only code -6 sets this. In that case a retry toast is shown and the loading
                    // dialog is not dismissed here.
                    boolean shouldShowErrorToast = false;

                    switch (code) {

                        case -6:
                            shouldShowErrorToast = true;
                            break;

                        case 13401:
                            String message1 = getString(R.string.login_message_bad_credentials_error);
                            AppUtils.showFeedbackDialog(getActivity(), 3, message1, NOTIFICATION_TAG, currentFragment);
                            break;

                        case 12016:
                            String message2 = getString(R.string.login_message_access_blocked);
                            AppUtils.showFeedbackDialog(getActivity(), 3, message2, NOTIFICATION_TAG, currentFragment);
                            break;

                        case 12017:
                            ((LoginActivity) getActivity()).onFragmentEvent(11, 16, null);
                            break;

                        // Credentials and session data are saved as on success, but the flow
                        // continues by loading rules through cancelLogin instead of finishing.
                        case 13431:
                            AuthManager.getInstance().saveCredentials();
                            AuthManager.getInstance().saveSessionData(AuthManager.getInstance().getAuthResult());
                            cancelLogin();
                            break;

                        case 13432:
                            String message3 = getString(R.string.login_message_device_limit_exceeded);
                            AppUtils.showFeedbackDialog(getActivity(), 3, message3, NOTIFICATION_TAG, currentFragment);
                            break;

                        case 12010:
                            // first configured help number, or the default one
                            String phoneHelp = null;
                            // Uses the first configured mobile number. If the list is null or
                            // empty, or its first entry is null, it falls back to the help number
                            // from resources.
                            if (ConfigurationCache.getInstance().getContactMobilePhones() != null
                                    && ConfigurationCache.getInstance().getContactMobilePhones().size() >= 1) {
                                phoneHelp = ConfigurationCache.getInstance().getContactMobilePhones().get(0);
                            }
                            if (phoneHelp == null) {
                                phoneHelp = getString(R.string.settings_help_mobile_number_1);
                            }
                            // The message joins two link spans with a space. The first builds its
                            // link from a URL resource, the second from the chosen phone number.
                            CharSequence message5 = TextUtils.concat(TextSpanUtils.createLinkSpan(getActivity(),
                                            getString(R.string.login_message_access_forbidden),
                                            getString(R.string.login_message_access_forbidden_2),
                                            getString(R.string.settings_help_log_to_icok_url),
                                            1),
                                    " ",
                                    TextSpanUtils.createLinkSpan(getActivity(),
                                            "",
                                            getString(R.string.login_message_access_forbidden_4),
                                            getString(R.string.login_message_access_forbidden_3),
                                            phoneHelp,
                                            4));
                            AppUtils.showFeedbackDialog(getActivity(), 3, message5, NOTIFICATION_TAG, currentFragment);
                            break;

                        // Any other code is logged and reported through the error-email dialog.
                        default:
                            onAuthUserFail(code, message);
                            break;

                    }

                    // Exceptions raised while showing the toast or dismissing the dialog are
                    // caught and printed, so they do not propagate out of this UI-thread task.
                    try {
                        if (shouldShowErrorToast) {
                            AppUtils.showRetryToast(getActivity());
                        } else {
                            if (loadingDialog != null) {
                                loadingDialog.dismissAllowingStateLoss();
                            }
                        }
                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }

                }
            });
        }
    }

    /**
     * Builds diagnostic text that includes the network connection type. When m is an RpcException,
     * its request and response text are added and the exception is reused; otherwise a new
     * RpcException with AUTH_LOGIN_EXCEPTION is created. That exception is both logged and
     * attached to the email listener.
     */
    private void onAuthUserFail(int code, Object m) {
        CharSequence message = CpGoProcess.getStringResource(R.string.login_message_login_error);
        String extraInfo;
        RpcException exception;
        if (m instanceof RpcException) {
            extraInfo = "LOGIN METHOD: login, ERROR: " + message.toString() + ", NETWORK STATUS: " + Integer.toString(NetworkUtils.getConnectionType())
                    + ", REQUEST: " + ((RpcException) m).getRequestText() + ", RESPONSE: " + ((RpcException) m).getResponseText();
            exception = (RpcException) m;
        } else {
            extraInfo = "LOGIN METHOD: login, ERROR: " + message.toString() + ", NETWORK STATUS: " + Integer.toString(NetworkUtils.getConnectionType());
            exception = new RpcException(ApiResolver.ApiErrorCode.AUTH_LOGIN_EXCEPTION, "login", message.toString(), new Exception());
        }
        AppUtils.logError(extraInfo, exception);
        AppUtils.showErrorEmailDialogWithAction(getActivity(),
                message.toString(),
                currentFragment,
                new FeedbackUtils.ErrorEmailListener(exception, message.toString()));
    }

    private void cancelLogin() {
        // Shows the wheel again and loads rules; the result goes to sessionCallback, not to this
        // fragment's own callbacks.
        LoadingWheelHelper.getInstance().showLoadingWheel(loadingDialog, getActivity());
        AuthManager.getInstance().loadRules(sessionCallback);
    }

    /**
     * Kept separate from the fragment's own callbacks so that the rules-loading result skips the
     * login error mapping. Success dismisses the dialog and sends event 20; an error shows a
     * server error dialog that targets this same callback.
     */
    AuthManager.AuthCallback sessionCallback = new AuthManager.AuthCallback() {
        @Override
        public void onSuccess() {
            FragmentActivity activity = getActivity();
            if(activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(loadingDialog != null)
                            loadingDialog.dismissAllowingStateLoss();
                        // getActivity is checked again inside the task, because the fragment may
                        // detach between posting and running.
                        if (getActivity() != null) {
                            ((LoginActivity) getActivity()).onFragmentEvent(11, 20, null);
                        }
                    }
                });

            }
        }

        @Override
        public void onError(int code, Object message) {
            FragmentActivity activity = getActivity();
            if(activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The fields from the code above are used here; the local message string
                        // shadows the callback's message parameter.
                        loadingDialog.dismissAllowingStateLoss();
                        String message = getString(R.string.login_message_server_error);
                        AppUtils.showFeedbackDialog(getActivity(), 3, message, NOTIFICATION_TAG, LoginFragment.this.sessionCallback);
                        AppLog.info(className, "An unknown error occurred during unaccepted rules retrieving.");
                    }
                });

            }
        }
    };
}
