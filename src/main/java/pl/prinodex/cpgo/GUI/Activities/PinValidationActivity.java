/*
 * Hosts the PIN screens as fragments swapped into R.id.fragment_container: 20 is PIN entry, 21 is
 * help and 22 is the kid mode exit. onCreate picks 22 when the intent extra "kidMode" is true and
 * 20 otherwise. showScreen records the screen id and its back handler, sets the title and back
 * button, and replaces the fragment. Back presses go first to that handler, then to the screen
 * logic. The PIN fragment reports to onDialogResult, which opens help or closes with RESULT_OK.
 * Network state is followed only between onResume and onPause.
 */
package pl.prinodex.cpgo.GUI.Activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import pl.prinodex.cpgo.Common.AppLog;
import pl.prinodex.cpgo.GUI.Contracts.ActivityCallbacks;
import pl.prinodex.cpgo.GUI.Contracts.BackHandler;
import pl.prinodex.cpgo.GUI.Fragments.KidMode.SettingsHelpFragment;
import pl.prinodex.cpgo.GUI.Fragments.Misc.PinValidationFragment;
import pl.prinodex.cpgo.R;
import pl.prinodex.cpgo.Utils.AppUtils;
import pl.prinodex.cpgo.Utils.Network.NetworkStateListener;
import pl.prinodex.cpgo.Utils.helpers.ScreenUtils;

/**
 * Activity for handling the PIN validation screen. Acts as a container for sub-screens.
 * <p/>
 * Screen ids: 20 - PIN entry, 21 - PIN help, 22 - kid mode exit.
 */
public class PinValidationActivity extends SessionActivity
        implements ActivityCallbacks.ControllerCallbacks, NetworkStateListener {
    /**
     * Back handler of the shown screen. It stays null on screen 21, because SettingsHelpFragment
     * is not stored here, so back presses there fall through to the screen logic.
     */
    private BackHandler currentFragment;
    private TextView titleText;
    private ImageButton backButton, closeButton;
    private View divider;
    /**
     * Stays -1 until the first showScreen call, then holds the last requested id.
     */
    private int currentScreen = -1;


    /**
     * Shared by the back and close buttons and told apart by view id.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.pin_validation_back:
                    // Goes through onBackPressed so the fragment handling and the 21 to 20 step
                    // apply to the on-screen button too.
                    onBackPressed();
                    break;
                case R.id.pin_validation_close:
                    closeWithResult(Activity.RESULT_CANCELED);
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Has to run before setContentView adds content to the window.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.activity_pin_validation);

        // Views must be found before listeners are attached and before showScreen changes the
        // title and back button.
        findViews();
        setListeners();
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        if (this.getResources().getBoolean(R.bool.portrait_only)) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        int requestScreen;
        // A missing intent or missing extras fall back to PIN entry.
        if (getIntent() == null || getIntent().getExtras() == null) {
            requestScreen = 20;
        } else if (getIntent().getExtras().getBoolean("kidMode", false)) {
            requestScreen = 22;
        } else {
            requestScreen = 20;
        }

        showScreen(requestScreen);
    }

    @Override
    protected void onPause() {
        super.onPause();
        pl.prinodex.cpgo.Utils.Network.NetworkUtils.unregisterListener();
    }

    @Override
    protected void onResume() {
        super.onResume();

        pl.prinodex.cpgo.Utils.Network.NetworkUtils.registerListener(this);
    }

    @Override
    public void onBackPressed() {
        // A handler that returns true has used the press, and nothing else happens.
        if (currentFragment == null || !currentFragment.handleBackPress()) {
            // From help, back returns to PIN entry instead of leaving the activity.
            if (currentScreen == 21) {
                showScreen(20);
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    public void onDialogResult(int screenId, int resultCode, Object result) {
        switch (screenId) {
            case 20:
                // Only screen id 20 is handled: code 0 opens help and code 1 closes with
                // RESULT_OK. Other ids and codes leave the screen as it is.
                if (resultCode == 0) {
                    showScreen(21);
                } else if (resultCode == 1) {
                    closeWithResult(Activity.RESULT_OK);
                }
                break;
        }
    }

    private void findViews() {
        titleText = (TextView) findViewById(R.id.pin_validation_text);
        backButton = (ImageButton) findViewById(R.id.pin_validation_back);
        closeButton = (ImageButton) findViewById(R.id.pin_validation_close);
        divider = findViewById(R.id.pin_validation_divider);
    }

    private void setListeners() {
        backButton.setOnClickListener(clickListener);
        closeButton.setOnClickListener(clickListener);
    }

    private void showScreen(int screenId) {
        // Cleared first so that screen 21, which sets no handler, does not keep the previous one.
        currentFragment = null;
        currentScreen = screenId;
        Fragment nextFragment;
        switch (screenId) {
            case 20:
                titleText.setVisibility(View.VISIBLE);
                backButton.setVisibility(View.GONE);
                nextFragment = new PinValidationFragment();
                ((PinValidationFragment) nextFragment).setSubtext(getString(R.string.parental_control_message_3));
                currentFragment = (BackHandler) nextFragment;
                break;
            case 21:
                titleText.setVisibility(View.GONE);
                backButton.setVisibility(View.VISIBLE);
                // Null-checked because not every layout variant has the divider.
                if (divider != null) {
                    divider.setVisibility(View.VISIBLE);
                }
                nextFragment = new SettingsHelpFragment();
                if (ScreenUtils.isTablet()) {
                    ((SettingsHelpFragment) nextFragment).hideStroke();
                }
                break;
            case 22:
                // On tablets the lower-case string is used.
                titleText
                        .setText(ScreenUtils.isTablet() ? R.string.kid_mode_exit_lower_case : R.string.kid_mode_exit);
                titleText.setVisibility(View.VISIBLE);
                backButton.setVisibility(View.GONE);


                nextFragment = new PinValidationFragment();

                ((PinValidationFragment) nextFragment).setSubtext("");
                ((PinValidationFragment) nextFragment).setSubtextVisible(false);
                if (!ScreenUtils.isTablet()) {
                    ((PinValidationFragment) nextFragment).hideDivider();
                }

                currentFragment = (BackHandler) nextFragment;
                break;
            // Unknown ids are logged and no transaction runs, but currentScreen already holds the
            // bad id and currentFragment is null.
            default:
                AppLog.info(getClass().getSimpleName(), "Invalid fragment ID");
                return;
        }

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Fades are set for enter, exit, pop enter and pop exit. The replace is not added to the
        // back stack, so going back between screens is done by onBackPressed.
        transaction.setCustomAnimations(R.anim.fade_out, R.anim.fade_in, R.anim.fade_out, R.anim.fade_in);
        transaction.replace(R.id.fragment_container, nextFragment);
        transaction.commit();
    }

    /**
     * @param resultCode result code to be returned
     */
    private void closeWithResult(int resultCode) {
        // An empty Intent is sent as result data with the code.
        setResult(resultCode, new Intent());

        this.finish();
    }

    @Override
    public void onNetworkStateChanged(boolean isConnected) {
        // Shows or hides the no-internet state for this activity.
        AppUtils.showNoInternetState(this,isConnected);
    }
}
