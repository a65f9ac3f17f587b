/*
 * Builds an AlertDialog from a DialogData, using its title, message, cancelable flag and button
 * texts. Anything missing is simply left out of the dialog. Listeners arrive as plain Objects and
 * are used only when they are the right DialogInterface type. The static helpers create alert
 * builders and progress dialogs with a dark Holo theme where the platform supports it.
 */
package pl.prinodex.cpgo.GUI.PlayerUI.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;

public class AlertDialogFragment extends DialogFragment {

    /**
     * May stay null, in which case onCreateDialog returns a bare dialog with no title, message or
     * buttons.
     */
    protected DialogData dialogData;

    /**
     * Fallback for a negative button whose listener is missing or not an OnClickListener, so that
     * button still closes the dialog.
     */
    protected DialogInterface.OnClickListener dismissListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int id) {
            dialog.dismiss();
        }
    };

    protected Context context;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Use the Builder class for convenient dialog construction
        context = getActivity();

        AlertDialog.Builder builder = createAlertBuilder(context);

        // A title or message that is null is skipped rather than set. Cancelable is applied
        // whenever data is present, and the DialogData constructor defaults it to true.
        if (dialogData != null) {
            if (dialogData.getTitle() != null) {
                builder.setTitle(dialogData.getTitle());
            }

            if (dialogData.getMessage() != null) {
                builder.setMessage(dialogData.getMessage());
            }

            builder.setCancelable(dialogData.isCancelable());

            // A positive button appears only when it has text. Its listener is attached only if it
            // is an OnClickListener; otherwise the button gets a null listener.
            if (dialogData.getPositiveText() != null && dialogData.getPositiveListener() != null && dialogData.getPositiveListener() instanceof DialogInterface.OnClickListener) {
                builder.setPositiveButton(dialogData.getPositiveText(), (DialogInterface.OnClickListener) dialogData.getPositiveListener());
            } else if (dialogData.getPositiveText() != null) {
                builder.setPositiveButton(dialogData.getPositiveText(), null);
            }

            // A negative button likewise needs text, but without a usable listener it falls back
            // to dismissListener instead of null.
            if (dialogData.getNegativeText() != null && dialogData.getNegativeListener() != null && dialogData.getNegativeListener() instanceof DialogInterface.OnClickListener) {
                builder.setNegativeButton(dialogData.getNegativeText(), (DialogInterface.OnClickListener) dialogData.getNegativeListener());
            } else if (dialogData.getNegativeText() != null) {
                builder.setNegativeButton(dialogData.getNegativeText(), dismissListener);
            }
        }


        // Create the AlertDialog object and return it
        return builder.create();
    }

    public void setDialogData(DialogData dialogData) {
        this.dialogData = dialogData;
    }

    public static AlertDialog.Builder createAlertBuilder(Context context) {

        AlertDialog.Builder builder = null;

        // The themed two-argument constructor exists only from API level 11; older platforms get
        // the default theme.
        if (Build.VERSION.SDK_INT >= 11) {
            builder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_DARK);
        } else {
            builder = new AlertDialog.Builder(context);
        }

        return builder;
    }

    /**
     * Uses the same API-level split as createAlertBuilder for a ProgressDialog.
     */
    public static ProgressDialog createProgressDialog(Context context) {

        ProgressDialog progressDialog = null;

        if (Build.VERSION.SDK_INT >= 11) {
            progressDialog = new ProgressDialog(context, AlertDialog.THEME_HOLO_DARK);
        } else {
            progressDialog = new ProgressDialog(context);
        }

        return progressDialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {

        // The cancel listener is cast without a type check, so anything stored there must be a
        // DialogInterface.OnCancelListener.
        if (dialogData != null && dialogData.getCancelListener() != null) {
            ((DialogInterface.OnCancelListener) dialogData.getCancelListener()).onCancel(dialog);
        }
    }
}
