/*
 * Shows the channel access and category filters as a side panel pinned to the right edge of the
 * screen, built around a ChannelFilterComponent. The caller must set the mode, both list pairs and
 * the result listener before the view is created, because onCreateView hands them straight to the
 * component. Apply passes a two-element array, access list first and category list second, to the
 * listener and then dismisses; close only dismisses. The panel width is worked out from the
 * orientation when the view is built and again on each configuration change.
 */
package pl.prinodex.cpgo.GUI.Fragments.ChannelsFragments;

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

import pl.prinodex.cpgo.GUI.Components.ChannelFilterComponent;
import pl.prinodex.cpgo.GUI.Contracts.ResultCallback;
import pl.prinodex.cpgo.Media.Filter;
import pl.prinodex.cpgo.R;
import pl.prinodex.cpgo.Utils.AppUtils;
import pl.prinodex.cpgo.Utils.helpers.ScreenUtils;

/**
 * Channels settings dialog with sort and filter option.
 */
public class ChannelFilterDialog extends DialogFragment {

    /**
     * Holds the built filter component; it is only created when mode equals MODE_ALL.
     */
    private LinearLayout filterComponent;
    private FrameLayout  container;
    private ResultCallback resultListener;

    private List<Filter> accessFilters;
    private List<Filter> channelFilters;
    /**
     * Read once in bindViews, so setMode has an effect only if it runs before the view is created.
     */
    private int mode = ChannelGridFilterActivity.MODE_ALL;

    /**
     * Current selections handed to the component as given; they stay null unless the setters are
     * called.
     */
    private List<Filter> accessSelection = null;
    private List<Filter> channelSelection = null;

    /**
     * Used to handle callbacks from ChannelFilterComponent.
     */
    private ChannelFilterComponent.SortComponentListener componentListener = new ChannelFilterComponent.SortComponentListener() {
        @Override
        public void onApply(List<Filter> access, List<Filter> filter) {
            // Without a listener the chosen selections are dropped, but the panel still closes.
            if(resultListener != null)
                resultListener.onResult(new Object[]{access, filter});
            // dismissAllowingStateLoss lets the dismissal go through even after the host's state
            // has been saved, where a plain dismiss would throw.
            dismissAllowingStateLoss();
        }

        @Override
        public void onClose() {
            dismissAllowingStateLoss();
        }
    };

    public ChannelFilterDialog() {
        // A back press or an outside touch closes the dialog without any call to the result
        // listener.
        setCancelable(true);
    }

    /**
     * Sets mode of filter (current only all option implemented).
     * @param mode Mode.
     */
    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * Sets lists for access channel filter or selection.
     * @param accessSelection Current selection.
     * @param accessFilters Filters.
     */
    public void setAccessLists(List<Filter> accessSelection, ArrayList<Filter> accessFilters) {
        // Stores the given references without copying them.
        this.accessFilters = accessFilters;
        this.accessSelection = accessSelection;
    }

    /**
     * Sets lists for channel category filter or selection.
     * @param channelSelection Current selection.
     * @param channelFilter filters.
     */
    public void setChannelLists(List<Filter> channelSelection, ArrayList<Filter> channelFilter) {
        this.channelFilters = channelFilter;
        this.channelSelection = channelSelection;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        View fragmentView = inflater.inflate(R.layout.activity_sort, container, false);

        // binds views
        bindViews(fragmentView);

        return fragmentView;
    }

    /**
     * Sets callback listener.
     * @param listener Listener to be set.
     */
    public void setResultListener(ResultCallback listener) {
        this.resultListener = listener;
    }

    private void bindViews(View view) {
        this.container = (FrameLayout) view.findViewById(R.id.sort_container);

        // Creates sort and filter component.
        if (mode == ChannelGridFilterActivity.MODE_ALL) {
            filterComponent = new ChannelFilterComponent(getActivity(), accessSelection, accessFilters, channelSelection, channelFilters);
            ((ChannelFilterComponent) filterComponent).setSortComponentListener(componentListener);
        }

        container.addView(filterComponent);

        // requestWindowFeature has to run before the dialog's content is set, and a DialogFragment
        // sets it only after onCreateView returns, so removing the title here is still allowed.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Passing true shows the dialog before its window attributes are applied.
        configureWindow(true);
    }


    /**
     * Sizes the dialog window as a full-height panel on the right, with the content behind it
     * dimmed by half. Width is a third of the screen in landscape and half in portrait, so a
     * 1920-pixel landscape screen gives 640 and a 1080-pixel portrait screen gives 540. With show
     * true the dialog is shown first and the attributes are then applied to the window already on
     * screen.
     */
    private void configureWindow(boolean show) {
        Dialog d = getDialog();
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        // Starting from the window's current attributes means only the fields set below change.
        params.copyFrom(d.getWindow().getAttributes());
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            params.width = ScreenUtils.getScreenWidth() / 3;
        } else {
            params.width = ScreenUtils.getScreenWidth() / 2;
        }
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        params.gravity = Gravity.RIGHT;
        params.dimAmount = 0.5f;
        if (show) {
            d.show();
        }
        d.getWindow().setAttributes(params);
        d.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // Colour 0 is fully transparent, so only the component's own background is drawn.
        d.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        AppUtils.enableImmersiveMode(getDialog());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Immersive mode is set again on each resume, not only when the window is first
        // configured.
        AppUtils.enableImmersiveMode(getDialog());
    }

    @Override
    public void onConfigurationChanged(Configuration configuration){
        super.onConfigurationChanged(configuration);
        // False because the dialog is already showing; only the width is recomputed for the new
        // orientation.
        configureWindow(false);
    }
}
