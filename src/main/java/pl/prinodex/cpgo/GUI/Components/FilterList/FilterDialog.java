/*
 * Shows the filter and sort picker as a dialog pinned to the right edge of the screen, at full
 * height and a third (landscape) or half (portrait) of the screen width. A caller supplies lists
 * through setData and a listener through setSelectionListener before the view is created, since
 * onCreateView hands those fields straight to a new FilterListComponent. When the component
 * reports Ready, the chosen filters and sort reach the listener packed as a two-element array,
 * filters first, and then the dialog dismisses itself; Close dismisses without notifying. Window
 * sizing is redone on each configuration change.
 */
package pl.prinodex.cpgo.GUI.Components.FilterList;

import android.app.Dialog;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import pl.prinodex.cpgo.Media.Collection;
import pl.prinodex.cpgo.Media.Filter;
import pl.prinodex.cpgo.Media.Navigation;
import pl.prinodex.cpgo.R;
import pl.prinodex.cpgo.Utils.AppUtils;
import pl.prinodex.cpgo.Utils.helpers.ScreenUtils;

public class FilterDialog extends DialogFragment  {

    private FrameLayout container;
    private LinearLayout filterComponent;

    // the filter component is only built when the mode is 0
    private int displayMode = 0;
    private List<Navigation.FilterList> filterList = null;
    private List<Filter> selectedFilters = null;
    private List<Collection> sortList;
    private Collection selectedSort;

    private FilterSelectionListener selectionListener;

    public interface FilterSelectionListener {
        void onSelected(Object data[]);
    }

    /**
     * A back press can dismiss the dialog, and that path does not reach the selection listener.
     */
    public FilterDialog() {
        this.setCancelable(true);
    }

    public void setDisplayMode(int mode) {
        this.displayMode = mode;
    }

    /**
     * Only stores references; nothing is read until initViews runs, so a call made after the view
     * exists does not change the lists shown.
     */
    public void setData(List<Navigation.FilterList> _filterList, ArrayList<Filter> _selectedFilters, List<Collection> sorting, Collection selected ) {
        filterList = _filterList;
        selectedFilters = _selectedFilters;

        sortList = sorting;
        selectedSort = selected;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_sort, container, false);


        initViews(rootView);

        return rootView;
    }

    public void setSelectionListener(FilterSelectionListener listener) {
        selectionListener = listener;
    }

    private void initViews(View rootView) {
        container = (FrameLayout) rootView.findViewById(R.id.sort_container);


        if (displayMode == 0) {
            filterComponent = new FilterListComponent(getActivity(), filterList, selectedFilters, sortList, selectedSort);

            final Dialog d = getDialog();
            // This width mirrors applyWindowParams and here serves only to size the selection box:
            // a 1920 px landscape screen gives 640, and with a 16 px margin_normal the box gets
            // 640 - 64 = 576 px.
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            layoutParams.copyFrom(d.getWindow().getAttributes());

            if (ScreenUtils.isLandscape()) {
                layoutParams.width = ScreenUtils.getScreenWidth() / 3;
            } else {
                layoutParams.width = ScreenUtils.getScreenWidth() / 2;
            }

            int margin = getResources().getDimensionPixelSize(R.dimen.margin_normal);

            ((FilterListComponent) filterComponent).setSelectionBoxWidth(layoutParams.width - 4 * margin);
            ((FilterListComponent) filterComponent).setSortComponentListener(componentListener);
        }

        container.addView(filterComponent);

        final Dialog d = getDialog();
        // Window features must be requested before the dialog's content is set, so the title bar
        // is dropped here inside onCreateView.
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Passing true shows the dialog before the attributes are applied; configuration changes
        // pass false because the dialog is already on screen.
        applyWindowParams(true);
    }

    private void applyWindowParams(boolean show) {
        final Dialog d = getDialog();
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(d.getWindow().getAttributes());

        // Unlike initViews, this reads orientation from the current configuration, so after a
        // rotation the width follows the new orientation.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            layoutParams.width = ScreenUtils.getScreenWidth() / 3;
        } else {
            layoutParams.width = ScreenUtils.getScreenWidth() / 2;
        }

        // Full height, anchored to the right, with the content behind dimmed to half once
        // FLAG_DIM_BEHIND is added below.
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.gravity = Gravity.RIGHT;
        layoutParams.dimAmount = 0.5f;

        if (show) d.show();
        d.getWindow().setAttributes(layoutParams);

        d.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        d.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        AppUtils.enableImmersiveMode(getDialog());
    }

    @Override
    public void onResume() {
        super.onResume();
        AppUtils.enableImmersiveMode(getDialog());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        applyWindowParams(false);
    }

    /**
     * Bridges component events to the caller: Ready forwards {filters, sort} and then dismisses,
     * Close only dismisses. dismissAllowingStateLoss avoids an exception if the event arrives
     * after the host has saved its state.
     */
    private FilterListComponent.SortComponentListener componentListener = new FilterListComponent.SortComponentListener() {
        @Override
        public void onReady(List<Filter> filterList, Collection selectedCollection) {
            if (selectionListener != null) {
                selectionListener.onSelected(new Object[] {filterList, selectedCollection});
            }

            dismissAllowingStateLoss();
        }

        @Override
        public void onClose() {
            dismissAllowingStateLoss();
        }
    };
}
