/*
 * Shows the offline screen: a full-screen layout with an OfflineBox, a running clock, and a
 * DownloadedFragment in its container. The box's go-online button clears offline mode and opens
 * LoginActivity when a network connection exists, and its other button restarts kid mode through
 * retryConnection. The most recently created instance is kept in a static field, which the
 * listeners use as their context and getInstance hands to other classes. A result for request code
 * 503 with RESULT_OK also restarts kid mode.
 */
package pl.prinodex.cpgo.GUI.Activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import pl.prinodex.cpgo.GUI.ActionBar.ClockUpdater;
import pl.prinodex.cpgo.GUI.Components.OfflineBox;
import pl.prinodex.cpgo.GUI.CustomViews.ToastHelper;
import pl.prinodex.cpgo.GUI.Fragments.Downloaded.DownloadedFragment;
import pl.prinodex.cpgo.General.CpGoProcess;
import pl.prinodex.cpgo.R;
import pl.prinodex.cpgo.Utils.Network.NetworkUtils;

/**
 * The purpose of this class is to hold the Offline state UI.
 */
public class OfflineActivity extends FragmentActivity {

    /**
     * Set in onCreate, so it holds the latest created instance until another one replaces it.
     */
    private static OfflineActivity activeInstance;

    private ClockUpdater clockController;
    private TextView clockView;

    private OfflineBox offlineBox;

    private View.OnClickListener goOnlineClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // With no connection, offline mode stays on and the user only gets a toast.
            if (NetworkUtils.isConnected()) {
                CpGoProcess.getInstance().setOfflineMode(false);
                Intent intent = new Intent(activeInstance, LoginActivity.class);
                // Tells LoginActivity that it was opened by returning from offline mode.
                intent.putExtra("goBackOnline", true);
                startActivity(intent);
                // Finishing here keeps this screen off the back stack once the app is online
                // again.
                finish();
            } else {
                ToastHelper.showShort(getString(R.string.no_internet),
                        activeInstance);
            }

        }
    };

    private View.OnClickListener kidModeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            retryConnection();
        }
    };

    /**
     * Starts at zero, so the first back press always shows the hint rather than exiting.
     */
    private long lastBackPressTime;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        setContentView(R.layout.activity_offline);
        super.onCreate(savedInstanceState);
        activeInstance = this;

        if (getResources().getBoolean(R.bool.portrait_only)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        this.offlineBox = (OfflineBox)findViewById(R.id.offline_offline_box);
        offlineBox.setGoOnlineButtonOnClickListener(this.goOnlineClickListener);
        offlineBox.setKidModeButtonOnClickListener(this.kidModeClickListener);

        this.clockView = (TextView)findViewById(R.id.offline_clock);
        this.clockController = new ClockUpdater(this, this.clockView);
        this.clockController.start();

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // The fragment is added only on first creation; after recreation the fragment manager
        // restores it, so adding it again would duplicate it.
        if (savedInstanceState == null) {
            DownloadedFragment downloadedFrag = new DownloadedFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.offline_container, downloadedFrag, "downloaded").commit();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 503:
                if (resultCode == Activity.RESULT_OK) {
                    retryConnection();
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Two presses within 3000 ms end the process; for example, presses at t and t+2000 exit,
        // while presses at t and t+4000 show the hint again.
        if ((System.currentTimeMillis() - lastBackPressTime) < 3000) {
            System.exit(0);
        } else {
            ToastHelper.showShort(getString(R.string.back_button_exit_hint),
                    this);
        }
        // Updated on every press, so each hint restarts the three-second window.
        lastBackPressTime = System.currentTimeMillis();
    }

    public static OfflineActivity getInstance() {
        return activeInstance;
    }

    public void retryConnection() {
        CpGoProcess.getInstance().startKidMode(this, true);
    }

}
