/*
 * A quality dialog that floats at a point the caller gives, instead of spanning the bottom edge.
 * It uses a fixed-width window anchored from the lower right corner and requests no title feature.
 */
package pl.prinodex.cpgogui.dialogs;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;

import pl.prinodex.cpgogui.R;
import pl.prinodex.flexigui.utils.DisplayUtils;

public class PositionedDialog extends QualityDialog {
    /**
     * Both anchor fields are read only in applyWindowLayout during onStart, so setPosition has to
     * be called before the dialog starts.
     */
    int anchorX;
    int anchorY;

    public void setPosition(int x, int y) {
        this.anchorX = x;
        this.anchorY = y;
    }

    @Override
    void applyWindowLayout() {
        if (getDialog() != null && getDialog().getWindow() != null) {
            int width = DisplayUtils.dpToPx(270);
            getDialog().getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            WindowManager.LayoutParams windowParams = getDialog().getWindow().getAttributes();
            windowParams.windowAnimations = R.style.SlidingAnimation;
            windowParams.gravity = Gravity.RIGHT | Gravity.BOTTOM;
            // With RIGHT and BOTTOM gravity, x and y are offsets from the right and bottom edges;
            // if the width is 540, x becomes anchorX minus 135.
            windowParams.x = anchorX - width / 4;
            windowParams.y = anchorY;
            getDialog().getWindow().setAttributes(windowParams);
        }

    }

    @Override
    void requestNoTitle() {
    }
}
