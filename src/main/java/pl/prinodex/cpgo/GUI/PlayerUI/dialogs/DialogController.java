package pl.prinodex.cpgo.GUI.PlayerUI.dialogs;

import android.app.Activity;
import android.content.Context;

/**
 * Interface can be used to show generic message/alert dialogs in the player
 */
public interface DialogController {

    /**
     * Shows a toast notification using the underlying system
     *
     * @param activity
     * @param dialogData
     */
    public void showToast(Activity activity, DialogData dialogData);

    /**
     * Shows a dialog window by using the underlying system
     *
     * @param dialogData
     */
    public void showDialog(Context context, DialogData dialogData);

    /**
     * Dismisses the dialog window only if it is currently visible
     */
    public void dismissDialog();

}
