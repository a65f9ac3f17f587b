/*
 * Classifies the device as TV, tablet or phone. TV is checked first through the UI mode service,
 * then the isTablet boolean resource is read, and anything else, including a null context, counts
 * as a phone.
 */
package pl.prinodex.commonutils;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;

public class DeviceUtils
{
    public enum FormFactor { PHONE, TABLET, TV };

    public static boolean isTablet(Context context)
    {
        return context != null && context.getResources().getBoolean(AppResources.BoolIds.isTablet);
    }

    public static FormFactor getFormFactor(Context context)
    {
        if (isTv(context)) {
            return FormFactor.TV;
        } else if (isTablet(context)) {
            return FormFactor.TABLET;
        } else {
            return FormFactor.PHONE;
        }
    }

    private static boolean isTv(Context context)
    {
        // Before Lollipop, or with a null context, the device is never reported as a TV.
        return context != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && ((UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE)).getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
    }
}
