/*
 * Builds a bar in code that sits between a category's sliding tabs and the MediaGrid of the
 * selected tab, and reaches that grid only through the tab's MediaGridFragment. The current tab
 * index comes from SlidingTabsController, or 0 when none is set; a tab that is not a grid
 * fragment, or an index out of range, yields no grid, which leaves the button disabled and turns
 * filter actions into no-ops. The host must call setSlidingTabs before the filter button can
 * enable, and pass tab loads through getTabChangeCallback. Hiding runs on a main-looper handler,
 * and any pending hide is cancelled before a new show or hide.
 */
package pl.prinodex.cpgo.GUI.Components.FilterBar;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import pl.prinodex.cpgo.GUI.Components.FilterList.FilterDialog;
import pl.prinodex.cpgo.GUI.Components.FilterList.FilterListActivity;
import pl.prinodex.cpgo.GUI.Components.Listeners.TabChangeListener;
import pl.prinodex.cpgo.GUI.Components.MediaGrid.MediaGrid;
import pl.prinodex.cpgo.GUI.Components.MediaGrid.MediaGridFragment;
import pl.prinodex.cpgo.GUI.Components.SlidingTabs.SlidingTabsController;
import pl.prinodex.cpgo.Media.Collection;
import pl.prinodex.cpgo.Media.Filter;
import pl.prinodex.cpgo.R;
import pl.prinodex.cpgo.Utils.helpers.SharedPreferencesUtils;

/**
 * The bar over a category's tabs: a button that opens the filters and sort orders of the current
 * tab (only the sort orders in {@link #MODE_SORT}) and a grid/list switch.
 * <p>
 * The chosen filters and order are applied to the current tab's grid. On phones in
 * {@link #MODE_FILTER} they are chosen in {@link FilterListActivity}, started for a result by the
 * host fragment, which hands the result back with {@link #applyFilters}; otherwise in a
 * {@link FilterDialog}.
 * <p>
 * The view mode (grid {@link MediaGrid#LOAD_MODE_GRID} or list {@link MediaGrid#LOAD_MODE_LIST})
 * is kept under "category_view_mode".
 */
public class FilterBarComponent {

    /**
     * The mode sets the button label and whether filter lists are offered; in MODE_SORT only sort
     * collections count.
     */
    public static final int MODE_FILTER = 0;
    public static final int MODE_SORT = 1;

    /**
     * One fixed preferences key, so a single view mode is stored for every category and survives
     * restarts.
     */
    public static final String VIEW_MODE_KEY = "category_view_mode";

    /**
     * How long the bar stays after a hide was scheduled.
     */
    static final long HIDE_DELAY = 3000;

    /**
     * Told of each change made through setViewMode, including the button's own toggle;
     * restoreViewMode does not notify it.
     */
    public interface ViewModeListener {
        void onViewModeChanged(int mode);
    }

    private final Fragment host;
    private final boolean tablet;
    private final int mode;

    private final LinearLayout rootView;
    private final TextView filterButton;
    private final TextView viewModeButton;

    private SlidingTabsController slidingTabs;
    private ViewModeListener viewModeListener;
    /**
     * Grid until restoreViewMode reads the stored value.
     */
    private int viewMode = MediaGrid.LOAD_MODE_GRID;
    /**
     * While true, hide requests are dropped, so the bar stays visible.
     */
    private boolean paused = false;

    /**
     * Tied to the main looper, so hides and tab refreshes run on the UI thread whichever thread
     * calls in.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single instance, so removeCallbacks can find and cancel a pending hide.
     */
    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            rootView.setVisibility(View.GONE);
        }
    };

    /**
     * @param parent the layout the bar is added to, or null when the caller places
     *               {@link #getRootView()} itself
     */
    public FilterBarComponent(Fragment host, boolean tablet, ViewGroup parent, int mode) {
        this.host = host;
        this.tablet = tablet;
        this.mode = mode;

        // The host must already be attached; its activity is the context for every view built
        // here.
        Context context = host.getActivity();
        rootView = new LinearLayout(context);
        rootView.setOrientation(LinearLayout.HORIZONTAL);
        rootView.setGravity(Gravity.CENTER_VERTICAL | Gravity.END);
        rootView.setBackgroundColor(context.getResources().getColor(R.color.cpgo_background_gray_dark));
        int padding = context.getResources().getDimensionPixelSize(R.dimen.margin_small);
        rootView.setPadding(padding, padding, padding, padding);

        filterButton = createButton(context, mode == MODE_SORT ? R.string.filter_bar_sort : R.string.filter_bar_filter);
        filterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFilters();
            }
        });
        // Stays disabled until onTabSelected finds a grid that offers choices.
        filterButton.setEnabled(false);

        // The first label offers list because viewMode starts as grid; updateViewModeButton keeps
        // it in step after that.
        viewModeButton = createButton(context, R.string.filter_bar_view_list);
        viewModeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggle: grid switches to list, and any other value switches to grid.
                setViewMode(viewMode == MediaGrid.LOAD_MODE_GRID ? MediaGrid.LOAD_MODE_LIST : MediaGrid.LOAD_MODE_GRID);
            }
        });

        if (parent != null) {
            parent.addView(rootView);
        }
    }

    private TextView createButton(Context context, int textId) {
        TextView button = new TextView(context);
        button.setText(textId);
        button.setTextColor(context.getResources().getColor(R.color.white));
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.font_normal));
        int padding = context.getResources().getDimensionPixelSize(R.dimen.margin_normal);
        button.setPadding(padding, 0, padding, 0);
        // Each button is added to the bar as it is made, so the filter button comes before the
        // view-mode switch.
        rootView.addView(button, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return button;
    }

    public View getRootView() {
        return rootView;
    }

    public void setSlidingTabs(SlidingTabsController slidingTabs) {
        this.slidingTabs = slidingTabs;
        // Updates the button at once for the tab shown; with null tabs the position is 0, which
        // getGridFragment turns into no grid.
        onTabSelected(slidingTabs != null ? slidingTabs.getCurrentTab() : 0);
    }

    /**
     * Enables the button when the tab's grid has something to choose from.
     */
    public void onTabSelected(int position) {
        MediaGrid grid = getGrid(position);
        // Sort collections count in both modes, filter lists only in MODE_FILTER. Example: a grid
        // with filter lists but no collections enables the button in MODE_FILTER and disables it
        // in MODE_SORT.
        boolean hasChoice = grid != null
                && (grid.hasCollections() || (mode == MODE_FILTER && grid.hasFilterLists()));
        filterButton.setEnabled(hasChoice);
    }

    /**
     * Called when a tab's content has loaded, so the button follows what it offers.
     */
    public TabChangeListener getTabChangeCallback() {
        return new TabChangeListener() {
            @Override
            public void onTabChanged() {
                // Posted to the main looper because the load may report from another thread; the
                // current tab is read when the post runs, not when it was queued.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onTabSelected(slidingTabs != null ? slidingTabs.getCurrentTab() : 0);
                    }
                });
            }
        };
    }

    /**
     * true: hide the bar after {@link #HIDE_DELAY} (not while paused); false: show it now.
     */
    public void scheduleHide(boolean hide) {
        // Any pending hide is cancelled first, so repeated calls never stack hides and a show
        // overrides a hide already queued.
        handler.removeCallbacks(hideRunnable);
        if (hide) {
            // A paused bar drops a hide request instead of queuing it; after onResume, hiding
            // needs a new scheduleHide(true).
            if (!paused) {
                handler.postDelayed(hideRunnable, HIDE_DELAY);
            }
        } else {
            rootView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Keeps the bar shown until {@link #onResume()}.
     */
    public void onPause() {
        paused = true;
        // Showing also cancels any pending hide, so the bar stays up while paused.
        scheduleHide(false);
    }

    public void onResume() {
        paused = false;
    }

    public void handleOrientationChanged() {
        rootView.requestLayout();
    }

    //region [View mode]
    public void setViewModeListener(ViewModeListener listener) {
        viewModeListener = listener;
    }

    public void restoreViewMode() {
        // Falls back to grid when nothing is stored; only the button label changes, and the
        // listener is not told.
        viewMode = SharedPreferencesUtils.getInt(VIEW_MODE_KEY, MediaGrid.LOAD_MODE_GRID);
        updateViewModeButton();
    }

    public void setViewMode(int viewMode) {
        this.viewMode = viewMode;
        // Stored before the listener is told, so a listener that reads the preference sees the new
        // mode.
        SharedPreferencesUtils.putInt(VIEW_MODE_KEY, viewMode);
        updateViewModeButton();
        if (viewModeListener != null) {
            viewModeListener.onViewModeChanged(viewMode);
        }
    }

    private void updateViewModeButton() {
        // The button offers the other mode.
        viewModeButton.setText(viewMode == MediaGrid.LOAD_MODE_LIST ? R.string.filter_bar_view_grid : R.string.filter_bar_view_list);
    }
    //endregion

    //region [Filters]
    /**
     * Reloads the current tab's grid with the chosen filters and sort order.
     */
    public void applyFilters(List filters, Collection sort) {
        MediaGridFragment fragment = getGridFragment(slidingTabs != null ? slidingTabs.getCurrentTab() : 0);
        if (fragment == null || fragment.getMediaGrid() == null) {
            return;
        }
        // Only Filter instances are kept from the untyped list; a null list, or one with no Filter
        // in it, gives an empty choice.
        ArrayList<Filter> chosen = new ArrayList<>();
        if (filters != null) {
            for (Object filter : filters) {
                if (filter instanceof Filter) {
                    chosen.add((Filter) filter);
                }
            }
        }
        // A null sort keeps the grid's current order instead of clearing it.
        Collection order = sort != null ? sort : fragment.getMediaGrid().getCollection();
        // The fragment gets the same filters and order as the reload below, so its state matches
        // what the grid loads.
        fragment.setFilters(chosen);
        fragment.setCollection(order);
        fragment.getMediaGrid().reloadContent(chosen, order, false);
    }

    private void openFilters() {
        MediaGrid grid = getGrid(slidingTabs != null ? slidingTabs.getCurrentTab() : 0);
        // Nothing opens when the tab has no grid or the host has no activity.
        if (grid == null || host.getActivity() == null) {
            return;
        }
        List<?> filterLists = mode == MODE_FILTER ? grid.getFilterLists() : null;
        // Copied, so changes made in the picker leave the grid's own list as it was until they are
        // applied.
        ArrayList<Filter> selected = grid.getFilters() != null ? new ArrayList<>(grid.getFilters()) : new ArrayList<Filter>();

        // Phones in filter mode get the full-screen list; tablets, and sort mode on any device,
        // use the dialog below.
        if (mode == MODE_FILTER && !tablet) {
            Intent intent = new Intent(host.getActivity(), FilterListActivity.class);
            intent.putExtra(FilterListActivity.FILTER_LIST_KEY, filterLists != null ? new ArrayList<>(filterLists) : null);
            intent.putExtra(FilterListActivity.SELECTED_FILTER_LIST_KEY, selected);
            intent.putExtra(FilterListActivity.SORT_LIST_KEY, grid.getCollections() != null ? new ArrayList<>(grid.getCollections()) : null);
            intent.putExtra(FilterListActivity.SELECTED_SORT_LIST_KEY, (Serializable) grid.getCollection());
            // Started from the host fragment, so the result goes to the host, which must pass it
            // to applyFilters itself.
            host.startActivityForResult(intent, FilterListActivity.requestCode);
            return;
        }

        FilterDialog dialog = new FilterDialog();
        dialog.setDisplayMode(0);
        // Sort mode passes null filter lists, so the dialog offers sort orders only.
        dialog.setData(mode == MODE_FILTER ? grid.getFilterLists() : null, selected, grid.getCollections(), grid.getCollection());
        dialog.setSelectionListener(new FilterDialog.FilterSelectionListener() {
            @Override
            public void onSelected(Object[] data) {
                // data[0] holds the chosen filters and data[1] the sort order, in the order
                // applyFilters takes them.
                applyFilters((List) data[0], (Collection) data[1]);
            }
        });
        dialog.show(host.getChildFragmentManager(), "FilterDialog");
    }

    private MediaGridFragment getGridFragment(int position) {
        // A missing controller, a missing fragment list or an out-of-range index gives null, which
        // the callers treat as no grid.
        if (slidingTabs == null || slidingTabs.getFragments() == null
                || position < 0 || position >= slidingTabs.getFragments().size()) {
            return null;
        }
        Fragment fragment = slidingTabs.getFragments().get(position);
        return fragment instanceof MediaGridFragment ? (MediaGridFragment) fragment : null;
    }

    private MediaGrid getGrid(int position) {
        MediaGridFragment fragment = getGridFragment(position);
        return fragment != null ? fragment.getMediaGrid() : null;
    }
    //endregion
}
