/*
 * Shows a PIN-entry view during login, sends the new PIN to AuthManager, and then tells
 * LoginActivity to move on. One PinChangeView is kept for the fragment's whole life and is
 * re-attached, reset and re-added whenever the view or the configuration is rebuilt. A loading
 * flag decides whether the PIN container or the loading view is visible, and it is re-applied
 * after each rebuild so a request still in progress stays covered. Failures restore the PIN view
 * and show an error dialog.
 */
package pl.prinodex.cpgo.GUI.Fragments.LoginActivityFragments;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import pl.prinodex.cpgo.Common.AppLog;
import pl.prinodex.cpgo.GUI.Activities.LoginActivity;
import pl.prinodex.cpgo.GUI.Components.PinChange.PinChangeView;
import pl.prinodex.cpgo.GUI.Contracts.BackHandler;
import pl.prinodex.cpgo.R;
import pl.prinodex.cpgo.Session.Management.AuthManager;
import pl.prinodex.cpgo.Utils.AppUtils;
import pl.prinodex.cpgo.Utils.helpers.ScreenUtils;

public class NewPinFragment extends Fragment implements BackHandler {
    private final String logTag = this.getClass().getSimpleName();
    private static final String newPinDialogTag = "LoginNewPINDialog";

    /**
     * Kept across onCreateView calls so the same PIN component is reused instead of being created
     * again.
     */
    private PinChangeView pinChangeView;
    /**
     * Remembers whether a PIN request is in flight, so rebuilt views show the right state.
     */
    private boolean loading = false;

    // Views.
    private FrameLayout pinContainer;
    private LinearLayout titleContainer;
    private View loadingView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View contentView = inflater.inflate(R.layout.fragment_login_new_pin, container, false);

        // Set views.
        pinContainer = (FrameLayout) contentView.findViewById(R.id.login_new_pin_container);
        loadingView = contentView.findViewById(R.id.fragment_login_new_pin_loading);
        titleContainer = (LinearLayout) contentView.findViewById(R.id.fragment_login_new_pin_title);

        // Add pin change view.
        if (pinChangeView == null)
        {
            // Created only once; a recreated view re-attaches the existing component to the
            // current activity.
            pinChangeView = PinChangeView.create(getActivity(), 0);
        }
        else
        {
            pinChangeView.attach(getActivity());
        }
        // Reset before each insertion, so any partly entered PIN is cleared when the view is
        // rebuilt.
        pinChangeView.reset();
        pinContainer.addView(pinChangeView.getView());
        pinChangeView.show();
        pinChangeView.setListener(pinChangeListener);

        // Set loading view.
        setLoading(loading);

        return contentView;
    }

    @Override
    public boolean handleBackPress() {
        // On tablets back press is not passed to the pin view.
        if (ScreenUtils.isTablet())
        {
            // Returning false leaves the back press to the caller; on phones the PIN view may
            // consume it, for example to step back within entry.
            return false;
        }
        else if (pinChangeView != null)
        {
            return pinChangeView.handleBack(false);
        }
        return false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Remove and reset pin view.
        pinContainer.removeAllViews();
        // The component's view is taken out of the old container and reset before being re-added
        // below.
        pinChangeView.reset();

        // Add pin view again.
        pinContainer.addView(pinChangeView.getView());
        pinChangeView.show();

        // Set loading view state.
        setLoading(loading);
    }

    // ***************************************
    // LISTENERS
    // ***************************************

    private PinChangeView.PinChangeListener pinChangeListener = new PinChangeView.PinChangeListener()
    {
        @Override
        public void onPinSet(String passingTag, Object data)
        {
            // The listener's data is cast to a String and used directly as the PIN.
            String pin = (String) data;

            AppLog.debug(logTag, "setting new PIN");

            // The loading state is switched on the UI thread, and the request is sent right after,
            // without waiting for that switch.
            if (getActivity() != null)
            {
                getActivity().runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        setLoading(true);
                    }
                });
            }

            // Send PIN change request.
            AuthManager.getInstance().setPin(pin, pinCallback);
        }

        @Override
        public void onPinError(String passingTag, Object data)
        {
            // passingTag from the PIN component is shown as the error message text.
            AppUtils.showErrorDialog(getActivity(), 3, passingTag, newPinDialogTag);
        }

        @Override
        public void onForgotPin()
        {
            // Opens the forgotten-PIN link from resources in whatever app handles ACTION_VIEW for
            // that URI.
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.settings_pin_forgotten_link)));
            startActivity(browserIntent);
        }
    };

    AuthManager.AuthCallback pinCallback = new AuthManager.AuthCallback()
    {
        @Override
        public void onSuccess()
        {
            // Does nothing if the fragment has lost its activity; on success the activity is cast
            // to LoginActivity and given event codes that close this step.
            if (getActivity() != null)
            {
                getActivity().runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Handle action that will dismiss view.
                        ((LoginActivity) getActivity()).onFragmentEvent(14, 28, null);
                    }
                });
            }
        }

        @Override
        public void onError(int error, Object data)
        {
            if (getActivity() != null)
            {
                getActivity().runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Brings PIN entry back so the user can try again, then shows the error.
                        setLoading(false);
                        AppUtils.showErrorDialog(getActivity(), 3, getString(R.string.login_new_device_pin_error), newPinDialogTag);
                        AppLog.error(logTag, "An unknown error occurred during setting a new PIN.");
                    }
                });
            }
        }
    };

    // ***************************************
    // HELPERS
    // ***************************************

    private void setLoading(boolean loading)
    {
        // The field is stored first, so onCreateView and onConfigurationChanged can later re-apply
        // the same state.
        this.loading = loading;

        if (loading)
        {
            pinContainer.setVisibility(View.GONE);
            loadingView.setVisibility(View.VISIBLE);
        }
        else
        {
            pinContainer.setVisibility(View.VISIBLE);
            loadingView.setVisibility(View.GONE);
        }
    }

}
