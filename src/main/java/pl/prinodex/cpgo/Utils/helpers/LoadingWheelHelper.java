/*
 * Adds and removes a LoadingDialog fragment under the fixed tag loadingWheelDialog through one
 * shared instance created on the first getInstance call. Both methods do nothing when the activity
 * or dialog is null, and print failures instead of throwing them.
 */
package pl.prinodex.cpgo.Utils.helpers;

import android.support.v4.app.FragmentActivity;

import pl.prinodex.cpgo.GUI.CustomViews.LoadingDialog;

public class LoadingWheelHelper
{
    public static LoadingWheelHelper getInstance(){
        if(instance == null){
            instance = new LoadingWheelHelper();
        }
        
        return instance;
    }
    
    static LoadingWheelHelper instance;

    public void showLoadingWheel(final LoadingDialog dialogFragment, final FragmentActivity activity)
    {
        try
        {
            if ((activity != null) && (dialogFragment != null))
            {
                if (!dialogFragment.isAdded())
                {
                    // The tag lookup keeps a second dialog out when another LoadingDialog is
                    // already attached under the same tag.
                    if (activity.getSupportFragmentManager().findFragmentByTag("loadingWheelDialog") == null)
                        activity.getSupportFragmentManager().beginTransaction().add(dialogFragment, "loadingWheelDialog").commit();
                }
            }
        } catch (Throwable t)
        {
            t.printStackTrace();
        }

    }

    public void hideLoadingWheel(final LoadingDialog dialogFragment, final FragmentActivity activity)
    {
        if ((activity != null) && (dialogFragment != null))
        {
            try
            {
                // Both dismiss() and the separate remove transaction run; a failure in either is
                // caught and printed.
                dialogFragment.dismiss();
                activity.getSupportFragmentManager().beginTransaction().remove(dialogFragment).commit();
            } catch (Throwable t)
            {
                t.printStackTrace();
            }
        }
    }
}
