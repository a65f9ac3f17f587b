/*
 * Shows the rules a user must accept before logging in, as tappable rule names inside the
 * agreement text, then sends the acceptance and logs in. Tapping OK with the box ticked collects
 * rule ids from AuthManager, shows the loading wheel and calls acceptRules with rulesCallback.
 * When that succeeds, a LOGIN request is queued with the stored login and password, and its result
 * comes back to this fragment's own onSuccess and onError. A configuration change re-inflates the
 * inner layout into the same outer container, carrying the tick through savedCheckboxState and
 * keeping the single loading dialog. Each callback switches to the UI thread with runOnUiThread
 * and does nothing once the fragment is detached.
 */
package pl.prinodex.cpgo.GUI.Fragments.LoginActivityFragments;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;

import pl.prinodex.cpgo.Common.AppContext;
import pl.prinodex.cpgo.Common.AppLog;
import pl.prinodex.cpgo.GUI.Activities.LoginActivity;
import pl.prinodex.cpgo.GUI.CustomViews.LoadingDialog;
import pl.prinodex.cpgo.GUI.CustomViews.ToastHelper;
import pl.prinodex.cpgo.Media.Rule;
import pl.prinodex.cpgo.R;
import pl.prinodex.cpgo.Session.Management.AuthManager;
import pl.prinodex.cpgo.Session.Management.ConfigurationCache;
import pl.prinodex.cpgo.Utils.Errors.ApiResolver;
import pl.prinodex.cpgo.Utils.Errors.RpcException;
import pl.prinodex.cpgo.Utils.Network.NetworkUtils;
import pl.prinodex.cpgo.Utils.helpers.TextSpanUtils;
import pl.prinodex.cpgo.Utils.helpers.LoadingWheelHelper;
import pl.prinodex.cpgo.Utils.helpers.ScreenUtils;
import pl.prinodex.cpgo.Utils.AppUtils;
import pl.prinodex.cpgo.request.AuthRequest;
import pl.prinodex.cpgo.request.RequestQueue;
import pl.prinodex.cpgo.request.RequestTask;

/**
 * Acts as the AuthCallback for the login request started in startLogin. Rule acceptance is
 * reported to the separate rulesCallback field instead.
 */
public class RulesAcceptanceFragment extends Fragment implements AuthManager.AuthCallback {
    /**
     * Taken from the runtime class, so a subclass logs under its own simple name.
     */
    private final String logTag = getClass().getSimpleName();

    /**
     * One tag is shared by every error dialog this fragment shows.
     */
    private static final String dialogTag = "RulesDialog";

    private static final int checkboxResId = R.id.login_rules_acceptance_checkbox;
    private static final int okButtonResId = R.id.login_rules_acceptance_ok_button;
    private static final int textResId = R.id.login_rules_acceptance_text;

    private CheckBox acceptanceCheckbox;
    private Button okButton;
    private TextView rulesText;

    private LoadingDialog loadingDialog;

    /**
     * Copied from the checkbox just before a rebuild and reapplied in bindViews. Because it starts
     * false, the first build shows the box unticked.
     */
    private boolean savedCheckboxState = false;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The outer container is inflated without being attached, and the rules layout goes inside
        // it. A rebuild can then swap only the container's children and keep the fragment's root
        // view.
        final View fragmentLayout = inflater.inflate(R.layout.fragment_container, container, false);
        final ViewGroup fragmentLayoutContainer = (ViewGroup) fragmentLayout;
        View v = inflater.inflate(R.layout.fragment_login_rules, null);
        fragmentLayoutContainer.addView(v);

        bindViews(v);
        setupListeners();

        return fragmentLayout;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // This must be read before the views are replaced, or the new checkbox would lose the
        // user's tick.
        savedCheckboxState = acceptanceCheckbox.isChecked();

        LayoutInflater li;

        Activity activity = getActivity();
        if (activity == null) {
            // When detached nothing is rebuilt, though the tick has already been saved.
            return;
        } else {
            li = activity.getLayoutInflater();
        }

        final View v = li.inflate(R.layout.fragment_login_rules, null);

        final ViewGroup container = (ViewGroup) getView();
        // Clearing first keeps exactly one copy of the rules layout. The fields are then rebound
        // to the new views, and the listener is set again because the new button has none.
        container.removeAllViews();
        container.addView(v);

        bindViews(v);
        setupListeners();
    }

    /**
     * Rebinds all view fields to the given layout, fills the rules text and restores the saved
     * tick. rulesText must be found before fillRulesText, which writes to it.
     */
    private void bindViews(View v) {
        okButton = (Button) v.findViewById(okButtonResId);
        acceptanceCheckbox = (CheckBox) v.findViewById(checkboxResId);
        rulesText = (TextView) v.findViewById(textResId);

        // The dialog is created once and kept across rebuilds, so hide calls reach the shown one.
        // It cannot be cancelled, and a delay of 0 dismisses it at once when asked.
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog();
            loadingDialog.setCancelable(false);
            loadingDialog.setDismissDelay(0);
        }

        fillRulesText();

        acceptanceCheckbox.setChecked(savedCheckboxState);
    }

    private void setupListeners() {
        okButton.setOnClickListener(okClickListener);
    }

    /**
     * Passes this fragment as the listener, so the login result arrives in onSuccess and onError
     * below. processNext is called after enqueue to start the queue.
     */
    private void startLogin(String login, String password) {
        RequestTask requestTask = new RequestTask(RequestTask.RequestType.LOGIN
                , new AuthRequest.Builder()
                .setListener(this)
                .setLogin(login)
                .setPassword(password)
                .build()
        );

        RequestQueue.getInstance().enqueue(requestTask);
        RequestQueue.getInstance().processNext();
    }

    /**
     * Kept apart from the fragment's own callback so that acceptance results and login results
     * take different paths. On success the loading wheel stays up until the login result hides it.
     */
    AuthManager.AuthCallback rulesCallback = new AuthManager.AuthCallback() {
        @Override
        public void onSuccess() {
            final Activity activity = getActivity();
            if (null != activity) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AppLog.verbose(logTag, "Rules accepted, trying to login user...");
                        // Uses whatever credentials AuthManager still holds from the earlier login
                        // attempt.
                        String login = AuthManager.getInstance().getLogin();
                        String password = AuthManager.getInstance().getPassword();
                        startLogin(login, password);
                    }
                });
            }
        }

        @Override
        public void onError(final int errorCode, final Object result) {
            final Activity activity = getActivity();
            if (null != activity) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Dismissed with state loss allowed, so the call still works if the
                        // activity has already saved its state.
                        loadingDialog.dismissAllowingStateLoss();
                        AppUtils.showErrorDialog(getActivity(), 3, getString(R.string.login_message_connection_error), dialogTag);
                        AppLog.info(logTag, "An uknown error occured during rules accepting: " + Integer.toString(errorCode));
                    }
                });
            }
        }
    };

    private View.OnClickListener okClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final android.support.v4.app.FragmentActivity activity = getActivity();
            if (null != activity) {
                if (acceptanceCheckbox.isChecked()) {
                    // Ids follow the order of getRules. A null rules list sends an empty id list.
                    ArrayList<Rule> rules = AuthManager.getInstance().getRules();
                    ArrayList<Integer> rulesIds = new ArrayList<Integer>();
                    if (rules != null) {
                        for (Rule rule : rules) {
                            rulesIds.add(rule.getId());

                        }
                    }
                    ScreenUtils.hideKeyboard(v);
                    LoadingWheelHelper.getInstance().showLoadingWheel(loadingDialog, activity);
                    AuthManager.getInstance().acceptRules(rulesIds, rulesCallback);
                } else {
                    // With the box unticked no request is sent, and only the error dialog appears.
                    AppUtils.showErrorDialog(activity, 3, getString(R.string.login_message_rules_not_accepted_error), dialogTag);
                }
            }
        }
    };

    /**
     * Builds the agreement text followed by each rule name as a clickable span. For example,
     * agreement "A" with rules "X" and "Y" gives "A X  Y ", with two spaces between names because
     * each name is wrapped in its own spaces. An empty or null rules list leaves just the
     * agreement string.
     */
    private void fillRulesText() {
        Activity activity = getActivity();
        if (null == activity) {
            return;
        }
        ArrayList<Rule> rules = AuthManager.getInstance().getRules();

        CharSequence textContainer = getString(R.string.login_rules_agreement);
        if (rules != null && !rules.isEmpty()) {
            for (final Rule rule : rules) {
                ClickableSpan clickableSpan = new ClickableSpan() {
                    // Holds this iteration's rule, so each span reports the rule it was made for.
                    private Rule ruleRef = rule;

                    @Override
                    public void onClick(View v) {
                        ((LoginActivity) getActivity()).onFragmentEvent(12, 23, ruleRef);
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        // The link is drawn without an underline, in the highlight colour, instead
                        // of the default link style.
                        ds.setUnderlineText(false);
                        ds.setColor(getResources().getColor(R.color.cpgo_highlight_orange));
                    }
                };
                SpannableString ruleString = new SpannableString(rule.getName());
                // The span covers the whole name, with no span flags.
                ruleString.setSpan(clickableSpan, 0, rule.getName().length(), 0);

                textContainer = TextUtils.concat(textContainer, " ", ruleString, " ");
            }
        }

        // ClickableSpan only receives taps when LinkMovementMethod is set. A transparent highlight
        // hides the coloured box a tap would otherwise draw.
        rulesText.setMovementMethod(LinkMovementMethod.getInstance());
        rulesText.setHighlightColor(Color.TRANSPARENT);
        rulesText.setText(textContainer);
    }

    @Override
    public void onSuccess() {
        final Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    LoadingWheelHelper.getInstance().hideLoadingWheel(loadingDialog, getActivity());
                    ToastHelper.showLong(getString(R.string.login_success_toast), getActivity());
                    // Order here: the credentials are saved, then session data is loaded, set as
                    // the auth result and saved back, and only then are the session manager and
                    // the activity notified.
                    AuthManager.getInstance().saveCredentials();
                    AuthManager.getInstance().setAuthResult(AuthManager.getInstance().loadSessionData());
                    AuthManager.getInstance().saveSessionData(AuthManager.getInstance().getAuthResult());
                    AppContext.getInstance().getSessionManager().onLoginSuccess();
                    ((LoginActivity) getActivity()).onFragmentEvent(12, 22, null);
                }
            });
        }

    }

    @Override
    public void onError(final int errorCode, final Object result) {
        final Activity activity = getActivity();
        // The failure is logged even when the fragment is detached and no UI is shown.
        AppLog.info(logTag, "onAuthFail: " + Integer.toString(errorCode));
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    CharSequence errorMessage = null;
                    // Marks the error group that shows a retry toast. For that group the wheel is
                    // not hidden here, and errorMessage stays null, so no dialog appears.
                    boolean rdpFail = false;

                    switch (errorCode) {
                        case 13401:
                            errorMessage = getString(R.string.login_message_bad_credentials_error);
                            AppLog.info(logTag, "An Not Authorized error occurred during login attempt: " + Integer.toString(errorCode));
                            break;
                        // For 13403 the message joins two link spans with a space: the first
                        // points at the help URL string, and the second carries the contact phone.
                        case 13403: {
                            String phoneHelp = null;

                            // If the config has contact mobile phones, the first one is used as the
                            // contact value in the forbidden message. Otherwise the bundled help
                            // number string is used.
                            if(ConfigurationCache.getInstance().getContactMobilePhones() != null
                                    && ConfigurationCache.getInstance().getContactMobilePhones().size() >= 1){
                                phoneHelp = ConfigurationCache.getInstance().getContactMobilePhones().get(0);
                            }

                            // Also reached when the first configured phone entry is itself null.
                            if (phoneHelp == null) {
                                phoneHelp = getString(R.string.settings_help_mobile_number_1);
                            }


                            errorMessage = TextUtils.concat(
                                    TextSpanUtils.createLinkSpan(getActivity(),
                                            getString(R.string.login_message_access_forbidden),
                                            getString(R.string.login_message_access_forbidden_2),
                                            getString(R.string.settings_help_log_to_icok_url),
                                            1), " ",
                                    TextSpanUtils.createLinkSpan(getActivity(),
                                            "",
                                            getString(R.string.login_message_access_forbidden_4),
                                            getString(R.string.login_message_access_forbidden_3),
                                            phoneHelp, 4));
                            break;
                        }

                        case 13570:
                        case 13572:
                        case -2:
                        case 12200:
                            // The RpcException server code name is checked second, so it wins over
                            // a String result. For example, a result of "E1" gives "\nE1" after
                            // the login error text.
                            String serverCode = "";
                            if (result != null && result instanceof String) {
                                serverCode = "\n" + result;
                            }
                            if (result != null && result instanceof RpcException && ((RpcException) result).getServerCodeName() != null) {
                                serverCode = "\n" + ((RpcException) result).getServerCodeName();
                            }
                            String errorString = getString(R.string.login_message_login_error) + serverCode;
                            // The connection type number is appended to the logged text only.
                            String networkStatus = ", NETWORK STATUS " + Integer.toString(NetworkUtils.getConnectionType());
                            AppUtils.logErrorWithTag("LOGIN METHOD login ERROR: " + errorString + networkStatus, new Exception(), ApiResolver.ApiType.AUTHENTICATION_API.getDescription());
                            rdpFail = true;
                            break;
                        default:
                            errorMessage = getString(R.string.login_message_login_error);
                            break;
                    }

                    if (rdpFail) {
                        AppUtils.showRetryToast(getActivity());
                    } else {
                        LoadingWheelHelper.getInstance().hideLoadingWheel(loadingDialog, getActivity());
                    }

                    // Nothing is shown for a null or empty message.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        AppUtils.showErrorDialog(getActivity(), 3, errorMessage, dialogTag);
                    }
                }
            });
        }
    }
}
