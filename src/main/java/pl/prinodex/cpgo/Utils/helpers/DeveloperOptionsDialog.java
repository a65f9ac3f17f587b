/*
 * Shows a full-screen dialog with a transparent window background that offers to open the system
 * developer settings. show() adds the fragment through the activity's fragment manager and sets
 * the static isShowing flag, which blocks a second show until onDismiss clears it. onCreateView
 * inflates the layout, routes both buttons to this class's click handler and configures the
 * window; onConfigurationChanged repeats the window setup without requesting the title feature
 * again. The go button waits DELAY_MS, then launches settings through DeveloperSettings and
 * dismisses.
 */
package pl.prinodex.cpgo.Utils.helpers;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;

import pl.prinodex.cpgo.Common.AppLog;
import pl.prinodex.cpgo.R;
import pl.prinodex.cpgo.Utils.AppUtils;

public class DeveloperOptionsDialog extends DialogFragment implements View.OnClickListener {

    private final static String TAG = "DeveloperOptionsDialog";
    /**
     * Delay in milliseconds between a tap on the go button and the settings launch.
     */
    public static final int DELAY_MS = 1000;

    /**
     * Shared by every instance: true from a successful show() until onDismiss, so a second dialog
     * is not added while one is up.
     */
    public static boolean isShowing = false;
    private Button goButton, cancelButton;
    private View rootView;

    public DeveloperOptionsDialog()
    {
        this.setCancelable(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.dialog_developer_options, container, false);

        initViews();
        setListeners();
        // The window is configured here because getDialog() already exists; passing true also
        // requests the no-title feature and shows the dialog.
        setupWindow(true);

        return rootView;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Immersive mode is applied again each time the dialog resumes.
        AppUtils.enableImmersiveMode(getDialog());
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        isShowing = false;
    }

    private void initViews() {
        View dialogBackgorund = rootView.findViewById(R.id.developer_options_background);
        dialogBackgorund.setBackgroundColor(getResources().getColor(R.color.cpgo_dialog_yes_no));
        // On tablets the panel is half the screen width and centred in its parent; otherwise the
        // layout's own params stay.
        if(ScreenUtils.isTablet()){
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ScreenUtils.getScreenWidth() /2, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            dialogBackgorund.setLayoutParams(layoutParams);
        }

        cancelButton = (Button) rootView.findViewById(R.id.developer_options_cancel_button);
        goButton = (Button) rootView.findViewById(R.id.developer_options_go_button);
    }

    private void setListeners()
    {
        cancelButton.setOnClickListener(this);
        goButton.setOnClickListener(this);
    }

    private void setupWindow(boolean requestFeature) {

        Dialog d = getDialog();

        if(requestFeature)
            d.requestWindowFeature(Window.FEATURE_NO_TITLE);

        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(d.getWindow().getAttributes());
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        params.gravity = Gravity.CENTER;

        // On first setup the dialog is shown before the new attributes are set; on later calls it
        // is already showing.
        if(requestFeature)
            d.show();

        d.getWindow().setAttributes(params);
        d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        AppUtils.enableImmersiveMode(d);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Re-applies the full-screen size and transparent background after a configuration change,
        // with false so no window feature is requested again.
        setupWindow(false);
    }

    public void show(final Context context, final String tag) {
        try{
            // The context is cast to AppCompatActivity; a different type or a failing commit ends
            // in the catch and leaves isShowing false.
            if (!isShowing && context != null ) {
                ((AppCompatActivity)context).getSupportFragmentManager().beginTransaction().add(this, tag).commit();
                AppLog.verbose(TAG, "show");
                isShowing = true;
            }
        } catch (Exception e){
            AppLog.verbose(TAG, "ERROR");
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.developer_options_cancel_button:
                // dismissAllowingStateLoss lets the dismissal go through even after the activity
                // has saved its state.
                dismissAllowingStateLoss();
                break;
            case R.id.developer_options_go_button:
                // The runnable fires after DELAY_MS; if getActivity() returns null by then,
                // openDeveloperSettings returns without doing anything.
                v.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        DeveloperSettings.openDeveloperSettings(getActivity());
                        dismissAllowingStateLoss();
                    }
                }, DELAY_MS);
                break;
        }
    }
}
