/*
 * A RecyclerView that hands the enclosing ScrollView to its MediaGrid.GridLayoutSuperManager,
 * whichever of setParentScroll and setLayoutManager is called first.
 */
package pl.prinodex.cpgo.GUI.Components;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.widget.ScrollView;

import pl.prinodex.cpgo.GUI.Components.MediaGrid.MediaGrid;

public class CustomizedScrollRecyclerView extends RecyclerView {

    private MediaGrid.GridLayoutSuperManager gridLayoutManager;
    private ScrollView parentScroll;

    public CustomizedScrollRecyclerView(Context context) {
        super(context);
    }

    public CustomizedScrollRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomizedScrollRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * If the grid manager is already set, it is updated now; otherwise the scroll view waits in
     * parentScroll until setLayoutManager runs.
     */
    public void setParentScroll(ScrollView scroll){
        parentScroll = scroll;
        if (gridLayoutManager != null){
            gridLayoutManager.setScrollView(parentScroll);
        }
    }

   @Override
    public void setLayoutManager(RecyclerView.LayoutManager layout) {
        // Any other layout manager is passed on untouched, and the stored grid manager is kept. If
        // no scroll view is known yet, the grid manager receives null until setParentScroll runs.
        if (layout instanceof MediaGrid.GridLayoutSuperManager){
            gridLayoutManager = (MediaGrid.GridLayoutSuperManager) layout;
            gridLayoutManager.setScrollView(parentScroll);
        }
        super.setLayoutManager(layout);

    }
}
