/*
 * Lets the owner of a CustomDialog fill the custom view, handle the back key and supply a width
 * ratio.
 */
package pl.prinodex.cpgo.GUI.CustomViews;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;

public interface CustomDialogCallback {
    public void onCustomViewInflated(View customView, Dialog dialog);

    public void onBackKey(DialogInterface dialog);

    public double getWidthRatio();
}
