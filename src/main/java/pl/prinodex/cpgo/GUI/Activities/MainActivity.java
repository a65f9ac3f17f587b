/*
 * Hosts the main screen. On creation it registers for push, adds device details to crash reports
 * and picks a start path. With no cached configuration it sends the user to LoginActivity.
 * Otherwise it renews the session through AutoLogin before building the UI. AutoLogin reports back
 * through onSuccess and onError, and a successful login or a still-valid session leads to initUi.
 * initUi inflates the layout, wires the drawer, toolbar and FragmentNavigator, shows page 0 and
 * then handles a pending deep link or the rate dialog. Later navigation from the drawer, toolbar
 * and back key goes through showPage and the navigator, and the static instance field lets other
 * code reach the live activity between onCreate and onDestroy.
 */
package pl.prinodex.cpgo.GUI.Activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import java.net.URLDecoder;
import java.util.List;

import pl.prinodex.cpgo.Common.AppContext;
import pl.prinodex.cpgo.Common.AppLog;
import pl.prinodex.cpgo.Common.MediaDefCache;
import pl.prinodex.cpgo.Common.PendingUriHolder;
import pl.prinodex.cpgo.Common.Sized;
import pl.prinodex.cpgo.Common.cache.UserAgent;
import pl.prinodex.cpgo.Common.push.PushManager;
import pl.prinodex.cpgo.Common.navigation.DeepLinkParser;
import pl.prinodex.cpgo.GUI.ActionBar.ActionBarMain;
import pl.prinodex.cpgo.GUI.ActionBar.ActionBarTitleResolver;
import pl.prinodex.cpgo.GUI.ActionBar.ClockUpdater;
import pl.prinodex.cpgo.GUI.Components.BaseFragment;
import pl.prinodex.cpgo.GUI.Components.RateAppDialog;
import pl.prinodex.cpgo.GUI.Contracts.ActivityCallbacks;
import pl.prinodex.cpgo.GUI.Contracts.FragmentNavigator;
import pl.prinodex.cpgo.GUI.CustomViews.ToastHelper;
import pl.prinodex.cpgo.GUI.Fragments.recent.RecentVodsFragment;
import pl.prinodex.cpgo.GUI.NavigationDrawer.NavigationDrawerFragment;
import pl.prinodex.cpgo.General.CpGoProcess;
import pl.prinodex.cpgo.General.SessionTimer;
import pl.prinodex.cpgo.Media.MDProduct;
import pl.prinodex.cpgo.Media.Payments.PaymentListener;
import pl.prinodex.cpgo.Media.Platforms;
import pl.prinodex.cpgo.R;
import pl.prinodex.cpgo.Session.Management.AuthManager;
import pl.prinodex.cpgo.Session.Management.AutoLogin;
import pl.prinodex.cpgo.Session.Management.ConfigurationCache;
import pl.prinodex.cpgo.Session.Management.NavigationApi;
import pl.prinodex.cpgo.Utils.AppUtils;
import pl.prinodex.cpgo.Utils.Errors.ApiResolver;
import pl.prinodex.cpgo.Utils.Errors.RpcException;
import pl.prinodex.cpgo.Utils.MachineIdUtils;
import pl.prinodex.cpgo.Utils.Network.NetworkStateListener;
import pl.prinodex.cpgo.Utils.Network.NetworkUtils;
import pl.prinodex.cpgo.Utils.helpers.DeveloperOptionsDialog;
import pl.prinodex.cpgo.Utils.helpers.DeveloperSettings;
import pl.prinodex.cpgo.Utils.helpers.MaskingUtils;
import pl.prinodex.cpgo.Utils.helpers.RateAppUtils;
import pl.prinodex.report.StatsManager;

public class MainActivity extends AppCompatActivity implements Sized, NavigationDrawerFragment.DrawerListener, ActivityCallbacks.ControllerCallbacks, PaymentListener,
        NetworkStateListener, AuthManager.AuthCallback {

    /**
     * Set at the top of onCreate and cleared in onDestroy, so getInstance returns null outside
     * that window. getCurrentSectionId and size read it with no null check, so they need a live
     * activity whose UI has been built.
     */
    private static MainActivity instance = null;
    public static boolean autoLoginFinished = false;
    private static final String AUTO_LOGIN_TAG = "autoLogin";
    private final String tag = this.getClass().getSimpleName();

    private ActionBarMain toolbar;
    private NavigationDrawerFragment navigationDrawer;
    private CharSequence toolbarTitle;
    /**
     * True until the end of the first onResume. onStart uses it to skip session renewal on the
     * first start, and onResume uses it to skip the analytics event for the page shown during
     * start-up.
     */
    private boolean firstResume = true;
    private FragmentNavigator navigator;
    private ClockUpdater clockController;
    /**
     * Set at the end of initUi's UI-thread block, so a second successful login or a later session
     * check does not inflate the layout and rebuild the drawer and toolbar again.
     */
    private boolean uiInitialized = false;
    /**
     * Guards showDevSettings so the developer options dialog is shown at most once per activity
     * instance.
     */
    private boolean devSettingsShown = false;

    //region [Singleton access]
    public static MainActivity getInstance() {
        return instance;
    }
    //endregion

    //region [Activity lifecycle]
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Published before anything else because the login Runnable in startLoginFlow and the rate
        // dialog use instance as their Context.
        MainActivity.instance = this;
        logDeviceInfo();
        // Requested before super.onCreate and long before initUi sets the content view, as window
        // features must be requested before any content is added.
        supportRequestWindowFeature(1);

        PushManager.getInstance().register();

        super.onCreate(savedInstanceState);

        // runOnUiThread runs its Runnable at once when called on the UI thread, and finish() does
        // not return early from onCreate. So the download manager, audio focus and developer
        // settings steps below still run when the user is sent to LoginActivity.
        startLoginFlow();

        CpGoProcess.getInstance().getDownloadManager().setAppActive(true);

        CpGoProcess.getInstance();
        CpGoProcess.requestAudioFocus();
        showDevSettings();

        // The stats device id is set from the user id only when AuthManager already knows one at
        // creation time.
        if (AuthManager.getInstance() != null && AuthManager.getInstance().getUserId() != null) {
            StatsManager.getInstance().setDeviceId(AuthManager.getInstance().getUserId().toString());
        }
    }

    // Renew the session when it has expired or is missing.
    @Override
    public void onStart() {
        super.onStart();
        // This repeats the check in tryAutoLogin, so it is skipped on the first start, where
        // onCreate has already handled login.
        if (!firstResume && (AuthManager.getInstance().isSessionExpired() || AuthManager.getInstance().getSessionKey() == null)) {
            // The activity is both the Context and the AuthCallback, so a renewal here also ends
            // in onSuccess or onError. The initUi call in onSuccess then returns early because
            // uiInitialized is already true.
            AutoLogin.autoLogin(this, this);
        }
    }

    /**
     * Adds the user agent, the masked login and the machine id to crash reports as named keys. The
     * login is skipped when AuthManager is null, and the machine id is skipped when none is
     * available.
     */
    private void logDeviceInfo() {
        com.crashlytics.android.Crashlytics.setString("USER AGENT", UserAgent.getUserAgent());
        if (AuthManager.getInstance() != null) {
            com.crashlytics.android.Crashlytics.setString("USER LOGIN", MaskingUtils.maskEmail(AuthManager.getInstance().getLogin()));
        }
        if (MachineIdUtils.getMachineId() != null) {
            com.crashlytics.android.Crashlytics.setString("MACHINE ID", MachineIdUtils.getMachineId());
        }
    }

    /**
     * With no cached configuration nothing can be restored, so the user is sent to LoginActivity
     * and this activity finishes. Otherwise tryAutoLogin decides whether the session needs renewal
     * before the UI is built.
     */
    private void startLoginFlow() {
        // If there is no cache to restore, go to login
        if (ConfigurationCache.getInstance().getConfiguration() == null) {
            //region [Forcing login]
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Uses the static instance as the Context, because inside the anonymous
                    // Runnable "this" is the Runnable.
                    Intent intent = new Intent(instance, LoginActivity.class);
                    startActivity(intent);
                    finish();
                }
            });
            //endregion
        } else {
            tryAutoLogin();
        }
    }

    /**
     * Hands control to kid mode. It is called from initUi whenever kid mode is enabled, and from
     * onActivityResult for request 503 with RESULT_OK.
     */
    public void continueStartup() {
        CpGoProcess.getInstance().startKidMode(this, false);
    }

    /**
     * An expired session or a missing session key starts AutoLogin, whose onSuccess leads to
     * initUi. A live session builds the UI at once.
     */
    private void tryAutoLogin() {
        if (AuthManager.getInstance().isSessionExpired() || AuthManager.getInstance().getSessionKey() == null) {
            AppLog.verbose(tag, "Trying to autologin user...");
            AutoLogin.autoLogin(this, this);
        } else {
            initUi();
        }
    }

    /**
     * Takes the pending URI, URL-decodes it as UTF-8, reparses it and dispatches it through
     * DeepLinkParser. For example, %3D in the link becomes = and + becomes a space before parsing.
     * It returns true only when a valid link was dispatched. No pending URI, an invalid link or
     * any exception returns false, and initUi then may show the rate dialog instead.
     */
    public boolean handleDeepLink() {
        try {
            Uri uri = PendingUriHolder.takePendingUri();
            if (uri != null) {
                String uriStr = URLDecoder.decode(uri.toString(), "UTF-8");
                uri = Uri.parse(uriStr);
                // Cleared only after decoding succeeded, so a decoding exception skips this line
                // and the parser.
                PendingUriHolder.clearPendingUri();

                DeepLinkParser deepLinkParser = new DeepLinkParser(uri);
                if (deepLinkParser.isValid()) {
                    deepLinkParser.dispatch();
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * All work is posted to the UI thread, so initUi can also be reached from the AutoLogin
     * callbacks on whatever thread they arrive.
     */
    private void initUi() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Kid mode is checked before uiInitialized, so while it is enabled every call
                // hands off to continueStartup and the main layout is never built.
                if (CpGoProcess.getInstance().isKidModeEnabled()) {
                    continueStartup();
                    return;
                }

                if (uiInitialized) {
                    return;
                }

                if (getResources().getBoolean(R.bool.portrait_only)) {
                    setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }

                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN); // Remove notification bar


                // Content is set here and not in onCreate, so toolbar, navigator and
                // navigationDrawer stay null until this runs. showPage, setToolbarTitle and
                // updateToolbarForPage rely on them and so need initUi to have finished.
                setContentView(R.layout.activity_main);
                toolbar = (ActionBarMain) findViewById(R.id.cpgo_toolbar);
                navigator = new FragmentNavigator(getSupportFragmentManager());
                toolbarTitle = getTitle();

                // The order matters: the drawer must exist before navigateTo closes it, and the
                // toolbar must be set up before updateToolbarForPage writes the page title into
                // it.
                initNavigationDrawer();
                initToolbar();
                navigateTo(0);

                loadPlatforms();

                uiInitialized = true;

                boolean fromOffline = false;

                // start_from_offline reads as false when the extra is absent. When it is true,
                // both the rate dialog and the launch count increment are skipped.
                if (getIntent() != null && getIntent().getExtras() != null) {
                    fromOffline = getIntent().getExtras().getBoolean("start_from_offline");
                }
                // A dispatched deep link takes priority, so the rate dialog is only considered
                // when no link was handled.
                if (!handleDeepLink()) {
                    if (RateAppUtils.shouldShowRateDialog() && !fromOffline) {
                        RateAppDialog dialog = new RateAppDialog();
                        dialog.show(instance, "RateAppDial");
                    }
                }

                if (!fromOffline) {
                    RateAppUtils.incrementLaunchCount();
                }
            }
        });
    }

    /**
     * Fetches the platform list on a plain background thread and stores it in MediaDefCache.
     * Nothing waits for this, so initUi finishes before the cache is filled.
     */
    private void loadPlatforms() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Platforms platforms = NavigationApi.getInstance().getPlatforms();
                MediaDefCache.getInstance().setPlatforms(platforms);
            }
        }).start();
    }

    /**
     * Sends an analytics event with value 1, but only when the process and its tracker both exist;
     * otherwise the event is dropped without notice.
     */
    public static void logEvent(String category, String action) {
        if (CpGoProcess.getInstance() != null && CpGoProcess.getInstance().getTracker() != null) {
            CpGoProcess.getInstance().getTracker().trackEvent(category, action, 1L);
        }
    }

    public static void logEventWithParam(String category, String action, String param) {
        if (CpGoProcess.getInstance() != null && CpGoProcess.getInstance().getTracker() != null) {
            CpGoProcess.getInstance().getTracker().trackEvent(category, action, param, 1L);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with registerListener in onResume, so network changes reach this activity only
        // while it is in the foreground.
        NetworkUtils.unregisterListener();

        //region [Session timer] stop timer
        SessionTimer.getInstance().stopTimer();
        //endregion
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Marks the download manager inactive and then clears the static instance, so getInstance
        // returns null after this point.
        CpGoProcess.getInstance().getDownloadManager().setAppActive(false);
        instance = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request 503 returning RESULT_OK resumes start-up in kid mode and is not passed on to the
        // fragments.
        if (requestCode == 503 && resultCode == RESULT_OK) {
            continueStartup();
            return;
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        int backStackCount = fragmentManager.getBackStackEntryCount();

        // Other results are forwarded to each fragment held by the fragment manager; empty
        // slots are skipped.
        List<Fragment> fragments = fragmentManager.getFragments();
        for (int i = 0; fragments != null && i < fragments.size(); i++) {
            Fragment fragment = fragments.get(i);

            if (fragment != null) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }

        }
    }
    //endregion

    //region [Autologin callbacks]
    @Override
    public void onSuccess() {
        // Called by AutoLogin after a successful login. Session state is reset before initUi, so
        // the UI is built against a fresh session state.
        ToastHelper.showLong(getString(R.string.login_success_toast), this);
        AppContext.getInstance().getSessionState().reset();
        initUi();
    }

    /**
     * Shows the login error toast and logs that same text with a detail. A String description is
     * appended after a newline. An RpcException adds its server code name when it has one. Any
     * other type, or null, adds nothing. For example, an RpcException with code name X yields the
     * error text, a newline and X. No retry or navigation happens here.
     */
    @Override
    public void onError(int error, Object errorDescription) {
        ToastHelper.showLong(getString(R.string.login_message_login_error), this);

        String errorMsg = "";

        if (errorDescription != null && errorDescription instanceof String) {
            errorMsg = "\n" + (String) errorDescription;
        }

        if (errorDescription != null && errorDescription instanceof RpcException) {
            RpcException httpException = (RpcException) errorDescription;
            if (httpException.getServerCodeName() != null) {
                errorMsg = "\n" + httpException.getServerCodeName();
            }
        }

        errorMsg = getString(R.string.login_message_login_error) + errorMsg;

        // Created only so the log call gets a stack trace; it is never thrown.
        Exception e = new Exception();

        AppUtils.logErrorWithTag("LOGIN METHOD autoLogin ERROR: " + errorMsg + ", NETWORK STATUS " + Integer.toString(NetworkUtils.getConnectionType()), e, ApiResolver.ApiType.AUTHENTICATION_API.getDescription());

    }
    //endregion

    @Override
    protected void onResume() {
        super.onResume();

        AppLog.verbose(tag, "onResume");
        NetworkUtils.registerListener(this);


        // Skipped on the first resume, so the page opened during start-up is not counted, and also
        // skipped while the navigator is null before initUi. Later resumes log the current
        // fragment's analytics name.
        if (navigator != null && !firstResume) {
            BaseFragment currentFragment = navigator.getCurrentFragment();
            if (currentFragment != null && currentFragment.getAnalyticsName() != null) {
                logEvent("Interfejs/Przeglądanie", currentFragment.getAnalyticsName());
            }
        }

        // A new timer is started from config only when SessionTimer holds none; an existing timer
        // is left as it is.
        if (SessionTimer.getInstance().getTimer() == null) {
            AppLog.verbose(tag, "restart session timer");
            SessionTimer.getInstance().startWithConfig();
        }

        firstResume = false;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Replaces the stored intent so later getIntent calls see the newest one; a null intent
        // leaves the previous one in place.
        if (intent != null) {
            setIntent(intent);
        }
    }

    /**
     * Initialize the navigation drawer.
     */
    private void initNavigationDrawer() {
        // Needs the layout inflated by initUi. Item 1 is selected in the drawer before initUi
        // navigates to page 0.
        navigationDrawer = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        navigationDrawer.setUp(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout));
        navigationDrawer.selectItem(1);
    }

    /**
     * @return The navigation drawer fragment.
     */
    public NavigationDrawerFragment getNavigationDrawer() {
        return navigationDrawer;
    }

    public void navigateTo(int pageId) {
        showPage(pageId, null);
    }

    /**
     * Navigate to the page with the given {@code pageId} and deliver the {@code args} Bundle to
     * that page.
     *
     * @param pageId The page id.
     * @param args   The args Bundle.
     */
    public void showPage(int pageId, Bundle args) {
        // The drawer is closed first so that a selection made from it also hides it. The navigator
        // then swaps the page, and the toolbar is updated for the new page id.
        navigationDrawer.closeDrawer();

        navigator.navigateTo(pageId, args);

        updateToolbarForPage(pageId);
    }

    public void updateToolbarForPage(int pageId) {
        // Page 3, which the toolbar search button opens, locks the drawer and fades the toolbar to
        // transparent. It then hides the toolbar once the fade duration has passed, and
        // onBackPressed reverses this when leaving page 3. Any other page gets its title from
        // ActionBarTitleResolver, which also becomes the remembered toolbarTitle.
        if (pageId == 3) {
            navigationDrawer.setDrawerLocked(true);
            int duration = getResources().getInteger(R.integer.fade_in_duration);
            toolbar.animate().alpha(0).setDuration(duration).start();

            toolbar.postDelayed(new Runnable() {
                @Override
                public void run() {
                    toolbar.setVisibility(View.GONE);
                }
            }, duration);
        } else {
            toolbarTitle = ActionBarTitleResolver.resolveTitle(pageId, getInstance());
            toolbar.setToolbarTitle(toolbarTitle);
        }
    }

    /**
     * Updates the toolbar title, keeping the previous one when {@code title} is null.
     */
    public void setToolbarTitle(String title) {
        if (title != null) {
            toolbarTitle = title;
        }
        toolbar.setToolbarTitle(toolbarTitle);
    }

    /**
     * Called only from initUi, so the clock updater is created and started once per built UI.
     */
    public void initToolbar() {
        toolbar.setToolbarTitle(toolbarTitle);
        toolbar.setButtonsListener(toolbarClickListener);
        initClock();
    }

    public void initClock() {
        clockController = new ClockUpdater(getApplicationContext(), toolbar.getClock());
        clockController.start();
    }

    /**
     * The hamburger button toggles the drawer, and the search button opens page 3; clicks from any
     * other view are ignored.
     */
    private View.OnClickListener toolbarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.toolbar_hamburger:
                    navigationDrawer.toggleDrawer();
                    break;

                case R.id.toolbar_search:
                    navigateTo(3);
                    break;
            }
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent ev) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            //ignore the hardware Menu button
            return true;
        }
        return super.onKeyDown(keyCode, ev);
    }

    @Override
    public void onNavigationEvent(int pageId) {
        showPage(pageId, null);
    }

    /**
     * Returns the navigator's current fragment id through the static instance, so it needs a live
     * activity with the UI built.
     */
    @Override
    public int size() {
        return instance.getNavigator().getCurrentFragmentId();
    }

    public static int getCurrentSectionId() {
        return instance.getNavigator().getCurrentFragmentId();
    }

    public FragmentNavigator getNavigator() {
        return navigator;
    }

    @Override
    public void onNetworkStateChanged(boolean hasNetworkAccess) {
        // Shows or hides the no-internet state on each change reported while the listener is
        // registered between onResume and onPause.
        AppUtils.showNoInternetState(this, hasNetworkAccess);
    }

    /**
     * Back first closes an open drawer, then lets the current fragment consume the press. Only
     * after that does it restore the toolbar and unlock the drawer when leaving page 3, and then
     * it pops the navigator. Before initUi the navigator is null, so the system default runs.
     */
    @Override
    public void onBackPressed() {
        if (getNavigationDrawer() != null && getNavigationDrawer().isDrawerOpen()) {
            getNavigationDrawer().closeDrawer();
            return;
        }

        if (navigator != null) {
            // If the current fragment has handled the back press itself, then don't run the
            //  default
            if (navigator.handleBackPressed()) {
                return;
            }


            if (getCurrentSectionId() == 3) {
                navigationDrawer.setDrawerLocked(false);
                int duration = getResources().getInteger(R.integer.fade_in_duration);
                toolbar.animate().alpha(1).setDuration(duration).start();

                toolbar.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        toolbar.setVisibility(View.VISIBLE);
                    }
                }, duration);
            }

            // Do the default
            navigator.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onDialogClosed(int requestCode, int resultCode, Object data) {
        // A dialog closing with request 3 and result 6 acts like a back press; any other
        // combination is ignored.
        if (requestCode == 3) {
            if (resultCode == 6) {
                this.onBackPressed();
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every touch is offered to the navigator before normal dispatch. An exception from either
        // one is caught, and the event is reported as not handled.
        try {
            if (navigator != null) {
                navigator.dispatchTouch(ev);
            }
            return super.dispatchTouchEvent(ev);
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public void onPayment(String productId, MDProduct product) {
        // Both payment callbacks only show a toast. onPayment shows the success text, and
        // onPaymentWithData shows the failure text.
        ToastHelper.showShort(getString(R.string.payment_success), instance);
    }

    @Override
    public void onPaymentWithData(String productId, MDProduct product, String extraData) {
        ToastHelper.showShort(getString(R.string.payment_failure), instance);
    }

    @Override
    public void finish() {
        // Resets AuthManager's request id after the activity starts finishing, including the
        // finish that follows the switch to LoginActivity.
        super.finish();
        AuthManager.getInstance().resetRequestId();
    }

    public RecentVodsFragment getMainFragment() {
        // Looks up the fragment tagged "1000". It returns null when no fragment has that tag, and
        // the cast needs the fragment under that tag to be a RecentVodsFragment.
        return (RecentVodsFragment) getSupportFragmentManager().findFragmentByTag(Integer.toString(1000));
    }

    private void showDevSettings() {
        if (!devSettingsShown && DeveloperSettings.isAlwaysFinishActivitiesEnabled()) {
            devSettingsShown = true; //make sure dialog is not displayed twice
            new DeveloperOptionsDialog().show(this, "DevSettingsDialog");
        }
    }
}
