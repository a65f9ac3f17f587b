/*
 * Shows a modal, transparent loading spinner as a DialogFragment, which can close itself after a
 * delay. onCreateView builds the layout in code, removes the dialog title, shows and sizes the
 * window, and applies immersive mode, cancelability and dim. It then schedules the timed dismiss,
 * and onResume reapplies immersive mode. Callers set the context, cancelability and dismiss delay
 * before showing it, because onCreateView reads them once.
 */
package pl.prinodex.cpgo.GUI.CustomViews;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import pl.prinodex.cpgo.Utils.AppUtils;

public class LoadingDialog extends DialogFragment {
    // the layout holding the loading wheel is built in code
    private Context context;
    /**
     * False by default, so back presses and outside touches are ignored unless setCancelable(true)
     * is called.
     */
    private boolean cancelable = false;
    /**
     * Milliseconds before automatic dismissal; zero or less keeps the dialog open until it is
     * dismissed elsewhere.
     */
    private int dismissDelay = 0;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout dialogLayout = new LinearLayout(getActivity());
        addLoadingWheel(dialogLayout);

        // display
        Dialog dialog = getDialog();
        // Must be requested before the dialog shows its content.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.show();

        // configure it
        configureWindow();
        AppUtils.enableImmersiveMode(getDialog());

        // cancelable or not?
        dialog.setCancelable(cancelable);
        // Both settings follow the stored flag, so the back key and outside taps behave the same
        // way.
        dialog.setCanceledOnTouchOutside(cancelable);

        // is delay present?
        setDismissDelay(dismissDelay);

        // configure window background
        dialog.getWindow().setDimAmount(0.5f);

        //schedule dismiss if delay is present
        scheduleDismiss();

        return dialogLayout;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Immersive mode is applied again on every resume, not only at creation.
        AppUtils.enableImmersiveMode(getDialog());
    }

    private void addLoadingWheel(View dialogLayout) {
        LoadingWheel wheel = null;

        // Uses the stored context and falls back to the hosting activity.
        if (context != null) {
            wheel = new LoadingWheel(context);
        } else {
            wheel = new LoadingWheel(getActivity());
        }

        ((ViewGroup) dialogLayout).addView(wheel);
    }

    public void setContext(Context context) {
        this.context = context;
    }

    private void configureWindow() {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        // Copies the window's current attributes first, so only the width and height change.
        params.copyFrom(getDialog().getWindow().getAttributes());
        params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        getDialog().getWindow().setAttributes(params);

        // ustaw przezroczyste tlo
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    @Override
    public void setCancelable(boolean cancelable) {
        super.setCancelable(cancelable);
        // Also kept locally, because onCreateView applies it to the dialog directly.
        this.cancelable = cancelable;
    }

    public void setDismissDelay(int dismissDelay) {
        this.dismissDelay = dismissDelay;
    }
                            
    private void scheduleDismiss() {
        // A fragment with no activity schedules nothing.
        if (getActivity() == null) {
            return;
        }

        if (dismissDelay <= 0) {
            return;
        }

        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The dialog may already be gone when the delay runs out.
                if (getDialog() != null) {
                    getDialog().dismiss();
                }
            }
        }, dismissDelay);
    }
}
