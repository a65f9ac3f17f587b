/*
 * Shows player dialogs and toasts through one shared instance that tracks the dialog fragment it
 * last showed. showDialog and dismissDialog both check that fragment's visibility: a new dialog is
 * shown only when the tracked one is absent or hidden, and dismissal happens only while it is
 * visible. Toasts use a custom layout built on the activity's UI thread.
 */
package pl.prinodex.cpgo.GUI.PlayerUI.dialogs;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import pl.prinodex.cpgo.R;
import pl.prinodex.cpgo.Utils.helpers.ScreenUtils;

public class PlayerDialogs implements DialogController {

    private static PlayerDialogs instance;

    private static final String LOG_TAG = "CpGoPlayerDialogs";
    private static final boolean DEBUG = false;

    private DialogFragment dialogFragment;

    /**
     * Creates the single instance on first use; the second null check inside the lock stops two
     * racing threads from creating two.
     */
    public static PlayerDialogs getInstance() {

        if (instance == null) {
            synchronized (PlayerDialogs.class) {
                if (instance == null) {
                    instance = new PlayerDialogs();
                }
            }
        }

        return instance;
    }

    private PlayerDialogs() {
    }

    /**
     * Show dialog
     *
     * @param dialogData
     */
    @Override
    public void showDialog(Context context, DialogData dialogData) {

        // The context is cast to Activity, so callers must pass an Activity here.
        if (dialogFragment == null || !dialogFragment.isVisible()) {

            FragmentManager fm = ((Activity) context).getFragmentManager();
            AlertDialogFragment newFragment = new AlertDialogFragment();
            newFragment.setDialogData(dialogData);
            newFragment.show(fm, dialogData.getTag());

            dialogFragment = newFragment;
        }
    }

    /**
     * Dismiss dialog only if it is visible
     */
    @Override
    public void dismissDialog() {

        // dismissAllowingStateLoss also works after the activity has saved its state. The
        // reference is cleared only when a visible dialog was dismissed.
        if (dialogFragment != null && dialogFragment.isVisible()) {
            dialogFragment.dismissAllowingStateLoss();
            dialogFragment = null;
        }
    }

    /**
     * Any Throwable while inflating or showing the toast is caught and dropped, so a failing toast
     * never propagates to the caller.
     */
    @Override
    public void showToast(final Activity activity, final DialogData dialogData) {

        // run on UI thread
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Toast toast = new Toast(activity);
                    LayoutInflater inflater = activity.getLayoutInflater();
                    View layout = inflater.inflate(R.layout.toast, (ViewGroup) activity.findViewById(R.id.toast_layout));
                    TextView text = (TextView) layout.findViewById(R.id.toast_text);
                    text.setText(dialogData.getMessage());
                    toast.setDuration(dialogData.getDuration());
                    toast.setView(layout);
                    // Keeps the toast's current gravity and shifts it 75 dp vertically, converted
                    // to pixels for the current screen.
                    toast.setGravity(toast.getGravity(), 0, ScreenUtils.dpToPx(75));
                    toast.show();
                } catch (Throwable error) {
                }
            }
        });
    }
}
