/*
 * Puts a drawable resource on the left of a button and sets the gap and text alignment beside that
 * icon, converting dp values to pixels through ScreenUtils.
 */
package pl.prinodex.cpgo.Utils.helpers;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.res.ResourcesCompat;
import android.view.Gravity;
import android.widget.Button;

public class ButtonIconUtils
{
    public static void setButtonIcon(Context context, Button button, int resId, int paddingDp)
    {
        if ((context != null) && (button != null))
        {
            Drawable drawable = ResourcesCompat.getDrawable(context.getResources(), resId, null);
            int iconHeight = drawable.getIntrinsicHeight();
            int iconWidth = drawable.getIntrinsicWidth();
            // The bounds start at the padding offset and keep the intrinsic size, so the icon is
            // shifted right by paddingDp; setCompoundDrawables draws the drawable with exactly
            // these bounds.
            drawable.setBounds(ScreenUtils.dpToPx(paddingDp), 0, iconWidth + ScreenUtils.dpToPx(paddingDp), iconHeight);
            button.setCompoundDrawables(drawable, null, null, null);
        }

    }

    public static void setIconPadding(Button button, int paddingDp)
    {
        button.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        button.setCompoundDrawablePadding(ScreenUtils.dpToPx(paddingDp));
    }
}
