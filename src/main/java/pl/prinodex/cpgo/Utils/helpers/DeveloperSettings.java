/*
 * Reads whether the always-finish-activities option is on and opens the system developer settings
 * screen, turning every failure into false or a toast.
 */
package pl.prinodex.cpgo.Utils.helpers;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import pl.prinodex.cpgo.GUI.CustomViews.ToastHelper;
import pl.prinodex.cpgo.General.CpGoProcess;
import pl.prinodex.cpgo.R;

public class DeveloperSettings
{
    public static boolean isAlwaysFinishActivitiesEnabled()
    {
        boolean alwaysFinishActivitiesEnabled = false;
        try
        {
            // Below API 17 the key is taken from Settings.System, from API 17 on from
            // Settings.Global, and both are read through Settings.System.getInt. A missing value
            // defaults to 0, so only a stored 1 yields true.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
            {
                // before Android 4.2
                if (Settings.System.getInt(CpGoProcess.getInstance().getContentResolver(), Settings.System.ALWAYS_FINISH_ACTIVITIES, 0) == 1)
                {
                    alwaysFinishActivitiesEnabled = true;
                }
            }
            else
            {
                // from Android 4.2
                if (Settings.System.getInt(CpGoProcess.getInstance().getContentResolver(), Settings.Global.ALWAYS_FINISH_ACTIVITIES, 0) == 1)
                {
                    alwaysFinishActivitiesEnabled = true;
                }
            }
        } catch (Exception e)
        {
            // Any exception while reading the setting counts as disabled.
            alwaysFinishActivitiesEnabled = false;
        }
        return alwaysFinishActivitiesEnabled;
    }

    public static void openDeveloperSettings(Activity activity)
    {
        if(activity == null)
            return;
        try{
            // Request code 0; if no activity handles the intent or the launch throws anything, the
            // user sees a long toast with the settings_launch_error text.
            activity.startActivityForResult(new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS), 0);
        } catch (Throwable t){
            ToastHelper.showLong(CpGoProcess.getInstance().getString(R.string.settings_launch_error),activity);
        }
    }
}
