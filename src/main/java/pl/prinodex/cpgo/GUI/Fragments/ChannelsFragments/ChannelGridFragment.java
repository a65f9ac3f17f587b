/*
 * Shows the user's subscribed TV channels as a grid or list, each with its current programme and
 * the time left in it where that data is available, plus filter chips and retry or empty messages.
 * initViews wires the views and starts two loads: fetchChannels pulls the channel list from the
 * subscriptions store into mediaList, then loadChannels asks the channel cache for programme data
 * and showChannels turns both into adapter rows. A background thread fetches the channel filter
 * tree, and the filter dialog or activity sets selectedAccess and selectedChannels. Those
 * selections drive getFilteredMediaList and the filter bar, and each change goes through
 * reloadAfterFilterChange. setState switches which of the loading wheel, error layout and recycler
 * is visible, and handler posts keep view work on the main thread.
 */
package pl.prinodex.cpgo.GUI.Fragments.ChannelsFragments;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import pl.prinodex.cpgo.Common.AppContext;
import pl.prinodex.cpgo.Common.AppLog;
import pl.prinodex.cpgo.Common.MediaListLoader;
import pl.prinodex.cpgo.Common.MediaListLoader2;
import pl.prinodex.cpgo.GUI.Components.BaseFragment;
import pl.prinodex.cpgo.GUI.Components.FilterButton;
import pl.prinodex.cpgo.GUI.Components.ListViews.PagingScrollListener;
import pl.prinodex.cpgo.GUI.Components.MultilineLinearLayout;
import pl.prinodex.cpgo.GUI.Components.SearchBox;
import pl.prinodex.cpgo.GUI.Contracts.ResultCallback;
import pl.prinodex.cpgo.GUI.CustomViews.LoadingWheel;
import pl.prinodex.cpgo.GUI.Fragments.ChannelsFragments.adapters.ChannelGridAdapter;
import pl.prinodex.cpgo.GUI.Fragments.ChannelsFragments.list.ChannelItem2;
import pl.prinodex.cpgo.GUI.Fragments.ChannelsFragments.list.ChannelListAdapter;
import pl.prinodex.cpgo.GUI.Fragments.ChannelsFragments.list.SpinnerViewHolder;
import pl.prinodex.cpgo.GUI.Fragments.ChannelsFragments.list.TimeDiffUtils;
import pl.prinodex.cpgo.GUI.PlayerUI.overlay.ProgressSplit;
import pl.prinodex.cpgo.General.CpGoProcess;
import pl.prinodex.cpgo.Media.ChannelItem;
import pl.prinodex.cpgo.Media.Filter;
import pl.prinodex.cpgo.Media.MediaDef;
import pl.prinodex.cpgo.R;
import pl.prinodex.cpgo.Session.Management.NavigationApi;
import pl.prinodex.cpgo.Utils.AppConstants;
import pl.prinodex.cpgo.Utils.AppUtils;
import pl.prinodex.cpgo.Utils.Errors.RpcException;
import pl.prinodex.cpgo.Utils.helpers.DateUtils;
import pl.prinodex.cpgo.Utils.helpers.FeedbackUtils.ErrorEmailListener;
import pl.prinodex.cpgo.Utils.helpers.ScreenUtils;
import pl.prinodex.cpgo.Utils.helpers.SharedPreferencesUtils;
import pl.prinodex.cpgo.gemius.GemiusGoalTracker;

public class ChannelGridFragment extends BaseFragment {

    private static final boolean DEBUG = false;
    private final String tag = this.getClass().getSimpleName();

    /**
     * Stored values
     */
    private List<Filter> selectedChannels;
    /**
     * Selected access filters (decoded or coded); null and empty both mean no access filtering,
     * and the whole list is replaced by dialog or activity results.
     */
    private List<Filter> selectedAccess;
    /**
     * Channels last delivered by the subscriptions loader, replaced by a fresh copy on each
     * onReady; every filtered view and row build starts from it.
     */
    private List<MediaDef> mediaList;
    /**
     * Channel filter tree from NavigationApi, written by the background loader thread; it stays
     * null until that call succeeds, and the filter button does nothing while it is null or empty.
     */
    private List<Filter> channelFilters;
    /**
     * Access filter options offered to the filter UI, rebuilt by initFilters on each filter
     * change.
     */
    private ArrayList<Filter> accessFilters;
    /**
     * Filter bar expansion flag, flipped by toggleFilterBar; updateFilterBar sets it to the
     * opposite of the state it wants, because it ends by calling toggleFilterBar.
     */
    private boolean filtersExpanded = false;
    /**
     * Filter bar height for all chip lines (expandedHeight) and for one line (collapsedHeight),
     * measured in updateFilterBar; the margin_normal dimension is added to either when applied.
     */
    private int expandedHeight = 0;
    private int collapsedHeight = 0;

    /**
     * Adapter created once in setupRecycler and kept across view mode switches, which only change
     * its item type.
     */
    private ChannelListAdapter channelsAdapter;
    /**
     * Current layout mode; setupRecycler overwrites it from the "channel_view_mode" preference,
     * and new rows are stamped with it in showChannels.
     */
    private ChannelItem2.ItemType viewMode = ChannelItem2.ItemType.GRID;

    /**
     * Main-thread handler used to move loader and cache callbacks, which may arrive on other
     * threads, onto the UI thread before views are touched.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Layout components
     */
    private LoadingWheel loadingWheel;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefresh;

    private SearchBox searchBox;
    private RelativeLayout filterLayout;
    private View filterTextView;
    private MultilineLinearLayout filtersContainer;
    private TextView clearAllButton;
    private RelativeLayout filterBottomLayout;
    private ImageButton filterArrowButton;
    private ImageView filterDotsView;

    private LinearLayout errorLayout;
    private TextView errorText;
    private ImageView gridButton, listButton;

    private TextView searchChannelText;

    /**
     * Last state set by setState; it is written but the visible views, not this field, drive the
     * screen.
     */
    private ViewState state = ViewState.LOADING;

    /**
     * Inflates a generic container and adds the channels layout into it, so onConfigurationChanged
     * can later swap that inner layout by clearing the container; initViews runs only when the
     * container inflated.
     */
    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_container, container, false);
        View channelsView = inflater.inflate(R.layout.fragment_channels_grid, null);

        if (rootView != null) {
            ((ViewGroup) rootView).addView(channelsView);
            initViews(channelsView);
        }
        return rootView;
    }

    /**
     * On rotation or resize the inner layout is inflated again and initViews runs in full, so view
     * references are rebound, the stored view mode is reapplied, and both the channel list and
     * filter tree are fetched again.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if( getActivity()!= null ) {
            View channelsView = getActivity().getLayoutInflater().inflate(R.layout.fragment_channels_grid, null, false);
            ViewGroup rootView = (ViewGroup)getView();

            if( rootView != null ) {
                rootView.removeAllViews();
                rootView.addView(channelsView);
            }

            initViews(channelsView);
        }
    }


    /**
     * Order matters: views must be bound before filters, listeners and setState touch them, and
     * setupRecycler must create channelsAdapter before fetchChannels, whose callbacks read the
     * adapter's item count. The filter tree load starts last and runs in parallel with the channel
     * fetch.
     */
    public void initViews(View rootView)
    {
        bindViews(rootView);
        initFilters();
        bindListeners();
        setState(ViewState.LOADING);
        setViewMode(viewMode);
        setupRecycler();
        fetchChannels(false, false);

        loadChannelFilters();
    }

    @Override
    public String getTitle() {
        return CpGoProcess.getAppContext().getString(R.string.title_tv_channels);
    }

    @Override
    public String getAnalyticsCategory() {
        return CpGoProcess.getAppContext().getString(R.string.gemius_prism_cat_tv_channels);
    }

    @Override
    public void bindViews(View view) {
        loadingWheel = (LoadingWheel) view.findViewById(R.id.channels_grid_loading_wheel);
        recyclerView = (RecyclerView) view.findViewById(R.id.channels_grid_recycler_view);
        filterLayout = (RelativeLayout) view.findViewById(R.id.channels_grid_filter_layout);
        filterTextView = view.findViewById(R.id.channels_grid_filter_text);
        filtersContainer = (MultilineLinearLayout) view.findViewById(R.id.channels_grid_filters_container);
        clearAllButton = (TextView) view.findViewById(R.id.channels_grid_filter_clear_all_btn);

        filterBottomLayout = (RelativeLayout)view.findViewById(R.id.grid_filter_bottom_layout);
        filterArrowButton = (ImageButton) filterBottomLayout.findViewById(R.id.grid_filter_button_arrow_image_button);
        filterDotsView = (ImageView)filterBottomLayout.findViewById(R.id.grid_filter_dots_image_view);

        errorLayout = (LinearLayout) view.findViewById(R.id.channels_grid_error_layout);
        errorText = (TextView) view.findViewById(R.id.channels_grid_error_text);
        gridButton = (ImageView) view.findViewById(R.id.channels_grid_grid_btn);
        listButton = (ImageView) view.findViewById(R.id.channels_grid_list_btn);
        searchChannelText = (TextView) view.findViewById(R.id.channels_grid_search_channel);

        searchBox = (SearchBox) view.findViewById(R.id.channels_grid_search);
        searchBox.applyStyle();

        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.channels_Tv_Guide_Swipe_container);



    }

    @Override
    public void bindListeners() {
        filterTextView.setOnClickListener(filtersClick);
        listButton.setOnClickListener(listModeClick);
        gridButton.setOnClickListener(gridModeClick);
        clearAllButton.setOnClickListener(clearAllClick);
        swipeRefresh.setOnRefreshListener(refreshListener);
        errorLayout.setOnClickListener(retryClick);
        filterArrowButton.setOnClickListener(toggleFiltersClick);
    }


    /**
     * Returns false so the base fragment does not treat this screen as swipeable.
     */
    @Override
    public boolean isSwipeEnabled() {
        return false;   // Disable swipe
    }

    /**
     * Fixed value of 4 reported to the base fragment; the grid itself takes its column count from
     * ScreenUtils.getGridColumnCount.
     */
    @Override
    public int getSpanCount() {
        return 4;
    }

    /**
     * Builds the layout manager from the persisted view mode, defaulting to GRID when nothing is
     * stored, and gives the paging scroll listener the matching scroll mode. A fresh empty adapter
     * is attached here, so any rows shown before are dropped until showChannels fills it again.
     */
    private void setupRecycler()
    {
        recyclerView.setHasFixedSize(true);

        viewMode = ChannelItem2.ItemType.valueOf( SharedPreferencesUtils.getString("channel_view_mode", ChannelItem2.ItemType.GRID.toString()) );

        setViewMode(viewMode);
        LinearLayoutManager layoutManager = null;

        switch(viewMode)
        {
            case LIST:
                layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
                scrollListener.configure(layoutManager, PagingScrollListener.ScrollMode.LINEAR);
                break;
            case GRID:
                layoutManager = new GridLayoutManager(getActivity(), ScreenUtils.getGridColumnCount());
                scrollListener.configure(layoutManager, PagingScrollListener.ScrollMode.GRID_ALT);
                break;
        }

        recyclerView.setLayoutManager(layoutManager);

        channelsAdapter = new ChannelListAdapter(getActivity(), new ArrayList<ChannelItem2>());
        recyclerView.setAdapter(channelsAdapter);


        // Only the grid needs a span lookup; in list mode every row already spans the full width.
        if(ChannelItem2.ItemType.GRID.equals(viewMode))
        {
            configureSpanSize((GridLayoutManager)layoutManager);
        }

        swipeRefresh.setColorSchemeResources(R.color.cpgo_btn_orange, R.color.cpgo_green);
        swipeRefresh.setProgressBackgroundColorSchemeResource(R.color.white);

        recyclerView.setOnScrollListener(scrollListener);


    }

    /**
     * Sets how many columns each adapter position occupies in the grid. View type 2 takes a full
     * row, capped by the smaller of the manager's span count and the screen's column count, and
     * every other type takes one cell; with 3 columns, a type-2 row at position 9 spans 3 and the
     * channel cells around it span 1 each.
     */
    private void configureSpanSize( final GridLayoutManager layoutManager )
    {
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int i) {
                final int spanCount = Math.min(layoutManager.getSpanCount(), ScreenUtils.getGridColumnCount());
                int itemViewType = channelsAdapter.getItemViewType(i);
                // items of view type 2 take the whole row
                if (itemViewType != 2)
                    return 1;
                else
                    return spanCount;
            }
        });
    }
    /**
     * Requests programme data for the channels currently visible after access filtering, keyed by
     * media ID in that list's order. The result arrives in channelsCallback. If an access filter
     * is active and matches nothing, it posts EMPTY and never calls the cache. It does nothing
     * once the fragment is detached or its activity is finishing.
     */
    private void loadChannels(boolean refresh)
    {
        if( getActivity() == null || getActivity().isFinishing() || !isAdded() ) return;

        if(selectedAccess != null && selectedAccess.size() > 0)
        {
            List<MediaDef> filteredList = getFilteredMediaList();
            if(filteredList == null || filteredList.size() <= 0)
            {

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        setState(ViewState.EMPTY);
                    }
                });

                return;
            }
        }

        // Only a user-triggered retry shows the wheel here; the automatic path after onReady keeps
        // the current view until rows arrive.
        if (refresh) {
            setState(ViewState.LOADING);
        }


        List<MediaDef> list = getFilteredMediaList();
        String[] mediaIds = new String[list.size()];
        for(int i=0; i < list.size(); i++)
        {
            mediaIds[i] = list.get(i).getMediaId();
        }

        AppContext.getInstance().getChannelCache().loadChannelItems(mediaIds, channelsCallback);
    }

    /**
     * Receives programme data from the channel cache. Each branch bails out when the fragment is
     * gone and posts to the main thread. Every outcome other than onLoaded still shows the bare
     * channel list when mediaList has entries, using an empty map so rows carry only title and
     * logo. Otherwise onEmpty shows the empty message, while onFailure and onError show the
     * null-list message, and onError also opens the error dialog.
     */
    MediaListLoader2.ChannelItemsCallback channelsCallback = new MediaListLoader2.ChannelItemsCallback() {
        @Override
        public void onLoaded(final HashMap<String,List<ChannelItem>> channels)
        {
            if( getActivity() == null || getActivity().isFinishing() || !isAdded() ) return;

            handler.post(new Runnable() {
                @Override
                public void run() {
                    showChannels(channels);
                }
            });
        }

        @Override
        public void onEmpty()
        {

            if( getActivity() == null || getActivity().isFinishing() || !isAdded() ) return;

            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The access filter is checked again because it may have changed since
                    // loadChannels ran; an empty filtered list goes straight to EMPTY.
                    if ( hasAccessFilters() ) {
                        List<MediaDef> list = getFilteredMediaList();
                        if(list == null || list.size() <= 0) {
                            setState(ViewState.EMPTY);
                            return;
                        }
                    }

                    if(mediaList != null && mediaList.size() > 0)
                        showChannels(new HashMap<String, List<ChannelItem>>());
                    else
                        setState(ViewState.EMPTY);
                }
            });
        }

        @Override
        public void onFailure()
        {
            if( getActivity() == null || getActivity().isFinishing() || !isAdded() ) return;

            handler.post(new Runnable() {
                @Override
                public void run() {
                    if(mediaList != null && mediaList.size() > 0)
                        showChannels(new HashMap<String, List<ChannelItem>>());
                    else
                        setState(ViewState.NULL);
                }
            });
        }

        @Override
        public void onError( final RpcException error ) {

            if( getActivity() == null || getActivity().isFinishing() || !isAdded() ) return;

            handler.post(new Runnable() {
                @Override
                public void run() {

                    // Checked again inside the posted runnable because the fragment may have been
                    // detached between posting and running, and getResources needs it attached.
                    if ( getActivity() != null && isAdded() ) {
                        ErrorEmailListener emailListener = new ErrorEmailListener(error, getResources().getString(R.string.feedback_error_tv_channels));
                        AppUtils.showGenericErrorDialog(getActivity(), emailListener);
                    }

                    if(mediaList != null && mediaList.size() > 0)
                        showChannels(new HashMap<String, List<ChannelItem>>());
                    else
                        setState(ViewState.NULL);
                }
            });
        }
    };

    /**
     * Builds one row per filtered channel, in getFilteredMediaList order, and replaces the
     * adapter's items with them. A channel whose cache entry is missing or has fewer than two
     * programmes becomes a plain row with title and logo. Otherwise the first programme is the one
     * airing and the second's start marks its end, giving the start time, image, time-left label
     * and a progress split, all measured against the server clock read once for the whole build.
     */
    public void showChannels(HashMap<String,List<ChannelItem>> channelsLoaded)
    {
        if( getActivity() == null || getActivity().isFinishing() || !isAdded() ) return;

        Date serverTime = DateUtils.getServerTimeWarsaw();

        List<ChannelItem2> viewItems = new ArrayList<ChannelItem2>();

        // channelsLoaded.get(i).get(0) <- now_playing
        // channelsLoaded.get(i).get(1) <- next

        for( final MediaDef mediaItem : getFilteredMediaList() ) {
            // A single programme is not enough, because the end time is taken from the start of
            // the next one.
            if( channelsLoaded == null || channelsLoaded.get( mediaItem.getMediaId() ) == null || channelsLoaded.get( mediaItem.getMediaId() ).size() <= 1 ) {
                ChannelItem2 channelItem2 = new ChannelItem2( mediaItem.title, mediaItem);
                channelItem2.setLogo( mediaItem.getThumbnails() );
                channelItem2.setType(viewMode);
                viewItems.add(channelItem2);

            } else {

                ChannelItem now_playing = channelsLoaded.get( mediaItem.getMediaId() ).get(0);
                ChannelItem next_item = channelsLoaded.get( mediaItem.getMediaId() ).get(1);


                // Both dates use a literal 'Z' suffix in the pattern, so the text must match that
                // exact shape for parseDate to read it.
                Date startDate = DateUtils.parseDate(now_playing.startDate, "yyyy-MM-dd'T'HH:mm:ss'Z'");
                Date endDate = DateUtils.parseDate(next_item.startDate, "yyyy-MM-dd'T'HH:mm:ss'Z'");

                // Elapsed and remaining spans for the progress bar: with a show starting at 20:00,
                // server time 20:30 and the next show at 21:00, progress covers 20:00 to 20:30 and
                // remaining covers 20:30 to 21:00.
                int progress = TimeDiffUtils.minutesBetween( startDate, serverTime );
                int remaining = TimeDiffUtils.minutesBetween( serverTime, endDate );

                ChannelItem2 channelItem2 = new ChannelItem2(
                        mediaItem.title,
                        DateUtils.formatHourMinute(startDate),
                        now_playing.image,
                        TimeDiffUtils.formatOffset(serverTime, endDate),
                        mediaItem.getThumbnails(),
                        new ProgressSplit(progress, remaining),
                        mediaItem
                );
                channelItem2.setType(viewMode);

                viewItems.add( channelItem2 );
            }
        }


        // Rows carry the view mode that was current when they were built; a later mode switch
        // retypes them through setItemsType instead.
        channelsAdapter.updateItems(viewItems);

        // Moving to RECYCLER also stops the pull-to-refresh spinner and reveals the list after a
        // short delay.
        setState(ViewState.RECYCLER);

    }

    /**
     * Keeps channels whose lowercased title contains the lowercased text anywhere, so "tv" matches
     * both "TVN" and "Polsat TV", and pushes that subset to the adapter; an empty text keeps every
     * channel.
     */
    private void applySearch(String text) {
        List<MediaDef> filtered = new ArrayList<MediaDef>();
        for(MediaDef media : mediaList) {
            String title = media.getTitle().toLowerCase();
            if(title.startsWith(text.toLowerCase()) || title.contains(text.toLowerCase())) {
                filtered.add(media);
            }
        }
        if(recyclerView != null && recyclerView.getAdapter() != null) {
            ((ChannelGridAdapter)recyclerView.getAdapter()).setItems(filtered);
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Rebuilds the layout through updateLayout without opening the search box.
     */
    private void reloadChannels()
    {
        updateLayout(false, null);
    }

    /**
     * Posts a rebuild of the recycler layout to the main thread: hides the wheel, creates a layout
     * manager for the current mode, marks the matching mode button active, shows the list and
     * redraws the filter bar. When both showSearch and a query are given, it also swaps the filter
     * layout for the search box prefilled with that query and applies it.
     */
    private void updateLayout(final boolean showSearch, final String query) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                loadingWheel.setVisibility(View.GONE);

                LinearLayoutManager layoutManager = null;

                switch(viewMode) {
                    case LIST:
                        layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);

                        gridButton.setActivated(false);
                        listButton.setActivated(true);
                        break;
                    case GRID:
                        layoutManager = new GridLayoutManager(getActivity(), ScreenUtils.getGridColumnCount());

                        gridButton.setActivated(true);
                        listButton.setActivated(false);
                        break;
                }

                recyclerView.setLayoutManager(layoutManager);
                recyclerView.setHasFixedSize(true);
                recyclerView.setVisibility(View.VISIBLE);

                updateFilterBar();

                if (showSearch && query != null) {
                    searchBox.setVisibility(View.VISIBLE);
                    filterLayout.setVisibility(View.GONE);
                    searchBox.setText(query);
                    searchBox.requestFocus();
                    applySearch(query);
                }
            }
        });
    }

    /**
     * Phones get 30 and every tablet size gets 40.
     */
    private int getFilterLimit() {
        if(!ScreenUtils.isTablet()){
            return 30;
        } else if (ScreenUtils.isXLargeTablet()) {
            return 40;
        } else {
            return 40;
        }
    }


    /**
     * Loads the subscribed channels for the selected channel filters into callback, which stores
     * them in mediaList and chains into loadChannels. The three flag combinations choose the size
     * argument: append from what the store already holds for these filters, reload at least one
     * page, or grow the loaded list by one page.
     */
    private void fetchChannels(boolean isRefresh, boolean addToTheEnd) {
        updateFilterBar();

        // onEmpty, onNull and onError keep any rows already shown, removing the paging spinner and
        // returning to RECYCLER; they switch to the empty or null message only when the adapter
        // has no items.
        MediaListLoader.Listener callback = new MediaListLoader.Listener() {
            @Override
            public void onReady(List<MediaDef> items, List<Filter> filters, boolean more) {
                // The list is copied before use, and an empty result posts EMPTY without asking
                // the channel cache for programme data.
                mediaList = new ArrayList<MediaDef>(items);
                if(mediaList != null && mediaList.size() > 0)
                {
                    loadChannels(false);
                }
                else
                {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            setState(ViewState.EMPTY); // No data
                        }
                    });
                }
            }

            @Override
            public void onEmpty() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (channelsAdapter.getItemCount() <= 0) {
                            setState(ViewState.EMPTY);
                        }
                        else {
                            channelsAdapter.removeSpinner(true);
                            setState(ViewState.RECYCLER);
                        }
                    }
                });
            }

            @Override
            public void onNull() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (channelsAdapter.getItemCount() <= 0) {
                            setState(ViewState.NULL);
                        }
                        else {
                            channelsAdapter.removeSpinner(true);
                            setState(ViewState.RECYCLER);
                        }
                    }
                });
            }

            @Override
            public void onError(RpcException exception) {
                // Returns before any state change when detached, so the screen keeps its current
                // state, and the dialog needs an activity to attach to.
                if( getActivity() == null ) return;

                final ErrorEmailListener emailListener = new ErrorEmailListener(exception, getResources().getString(R.string.feedback_error_tv_channels));
                AppUtils.showGenericErrorDialog(getActivity(), emailListener);

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (channelsAdapter.getItemCount() <= 0) {
                            setState(ViewState.NULL);
                        }
                        else {
                            channelsAdapter.removeSpinner(true);
                            setState(ViewState.RECYCLER);
                        }
                    }
                });
            }
        };

        // Used by pull-to-refresh and retry: the size of the store's current list for these
        // filters becomes the first argument.
        if (addToTheEnd) { // continue from the number of items already loaded
            int offset = AppContext.getInstance().getSubscriptions().getItems(getSelectedChannelFilters()).size();
            AppContext.getInstance().getSubscriptions().loadItems(offset, getSelectedChannelFilters(), callback, true);
        } else if (!isRefresh) { // load the current count, at least one page
            // Requests the store's current count or one page, whichever is larger: with a count
            // below PAGE_SIZE a full page is asked for, and with a count of three pages all three
            // are reloaded.
            int size = AppContext.getInstance().getSubscriptions().getCount();
            AppContext.getInstance().getSubscriptions().loadItems(
                    size <= MediaListLoader.PAGE_SIZE ? MediaListLoader.PAGE_SIZE : size,
                    getSelectedChannelFilters(),
                    callback, true);
        } else { // load the current items plus one more page
            // Used by paging: with 40 channels loaded, the request is for 40 + PAGE_SIZE, and
            // onReady replaces mediaList with the whole longer list.
            int offset = mediaList.size() + MediaListLoader.PAGE_SIZE;
            AppContext.getInstance().getSubscriptions().loadItems(offset, getSelectedChannelFilters(), callback, true);
        }
    }

    /**
     * Compares the loaded count with the store's limit for the current channel filters; with a
     * limit of 120 and 80 loaded it returns true, and once 120 are loaded paging stops.
     */
    public boolean hasMoreChannels() {
        int size = mediaList.size();
        int limit = AppContext.getInstance().getSubscriptions().getLimit(getSelectedChannelFilters());
        return limit > size;
    }

    /**
     * Both null and empty selections count as no filter.
     */
    private boolean hasChannelFilters() { return (selectedChannels != null && selectedChannels.size() > 0); }
    private boolean hasAccessFilters() { return (selectedAccess != null && selectedAccess.size() > 0); }
    private boolean hasAnyFilter() { return hasChannelFilters() || hasAccessFilters(); }


    /**
     * Applies the access filter to mediaList. Decoded keeps channels with access and coded keeps
     * those without, so selecting both returns every channel once, since each channel matches only
     * one test. With no access selection, or on any exception, mediaList itself is returned rather
     * than a copy.
     */
    private List<MediaDef> getFilteredMediaList() {
        try {
            List<String> selectedItems = new ArrayList<String>();
            List<MediaDef> filteredList = null;

            if(selectedAccess != null)
                for(Filter f : selectedAccess)
                    selectedItems.add(f.value);

            // A non-empty selection whose values match neither string yields an empty list rather
            // than mediaList.
            if(selectedItems.size() > 0)
            {
                filteredList = new ArrayList<MediaDef>();
                for(MediaDef media : mediaList)
                {
                    // Selections are compared by their value text against the same string
                    // resources initFilters used to build them.
                    if(selectedItems.contains( getString(R.string.channel_decoded) ) && media.hasAccess()) {
                        filteredList.add(media);
                    }
                    if(selectedItems.contains( getString(R.string.channel_coded) ) && !media.hasAccess())
                    {
                        filteredList.add(media);
                    }
                }
            }

            return filteredList == null ? mediaList : filteredList;
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            return mediaList;
        }
    }

    /**
     * Rebuilds the filter chips from the current selections and sizes the bar. Chips follow the
     * order of accessFilters and channelFilters, so a selected filter absent from those lists gets
     * no chip. Chip close events go to filterCloseListener. Any exception leaves the bar partly
     * built, without rethrowing.
     */
    private void updateFilterBar() {

        filtersContainer.removeAllViews();

        try {
            if((selectedChannels != null && selectedChannels.size() > 0) || (selectedAccess != null && selectedAccess.size() > 0)) {

                filterBottomLayout.setVisibility(View.VISIBLE);
                filterArrowButton.setVisibility(View.VISIBLE);
                filterDotsView.setVisibility(View.VISIBLE);
                // Set to expanded on purpose: the toggleFilterBar call at the end flips it, so a
                // rebuilt bar always starts collapsed with the down arrow.
                filtersExpanded = true;
                clearAllButton.measure(0, 0);
                gridButton.measure(0, 0);
                listButton.measure(0, 0);
                filterTextView.measure(0, 0);

                int margin = getResources().getDimensionPixelSize(R.dimen.margin_normal);

                // The chip area is capped at three quarters of the screen width minus a margin on
                // each side: a 1080 px screen with a 32 px margin gives 810 - 64 = 746 px.
                int maxWidth = (int) (ScreenUtils.getScreenWidth() * 0.75) - margin * 2;

                filtersContainer.setMaxWidth(maxWidth);


                FilterButton filterButton;
                Filter filter;
                String code;
                String value;
                if(selectedAccess != null) {
                    for(int i=0; i < accessFilters.size(); i++) {
                        filter = accessFilters.get(i);
                        if(selectedAccess.contains(filter)) {
                            code = filter.code;
                            // Label keeps the first character and lowercases the rest, so a code
                            // "SPORT" shows as "Sport".
                            value = code.substring(0,1) + code.substring(1).toLowerCase();
                            filterButton = new FilterButton(getActivity(), value, filter);
                            filterButton.setType(1);
                            filterButton.setOnCloseListener(filterCloseListener);

                            filtersContainer.addViewToLine(filterButton, true);
                        }
                    }
                }


                if(selectedChannels != null) {
                    for (int i = 0; i < channelFilters.size(); i++) {
                        filter = channelFilters.get(i);
                        if(selectedChannels.contains(filter)) {
                            value = channelFilters.get(i).value;
                            value = value.substring(0,1) + value.substring(1).toLowerCase();
                            filterButton = new FilterButton(getActivity(), value, filter);
                            filterButton.setType(2);
                            filterButton.setOnCloseListener(filterCloseListener);

                            filtersContainer.addViewToLine(filterButton, true);
                        }
                    }
                }

                // When the container reports no one-line height, the collapsed height falls back
                // to the full height so the bar is never collapsed to zero.
                expandedHeight = filtersContainer.getContainerHeight();
                collapsedHeight = filtersContainer.getOneLineHeight() != 0 ? filtersContainer.getOneLineHeight() : expandedHeight;

                AppLog.info("MIN HEIGHT:", Integer.toString(collapsedHeight));
                AppLog.info("HEIGHT:", Integer.toString(expandedHeight));

                // The arrow and dots are only useful when the chips wrap onto more than one line.
                if(filtersContainer.getLinesSize() > 1) {
                    filterArrowButton.setVisibility(View.VISIBLE);
                    filterDotsView.setVisibility(View.VISIBLE);
                } else {
                    filterArrowButton.setVisibility(View.GONE);
                    filterDotsView.setVisibility(View.GONE);
                }


                // Starts at full height; toggleFilterBar then shrinks it to the collapsed height.
                filterBottomLayout.getLayoutParams().height = expandedHeight + margin;
                filterBottomLayout.requestLayout();


            } else {
                // With no selection the flag is cleared, so the closing toggle leaves it set to
                // expanded with the up arrow, while the bar itself stays hidden.
                filterBottomLayout.setVisibility(View.GONE);
                filterArrowButton.setVisibility(View.GONE);
                filterDotsView.setVisibility(View.GONE);

                filtersExpanded = false;
            }

            toggleFilterBar();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }

    }

    /**
     * Rebuilds the access filter options and shows the clear-all button whenever at least one
     * access or channel filter is selected. The filter layout is disabled here; enableFilters
     * later enables only the filter text view.
     */
    private void initFilters() {
        filterLayout.setEnabled(false);
        Filter coded = new Filter();
        Filter decoded = new Filter();

        // Both access filters use the same name, and each filter's value and code are the same
        // string resource, which getFilteredMediaList matches against.
        coded.name = decoded.name = "seeker_top_category";

        coded.value = getString(R.string.channel_coded);
        decoded.value = getString(R.string.channel_decoded);
        coded.code = getString(R.string.channel_coded);
        decoded.code =  getString(R.string.channel_decoded);

        // Only the decoded filter goes into accessFilters, so it is the one access option the
        // filter UI and chip bar see.
        accessFilters = new ArrayList<Filter>();
        accessFilters.add(decoded);

        int count = 0;
        if(selectedAccess != null)
            count += selectedAccess.size();
        if(selectedChannels != null)
            count += selectedChannels.size();

        if(count > 0) {
            clearAllButton.setVisibility(View.VISIBLE);
        } else {
            clearAllButton.setVisibility(View.GONE);
        }
    }


    /**
     * Filters
     */
    private void loadChannelFilters() {
        // Fetches the channel filter tree on a separate thread, since NavigationApi is called
        // synchronously here, then enables the filter entry point if the tree has any entries. On
        // an RpcException it shows the generic error dialog if the fragment is still added; any
        // other failure is only printed.
        if( getActivity() == null || getActivity().isFinishing() || !isAdded() ) return;

        Thread filtersLoader = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if( getActivity() == null || getActivity().isFinishing() || !isAdded() ) return;

                    channelFilters = NavigationApi.getInstance().getChannelsTreeNavigation(AppConstants.ViewMode.TV);
                } catch (Throwable throwable) {
                    throwable.printStackTrace();

                    if( throwable instanceof RpcException && isAdded()) {
                        ErrorEmailListener emailListener = new ErrorEmailListener( (RpcException)throwable, getResources().getString(R.string.filters_error_text));
                        AppUtils.showGenericErrorDialog(ChannelGridFragment.this.getActivity(), emailListener);
                    }
                }

                // A failed or empty fetch leaves the filter text view in whatever enabled state
                // the layout gave it.
                if(channelFilters != null && channelFilters.size() > 0) {
                    enableFilters();
                }
            }
        });

        filtersLoader.start();

    }

    /**
     * Posts to the main thread because it is called from the filter loader thread.
     */
    private void enableFilters() {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                filterTextView.setEnabled(true);
            }
        });
    }

    /**
     * Listeners
     */
    private SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        // Pull-to-refresh starts an append-style fetch unless a paging load is already running,
        // shown by the adapter's spinner, in which case the refresh indicator is simply stopped.
        @Override
        public void onRefresh() {
            if (!channelsAdapter.hasSpinner()) {
                fetchChannels(false, true);
            } else {
                swipeRefresh.setRefreshing(false);
            }
        }
    };

    /**
     * Pages in more channels when the listener reports the end of the list is near. The spinner
     * row marks a load in progress, which keeps a second load from starting. The fetch's onEmpty,
     * onNull and onError paths remove it.
     */
    private PagingScrollListener scrollListener = new PagingScrollListener() {

        @Override
        public void onLoadMore() {

            if (!channelsAdapter.hasSpinner() && hasMoreChannels()) {
                // The spinner item is added straight to the adapter's list and the list is
                // scrolled to it so the user sees the load start.
                channelsAdapter.getItems().add(SpinnerViewHolder.SPINNER_ITEM);
                recyclerView.scrollToPosition(channelsAdapter.getItems().size() - 1);

                fetchChannels(true, false);
            }
        }
    };

    /**
     * Switches to a vertical list, keeping roughly the same first visible channel. The choice is
     * persisted so setupRecycler restores it after rotation or a new visit. The paging listener is
     * reconfigured for the new manager, and any failure is printed and swallowed.
     */
    private View.OnClickListener listModeClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if(recyclerView == null || recyclerView.getAdapter() == null)
                return;

            try{
                SharedPreferencesUtils.putString("channel_view_mode", ChannelItem2.ItemType.LIST.toString());
                // Captured before the manager is replaced, since the new manager starts at the
                // top.
                int firstItemPosition = -1;
                RecyclerView.LayoutManager currentLayoutManager = recyclerView.getLayoutManager();
                if (currentLayoutManager != null && currentLayoutManager instanceof GridLayoutManager) {
                    firstItemPosition = ((GridLayoutManager) currentLayoutManager).findFirstVisibleItemPosition();
                }

                LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
                recyclerView.setLayoutManager(layoutManager);

                setViewMode( ChannelItem2.ItemType.LIST ) ;

                scrollListener.configure(layoutManager, PagingScrollListener.ScrollMode.LINEAR);

                channelsAdapter.setItemsType(ChannelItem2.ItemType.LIST);

                // Scroll to first visible item
                if (firstItemPosition > 0) {
                    // Position 0 is skipped because the new manager already starts there; -1 means
                    // no position was found.
                    recyclerView.scrollToPosition(firstItemPosition);
                }
                CpGoProcess.getInstance().trackEvent("Interfejs/Zmiana_Widoku/Lista", getAnalyticsCategory() );
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
        }
    };

    /**
     * Grid counterpart of listModeClick. A fresh GridLayoutManager needs its span lookup set
     * again, or full-row items would take one cell.
     */
    private View.OnClickListener gridModeClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if(recyclerView == null || recyclerView.getAdapter() == null) return;

            SharedPreferencesUtils.putString("channel_view_mode", ChannelItem2.ItemType.GRID.toString());

            int firstItemPosition = -1;
            RecyclerView.LayoutManager currentLayoutManager = recyclerView.getLayoutManager();
            // GridLayoutManager is a LinearLayoutManager subclass, so this check also passes when
            // the grid is already active.
            if (currentLayoutManager != null && currentLayoutManager instanceof LinearLayoutManager) {
                firstItemPosition = ((LinearLayoutManager) currentLayoutManager).findFirstVisibleItemPosition();
            }

            GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), ScreenUtils.getGridColumnCount());
            recyclerView.setLayoutManager(layoutManager);

            setViewMode( ChannelItem2.ItemType.GRID ) ;

            scrollListener.configure(layoutManager, PagingScrollListener.ScrollMode.GRID_ALT);

            configureSpanSize(layoutManager);

            channelsAdapter.setItemsType(ChannelItem2.ItemType.GRID);

            // Scroll to first visible item
            if (firstItemPosition > 0) {
                recyclerView.scrollToPosition(firstItemPosition);
            }
            CpGoProcess.getInstance().trackEvent("Interfejs/Zmiana_Widoku/Siatka", getAnalyticsCategory() );
        }
    };

    /**
     * With channels already loaded only the programme data is requested again; otherwise the wheel
     * is shown and the channel list is fetched in append mode.
     */
    private View.OnClickListener retryClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (mediaList != null && mediaList.size() > 0) {
                loadChannels(true);
            } else {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        setState(ViewState.LOADING);
                    }
                });
                fetchChannels(false, true);
            }
        }
    };

    /**
     * Replaces the filter layout with the focused search box.
     */
    private View.OnClickListener searchClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            searchBox.setVisibility(View.VISIBLE);
            searchBox.requestFocus();
            filterLayout.setVisibility(View.GONE);
        }
    };

    /**
     * Filters as the user types; cancelling restores the full channel list, clears and hides the
     * box, and brings the filter layout back.
     */
    private SearchBox.SearchListener searchListener = new SearchBox.SearchListener() {
        @Override
        public void onTextChanged(String newText) {
            applySearch(newText);
        }

        @Override
        public void onCancel() {
            ((ChannelGridAdapter)recyclerView.getAdapter()).setItems(mediaList);
            recyclerView.getAdapter().notifyDataSetChanged();
            searchBox.clearText();
            searchBox.setVisibility(View.GONE);
            filterLayout.setVisibility(View.VISIBLE);
        }

        @Override
        public void onSearch(String query) {

        }

    };

    // End of listeners

    public void setViewMode(ChannelItem2.ItemType mode)
    {
        // The button for the active mode is disabled, so tapping it again does nothing, and the
        // other is enabled; only the two button states change here, not the layout manager.
        viewMode = mode;
        switch(viewMode) {
            case LIST:
                gridButton.setActivated(false);
                listButton.setActivated(true);
                listButton.setEnabled(false);
                gridButton.setEnabled(true);
                break;
            case GRID:
                gridButton.setActivated(true);
                listButton.setActivated(false);
                gridButton.setEnabled(false);
                listButton.setEnabled(true);
                break;
        }
    }


    /**
     * Chip type 1 removes an access selection and type 2 a channel selection, matching setType in
     * updateFilterBar. When the last chip goes, the bar is hidden. The list is then reloaded with
     * the remaining filters.
     */
    private FilterButton.OnCloseListener filterCloseListener = new FilterButton.OnCloseListener() {
        @Override
        public void onClose(FilterButton filterButton) {
            switch (filterButton.getType()) {
                case 1:
                    selectedAccess.remove(filterButton.getFilter());
                    break;
                case 2:
                    selectedChannels.remove(filterButton.getFilter());
                    break;
            }

            filtersContainer.removeView(filterButton);
            if (filtersContainer.getViewCount() == 0){
                filtersContainer.removeAllViews();
                filtersExpanded = false;
                filterBottomLayout.setVisibility(View.GONE);
                filterArrowButton.setVisibility(View.GONE);
                filterDotsView.setVisibility(View.GONE);
            }

            reloadAfterFilterChange();
        }
    };

    /**
     * Clearing sets both selections to null, the same as no filter, and reloads; an
     * IllegalStateException during the reload is printed and swallowed.
     */
    private View.OnClickListener clearAllClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                selectedChannels = null;
                selectedAccess = null;
                reloadAfterFilterChange();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    };


    // ** FILTERS DIALOGS **

    private View.OnClickListener filtersClick = new View.OnClickListener() {
        // Opens the filter picker only once the channel filter tree has loaded. Tablets get an
        // in-place dialog whose result arrives in filterResultListener, phones get a separate
        // activity whose result comes back through onActivityResult with request code 0. The extra
        // keys must match those read there.
        @Override
        public void onClick(View view) {
            if ( channelFilters != null && channelFilters.size() > 0 ) {
                if(ScreenUtils.isTablet()){
                    ChannelFilterDialog filtersDialog = new ChannelFilterDialog();
                    filtersDialog.setMode( 0 );
                    filtersDialog.setAccessLists( selectedAccess, accessFilters );
                    filtersDialog.setChannelLists( selectedChannels, (ArrayList) channelFilters );
                    filtersDialog.setResultListener( filterResultListener );
                    filtersDialog.show( getChildFragmentManager(), "Tag" );
                } else {
                    Intent intent = new Intent( getActivity(), ChannelGridFilterActivity.class );
                    intent.putExtra( "Access selection", (ArrayList)selectedAccess );
                    intent.putExtra("Channel selection", (ArrayList) selectedChannels);
                    intent.putExtra( "Access filters", accessFilters);
                    intent.putExtra("Channel filters", (ArrayList) channelFilters);
                    startActivityForResult(intent, 0);
                }
            }
        }
    };

    /**
     * Expects an Object array holding the access selection at index 0 and the channel selection at
     * index 1, and replaces both before reloading.
     */
    ResultCallback filterResultListener = new ResultCallback() {
        @Override
        public void onResult(Object results) {
            Object status[] = (Object[]) results;
            selectedAccess = (List<Filter>) status[0];
            selectedChannels = (List<Filter>) status[1];
            reloadAfterFilterChange();
        }
    };

    /**
     * Reads back the same extra keys filtersClick sent; a cancelled activity or another request
     * code leaves the selections unchanged.
     */
    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data ) {
        if( requestCode == 0 && resultCode == Activity.RESULT_OK ) {
            selectedAccess = (List<Filter>) data.getSerializableExtra( "Access selection" );
            selectedChannels = (List<Filter>) data.getSerializableExtra( "Channel selection" );
            reloadAfterFilterChange();
        }
    }


    /**
     * Filter getters
     */
    private List<Filter> getSelectedChannelFilters()
    {
        // Returns the selected channel filters in channelFilters order, or null when nothing is
        // loaded or selected, which the subscriptions store takes as no channel filter. With
        // filters [A, B, C] and selection [C, A] it returns [A, C]; a selection not found in the
        // tree returns null.
        if(channelFilters == null || selectedChannels == null)
            return null;

        List<Filter> hits = new ArrayList<Filter>();
        for(int i=0; i < channelFilters.size(); i++)
        {
            if(selectedChannels.contains( channelFilters.get(i) ))
                hits.add(channelFilters.get(i));
        }
        return hits.size() == 0 ? null : hits;
    }

    /**
     * Applies new filter selections. initFilters refreshes the clear-all button, the wheel is
     * shown, and a fresh fetch of at least one page starts. Then a page view and both filter
     * selections are reported to analytics.
     */
    private void reloadAfterFilterChange(){
        initFilters();
        setState(ViewState.LOADING);
        fetchChannels(false, false);

        CpGoProcess.getInstance().sendPageView();
        GemiusGoalTracker.sendFilters(null, selectedChannels, getAnalyticsCategory(), true);
        GemiusGoalTracker.sendFilters(null, selectedAccess, getAnalyticsCategory(), true);

    }

    /**
     * Flips the filter bar between one-line and full height, swapping the arrow to match, and
     * shows the dots only when chips span several lines. Any exception is ignored, leaving the bar
     * as it was.
     */
    private void toggleFilterBar() {
        try {
            int margin = getResources().getDimensionPixelSize(R.dimen.margin_normal);
            if(filtersExpanded) {
                filtersExpanded = false;
                filterArrowButton.setImageResource(R.drawable.selector_icon_arrow_down);

                filterBottomLayout.getLayoutParams().height = collapsedHeight + margin;
                filterBottomLayout.requestLayout();
            } else {
                filtersExpanded = true;
                filterArrowButton.setImageResource(R.drawable.selector_icon_arrow_up);

                filterBottomLayout.getLayoutParams().height = expandedHeight + margin;
                filterBottomLayout.requestLayout();
            }

            if (filtersContainer.getLinesSize() > 1){
                filterDotsView.setVisibility(View.VISIBLE);
            } else {
                filterDotsView.setVisibility(View.GONE);
            }
        } catch (Exception e) {

        }
    }

    private View.OnClickListener toggleFiltersClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            toggleFilterBar();
        }
    };

    /**
     * State machine
     */

    private void setState(ViewState newState) {
        // Each state sets all three main areas so no earlier state's views stay visible. LOADING
        // leaves the pull-to-refresh indicator running, while the other states stop it.
        state = newState;
        switch (newState) {
            case LOADING:
                loadingWheel.setVisibility(View.VISIBLE);
                errorLayout.setVisibility(View.GONE);
                recyclerView.setVisibility(View.GONE);
                break;
            case RECYCLER:
                loadingWheel.setVisibility(View.GONE);
                errorLayout.setVisibility(View.GONE);
                // The list is revealed 200 ms later rather than at once, after the adapter has
                // been given its new rows.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        recyclerView.setVisibility(View.VISIBLE);
                    }
                }, 200L);
                swipeRefresh.setRefreshing(false);
                break;
            case EMPTY:
                errorLayout.setVisibility(View.VISIBLE);
                loadingWheel.setVisibility(View.GONE);
                errorText.setText(R.string.channel_empty_list);
                swipeRefresh.setRefreshing(false);
                recyclerView.setVisibility(View.GONE);
                break;
            case NULL:
                errorLayout.setVisibility(View.VISIBLE);
                loadingWheel.setVisibility(View.GONE);
                errorText.setText(R.string.channel_null_list);
                swipeRefresh.setRefreshing(false);
                recyclerView.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * EMPTY and NULL both use the tappable error layout, which retries through retryClick, and
     * differ only in the message shown.
     */
    private enum ViewState {
        LOADING, RECYCLER, EMPTY, NULL
    }

    /**
     * Always returns false, so this fragment never consumes touch events passed to it.
     */
    @Override
    public boolean onTouchEvent( MotionEvent event ) {
        return false;
    }


}
