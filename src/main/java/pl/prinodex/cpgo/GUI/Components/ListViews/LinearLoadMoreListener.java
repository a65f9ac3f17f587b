/*
 * Scroll listener that calls onLoadMore when a vertical linear list is scrolled so that its last
 * item sits fully on screen, with its bottom edge flush with the list's bottom edge. Subclasses
 * supply the loading. setLayoutManager must be called with the list's manager before scrolling
 * starts.
 */
package pl.prinodex.cpgo.GUI.Components.ListViews;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public abstract class LinearLoadMoreListener extends RecyclerView.OnScrollListener{

    private LinearLayoutManager layoutManager;

    public void setLayoutManager(LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {
        super.onScrolled(view, dx, dy);
            int visibleItemCount = layoutManager.getChildCount();
            int pastVisibleItemCount = layoutManager.findFirstVisibleItemPosition();
            int totalItemCount = layoutManager.getItemCount();
            View lastChild;
            // Example: 5 attached children, first visible position 15 and 20 items gives 5+15=20,
            // so the last item is laid out and the pixel check runs.
            if (visibleItemCount + pastVisibleItemCount == totalItemCount) {
                lastChild = view.getChildAt(visibleItemCount - 1);
                if (lastChild.getY() + lastChild.getHeight() == view.getHeight()) {
                    onLoadMore();
                }
            }
    }

    public abstract void onLoadMore();
}
