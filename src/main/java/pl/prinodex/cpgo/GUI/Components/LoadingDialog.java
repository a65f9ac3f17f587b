/*
 * Shows a non-cancelable banner at the top of the screen, inflated from the no-internet layout,
 * with a close button and a switch to offline use. Construction sets the static isShowing flag to
 * true and onDismiss clears it, so other code can tell whether an instance exists. onCreateView
 * binds the views, attaches the click listeners, lays out the window and turns on immersive mode,
 * which onResume applies again. The offline button either starts kid mode, or dismisses the
 * dialog, turns on offline mode and replaces the host activity with OfflineActivity.
 */
package pl.prinodex.cpgo.GUI.Components;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;

import pl.prinodex.cpgo.GUI.Activities.OfflineActivity;
import pl.prinodex.cpgo.General.CpGoProcess;
import pl.prinodex.cpgo.R;
import pl.prinodex.cpgo.Utils.AppUtils;

public class LoadingDialog extends DialogFragment {
    public static final String DIALOG_TAG = "NoInternetDialog";

    /**
     * Shared by all instances: it is set in the constructor, before the dialog is shown, and
     * cleared in onDismiss.
     */
    public static boolean isShowing = false;

    private View rootView;

    private FrameLayout closeButton;
    private Button offlineButton;

    private View.OnClickListener closeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.no_internet_close_dialog:
                    dismissAllowingStateLoss();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * In kid mode the dialog stays open and kid mode is started. Otherwise the dialog is
     * dismissed, OfflineActivity is started, and then the host activity is finished.
     */
    private View.OnClickListener offlineClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (CpGoProcess.getInstance().isKidModeEnabled())
                CpGoProcess.getInstance().startKidMode(getActivity(), true);
            else {
                dismissAllowingStateLoss();
                CpGoProcess.getInstance().setOfflineMode(true);

                startActivity(new Intent(getActivity(), OfflineActivity.class));
                getActivity().finish();
            }
        }
    };

    public LoadingDialog() {
        super();

        setCancelable(false);
        isShowing = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.dialog_no_internet, container, false);

        bindViews();
        setupListeners();
        applyWindowLayout(true);
        AppUtils.enableImmersiveMode(getDialog());

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        AppUtils.enableImmersiveMode(getDialog());
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        isShowing = false;
    }

    private void bindViews() {
        closeButton = (FrameLayout) rootView.findViewById(R.id.no_internet_close_dialog);

        offlineButton = (Button) rootView.findViewById(R.id.no_internet_offline_button);
        if (offlineButton != null)
            offlineButton.setOnClickListener(offlineClickListener);

        // Unlike the two buttons, this view is not null-checked, so the layout must contain it.
        rootView.findViewById(R.id.notification_background).setBackgroundColor(getResources().getColor(R.color.cpgo_red));
    }

    private void setupListeners() {
        if (closeButton != null)
            closeButton.setOnClickListener(closeClickListener);
    }

    /**
     * requestFeature is true only on first creation, because the no-title feature can only be
     * requested, and show() called, before the window content is set. A configuration change
     * therefore passes false and reapplies only the width, top gravity and transparent background.
     * Any exception is printed and the layout is left as it is.
     */
    private void applyWindowLayout(boolean requestFeature) {
        try {
            Dialog d = getDialog();

            if (requestFeature)
                d.requestWindowFeature(Window.FEATURE_NO_TITLE);

            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.copyFrom( d.getWindow().getAttributes() );
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            lp.gravity = Gravity.TOP;

            if (requestFeature)
                d.show();

            d.getWindow().setAttributes(lp);
            d.getWindow().setBackgroundDrawable( new ColorDrawable(0) );
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        applyWindowLayout(false);
    }
}
