/*
 * Shows a two-button confirmation dialog whose four texts are set through setTexts before it is
 * displayed. Either button dismisses it. Before that, confirm either logs out through AuthManager,
 * when an auth listener is set, or calls the confirm listener. Back presses and outside taps do
 * not close it, so from the user's side only the buttons do.
 */
package pl.prinodex.cpgo.GUI.Components;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import pl.prinodex.cpgo.R;
import pl.prinodex.cpgo.Session.Management.AuthManager;

public class YesNoDialog extends DialogFragment {

    private View rootView;

    private String mainText;
    private String sideText;
    private String confirmText;
    private String cancelText;

    private ConfirmListener confirmListener;
    private AuthManager.AuthCallback authListener;

    private Button cancelButton;
    private Button confirmButton;
    private TextView mainMessage;
    private TextView sideMessage;

    public YesNoDialog() {
        setCancelable(false);
    }

    /**
     * Nothing is applied until onCreateView, so a call made while the dialog is showing does not
     * change what is on screen.
     */
    public void setTexts(String main, String side, String cancel, String confirm) {
        this.mainText = main;
        this.sideText = side;
        this.cancelText = cancel;
        this.confirmText = confirm;
    }

    public void setAuthListener(AuthManager.AuthCallback authListener) {
        this.authListener = authListener;
    }

    public void setConfirmListener(ConfirmListener listener) {
        this.confirmListener = listener;
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.dialog_yes_no, container, false);

        setupViews();
        bindListeners();

        return rootView;
    }

    private void setupViews() {
        cancelButton = (Button) rootView.findViewById(R.id.dialog_yes_no_button_cancel);
        confirmButton = (Button) rootView.findViewById(R.id.dialog_yes_no_button_confirm);
        mainMessage = (TextView) rootView.findViewById(R.id.dialog_yes_no_main_message);
        sideMessage = (TextView) rootView.findViewById(R.id.dialog_yes_no_side_message);

        mainMessage.setText(mainText);
        sideMessage.setText(sideText);

        cancelButton.setText(cancelText);
        confirmButton.setText(confirmText);

        //If there are no cancel text buttons we are removing it from layout
        if (cancelText == null) {
            cancelButton.setVisibility(View.GONE);
        }

        // The dialog is shown from inside onCreateView, with no title and with a transparent
        // window background behind the inflated layout.
        Dialog d = getDialog();
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.show();
        d.getWindow().setBackgroundDrawableResource(R.color.transparent);
    }

    private void bindListeners() {
        cancelButton.setOnClickListener(clickListener);
        confirmButton.setOnClickListener(clickListener);
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override public void onClick(View v) {
            if (v == confirmButton) {
                // An auth listener takes priority: confirming then logs the user out, reporting to
                // it, and the confirm listener is never called.
                if (authListener != null) {
                    AuthManager.getInstance().logout(authListener);
                } else if (confirmListener != null) {
                    confirmListener.onClick(v);
                }
            }
            // Runs for both buttons after any confirm action, so cancel only closes the dialog.
            dismissAllowingStateLoss();
        }
    };

    public interface ConfirmListener {
        void onClick(View view);
    }
}
