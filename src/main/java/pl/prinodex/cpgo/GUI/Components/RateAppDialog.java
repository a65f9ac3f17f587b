/*
 * Shows a full-screen, non-cancelable prompt with rate, remind-later and cancel buttons; each
 * button calls RateAppUtils and then closes the dialog. The show method adds the fragment only
 * while the static isShowing flag is false and then sets the flag; onDismiss clears it, so
 * repeated calls add nothing while one prompt is up. configureWindow sizes the window when the
 * view is created and again after configuration changes, and reapplies immersive mode each time.
 */
package pl.prinodex.cpgo.GUI.Components;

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
import pl.prinodex.cpgo.Utils.helpers.RateAppUtils;
import pl.prinodex.cpgo.Utils.helpers.ScreenUtils;

public class RateAppDialog extends DialogFragment implements View.OnClickListener
{
    public static final String TAG = "RateAppDialog";

    public static boolean isShowing = false;

    private View rootView;
    private Button rateButton;
    private Button remindLaterButton;
    private Button cancelButton;

    public RateAppDialog()
    {
        setCancelable(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.dialog_rate_app, container, false);

        bindViews();
        bindListeners();
        configureWindow(true);

        return rootView;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        AppUtils.enableImmersiveMode(getDialog());
    }

    @Override
    public void onDismiss(DialogInterface p_dialog)
    {
        super.onDismiss(p_dialog);
        isShowing = false;
    }

    private void bindViews()
    {
        View background = rootView.findViewById(R.id.rate_app_background);
        background.setBackgroundColor(getResources().getColor(R.color.cpgo_dialog_yes_no));

        // On tablets the card is narrowed and centred: half the screen width in landscape and
        // three quarters in portrait, so a 1600 px landscape screen gives 800 px.
        if (ScreenUtils.isTablet())
        {
            double factor = ScreenUtils.isLandscape() ? 0.5 : 0.75;
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int)(ScreenUtils.getScreenWidth() * factor),
                    WindowManager.LayoutParams.WRAP_CONTENT);

            params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            background.setLayoutParams(params);
        }

        rateButton = (Button)rootView.findViewById(R.id.rate_app_rate_button);
        remindLaterButton = (Button)rootView.findViewById(R.id.rate_app_remind_later_button);
        cancelButton = (Button)rootView.findViewById(R.id.rate_app_cancel_button);
    }

    private void bindListeners()
    {
        rateButton.setOnClickListener(this);
        remindLaterButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }

    /**
     * onCreateView passes true, which requests no title and shows the dialog before the attributes
     * are applied. onConfigurationChanged passes false, which only reapplies the full-screen
     * attributes and immersive mode.
     */
    private void configureWindow(boolean create)
    {
        Dialog dialog = getDialog();

        if (create)
        {
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.gravity = Gravity.CENTER;

        if (create)
        {
            dialog.show();
        }

        dialog.getWindow().setAttributes(layoutParams);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        AppUtils.enableImmersiveMode(dialog);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        configureWindow(false);
    }

    public void show(Context context, String tag)
    {
        try
        {
            // Does nothing when context is null or a prompt added here is still showing. The
            // context must be an AppCompatActivity; a failed cast or commit is caught and logged.
            if (!isShowing && context != null)
            {
                ((AppCompatActivity) context).getSupportFragmentManager().beginTransaction().add(this, tag).commit();
                AppLog.verbose(TAG, "show");
                // Set only after the commit, so a failed transaction leaves the flag false.
                isShowing = true;
            }
        } catch (Exception ex) {
            AppLog.verbose(TAG, "ERROR");
            ex.printStackTrace();
        }
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.rate_app_rate_button: RateAppUtils.openAppStore(getContext()); break;
            case R.id.rate_app_remind_later_button: RateAppUtils.resetLaunchCount(); break;
            case R.id.rate_app_cancel_button: RateAppUtils.disableRateApp(); break;
        }

        // Runs after any of the three actions, so every button closes the prompt.
        dismissAllowingStateLoss();
    }
}
