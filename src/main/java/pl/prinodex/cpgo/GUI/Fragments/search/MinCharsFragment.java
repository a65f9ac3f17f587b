/*
 * Shows a fixed hint layout and, while this tab is visible, resizes it to the part of the window
 * the soft keyboard leaves free. SearchFragment calls onShown and onHidden as it switches tabs,
 * and these add and remove a global layout listener on the hint view. The listener compares the
 * visible display frame with the screen height and rewrites the view's layout height. Search
 * results and listener registration are ignored by this tab.
 */
package pl.prinodex.cpgo.GUI.Fragments.search;

import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import java.util.List;

import pl.prinodex.cpgo.GUI.Contracts.ActivityCallbacks;
import pl.prinodex.cpgo.Media.Collection;
import pl.prinodex.cpgo.Media.Filter;
import pl.prinodex.cpgo.Media.Navigation;
import pl.prinodex.cpgo.R;
import pl.prinodex.cpgo.Utils.helpers.ScreenUtils;

/**
 * This fragment displays a hint message informing that minimal query length is 3 characters
 */
public class MinCharsFragment extends Fragment implements SearchFragment.SearchTab {

    /**
     * Height the listener last wrote. -1 is the MATCH_PARENT value, so -1 also means that no
     * reduced height is in effect.
     */
    private int savedHeight = -1;
    private View hintView;

    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

        @Override
        public void onGlobalLayout() {

            LinearLayout.LayoutParams params = (android.widget.LinearLayout.LayoutParams) hintView.getLayoutParams();

            Rect r = new Rect();
            hintView.getWindowVisibleDisplayFrame(r);

            // A visible frame as tall as the screen is taken to mean no keyboard, so the hint
            // fills its parent and savedHeight goes back to -1.
            if (r.height() == ScreenUtils.getScreenHeight()) {
                params.height = LinearLayout.LayoutParams.MATCH_PARENT;
            } else {
                if (savedHeight == -1) {
                    // Scales the current height by the visible share of the screen, multiplying
                    // first to keep integer precision: a 1000 px view with 1200 of 1920 px visible
                    // becomes 625 px. This runs once per reduced frame. The layout pass that
                    // setLayoutParams triggers finds savedHeight set and keeps the reduced height
                    // instead of shrinking it again.
                    params.height = (hintView.getHeight() * r.height()) / ScreenUtils.getScreenHeight();
                }
            }
            savedHeight = params.height;

            hintView.setLayoutParams(params);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        hintView = inflater.inflate(R.layout.fragment_search_min_3_chars, container, false);

        return hintView;
    }

    @Override
    public void onDestroyView() {
        // Detaches the layout listener while the view is still attached to the window, so the
        // window's view tree observer does not keep a reference to this fragment.
        onHidden();

        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Detaches the layout listener from the view's current observer as well.
        onHidden();
    }

    @Override
    public void onShown() {
        if (hintView != null) {
            hintView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        }
    }

    @Override
    public void onHidden() {
        if (hintView != null) {

            // API levels below 16 only offer the older removeGlobalOnLayoutListener name.
            if (Build.VERSION.SDK_INT < 16) {
                hintView.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
            } else {
                hintView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
            }
        }
    }

    @Override
    public void onResults(int eventType, Object data, Navigation navigation, Collection collection, List<Filter> filters,
        int offset, int pageOffset) { }

    @Override
    public void setListener(ActivityCallbacks.ControllerCallbacks resultsListener) { }

}
