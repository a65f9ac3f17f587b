/*
 * Builds a horizontally scrolling media row, with an optional title, inside a LinearLayout
 * supplied by the caller, and fills it from a background download. The constructor adds the title
 * TextView and a RecyclerView to the container right away. Callers then set the ids, an optional
 * kid-mode genre filter and the source type, and call startDownload. The loader reports back
 * through the MediaGridCallback methods: onDataLoaded filters the result and installs a new
 * HorizontalMediaAdapter. An empty result or a failure hides the whole container.
 */
package pl.prinodex.cpgo.GUI.Components.HorizontalList;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import pl.prinodex.cpgo.Common.AppLog;
import pl.prinodex.cpgo.GUI.Components.MediaGrid.MediaGenresUtils;
import pl.prinodex.cpgo.GUI.Components.MediaGrid.MediaGrid;
import pl.prinodex.cpgo.GUI.Components.MediaGrid.MediaGridCallback;
import pl.prinodex.cpgo.GUI.Components.MediaGrid.MediaGridElementsLoader;
import pl.prinodex.cpgo.GUI.Components.MediaGrid.MediaGridItem;
import pl.prinodex.cpgo.Media.Collection;
import pl.prinodex.cpgo.Media.Navigation;
import pl.prinodex.cpgo.Utils.Errors.RpcException;
import pl.prinodex.cpgo.Utils.helpers.ScreenUtils;

public class HorizontalMediaList implements MediaGridCallback {

    private static final String LOG_TAG = "HorizontalMediaList";

    // click callback
    private MediaGrid.SourceType sourceType;

    // layout related
    private LinearLayout container;
    private Context context;
    private RecyclerView recyclerView;
    private String title;
    /**
     * Column count given to the loader and to each new adapter; updateColumnCount changes it.
     */
    private int columnCount;

    // recycler view
    private LinearLayoutManager layoutManager;
    private HorizontalMediaAdapter adapter;
    private ArrayList<MediaGridItem> mediaItems;

    // data download
    private List<String> downloadIds;
    /**
     * Genre list; when it is non-null, loaded items are filtered through MediaGenresUtils before
     * they are shown.
     */
    private List<String> kidModeFilter;

    /**
     * Constructor.
     */
    public HorizontalMediaList(String title, @NonNull Context context, @NonNull LinearLayout container, int columnCount) {
        this.columnCount = columnCount;
        this.context = context;
        this.container = container;
        this.title = title;

        // The title is added before the list, so it sits above the list in the container.
        addTitleView();
        addRecyclerView();
    }

    /**
     * Sets a kid mode filter.
     */
    public void setKidModeFilter(List<String> filter) {
        this.kidModeFilter = filter;
    }

    /**
     * Adds a title to the view.
     */
    private void addTitleView() {

        // With no title, only the RecyclerView is added.
        if(title == null) {
            return;
        }

        TextView title = new TextView(context);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        // Both margins are 5 dp converted to pixels.
        params.leftMargin = ScreenUtils.dpToPx(5);
        params.bottomMargin = ScreenUtils.dpToPx(5);

        title.setLayoutParams(params);
        title.setText(this.title);
        title.setTextSize(18.0f);
        // Opaque white in ARGB.
        title.setTextColor(0xFFFFFFFF);

        container.addView(title);
    }

    /**
     * Adds a RecyclerView.
     */
    private void addRecyclerView() {
        recyclerView = new RecyclerView(context);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        params.bottomMargin = ScreenUtils.dpToPx(10);

        recyclerView.setLayoutParams(params);
        // Turns off the edge glow when scrolling past either end.
        recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // Horizontal and not reversed, so item 0 sits at the start.
        layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        container.addView(recyclerView);
    }

    /**
     * Assigns a list of media ids for download.
     */
    public void setDownloadIds(List<String> ids) {
        this.downloadIds = ids;
    }

    /**
     * Starts data download.
     * Data can be downloaded only after setting download IDs.
     */
    public void startDownload() {

        // Without ids nothing is loaded, and the container stays visible but empty.
        if(downloadIds == null || downloadIds.isEmpty()) {

            return;
        }

        // Passes this object as the callback, so results arrive in onDataLoaded or onError.
        MediaGridElementsLoader loader = new MediaGridElementsLoader(downloadIds, null, columnCount, this);
        loader.execute();
    }

    /**
     * Updates column count.
     */
    public void updateColumnCount(int columnCount, boolean completelyVisible) {

        if(recyclerView == null) {
            return;
        }

        // store scroll position
        int position = getScrollPosition(completelyVisible);

        // The position is read before the count changes, so the list can scroll back to the same
        // item.
        this.columnCount = columnCount;

        // update grid
        if(adapter != null) {
            // Only an installed adapter is updated; before data arrives, just the stored count
            // changes, and it is used when the adapter is built.
            recyclerView.scrollToPosition(position);
            adapter.setColumnCount(columnCount);
        }
    }

    /**
     * Returns scroll position.
     */
    public int getScrollPosition(boolean completelyVisible) {

        int position = 0;

        if(layoutManager != null) {
            // Which of the two layout-manager positions is used depends on completelyVisible. Without a
            // layout manager the result is 0.
            position = completelyVisible ? layoutManager.findFirstCompletelyVisibleItemPosition() : layoutManager.findFirstVisibleItemPosition();
        }

        return position;
    }

    /**
     * Nothing needs preparing when loading begins.
     */
    @Override
    public void onStart() {

    }

    @Override
    public void onDataLoaded(ArrayList<MediaGridItem> result, int totalCount, List<Navigation.FilterList> filters, List<Collection> sort) {

        // apply filter
        if(kidModeFilter != null) {
            // The filter may leave nothing, and then the error path below is taken.
            result = MediaGenresUtils.filterByGenres(kidModeFilter, result);
        }

        if(result != null && !result.isEmpty()) {
            //set elements list
            this.adapter = new HorizontalMediaAdapter(result, columnCount, this.context);
            this.adapter.setSourceType(sourceType);
            this.recyclerView.setAdapter(adapter);
        } else {
            AppLog.wtf(LOG_TAG, "No accepted elements from downloaded elements in kid mode");
            // Uses the failure path with a null exception, so the row is hidden.
            onError(null);
        }

    }

    /**
     * Results are handled only in onDataLoaded.
     */
    @Override
    public void onItemsLoaded(ArrayList<MediaGridItem> mediaGridElements) {

    }

    @Override
    public void onError(RpcException e) {
        // hide container
        AppLog.info(LOG_TAG, "Download fail - hiding container");
        // Hides the whole container, together with the title and list added to it.
        container.setVisibility(View.GONE);
    }

    /**
     * Sets the source type passed on with item clicks.
     */
    public void setSourceType(MediaGrid.SourceType sourceType) {
        // Must be called before data arrives to reach the adapter.
        this.sourceType = sourceType;
    }
}
