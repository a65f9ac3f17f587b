/*
 * Watches a RecyclerView laid out by a GridLayoutManager, asks subclasses for the next page when
 * the user nears the end, and reports the direction of each new drag once. onScrollStateChanged
 * raises a scrolling flag when a drag starts and a Handler clears it one second later. onScrolled
 * reports up or down on the first scroll event while the flag is raised. After each loadMore,
 * paging waits until the item count grows before it can request another page.
 */
package pl.prinodex.cpgo.GUI.Components.MediaGrid;

import android.os.Handler;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {

    public static String TAG = "h";

    public abstract void onScrolledUp();

    public abstract void loadMore(int page);

    public abstract void onScrolledDown();

    private static final int SCROLL_IDLE_DELAY = 1000;

    private int previousTotal = 0; // The total number of items in the dataset after the last load
    private boolean loading = true; // True if we are still waiting for the last set of data to load.
    private int visibleThreshold = 5; // The minimum amount of items to have below your current scroll position before loading more.
    /**
     * Snapshots taken on each onScrolled call and used by the end-of-list test.
     */
    int firstVisibleItem, visibleItemCount, totalItemCount;
    private boolean scrolling = false;

    /**
     * Starts at 1, so the first loadMore call receives page 2.
     */
    private int currentPage = 1;

    private GridLayoutManager layoutManager;

    public EndlessScrollListener(GridLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    private Handler handler;
    /**
     * Clears the drag flag when a drag produced no scroll event within SCROLL_IDLE_DELAY.
     */
    private Runnable resetScrolling = new Runnable() {
        @Override
        public void run() {
            scrolling = false;
        }
    };

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);

        // A dy of zero is reported as scrolling up.
        if (scrolling) {
            if (dy > 0)
                onScrolledDown();
            else
                onScrolledUp();
            scrolling = false;
        }

        visibleItemCount = recyclerView.getChildCount();
        totalItemCount = layoutManager.getItemCount();
        firstVisibleItem = layoutManager.findFirstVisibleItemPosition();

        if (loading) {
            // Loading ends only once the item count exceeds the count seen when the last page
            // arrived. With previousTotal starting at 0, the first non-empty layout clears it. If
            // loadMore adds no items, no further page is requested.
            if (totalItemCount > previousTotal) {
                loading = false;
                previousTotal = totalItemCount;
            }
        }
        // Example: with 40 items, 10 visible and the first visible at position 26, 40 - 10 = 30 is
        // at most 26 + 5 = 31, so the next page is requested.
        if (!loading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {
            // End has been reached
            currentPage++;

            loadMore(currentPage);

            loading = true;
        }
    }

    @Override
    public void onScrollStateChanged(RecyclerView view, int newState) {
        super.onScrollStateChanged(view, newState);
        // Settling and idle changes do nothing; only the start of a drag arms the flag.
        if (newState != RecyclerView.SCROLL_STATE_SETTLING) {
            if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                // The Handler is created on the first drag, on the calling thread's looper. Later
                // drags cancel the pending reset so the one-second window restarts.
                if (handler == null)
                    handler = new Handler();
                else
                    handler.removeCallbacks(resetScrolling);
                scrolling = true;
                handler.postDelayed(resetScrolling, SCROLL_IDLE_DELAY);
            }
        }
    }
}
