/*
 * A layout that wraps added views onto rows, like lines of text. It inflates a container and keeps
 * a list of horizontal LinearLayouts, one per row. addView goes through addViewToLine, which
 * appends to the last row and opens a new one once that row would exceed maxWidth.
 * currentLineWidth tracks the width used on the last row, and removeView pulls later views back
 * into the gap so rows stay packed. With the default maxWidth of 0, every view lands on its own
 * row.
 */
package pl.prinodex.cpgo.GUI.Components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import pl.prinodex.cpgo.Common.AppLog;
import pl.prinodex.cpgo.R;

public class MultilineLinearLayout extends LinearLayout {

    private LinearLayout container;
    private List<LinearLayout> lines;

    private int maxWidth = 0;
    private int currentLineWidth = 0;
    private int oneLineHeight = 0;

    public MultilineLinearLayout(Context context) {
        super(context);
        initLayout();
    }

    public MultilineLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayout();
    }

    public MultilineLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initLayout();
    }

    /**
     * Rebuilds the rows for the new width by taking every view out, in order, and adding it again.
     */
    public void setMaxWidth(int max){

        maxWidth = max;

        if (getViewCount() > 0) {
            List<View> views = new ArrayList<View>();
            for (int i = 0; i < getViewCount(); i++) {
                views.add(getViewAt(i));
            }

            // removeAllViews reinitializes the layout and resets maxWidth to 0, so the new width
            // is assigned again before the views are re-added.
            removeAllViews();
            maxWidth = max;

            for (int i = 0; i < views.size(); i++) {
                addView(views.get(i));
            }
        }

    }

    /**
     * A row that would overflow is closed with a bottom margin and a new row is opened, then the
     * call repeats on the empty row. For example, with maxWidth 300, 200 already used and a view
     * 150 wide, 350 exceeds 300, so the view starts a new row at 150. A view wider than maxWidth
     * is still added to an empty row, and a FilterButton with withMarquee is first narrowed to
     * fit.
     */
    public void addViewToLine(View view, boolean withMarquee) {
        LinearLayout currentLine = lines.get(lines.size() - 1);
        view.measure(0, 0);
        int width = view.getMeasuredWidth();

        if (oneLineHeight == 0){
            // Taken on the first call, before any view is placed, and kept once it is nonzero.
            oneLineHeight = getContainerHeight();
        }

        AppLog.info("mCurrentLineWidth:", Integer.toString(currentLineWidth));
        AppLog.info("width:", Integer.toString(width));
        AppLog.info("mMaxWidth:", Integer.toString(maxWidth));

        if (currentLineWidth + width > maxWidth) {
            AppLog.info("if:", ">>>>>>>>");
            if (currentLineWidth == 0) {
                if ((view instanceof FilterButton)  && withMarquee){
                    FilterButton filterButton = (FilterButton) view;
                    filterButton.setMarquee(maxWidth);
                    currentLine.addView(filterButton);
                    filterButton.measure(0, 0);
                    currentLineWidth += filterButton.getMeasuredWidth();
                }
                else {
                    currentLine.addView(view);
                    currentLineWidth += width;
                }
            } else {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) currentLine.getLayoutParams();
                params.bottomMargin = getResources().getDimensionPixelSize(R.dimen.margin_normal);
                currentLine.setLayoutParams(params);

                LinearLayout newLine = new LinearLayout(getContext());
                newLine.setOrientation(HORIZONTAL);
                lines.add(newLine);
                currentLineWidth = 0;
                container.addView(newLine);
                // The recursion ends after one step: the new row has zero width, so the view goes
                // in under the empty-row case.
                addViewToLine(view, withMarquee);
            }
        } else {
            AppLog.info("if:", "<<<<<<<<<<");
            currentLine.addView(view);
            currentLineWidth += width;
        }
    }

    @Override
    public void addView(View view) {
        addViewToLine(view, false);
    }

    @Override
    public void removeView(View view) {
        LinearLayout lineWithRemovedView = null;
        boolean removed = false;
        int previousViewsWidth = 0;
        // After removal, views from later lines are pulled back into earlier lines while they fit.
        for (LinearLayout line : lines) {
            if (!removed) {
                previousViewsWidth = 0;
            }
            for (int i = 0; i < line.getChildCount(); i++) {
                View child = line.getChildAt(i);
                if (!removed) {
                    if (child.equals(view)) {
                        line.removeViewAt(i);
                        i--;
                        lineWithRemovedView = line;
                    } else {
                        previousViewsWidth += child.getWidth();
                    }
                } else {
                    if (lineWithRemovedView != line) {
                        int width = child.getWidth();
                        if (width + previousViewsWidth <= maxWidth) {
                            line.removeViewAt(i);
                            i--;
                            lineWithRemovedView.addView(child);
                        } else {
                            // A view that does not fit makes its own row the next one to receive
                            // pulled-back views.
                            lineWithRemovedView = line;
                            previousViewsWidth = 0;
                        }
                    }
                    previousViewsWidth += child.getWidth();
                }
            }
            if (lineWithRemovedView != null) {
                removed = true;
            }
        }
        for (int i = 0; i < lines.size(); i++) {
            if (lines.get(i).getChildCount() == 0) {
                container.removeView(lines.get(i));
                lines.remove(i);
                i--;
            }
        }
        // The last line keeps no bottom gap, and its width is recounted from the views left on it.
        currentLineWidth = 0;
        if (lines.size() > 0) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) lines.get(lines.size() - 1).getLayoutParams();
            params.bottomMargin = 0;
            lines.get(lines.size() - 1).setLayoutParams(params);
            LinearLayout lastLine = lines.get(lines.size() - 1);
            for (int i = 0; i < lastLine.getChildCount(); i++) {
                View child = lastLine.getChildAt(i);
                child.measure(0, 0);
                currentLineWidth += child.getMeasuredWidth();
            }
        }
    }

    /**
     * Counts through the rows in order. With rows of 3 and 2 views, position 4 is the second view
     * of the second row. Out-of-range positions give null.
     */
    public View getViewAt(int position) {
        int index = 0;
        for (LinearLayout line : lines) {
            if (position < (line.getChildCount() + index)) {
                return line.getChildAt(position - index);
            }
            index += line.getChildCount();
        }
        return null;
    }


    @Override
    public void removeAllViews() {
        // Detaching each view from its row lets the same views be added again, as setMaxWidth
        // does.
        for (LinearLayout line : lines) {
            line.removeAllViews();
        }
        super.removeAllViews();
        // Restores the container and one empty row, so the layout is usable again.
        initLayout();
    }

    public int getViewCount() {
        int count = 0;
        for (LinearLayout line : lines) {
            count += line.getChildCount();
        }
        return count;
    }

    private void initLayout() {
        inflate(getContext(), R.layout.multilinear_layout, this);
        container = (LinearLayout) findViewById(R.id.multilinear_layout_container);
        lines = new ArrayList<LinearLayout>();
        LinearLayout firstLine = new LinearLayout(getContext());
        firstLine.setOrientation(HORIZONTAL);
        lines.add(firstLine);
        container.addView(firstLine);
        maxWidth = 0;
        currentLineWidth = 0;
    }


    public int getContainerHeight (){
        container.measure(0, 0);
        return container.getMeasuredHeight();
    }

    public int getOneLineHeight (){return oneLineHeight;}

    public int getLinesSize ()
    {
        return lines!=null?lines.size():0;
    }

}
