package pl.prinodex.cpgo.GUI.Components.ListViews;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Calls onLoadMore when scrolling reaches the end; configure must be called first, since the
 * checks use the layout manager it sets.
 */
public abstract class PagingScrollListener extends RecyclerView.n {

    public enum ScrollMode {
        LINEAR, GRID, LINEAR_HORIZONTAL, GRID_ALT
    }

    private RecyclerView.i layoutManager;
    private ScrollMode scrollMode = ScrollMode.LINEAR;
    private int lastLoadIndex;

    public void configure(RecyclerView.i layoutManager, ScrollMode scrollMode) {
        this.layoutManager = layoutManager;
        this.scrollMode = scrollMode;
    }

    /**
     * GRID_ALT does nothing here; it reacts only when scrolling stops.
     */
    @Override
    public void a(RecyclerView view, int dx, int dy) {
        super.a(view, dx, dy);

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

    @Override
    public void a(RecyclerView view, int scrollState) {
        switch (scrollMode) {
            case GRID_ALT:
                checkGridIdle(view, scrollState);
                break;
        }
    }

    /**
     * All items are counted as shown and the last child's bottom equals the list height, so only
     * an exact flush bottom triggers; this may fire on every scroll event there.
     */
    private void checkLinearEnd(RecyclerView view) {
        int visibleItemCount = layoutManager.G();
        int pastVisibleItemCount = ((LinearLayoutManager) layoutManager).t();
        int totalItemCount = layoutManager.U();
        View lastChild;
        if (visibleItemCount + pastVisibleItemCount == totalItemCount) {
            lastChild = view.getChildAt(visibleItemCount - 1);
            if (lastChild.getY() + lastChild.getHeight() == view.getHeight()) {
                onLoadMore();
            }
        }
    }

    private void checkHorizontalEnd(RecyclerView view) {
        int visibleItemCount = layoutManager.G();
        int pastVisibleItemCount = ((LinearLayoutManager) layoutManager).t();
        int totalItemCount = layoutManager.U();
        View lastChild;
        if (visibleItemCount + pastVisibleItemCount == totalItemCount) {
            lastChild = view.getChildAt(visibleItemCount - 1);
            if (lastChild.getX() + lastChild.getWidth() == view.getWidth()) {
                onLoadMore();
            }
        }
    }

    /**
     * Like checkLinearEnd, but remembers the last index loaded so one end position loads only once
     * until more items arrive.
     */
    private void checkGridEnd(RecyclerView view) {
        int visibleItemCount = layoutManager.G();
        int pastVisibleItemCount = ((GridLayoutManager) layoutManager).t();
        int totalItemCount = layoutManager.U();
        View lastChild;
        if (visibleItemCount + pastVisibleItemCount == totalItemCount) {
            lastChild = view.getChildAt(visibleItemCount - 1);
            if (lastChild.getY() + lastChild.getHeight() == view.getHeight()) {
                // load only once per reached end position
                if (lastLoadIndex != layoutManager.U() - 1) {
                    lastLoadIndex = layoutManager.U() - 1;
                    onLoadMore();
                }
            }
        }
    }

    private void checkGridIdle(RecyclerView view, int scrollState) {
        int lastCompletelyVisibleItemPosition;
        // 0 is the idle scroll state
        if (scrollState == 0) {
            // Compares against the adapter count, so a footer row counts as the end too.
            lastCompletelyVisibleItemPosition = ((GridLayoutManager) view.getLayoutManager()).w();
            if (lastCompletelyVisibleItemPosition == view.getAdapter().a() - 1) {
                onLoadMore();
            }
        }
    }

    /**
     * Fires whenever the end is reached while scrolling down, with no guard against repeats.
     */
    private void checkGridScrolled(RecyclerView view, int dx, int dy) {
        if (dy > 0) {
            int visibleItemCount = layoutManager.G();
            int pastVisibleItemCount = ((GridLayoutManager) layoutManager).t();
            int totalItemCount = ((GridLayoutManager) layoutManager).U();
            if (visibleItemCount + pastVisibleItemCount >= totalItemCount) {
                onLoadMore();
            }
        }
    }

    public abstract void onLoadMore();
}
