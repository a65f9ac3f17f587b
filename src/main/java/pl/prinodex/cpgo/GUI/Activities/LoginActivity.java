/*
 * Runs the login flow as a series of fragments in one container, starting from a splash screen and
 * moving on events reported through onFragmentEvent. At each step the flow checks for a device id
 * and an adult PIN, then shows the add-device, new-PIN or login step, or calls proceedAfterAuth.
 * proceedAfterAuth opens MainActivity for a fresh session and AccessDeniedActivity otherwise. In
 * offline mode the activity goes straight to kids mode or OfflineActivity, and network changes
 * either show the no-internet fragment or restart the flow. A static reference to the live
 * instance is set in onCreate and cleared in finish.
 */
package pl.prinodex.cpgo.GUI.Activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.Window;
import android.view.WindowManager;

import pl.prinodex.cpgo.Common.AppLog;
import pl.prinodex.cpgo.GUI.Contracts.ActivityCallbacks;
import pl.prinodex.cpgo.GUI.CustomViews.ToastHelper;
import pl.prinodex.cpgo.GUI.Fragments.LoginActivityFragments.AddNewDeviceFragment;
import pl.prinodex.cpgo.GUI.Fragments.LoginActivityFragments.LoginFragment;
import pl.prinodex.cpgo.GUI.Fragments.LoginActivityFragments.NewPinFragment;
import pl.prinodex.cpgo.GUI.Fragments.LoginActivityFragments.NoInternetFragment;
import pl.prinodex.cpgo.GUI.Fragments.LoginActivityFragments.RulesAcceptanceFragment;
import pl.prinodex.cpgo.GUI.Fragments.LoginActivityFragments.SplashScreenFragment;
import pl.prinodex.cpgo.General.CpGoProcess;
import pl.prinodex.cpgo.Media.MDProduct;
import pl.prinodex.cpgo.Media.Payments.PaymentListener;
import pl.prinodex.cpgo.Media.Rule;
import pl.prinodex.cpgo.R;
import pl.prinodex.cpgo.Session.Management.AuthManager;
import pl.prinodex.cpgo.Session.Management.ConfigurationCache;
import pl.prinodex.cpgo.Session.Management.PaymentService;
import pl.prinodex.cpgo.request.RequestQueue;
import pl.prinodex.cpgo.Utils.Errors.RpcException;
import pl.prinodex.cpgo.Utils.Network.NetworkStateListener;
import pl.prinodex.cpgo.Utils.Network.NetworkUtils;
import pl.prinodex.cpgo.Utils.helpers.ScreenUtils;

public class LoginActivity extends	FragmentActivity implements
                                                                            ActivityCallbacks.ControllerCallbacks, PaymentListener, NetworkStateListener
{
    private final String TAG = getClass().getSimpleName();
    /**
     * Set when MainActivity is started and cleared when access is denied.
     */
    private boolean mainLaunched = false;
    /**
     * Only the first onResume passes true to registerListener; later resumes pass false.
     */
    private boolean firstResume = true;
    /**
     * Time of the previous back press, used by onBackPressed for the three-second double-press
     * exit; it starts at 0, so the first press only shows the hint.
     */
    private long lastBackPressTime;
    /**
     * Set in onCreate and nulled in finish, so getInstance returns null once this activity has
     * finished.
     */
    private static LoginActivity instance;

    public static LoginActivity getInstance() {
        return instance;
    }

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        instance = this;
        requestWindowFeature( Window.FEATURE_NO_TITLE );

        super.onCreate( savedInstanceState );

        // Offline mode leaves for the offline screens. An already configured app opened on top of
        // other activities finishes at once, unless the goBackOnline extra asks it to reconnect.
        // In all other cases the audience session is reset, except when the keylogout extra is
        // set.
        if ( CpGoProcess.getInstance().isOfflineMode() ) {
            goOffline();
            return;
        } else if ( ConfigurationCache.getInstance().getConfiguration() != null && !isTaskRoot()) {
            if( getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().getBoolean( "goBackOnline" )){
                CpGoProcess.getInstance().resetAudienceSession();
            }
            else
            {
                finish();
                return;
            }
        } else if ( !( getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().getBoolean( "keylogout" )) ) {
            CpGoProcess.getInstance().resetAudienceSession();
        }

        // Only an online start builds the layout and restarts the flow from the splash screen.
        if ( !CpGoProcess.getInstance().isOfflineMode() ) {
            setContentView(R.layout.activity_login);
            resetLoginFlow();
        } else {
            finish();
        }

        if( getResources().getBoolean( R.bool.portrait_only ) ) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN );

    }

    @Override
    protected void onPause() {
        super.onPause();

        NetworkUtils.unregisterListener();
    }

    @Override
    protected void onResume() {
        super.onResume();

        NetworkUtils.registerListener(this, firstResume);
        firstResume = false;
    }

    public void proceedAfterAuth(){

        // Only a fresh session opens MainActivity; otherwise the user is sent to
        // AccessDeniedActivity.
        if( AuthManager.getInstance().isSessionFresh()) {

            Intent intent = new Intent( this, MainActivity.class );
            // A return from offline mode is passed on to MainActivity as start_from_offline.
            if(  getIntent() != null && getIntent().getExtras() != null &&
                    getIntent().getExtras().getBoolean( "goBackOnline" )){
                intent.putExtra("start_from_offline", true);
            }
            startActivity( intent );
            mainLaunched = true;
            // The product check runs in the background; this activity finishes without waiting for
            // it.
            refreshSession();
            finish();
        }
        else {
            showAccessDenied();
        }
    }

    public void showAccessDenied() {
        Intent intent = new Intent( this, AccessDeniedActivity.class );
        startActivity( intent );
        mainLaunched = false;
        finish();
    }

    public void goOffline() {
        // Offline mode is recorded first, so later checks in onCreate and onNetworkStateChanged
        // see it. When kids mode is enabled it starts its own screen, and this activity is not
        // finished here.
        CpGoProcess.getInstance().setOfflineMode(true);
        if(CpGoProcess.getInstance().isKidModeEnabled()) {
            CpGoProcess.getInstance().startKidMode( this, true );
        } else {
            Intent intent = new Intent( this, OfflineActivity.class );
            startActivity( intent );
            finish();
        }
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
        super.onActivityResult( requestCode, resultCode, data );
        // Any OK result from a started activity restarts the flow at the splash screen; other
        // results are ignored.
        if( resultCode == RESULT_OK ) {
            resetLoginFlow();
        }
    }

    private void refreshSession() {
        try {
            // Runs the primary product status check on a new thread: a result sets PIN required to
            // true and an error sets it to false.
            Thread authThread = new Thread() {
                @Override
                public void run() {
                    PaymentService.getInstance().checkProductStatus( ConfigurationCache.getInstance().getPrimaryProduct(), new PaymentService.PaymentCallback() {
                        @Override
                        public void onResult( Object result, boolean cached ) {
                            AuthManager.getInstance().setPinRequired(true);
                        }

                        @Override
                        public void onError( RpcException rpcException, int errorCode, boolean firstCall ) {
                            AuthManager.getInstance().setPinRequired(false);
                        }
                    } );
                }
            };
            authThread.start();
        } catch ( Throwable t ){
            t.printStackTrace();
        }
    }

    private void openRule(Rule rule) {
        Intent intent = new Intent( this, RuleViewActivity.class );
        // RuleViewActivity reads the rule from this extra key.
        intent.putExtra( "rule_view_activity_param_rule", rule );
        startActivity(intent);
    }

    /**
     * Maps ids 10 to 15 to a new fragment and replaces the container's content with it. Steps 11
     * to 14 record an analytics event with their category name, while 10 and 15 are not tracked.
     * Every step except 15 uses the fade animations, and an unknown id is only logged.
     */
    private void showFragment( int fragmentId ) {
        Fragment fragment = null;
        int shouldTrackGemius = 1;
        int transactionType = 0;
        String gemiusCategoryName = null;

        switch( fragmentId ) {
            case 10: {
                fragment = new SplashScreenFragment();
                transactionType = 1;
                shouldTrackGemius = 0;
                break;
            }
            case 11: {
                gemiusCategoryName = CpGoProcess.getAppContext().getString( R.string.gemius_prism_cat_login );
                fragment = new LoginFragment();
                transactionType = 1;
                break;
            }
            case 12: {
                gemiusCategoryName = CpGoProcess.getAppContext().getString( R.string.gemius_prism_cat_rules );
                fragment = new RulesAcceptanceFragment();
                transactionType = 1;
                break;
            }
            case 13: {
                gemiusCategoryName = CpGoProcess.getAppContext().getString( R.string.gemius_prism_cat_add_device );
                fragment = new AddNewDeviceFragment();
                transactionType = 1;
                break;
            }
            case 14: {
                gemiusCategoryName = CpGoProcess.getAppContext().getString( R.string.gemius_prism_cat_add_pin );
                fragment = new NewPinFragment();
                transactionType = 1;
                break;
            }
            case 15: {
                fragment = new NoInternetFragment();
                shouldTrackGemius = 0;
                break;
            }
            default:
                AppLog.info( getClass().getSimpleName(), "Invalid fragment ID" );
                return;
        }

        if ( shouldTrackGemius != 0 ){
            // The event name is fixed; only the category differs per step.
            CpGoProcess.getInstance().trackEvent( "Interfejs/Przegl\u0105danie", gemiusCategoryName );
        }

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

        if ( transactionType != 0 ) {
            fragmentTransaction.setCustomAnimations(R.anim.fade_out, R.anim.fade_in, R.anim.fade_out, R.anim.fade_in);
        }

        fragmentTransaction.replace( R.id.activity_login_container, fragment );

        // A failed commit, for example after the activity state was saved, is printed rather than
        // thrown.
        try {
            fragmentTransaction.commit();
        } catch ( Exception e ) {
            e.printStackTrace();
        }
    }

    @Override
    public void onFragmentEvent( int fragmentId, int eventMessageId, Object data ) {

        // The keyboard is hidden on every fragment event before the flow moves on.
        ScreenUtils.hideKeyboard( findViewById(R.id.activity_login_container) );

        // Unhandled events fall through to the following cases
        switch( fragmentId ) {
            case 10: { // splash screen
                // Splash outcomes: 24 routes by login and PIN state, 25 opens the login form, and
                // 26 denies access. For example, a device id with no adult PIN set shows the
                // new-PIN step (14).
                if( eventMessageId == 24 ) {
                    if( hasLogin() && isPinSet() ) {
                        proceedAfterAuth();
                    }
                    else if( !hasLogin() ) {
                        showFragment( 13 );
                    }
                    else if( !isPinSet() ) {
                        showFragment( 14 );
                    }
                    break;
                } else if( eventMessageId == 25) {
                    showFragment( 11 );
                    break;
                } else if( eventMessageId == 26) {
                    showAccessDenied();
                    break;
                }
            }
            case 11: { // login
                // Login form outcomes: 2 is routed like splash event 24, 16 denies access, and 20
                // opens the rules step.
                if( eventMessageId == 2 ) {
                    if( hasLogin() && isPinSet() ) {
                        proceedAfterAuth();
                    }
                    else if( !hasLogin() ) {
                        showFragment( 13 );
                    }
                    else if( !isPinSet() ) {
                        showFragment( 14 );
                    }
                    break;
                } else if( eventMessageId == 16 ){
                    showAccessDenied();
                    break;
                } else if( eventMessageId == 20 ){
                    showFragment( 12 );
                    break;
                }
            }
            case 12: { // rules
                // Rules step outcomes: 22 routes by login and PIN state.
                if( eventMessageId == 22 ) {
                    if( hasLogin() && isPinSet() ) {
                        proceedAfterAuth();
                    }
                    else if( !hasLogin() ) {
                        showFragment( 13 );
                    }
                    else if( !isPinSet() ) {
                        showFragment( 14 );
                    }
                    break;
                }
                //open rule
                else if( eventMessageId == 23 ) {
                    // Event 23 must carry a Rule in data, or the cast throws.
                    Rule rule = (Rule)data;
                    openRule(rule);
                    break;
                }
            }
            case 13:{ // add new device

                // After a device is added, a missing PIN still leads to the new-PIN step before
                // the flow leaves this activity.
                if( eventMessageId == 21 ) {
                    if( !isPinSet() ) {
                        showFragment( 14 );
                    }
                    else {
                        proceedAfterAuth();
                    }
                }
                break;
            }
            case 14:{ // add new PIN

                // Once the PIN is created, authentication continues.
                if( eventMessageId == 28 ) {
                    proceedAfterAuth();
                }
                break;
            }

            case 15: { // no internet
                // 30 switches to offline mode. 31 is a retry that restarts the flow only when a
                // connection is present at that moment.
                if( eventMessageId == 30) {
                    goOffline();
                } else if ( eventMessageId == 31 ) {
                    if ( NetworkUtils.isConnected() ) {
                        // Re-run if changed to a network with internet
                        resetLoginFlow();
                    }
                }
                break;
            }
            default:
                break;
        }
    } // public void onFragmentEvent()

    private void resetLoginFlow() {
        // Clears the request queue, then shows the splash screen so the whole flow starts again.
        RequestQueue.getInstance().clear();
        showFragment( 10 );
    }

    private boolean hasLogin() {
        String deviceId = AuthManager.getInstance().getDeviceId();
        // A device counts as logged in when AuthManager holds a non-empty device id; a null or
        // empty id sends the flow to the add-device step.
        return (deviceId != null) && !deviceId.isEmpty();
    }

    private boolean isPinSet() {
        // The PIN counts as set when AuthManager reports the adult flag.
        return AuthManager.getInstance().getAdult();
    }

    @Override
    public void onNetworkStateChanged( boolean activeNetwork ) {

        try {

            // Having no connection while starting in offline mode is okay
            if ( CpGoProcess.getInstance().isOfflineMode() ){
                return;
            }

            // Losing the connection shows the no-internet step; regaining any connection restarts
            // from the splash screen.
            if( !activeNetwork ) // no connection
            {
                showFragment( 15 );
            }
            else // there is some connection
            {
                resetLoginFlow();
            }
        } catch (Exception e) {

        }

    }

    @Override
    public void onBackPressed() {
        // Two presses within 3000 ms finish the activity; a slower press only shows the exit hint.
        // For example, presses at 0 ms and 2500 ms exit, while presses 3500 ms apart keep showing
        // the hint, since each press resets the timer.
        if ( System.currentTimeMillis() - lastBackPressTime < 3000L ) {
            if( instance != null )
                instance.finish();
        } else {
            if( instance != null )
                ToastHelper.showShort(instance.getString(R.string.back_button_exit_hint ), this);
        }

        lastBackPressTime = System.currentTimeMillis();
    }

    @Override
    public void finish(){
        // Clearing the static reference makes getInstance report that no login screen is active.
        instance = null;
        super.finish();
    }

    @Override
    public void onPayment( String result, MDProduct product ) {
        // Every payment callback only shows a toast: success for onPayment and failure for
        // onPaymentWithData, whatever the result string.
        ToastHelper.showShort(getString(R.string.payment_success), instance);
    }

    @Override
    public void onPaymentWithData(String result, MDProduct product, String message ) {
        ToastHelper.showShort(getString(R.string.payment_failure), instance);
    }
}
