/*
 * Shows a full-width notification at the top of the screen, with a message whose buttons, colour
 * and cancelability depend on a numeric type; it can retry a login or pass clicks on to a target
 * object. A caller constructs it, calls setContent, then shows it. onCreateView builds the layout
 * from the stored message, type and target, so setContent has to run before the view is created.
 * The refresh listener may enqueue a login request, and the dismiss listener forwards the click to
 * the target. The static isShowing and instance fields track the most recently constructed dialog.
 */
package pl.prinodex.cpgo.GUI.Components;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import pl.prinodex.cpgo.GUI.CustomViews.ToastHelper;
import pl.prinodex.cpgo.GUI.Fragments.LoginActivityFragments.LoginFragment;
import pl.prinodex.cpgo.R;
import pl.prinodex.cpgo.Utils.AppUtils;
import pl.prinodex.cpgo.Utils.helpers.ButtonIconUtils;
import pl.prinodex.cpgo.Session.Management.AuthManager;
import pl.prinodex.cpgo.request.AuthRequest;
import pl.prinodex.cpgo.request.RequestQueue;
import pl.prinodex.cpgo.request.RequestTask;

public class NotificationDialog extends DialogFragment
{
    public static final int TYPE_INFO = 0;
    public static final int TYPE_WARNING = 1;
    public static final int TYPE_ERROR = 2;
    public static final int TYPE_CONFIRM = 3;
    public static final int TYPE_SUCCESS = 4;
    public static final int TYPE_NOTICE = 5;
    public static final int TYPE_ALERT = 6;
    public static final int TYPE_ACTION = 10;
    public static final int TYPE_RETRY = 11;
    public static final int TYPE_ESCALATE = 12;
    public static final int TYPE_LOGIN_ERROR = 13;

    /**
     * Set true by every constructor call and false in onDismiss; because it is static, it reflects
     * only the last dialog created or dismissed.
     */
    public static boolean isShowing = false;

    private static final int FLAG_CANCELABLE = 1;

    /**
     * Points at the newest constructed dialog and is never cleared here, so it can still refer to
     * a dismissed dialog.
     */
    private static NotificationDialog instance = null;

    public static NotificationDialog getInstance() { return instance; }

    private View rootView;
    private TextView textView;
    private Button refreshButton;
    private Button reportButton;
    private Button okButton;
    private FrameLayout closeContainer;
    private View emptyGap;

    private CharSequence message;
    private int type;
    /**
     * Either a single callback (AuthManager.AuthCallback or View.OnClickListener) or an Object[]
     * whose element 0 is the login callback and element 1 the click listener; each listener below
     * checks which form it holds.
     */
    private Object target;

    /**
     * Used by both the refresh button and the close area, but only a refresh-button click starts a
     * login retry.
     */
    private View.OnClickListener refreshClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            if (view.getId() == R.id.notification_refresh_button)
            {
                if (target != null && target instanceof AuthManager.AuthCallback)
                {
                    if (target instanceof LoginFragment)
                        ((LoginFragment)target).showLoadingDialog();

                    RequestTask authTask = new RequestTask(RequestTask.RequestType.LOGIN,
                            new AuthRequest.Builder()
                            .setListener((AuthManager.AuthCallback) target)
                            .build());
                    // The task is enqueued first so that processNext finds it and starts it
                    // straight away.
                    RequestQueue.getInstance().enqueue(authTask);
                    RequestQueue.getInstance().processNext();
                }
                else if (target != null && target instanceof Object[] && ((Object[]) target).length > 1)
                {
                    // The array form needs at least two elements, but only element 0 is used here.
                    Object[] params = (Object[])target;

                    if (params[0] != null && params[0] instanceof AuthManager.AuthCallback)
                    {
                        if (params[0] instanceof LoginFragment)
                            ((LoginFragment)params[0]).showLoadingDialog();

                        RequestTask authTask = new RequestTask(RequestTask.RequestType.LOGIN,
                                new AuthRequest.Builder()
                                        .setListener((AuthManager.AuthCallback) params[0])
                                        .build());
                        RequestQueue.getInstance().enqueue(authTask);
                        RequestQueue.getInstance().processNext();
                    }
                }
                else ToastHelper.showShort(getActivity().getString(R.string.login_retry_error),
                        getActivity());
            }
            // Runs after every branch, so the dialog closes whether or not a retry started;
            // dismissing with state loss avoids an exception once the activity state has been
            // saved.
            dismissAllowingStateLoss();
        }
    };

    /**
     * Attached to the report button; it passes the click to a plain listener target or to element
     * 1 of an array target, then closes.
     */
    private View.OnClickListener dismissClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            if (target != null && target instanceof View.OnClickListener)
                ((View.OnClickListener)target).onClick(view);
            else if (target != null && target instanceof Object[] && ((Object[]) target).length > 1)
            {
                Object[] params = (Object[])target;
                ((View.OnClickListener)params[1]).onClick(view);
            }

            dismissAllowingStateLoss();
        }
    };

    /**
     * Not cancelable by default; setContent turns cancelation back on for odd types.
     */
    public NotificationDialog()
    {
        setCancelable(false);

        instance = this;
        isShowing = true;
    }

    /**
     * Worked cases: TYPE_WARNING (1) becomes cancelable and is shown as TYPE_INFO (0),
     * TYPE_CONFIRM (3) as TYPE_ERROR (2), and TYPE_NOTICE (5) as TYPE_SUCCESS (4). TYPE_RETRY (11)
     * and TYPE_LOGIN_ERROR (13) become cancelable but keep their value. Even types stay
     * non-cancelable and unchanged.
     */
    public void setContent(CharSequence message, int type, Object target)
    {
        this.message = message;
        this.type = type;
        this.target = target;

        /* odd types are cancelable; below 11 they then behave as the even type below them */
        if ((type & FLAG_CANCELABLE) == FLAG_CANCELABLE)
        {
            setCancelable(true);

            if (this.type < 11)
                this.type--;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.dialog_notification, container, false);

        bindViews();
        bindListeners();

        // Applied again in onResume so immersive mode survives the dialog returning to the
        // foreground.
        AppUtils.enableImmersiveMode(getDialog());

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
        textView = (TextView)rootView.findViewById(R.id.notification_text);
        textView.setText(message);
        // LinkMovementMethod makes links in a spanned message clickable, and the transparent
        // highlight hides the tap highlight.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setHighlightColor(getResources().getColor(R.color.transparent));
        closeContainer = (FrameLayout)rootView.findViewById(R.id.close_dialog);
        emptyGap = rootView.findViewById(R.id.notification_empty_gap);

        refreshButton = (Button)rootView.findViewById(R.id.notification_refresh_button);
        reportButton = (Button)rootView.findViewById(R.id.notification_report_button);
        okButton = (Button) rootView.findViewById(R.id.notification_ok_button);

        // Only SUCCESS, RETRY, LOGIN_ERROR and ALERT change the button row; every other type keeps
        // the layout's default visibility, including the empty gap.
        if (type == TYPE_SUCCESS)
        {
            ButtonIconUtils.setButtonIcon(getActivity(), refreshButton, R.drawable.selector_icon_refresh, 10);
            ButtonIconUtils.setIconPadding(refreshButton, 25);
            refreshButton.setPadding(0, refreshButton.getPaddingTop(), 25, refreshButton.getPaddingBottom());
            emptyGap.setVisibility(View.GONE);
            ((View)refreshButton.getParent()).setVisibility(View.VISIBLE);
        }
        else if (type == TYPE_RETRY)
        {
            ((View)refreshButton.getParent()).setVisibility(View.VISIBLE); /* refresh button layout */
            refreshButton.setVisibility(View.GONE);
            reportButton.setVisibility(View.VISIBLE);
            emptyGap.setVisibility(View.GONE);
        }
        else if (type == TYPE_LOGIN_ERROR)
        {
            // LOGIN_ERROR shows both the refresh button, which retries the login, and the report
            // button.
            ButtonIconUtils.setButtonIcon(getActivity(), refreshButton, R.drawable.selector_icon_refresh, 10);
            ButtonIconUtils.setIconPadding(refreshButton, 25);
            refreshButton.setPadding(0, refreshButton.getPaddingTop(), 25, refreshButton.getPaddingBottom());
            ((View)refreshButton.getParent()).setVisibility(View.VISIBLE); /* refresh button layout */
            refreshButton.setVisibility(View.VISIBLE);
            reportButton.setVisibility(View.VISIBLE);
            emptyGap.setVisibility(View.GONE);
        }
        else if (type == TYPE_ALERT)
        {
            ButtonIconUtils.setIconPadding(refreshButton, 25);
            emptyGap.setVisibility(View.GONE);
            refreshButton.setVisibility(View.GONE);
            okButton.setVisibility(View.VISIBLE);

            // In ALERT the OK button calls the target directly, so closing the dialog is left to
            // that listener.
            if (target != null && target instanceof View.OnClickListener)
                okButton.setOnClickListener((View.OnClickListener) target);

            ((View)refreshButton.getParent()).setVisibility(View.VISIBLE); /* refresh button layout */
        }

        View background = rootView.findViewById(R.id.notification_background);

        // INFO, which includes WARNING after setContent, is green. ERROR, SUCCESS, ALERT, RETRY
        // and LOGIN_ERROR are red, as are CONFIRM and NOTICE through their remapping. ACTION and
        // ESCALATE keep the layout's background.
        switch (type)
        {
            case TYPE_INFO: background.setBackgroundColor(getResources().getColor(R.color.cpgo_green)); break;
            case TYPE_ERROR:
            case TYPE_SUCCESS:
            case TYPE_ALERT:
            case TYPE_RETRY:
            case TYPE_LOGIN_ERROR:
                background.setBackgroundColor(getResources().getColor(R.color.cpgo_red)); break;
        }

        /* configure dialog */

        try
        {
            // Any exception in this block, such as from a null dialog, is printed, and
            // onCreateView still returns the layout.
            Dialog dialog = getDialog();

            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            // The current window attributes are copied first, so only width, height and gravity
            // change.
            layoutParams.copyFrom(dialog.getWindow().getAttributes());
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            layoutParams.gravity = Gravity.TOP;

            dialog.show();
            dialog.getWindow().setAttributes(layoutParams);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void bindListeners()
    {
        // The close area's id is not the refresh button's, so tapping it only dismisses.
        closeContainer.setOnClickListener(refreshClickListener);
        refreshButton.setOnClickListener(refreshClickListener);
        reportButton.setOnClickListener(dismissClickListener);
    }
}
