/*
 * Builds a configurable dialog from texts, listeners and layout ids given through setters; the
 * layout is inflated when the DialogFragment creates its Dialog. Callers set all values and the
 * Context before the fragment is shown, because onCreateDialog reads them once: it inflates
 * layoutId, lets bindViews find the views, and applies the window options. bindViews posts the
 * filling of texts, buttons, custom view and width to the main thread, so that work runs after
 * onCreateDialog returns. The optional CustomDialogCallback receives the inflated custom view,
 * handles the back key, and supplies a new width ratio on configuration changes.
 */
package pl.prinodex.cpgo.GUI.CustomViews;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import pl.prinodex.cpgo.Common.AppLog;
import pl.prinodex.cpgo.R;
import pl.prinodex.cpgo.Utils.AppUtils;
import pl.prinodex.cpgo.Utils.helpers.ScreenUtils;

public class CustomDialog extends DialogFragment {
    //wartosci
    private String title;
    private String subtitle;
    private String message;
    private String negativeText;
    private String positiveText;
    private String footerText;

    private View.OnClickListener positiveClickListener;
    private View.OnClickListener negativeClickListener;
    private View.OnClickListener neutralClickListener;

    /**
     * Kept as fields so onConfigurationChanged can resize them after binding.
     */
    LinearLayout contentContainer;
    LinearLayout dialogLayout;

    /**
     * Must be set before the dialog is shown; the inflated layout has to contain the ids that
     * bindViews looks up.
     */
    private int layoutId;
    /**
     * A positive layout id is inflated into contentContainer in place of the message; zero or a
     * negative value means no custom view.
     */
    private int customViewId;
    private boolean fullScreen = false;
    private CustomDialogCallback callback;
    /**
     * Set through setCancelable; when true, keyListener handles the back key.
     */
    private boolean cancelOnBack;
    /**
     * Fraction of the screen width given to the content and dialog layouts; 0 leaves their widths
     * unchanged.
     */
    private double widthRatio;

    private int reservedId;
    private int reservedSize;

    /**
     * Used to inflate both layouts, so it must be set before the dialog is created.
     */
    private Context context;

    private static final String LOG_TAG = "CustomDialog";

    public static final int DEFAULT_LAYOUT = R.layout.dialog;

    public void setContext(Context context) {
        this.context = context;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        try {
            // Inflation uses the stored context, not the activity.
            View dialogView = View.inflate(context, layoutId, null);
            bindViews(dialogView);

            Dialog dialog;

            // Uses the Holo light dialog theme from Honeycomb on, and the default dialog theme on
            // older versions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                dialog = new Dialog(getActivity(), android.R.style.Theme_Holo_Light_Dialog);
            } else {
                dialog = new Dialog(getActivity());
            }

            // Must come before setContentView, because window features cannot be requested once
            // content is set.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(dialogView);

            if (cancelOnBack) {
                // Without cancelOnBack, the back key is left to the Dialog's own cancelable
                // setting.
                dialog.setOnKeyListener(keyListener);
            }

            // A transparent window background leaves only the inflated layout visible.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            if (fullScreen) {
                // -1 is MATCH_PARENT for both width and height.
                dialog.getWindow().setLayout(-1, -1);
                dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }

            return dialog;
        } catch (Throwable e) {
            e.printStackTrace();
        }

        // If anything in setup fails, a plain empty Dialog is returned so the fragment still has
        // one.
        return new Dialog(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void bindViews(View view) {

        // utworzenie layoutow
        final LinearLayout topPanel = (LinearLayout) view.findViewById(R.id.dialog_top_panel);
        final LinearLayout buttonPanel = (LinearLayout) view.findViewById(R.id.dialog_button_panel);

        // tytul
        final TextView titleView = (TextView) view.findViewById(R.id.dialog_title);
        final TextView messageView = (TextView) view.findViewById(R.id.dialog_message);

        // contentContainer
        contentContainer = (LinearLayout) view.findViewById(R.id.dialog_content);

        // dialog layout
        dialogLayout = (LinearLayout) view.findViewById(R.id.dialog_layout);

        final TextView subtitleView = (TextView) view.findViewById(R.id.dialog_subtitle);

        // jesli message sa puste to ustaw top_panel na WRAP_CONTENT
        if (message == null && customViewId <= 0 || title != null && message != null && title.length() >= message.length() - 5) {
            // Two cases make the top panel wrap its content: there is neither a message nor a
            // custom view, or the title is at least as long as the message minus five characters.
            // && binds tighter than ||. Example: a 20-character title with a 24-character message
            // qualifies, since 20 >= 19.
            ViewGroup.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            topPanel.setLayoutParams(layoutParams);
        }

        // przyciski
        final Button negativeButton = (Button) view.findViewById(R.id.dialog_neg_button);
        final Button positiveButton = (Button) view.findViewById(R.id.dialog_pos_button);
        final View buttonsSeparator = view.findViewById(R.id.dialog_buttons_separator);

        // sprawdzanie czy wszystko zostalo utworzone jak nalezy
        if (topPanel == null || buttonPanel == null || titleView == null || messageView == null || contentContainer == null) {
        }

        // The filling of views is posted to the main looper, so it runs after onCreateDialog
        // returns and getDialog() inside it can return the created dialog.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // Without a title, the whole top panel is hidden.
                    if (title != null) {
                        titleView.setText(title);
                    } else {
                        topPanel.setVisibility(View.GONE);
                    }

                    // The message view is only ever made visible here; with no message, it keeps
                    // the layout's initial visibility.
                    if (message != null) {
                        messageView.setVisibility(View.VISIBLE);
                        messageView.setText(message);
                    }

                    if (customViewId > 0) {
                        // Inflated with no parent, so the custom view's root layout params are not
                        // applied before addView.
                        View customView = LayoutInflater.from(context).inflate(customViewId, null);

                        if (callback != null) {
                            // The callback sees the view before it is added to the container.
                            callback.onCustomViewInflated(customView, getDialog());
                        }
                        contentContainer.addView(customView);
                        // A custom view replaces the message text, even when a message was set.
                        messageView.setVisibility(View.GONE);
                    }

                    if (positiveText != null) {
                        positiveButton.setText(positiveText);
                        positiveButton.setVisibility(View.VISIBLE);
                    } else {
                        positiveButton.setVisibility(View.GONE);
                    }

                    if (negativeText != null) {
                        negativeButton.setText(negativeText);
                        negativeButton.setVisibility(View.VISIBLE);
                    } else {
                        negativeButton.setVisibility(View.GONE);
                    }

                    // chowanie podzialu na buttony
                    if ((negativeButton != null && negativeButton.getVisibility() == View.GONE) || (positiveButton != null && positiveButton.getVisibility() == View.GONE)) {
                        // The separator is hidden when either button is gone, so it shows only
                        // when both are visible.
                        buttonsSeparator.setVisibility(View.GONE);
                    }

                    if (subtitle != null) {
                        subtitleView.setText(subtitle);
                        subtitleView.setVisibility(View.VISIBLE);
                    }

                    if (positiveText == null && negativeText == null) {
                        // With no button texts, the whole button panel is hidden.
                        buttonPanel.setVisibility(View.GONE);
                    }

                    if (widthRatio != 0) {
                        // Example: a ratio of 0.8 on a 1080 px screen gives 864 px for both
                        // layouts.
                        int customWidth = (int) ((double) ScreenUtils.getScreenWidth() * widthRatio);

                        if (contentContainer != null) {
                            contentContainer.getLayoutParams().width = customWidth;
                        }

                        if (dialogLayout != null) {
                            dialogLayout.getLayoutParams().width = customWidth;
                        }
                    }

                    // bindowanie akcji dla przyciskow
                    negativeButton.setOnClickListener(negativeClickListener);
                    // Listeners are attached as given, and nothing here dismisses the dialog, so a
                    // listener has to dismiss it when that is needed.
                    positiveButton.setOnClickListener(positiveClickListener);
                } //catch npe or anything else that might be caused by null views
                catch (Throwable ex) {
                    // Any failure while filling the views is logged, and the dialog stays partly
                    // filled.
                    AppLog.info(LOG_TAG, "initDialog exp: ", ex);
                    AppUtils.logError("CUSTOM DIALOG initDialog exp", ex);
                }
            }
        });
    }

    // callbacki standardowe

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setPositiveText(String positiveText) {
        this.positiveText = positiveText;
    }

    public void setPositiveClickListener(View.OnClickListener positiveClickListener) {
        this.positiveClickListener = positiveClickListener;
    }

    public void setNegativeText(String negativeText) {
        this.negativeText = negativeText;
    }

    public void setNegativeClickListener(View.OnClickListener negativeClickListener) {
        this.negativeClickListener = negativeClickListener;
    }

    // callbacki content stuff

    public void setLayoutId(int layoutId) {
        this.layoutId = layoutId;
    }

    public void setCustomViewId(int customViewId) {
        // A value above zero makes bindViews inflate this layout into the content area.
        this.customViewId = customViewId;
    }

    public void setReservedId(int reservedId) {
        this.reservedId = reservedId;
    }

    public void setReservedSize(int reservedSize) {
        this.reservedSize = reservedSize;
    }

    public void setCallback(CustomDialogCallback callback) {
        this.callback = callback;
    }

    // stylowe callbacki

    public void setFullScreen(boolean fullScreen) {
        // Read only in onCreateDialog, so it must be set before the dialog is created.
        this.fullScreen = fullScreen;
    }

    public void setFooterText(String footerText) {
        this.footerText = footerText;
    }

    public void setNeutralClickListener(View.OnClickListener neutralClickListener) {
        this.neutralClickListener = neutralClickListener;
    }

    @Override
    public void setCancelable(boolean cancelable) {
        // Stored before calling super so that onCreateDialog can attach keyListener.
        this.cancelOnBack = cancelable;
        super.setCancelable(cancelable);
    }

    public void setWidthRatio(double widthRatio) {
        this.widthRatio = widthRatio;
    }

    // nasluchy

    DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener() {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            // android back key
            if (keyCode == KeyEvent.KEYCODE_BACK) {

                // A callback takes over the back key completely and must dismiss the dialog
                // itself; without a callback, the dialog is dismissed here.
                if (callback != null) {
                    callback.onBackKey(dialog);
                } else {
                    dialog.dismiss();
                }

                // The listener gets both the press and the release of the key and returns true for
                // each, so onBackKey is called for both events.
                return true;
            } else {
                // Other keys fall through to the dialog's default handling.
                return false;
            }
        }
    };

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (callback != null) {
            // The callback's ratio replaces any value set through setWidthRatio; without a
            // callback, nothing is resized.
            widthRatio = callback.getWidthRatio();

            if (widthRatio != 0) {
                int customWidth = (int) ((double) ScreenUtils.getScreenWidth() * widthRatio);

                if (contentContainer != null) {
                    // These layouts are still null if bindViews has not run.
                    contentContainer.getLayoutParams().width = customWidth;
                }

                if (dialogLayout != null) {
                    dialogLayout.getLayoutParams().width = customWidth;
                }
            }
        }
    }
}
