/*
 * Sizes and places the settings dialog window from an anchor point: 270 dp wide, content height, a
 * transparent background, the sliding animation and bottom-right gravity, offset by the anchor
 * that setPosition stored.
 */
package pl.prinodex.cpgogui.dialogs;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;

import pl.prinodex.cpgogui.R;
import pl.prinodex.flexigui.utils.DisplayUtils;

/**
 * Settings dialog placed near an anchor point (tablet GUIs), as PositionedDialog is for qualities.
 */
public class PositionedSettingsDialog extends SettingsDialog {
    /**
     * Anchor in pixels, read only by applyWindowLayout; both stay 0 until setPosition is called.
     */
    int anchorX;
    int anchorY;

    public void setPosition(int x, int y) {
        this.anchorX = x;
        this.anchorY = y;
    }

    @Override
    protected void applyWindowLayout() {
        // Without a dialog or window, such as before the dialog is created, the layout is left
        // untouched.
        if (getDialog() != null && getDialog().getWindow() != null) {
            int width = DisplayUtils.dpToPx(270);
            getDialog().getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            WindowManager.LayoutParams windowParams = getDialog().getWindow().getAttributes();
            windowParams.windowAnimations = R.style.SlidingAnimation;
            windowParams.gravity = Gravity.RIGHT | Gravity.BOTTOM;
            // With RIGHT|BOTTOM gravity, x and y count inward from the right and bottom edges. For
            // example, at a density of 2 the width is 540 px, so anchorX 600 gives x = 600 - 135 =
            // 465 (integer division).
            windowParams.x = anchorX - width / 4;
            windowParams.y = anchorY;
            getDialog().getWindow().setAttributes(windowParams);
        }
    }
}
