package pl.prinodex.cpgo.GUI.Components;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * A ScrollView around a card's header and a nested grid. The user can scroll it only while
 * scrolling is allowed; the nested grid scrolls it through code (marking that with
 * {@link #setScrolledByChild}), and {@link #scrollToAllowed} moves it even when user scrolling is
 * off.
 */
public class SuperScrollView extends ScrollView {

    private boolean scrollAllowed = true;
    private boolean scrolledByChild = false;
    private RecyclerView recyclerView;

    public SuperScrollView(Context context) {
        super(context);
    }

    public SuperScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SuperScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setScrollAllowed(boolean scrollAllowed) {
        this.scrollAllowed = scrollAllowed;
    }

    /**
     * Scrolls to y whether or not user scrolling is allowed.
     */
    public void scrollToAllowed(int y) {
        // The caller's flag is put back afterwards, so a setting made with setScrollAllowed
        // survives this call.
        boolean allowed = scrollAllowed;
        scrollAllowed = true;
        scrollTo(getScrollX(), y);
        scrollAllowed = allowed;
    }

    public void setRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    public void setScrolledByChild(boolean scrolledByChild) {
        this.scrolledByChild = scrolledByChild;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // With scrolling off, touches are neither intercepted nor handled here and go on to the
        // children.
        if (!scrollAllowed) {
            return false;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!scrollAllowed) {
            return false;
        }
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            // A new touch clears any mark left by the grid, so the gesture counts as the user's.
            scrolledByChild = false;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // A scroll the user made here (not one the grid handed over) at the top of the grid
        // brings the grid back to its start.
        if (!scrolledByChild && recyclerView != null && t < oldt && t == 0) {
            recyclerView.scrollToPosition(0);
        }
        // The mark covers one scroll change only. For example, a user scroll from t=40 to t=0 that
        // is not marked sends the grid back to position 0.
        scrolledByChild = false;
    }
}
