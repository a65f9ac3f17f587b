/*
 * Draws a divider drawable across a RecyclerView and reserves space for it. getItemOffsets adds
 * the drawable's height below every item except the one at adapter position 0. onDraw then paints
 * a divider under each attached child, inset from both sides, and the constructor flag decides
 * whether the last attached child gets one.
 */
package pl.prinodex.cpgogui;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import pl.prinodex.flexigui.utils.DisplayUtils;

public class DividerDecoration extends RecyclerView.ItemDecoration {

    /**
     * Its intrinsic height sets both the reserved gap and the height of the painted strip.
     */
    private Drawable divider;
    private boolean showLastDivider;

    public DividerDecoration(Drawable divider, boolean showLastDivider) {
        super();
        this.divider = divider;
        this.showLastDivider = showLastDivider;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        if (parent.getChildAdapterPosition(view) == 0) {
            return;
        }
        outRect.bottom = divider.getIntrinsicHeight();
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        int padding = DisplayUtils.dpToPx(8);
        int left = parent.getPaddingLeft() + padding;
        int right = parent.getWidth() - parent.getPaddingRight() - padding;

        int childCount = parent.getChildCount();
        // With five attached children this paints five dividers when showLastDivider is true and
        // four when it is false; with zero children and the flag false the bound is -1, so nothing
        // is drawn.
        for (int i = 0; i < (showLastDivider ? childCount : childCount - 1); i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams params =
                    (RecyclerView.LayoutParams) child.getLayoutParams();
            int top = child.getBottom() + params.bottomMargin;
            int bottom = top + divider.getIntrinsicHeight();
            divider.setBounds(left, top, right, bottom);
            divider.draw(canvas);
        }
    }

}
