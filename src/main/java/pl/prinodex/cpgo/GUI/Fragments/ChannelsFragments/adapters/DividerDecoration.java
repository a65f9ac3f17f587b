/*
 * Draws a horizontal line drawable over a RecyclerView's child views: one line at the top of the
 * first visible child and one under each child, spanning the list's width inside its padding.
 * Because it only draws and reserves no offsets, the lines lie on top of the rows and their
 * neighbours.
 */
package pl.prinodex.cpgo.GUI.Fragments.ChannelsFragments.adapters;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import pl.prinodex.cpgo.R;

public class DividerDecoration extends RecyclerView.ItemDecoration
{
    private Drawable dividerDrawable;
    private Drawable firstDividerDrawable;

    public DividerDecoration(Resources resources)
    {
        dividerDrawable = resources.getDrawable(R.drawable.program_divider);
        // Both drawables come from the same resource; the first one only serves the top line.
        firstDividerDrawable = resources.getDrawable(R.drawable.program_divider);
    }

    // Draws a divider above the first child and below every child
    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state)
    {
        // Lines start and end inside the RecyclerView's horizontal padding.
        final int left = parent.getPaddingLeft();
        final int right = parent.getWidth() - parent.getPaddingRight();

        // Index 0 is the first child on screen, not adapter position 0, so after scrolling the top
        // line follows the first visible row.
        final int childCount = parent.getChildCount();
        for(int i = 0; i < childCount; i++)
        {
            final View child = parent.getChildAt(i);
            final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            if(i == 0)
            {
                final int firstTop = child.getTop() + params.topMargin;
                final int firstBottom = firstTop + firstDividerDrawable.getIntrinsicHeight();
                firstDividerDrawable.setBounds(left, firstTop, right, firstBottom);
                firstDividerDrawable.draw(c);
            }
            // Each line starts below the child's bottom margin and is as tall as the drawable's
            // intrinsic height.
            final int top = child.getBottom() + params.bottomMargin;
            final int bottom = top + dividerDrawable.getIntrinsicHeight();
            dividerDrawable.setBounds(left, top, right, bottom);
            dividerDrawable.draw(c);
        }
    }
}
