/*
 * Scroll listener that detects when a RecyclerView reaches the end of its content and calls the
 * subclass's onLoadMore to fetch another page. configure sets the layout manager and a ScrollMode,
 * and the mode chooses the check. LINEAR, GRID and LINEAR_HORIZONTAL are tested on every scroll
 * step, while GRID_ALT is tested only when scrolling settles. The per-mode checks cast the layout
 * manager to the matching type, so the mode passed to configure must agree with the manager the
 * list uses.
 */
package pl.prinodex.cpgo.GUI.Components.ListViews;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public abstract class PagingScrollListener extends RecyclerView.OnScrollListener {

    public enum ScrollMode {
        LINEAR, GRID, LINEAR_HORIZONTAL, GRID_ALT
    }

    private RecyclerView.LayoutManager layoutManager;
    private ScrollMode scrollMode = ScrollMode.LINEAR;
    /**
     * Item index at which GRID mode last fired onLoadMore. It starts at 0 and stops repeated
     * scrolls at the same end from loading twice.
     */
    private int lastLoadIndex;

    /**
     * Must be called before any scroll in LINEAR, GRID or LINEAR_HORIZONTAL mode, because those
     * checks read the stored manager.
     */
    public void configure(RecyclerView.LayoutManager layoutManager, ScrollMode scrollMode) {
        this.layoutManager = layoutManager;
        this.scrollMode = scrollMode;
    }

    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {
        super.onScrolled(view, dx, dy);

        switch (scrollMode) {
            case LINEAR:
                checkLinearEnd(view);
                break;
            case GRID:
                checkGridEnd(view);
                break;
            case LINEAR_HORIZONTAL:
                checkHorizontalEnd(view);
                break;
        }
    }

    /**
     * Only GRID_ALT reacts to scroll state changes; the other modes do nothing here.
     */
    @Override
    public void onScrollStateChanged(RecyclerView view, int scrollState) {
        switch (scrollMode) {
            case GRID_ALT:
                checkGridIdle(view, scrollState);
                break;
        }
    }

    private void checkLinearEnd(RecyclerView view) {
        int visibleItemCount = layoutManager.getChildCount();
        int pastVisibleItemCount = ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition();
        int totalItemCount = layoutManager.getItemCount();
        View lastChild;
        // The sum equals the total only when the last adapter item is among the attached children.
        if (visibleItemCount + pastVisibleItemCount == totalItemCount) {
            lastChild = view.getChildAt(visibleItemCount - 1);
            if (lastChild.getY() + lastChild.getHeight() == view.getHeight()) {
                onLoadMore();
            }
        }
    }

    private void checkHorizontalEnd(RecyclerView view) {
        int visibleItemCount = layoutManager.getChildCount();
        int pastVisibleItemCount = ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition();
        int totalItemCount = layoutManager.getItemCount();
        View lastChild;
        if (visibleItemCount + pastVisibleItemCount == totalItemCount) {
            lastChild = view.getChildAt(visibleItemCount - 1);
            // Same test as the linear check but along the horizontal axis, comparing the last
            // child's right edge with the list width.
            if (lastChild.getX() + lastChild.getWidth() == view.getWidth()) {
                onLoadMore();
            }
        }
    }

    private void checkGridEnd(RecyclerView view) {
        int visibleItemCount = layoutManager.getChildCount();
        int pastVisibleItemCount = ((GridLayoutManager) layoutManager).findFirstVisibleItemPosition();
        int totalItemCount = layoutManager.getItemCount();
        View lastChild;
        if (visibleItemCount + pastVisibleItemCount == totalItemCount) {
            lastChild = view.getChildAt(visibleItemCount - 1);
            if (lastChild.getY() + lastChild.getHeight() == view.getHeight()) {
                // load only once per reached end position
                if (lastLoadIndex != layoutManager.getItemCount() - 1) {
                    // Example: with 30 items this stores 29, and later scrolls fire again only
                    // after the item count changes.
                    lastLoadIndex = layoutManager.getItemCount() - 1;
                    onLoadMore();
                }
            }
        }
    }

    private void checkGridIdle(RecyclerView view, int scrollState) {
        int lastCompletelyVisibleItemPosition;
        // 0 is the idle scroll state
        if (scrollState == 0) {
            // Reads the layout manager and adapter straight from the view rather than using the
            // configured manager.
            lastCompletelyVisibleItemPosition = ((GridLayoutManager) view.getLayoutManager()).findLastCompletelyVisibleItemPosition();
            if (lastCompletelyVisibleItemPosition == view.getAdapter().getItemCount() - 1) {
                onLoadMore();
            }
        }
    }

    /**
     * Fires on a downward scroll (positive dy) once the visible children reach or pass the total,
     * with neither the pixel check nor the once-per-end guard.
     */
    private void checkGridScrolled(RecyclerView view, int dx, int dy) {
        if (dy > 0) {
            int visibleItemCount = layoutManager.getChildCount();
            int pastVisibleItemCount = ((GridLayoutManager) layoutManager).findFirstVisibleItemPosition();
            int totalItemCount = ((GridLayoutManager) layoutManager).getItemCount();
            if (visibleItemCount + pastVisibleItemCount >= totalItemCount) {
                onLoadMore();
            }
        }
    }

    public abstract void onLoadMore();
}
