/*
 * Lets the user name this device during login and, if they want, choose a parental-control age
 * limit. On creation it shows a blocking loading dialog and asks AuthManager for the account's
 * device list. deviceListListener then fills in the "count of limit" text and hides the dialog.
 * The OK button, or Enter in the name field, checks the name length and sends the name with the
 * unique device id to AuthManager. addDeviceListener reports the result to LoginActivity. The
 * name, checkbox and age values are kept in fields so that onConfigurationChanged can inflate a
 * fresh layout and restore them.
 */
package pl.prinodex.cpgo.GUI.Fragments.LoginActivityFragments;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import pl.prinodex.cpgo.Common.AppLog;
import pl.prinodex.cpgo.GUI.Activities.LoginActivity;
import pl.prinodex.cpgo.GUI.Components.AgeRestrictionDialog;
import pl.prinodex.cpgo.GUI.CustomViews.LoadingDialog;
import pl.prinodex.cpgo.General.CpGoProcess;
import pl.prinodex.cpgo.R;
import pl.prinodex.cpgo.Session.Management.AuthManager;
import pl.prinodex.cpgo.Utils.AppUtils;
import pl.prinodex.cpgo.Utils.helpers.LoadingWheelHelper;
import pl.prinodex.cpgo.Utils.helpers.ScreenUtils;

public class AddNewDeviceFragment extends Fragment
{
    private final String logTag = this.getClass().getSimpleName();
    /**
     * Both stay 0 until deviceListListener copies the device list size and limit from AuthManager;
     * updateLimitText only displays them.
     */
    private int deviceCount = 0, deviceLimit = 0;
    /**
     * Only filled in onConfigurationChanged to carry typed text into the new layout; the OK
     * listener reads the edit field directly.
     */
    private String deviceName = "";
    /**
     * An age of 0 means no limit. The field outlives view rebuilds because bindViews re-applies it
     * to the new text view.
     */
    private int ageLimit = Integer.parseInt("0");
    private boolean parentalControlChecked = false;
    private LoginActivity loginActivity;

    private static final String addDeviceDialogTag = "AddNewDeviceDialog";
    private static final String ageRestrictionDialogTag = "AgeRestrictionDeviceDialog";
    private static final int errorDialogType = 3;
    /**
     * Inclusive upper bound for the device name; the lower bound of 3 is checked inline in
     * okClickListener.
     */
    private static final int maxNameLength = 20;

    private EditText deviceNameEdit;
    private Button okButton;
    private RelativeLayout ageRestrictionButton;
    private CheckBox parentalControlCheckBox;
    private TextView ageRestrictionText;
    private TextView limitText;

    private LoadingDialog loadingDialog;

    /**
     * When a content view is created, we load its layout and
     * set its click listeners and handlers
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // getView() later returns this outer container, so the content is inflated separately and
        // added as its child; onConfigurationChanged can then swap only that child.
        View returnView = inflater.inflate(R.layout.fragment_container, container, false);
        View contentView = inflater.inflate(R.layout.fragment_login_new_device, null);
        ((ViewGroup) returnView).addView(contentView);
        
        // Set loading dialog.
        loginActivity = LoginActivity.getInstance();

        // One non-cancelable dialog, with no dismiss delay, serves both the initial device-list
        // load and the later add-device request.
        loadingDialog = new LoadingDialog();
        loadingDialog.setCancelable(false);
        loadingDialog.setDismissDelay(0);
        LoadingWheelHelper.getInstance().showLoadingWheel(loadingDialog, this.getActivity());
        
        // The answer arrives asynchronously in deviceListListener, which runs the UI updates on
        // the activity's UI thread.
        AuthManager.getInstance().loadDevices(deviceListListener);

        // Bind views and listeners.
        bindViews(contentView);
        // Listeners must be set after bindViews, because they attach to the freshly found views.
        setupListeners();

        return returnView;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Save data for configuration change.
        deviceName = deviceNameEdit.getText().toString();
        // The age limit needs no saving here; it already lives in ageLimit, set by the dialog
        // listener.
        parentalControlChecked = parentalControlCheckBox.isChecked();

        // Reset view.
        View contentView = getActivity().getLayoutInflater().inflate(R.layout.fragment_login_new_device, null);
        // Emptying the container returned by onCreateView and adding a newly inflated layout
        // applies the new configuration's resources while the fragment instance and its fields
        // survive.
        ViewGroup parentView = (ViewGroup)getView();
        parentView.removeAllViews();
        parentView.addView(contentView);

        // Rebind and set Views.
        bindViews(contentView);
        setupListeners();
        // bindViews hides the limit text again, so it is re-shown with the counts already loaded.
        updateLimitText();
    }

    /**************************************************************
     * View initiation and setup
     **************************************************************/

    private void bindViews(View contentView)
    {
        deviceNameEdit = (EditText) contentView.findViewById(R.id.login_new_device_name_textedit);
        okButton = (Button) contentView.findViewById(R.id.login_new_device_ok_button);
        ageRestrictionButton = (RelativeLayout) contentView.findViewById(R.id.login_age_restriction_button);
        parentalControlCheckBox = (CheckBox) contentView.findViewById(R.id.login_new_device_parental_control_checkbox);
        ageRestrictionText = (TextView) contentView.findViewById(R.id.age_restriction_selected_text);
        limitText = (TextView) contentView.findViewById(R.id.login_new_device_limit_text);
        // Kept hidden until updateLimitText has real numbers to show.
        limitText.setVisibility(View.GONE);

        // Example: 0 shows the "no limit" string, while 12 shows "12".
        if (ageLimit == Integer.parseInt("0"))
        {
            ageRestrictionText.setText(getString(R.string.settings_parental_control_no_limit));
        }
        else
        {
            ageRestrictionText.setText(Integer.toString(ageLimit));
        }

        // On first creation these are false and empty; after a rotation they are the values saved
        // in onConfigurationChanged.
        parentalControlCheckBox.setChecked(parentalControlChecked);
        deviceNameEdit.setText(deviceName);
    }

    private void setupListeners()
    {
        okButton.setOnClickListener(okClickListener);

        // Check if enter button is clicked (it calls ok button callback).
        deviceNameEdit.setOnKeyListener(new View.OnKeyListener()
        {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                if ((keyCode == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_DOWN))
                {
                    // Enter on key-down runs the same validation and request as tapping OK.
                    // Returning false still lets the edit text handle the key itself.
                    okButton.callOnClick();
                }
                return false;
            }
        });

        ageRestrictionButton.setOnClickListener(ageRestrictionClickListener);
        parentalControlCheckBox.setOnClickListener(parentalCheckListener);
    }

    /**
     * getString needs an attached fragment. Callbacks can arrive after detach, so the method
     * returns without touching the views in that case.
     */
    private void updateLimitText()
    {
        // Check if fragment is added.
        if (!this.isAdded())
        {
            return;
        }

        // Set limit counters' text.
        String text = ScreenUtils.isTablet() ?
                getString(R.string.login_new_device_limit_info_tablet) :
                getString(R.string.login_new_device_limit_info);
        // The format string takes the count and the limit as strings. For example, 2 devices out
        // of a limit of 5 fill the placeholders with "2" and "5".
        limitText.setText(String.format(text, Integer.toString(deviceCount), Integer.toString(deviceLimit)));
        limitText.setVisibility(View.VISIBLE);
    }

    // ***************************************
    // LISTENERS
    // ***************************************

    private View.OnClickListener ageRestrictionClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            // The dialog is added through the activity's fragment manager under a fixed tag; the
            // chosen age comes back through ageRestrictionListener.
            AgeRestrictionDialog adf = new AgeRestrictionDialog();
            adf.setListener(ageRestrictionListener);
            FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
            ft.add(adf, ageRestrictionDialogTag);
            ft.commit();
        }
    };

    private View.OnClickListener okClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // This local hides the field of the same name, so the saved field is not updated here.
            String deviceName = deviceNameEdit.getText().toString();
            String uuid = CpGoProcess.getUniqueDeviceId();

            // Check if device name is not empty and has appropriate length.
            if (deviceName.isEmpty() || deviceName.length() < 3)
            {
                // Any name under 3 characters is rejected, for example "ab" (length 2).
                AppUtils.showErrorDialog(getActivity(), errorDialogType, getString(R.string.login_new_device_too_short), addDeviceDialogTag);
            }
            // Device name is too long.
            else if (deviceName.length() > maxNameLength)
            {
                // A 21-character name is rejected; names of 3 to 20 characters go on to the
                // request.
                AppUtils.showErrorDialog(getActivity(), errorDialogType, getString(R.string.login_new_device_too_long), addDeviceDialogTag);
            }
            // If device name passed, then try to add it.
            else
            {
                // Hide keyboard and show loading wheel.
                ScreenUtils.hideKeyboard(view);
                LoadingWheelHelper.getInstance().showLoadingWheel(loadingDialog, getActivity());
                // The same loading dialog is shown again and is dismissed in either branch of
                // addDeviceListener.
                AuthManager.getInstance().setDeviceName(uuid, deviceName, addDeviceListener);
            }
        }
    };

    private View.OnClickListener parentalCheckListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // The age-limit row is shown only while parental control is checked.
            if (((CheckBox) v).isChecked()) {
                ageRestrictionButton.setVisibility(View.VISIBLE);
            } else {
                ageRestrictionButton.setVisibility(View.GONE);
            }
        }
    };

    // ***************************************
    // CALLBACKS
    // ***************************************

    AuthManager.AuthCallback deviceListListener = new AuthManager.AuthCallback() {

        @Override
        public void onSuccess() {
            FragmentActivity activity = getActivity();
            // Skips all UI work if the fragment has left its activity before the load finished.
            if (activity != null && isAdded())
            {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // Get device count and limit.
                        deviceCount = AuthManager.getInstance().getDevices().size();
                        deviceLimit = AuthManager.getInstance().getDeviceLimit();

                        updateLimitText();

                        // Hide loading wheel.
                        LoadingWheelHelper.getInstance().hideLoadingWheel(loadingDialog, loginActivity);
                        AppLog.debug(logTag, "onGetDeviceListListener success: devices: " + Integer.toString(deviceCount) + ", limit: " + Integer.toString(deviceLimit));
                    }
                });
            }
        }

        @Override
        public void onError(int error, Object data) {
            FragmentActivity activity = getActivity();
            if (activity != null && isAdded())
            {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // Dismiss progress dialog.
                        if (loadingDialog != null)
                            loadingDialog.dismissAllowingStateLoss();

                        // Uses the application context for the string because the error can be
                        // shown through loginActivity even while this fragment's own resources are
                        // not needed.
                        AppUtils.showErrorDialog(loginActivity, errorDialogType,
                                CpGoProcess.getAppContext().getString(R.string.login_new_device_get_devices_error),
                                addDeviceDialogTag);

                        AppLog.error(logTag, "onGetDeviceListListener fail");
                    }
                });
            }
        }

    };

    AuthManager.AuthCallback addDeviceListener = new AuthManager.AuthCallback() {

        @Override
        public void onSuccess() {
            FragmentActivity activity = getActivity();
            if (activity != null && isAdded())
            {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // Dismiss progress dialog and handle content flow back action.
                        loadingDialog.dismissAllowingStateLoss();
                        // Passes event codes to LoginActivity to move the flow on, then records a
                        // tracking event and saves the current auth result as session data.
                        loginActivity.onFragmentEvent(13, 21, null);

                        //gemiusTracker
                        CpGoProcess.getInstance().trackEvent("Interfejs/Dodanie_Urządzenia", CpGoProcess.getAppContext().getString(R.string.gemius_prism_cat_add_device));

                        // Preserve session.
                        AuthManager.getInstance().saveSessionData(AuthManager.getInstance().getAuthResult());
                    }
                });
            }
        }

        @Override
        public void onError(int error, Object data) {
            FragmentActivity activity = getActivity();
            if (activity != null && isAdded())
            {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // Dismiss progress dialog if exist.
                        if ((loadingDialog != null) && loadingDialog.isAdded())
                        {
                            // Dismissing a dialog that was never added is skipped;
                            // dismissAllowingStateLoss avoids an exception if the activity state
                            // is already saved.
                            loadingDialog.dismissAllowingStateLoss();
                        }

                        AppUtils.showErrorDialog(loginActivity, errorDialogType, CpGoProcess.getAppContext().getString(R.string.login_new_device_error), addDeviceDialogTag);

                        AppLog.error(logTag, "An unknown error occurred during adding new device name.");
                    }
                });
            }
        }

    };

    AgeRestrictionDialog.AgeRestrictionListener ageRestrictionListener = new AgeRestrictionDialog.AgeRestrictionListener()
    {
        @Override
        public void onAgeSelected(int age)
        {
            // Set age text.
            ageLimit = age;

            // A selected age of 0 maps to the localized "no limit" text, and that same text is
            // passed to tracking.
            if (age == Integer.parseInt("0"))
            {
                ageRestrictionText.setText(getString(R.string.settings_parental_control_no_limit));
                trackAgeRestriction(getString(R.string.settings_parental_control_no_limit));
            }
            else
            {
                ageRestrictionText.setText(Integer.toString(age));
                trackAgeRestriction(Integer.toString(age));
            }
        }

    };
    
    /**
     * Sends a parental-control tracking event. Any exception from the lookup or the tracker is
     * swallowed, so tracking cannot break age selection.
     */
    private void trackAgeRestriction(String age) {
        if (age == null) return;
        try {
            //gemiusTracker
            String category = CpGoProcess.getAppContext().getString(R.string.gemius_prism_cat_add_device);
            String no_limit = CpGoProcess.getAppContext().getString(R.string.settings_parental_control_no_limit);

            // The comparison is against the same localized string that onAgeSelected passes, so
            // the no-limit case matches in any language.
            if (no_limit.equals(age))
                CpGoProcess.getInstance().trackEvent("Interfejs/Kontrola_Rodzicielska/Bez_Ograniczeń", category);
            else if (TextUtils.isDigitsOnly(age)) {
                // Only pure digit strings build a path; for example, age 12 appends "12". Other
                // text sends nothing.
                CpGoProcess.getInstance().trackEvent("Interfejs/Kontrola_Rodzicielska/" + age, category);
            }
        }
        catch (Exception e) {
        }
    }

}
