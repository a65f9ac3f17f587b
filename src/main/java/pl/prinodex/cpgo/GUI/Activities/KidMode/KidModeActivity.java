/*
 * Runs the kid mode home screen. It reads age group filters, genres, a channel filter and an
 * offline flag from the launch intent, then builds a full-screen layout with a clock top bar, a
 * header and a media grid. Online, the header gets a channel row loaded from subscriptions plus
 * recently viewed and downloaded rows, and the grid loads a category using the age group filters.
 * Offline, the grid lists finished downloads with the genres as allowed ids. Background loads post
 * back to the main looper before touching views, and leaving kid mode passes through
 * PinValidationActivity first.
 */
package pl.prinodex.cpgo.GUI.Activities.KidMode;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import pl.prinodex.cpgo.Common.AppContext;
import pl.prinodex.cpgo.Common.AppLog;
import pl.prinodex.cpgo.Common.MediaListLoader;
import pl.prinodex.cpgo.GUI.ActionBar.ClockUpdater;
import pl.prinodex.cpgo.GUI.Activities.MainActivity;
import pl.prinodex.cpgo.GUI.Activities.OfflineActivity;
import pl.prinodex.cpgo.GUI.Activities.PinValidationActivity;
import pl.prinodex.cpgo.GUI.Activities.SessionActivity;
import pl.prinodex.cpgo.GUI.Components.MediaGrid.MediaGrid;
import pl.prinodex.cpgo.GUI.Components.MediaGrid.MediaGridUtils;
import pl.prinodex.cpgo.GUI.Components.HorizontalList.HorizontalMediaList;
import pl.prinodex.cpgo.GUI.Fragments.ChannelsFragments.adapters.ChannelGridAdapter;
import pl.prinodex.cpgo.GUI.Fragments.Downloaded.DownloadedMediaUtils;
import pl.prinodex.cpgo.GUI.Fragments.recent.RecentManager;
import pl.prinodex.cpgo.General.CpGoProcess;
import pl.prinodex.cpgo.Media.Filter;
import pl.prinodex.cpgo.Media.KidsMode;
import pl.prinodex.cpgo.Media.MediaDef;
import pl.prinodex.cpgo.R;
import pl.prinodex.cpgo.Utils.Errors.RpcException;
import pl.prinodex.cpgo.Utils.Network.NetworkUtils;
import pl.prinodex.cpgo.Utils.helpers.ScreenUtils;
import pl.prinodex.cpgo.Utils.helpers.SharedPreferencesUtils;
import pl.prinodex.cpgo.Utils.helpers.TextSpanUtils;

public class KidModeActivity extends SessionActivity {
    private static final String TAG = "KidModeActivity";

    /**
     * Used both as the grid's top offset and as an argument to loadCategoryContent.
     */
    private static final int DEFAULT_INT = 0;
    /**
     * Request id passed with the subscriptions load that fills the channel row.
     */
    private static final int CHANNELS_REQUEST_ID = 100;

    /**
     * Holds the most recently created activity, assigned in onCreate; nothing in this class resets
     * it.
     */
    private static KidModeActivity instance;


    @BindView(R.id.activity_kidmode_container) FrameLayout mParentLayout;
    @BindView(R.id.activity_kidmode_top_bar) RelativeLayout mTopBar;
    @BindView(R.id.activity_kidmode_top_bar_clock) TextView mTopBarClock;
    @BindView(R.id.activity_kidmode_title) TextView mTitleTextView;
    @BindView(R.id.activity_kidmode_grid_container) RelativeLayout mGridContainer;

    /**
     * One filter per age group from the intent, the first of each group's filters. It feeds hit
     * reporting, the header title and the category query.
     */
    private ArrayList<Filter> filters = new ArrayList<>();
    /**
     * Accepted genres, null when neither the intent nor preferences supply any.
     */
    private List<String> genres;
    private View header;

    private MediaGrid mediaGrid;
    private HorizontalMediaList recentlyViewedComponent;
    private LinearLayout recentlyViewedContainer;
    private HorizontalMediaList downloadedComponent;
    private LinearLayout downloadedContainer;

    /**
     * Cached grid column counts: first is used in portrait, second in landscape.
     */
    private Pair<Integer, Integer> columnCounts;
    /**
     * Measured once in measureTopBar and used by setTopMargin, so content starts below the top
     * bar.
     */
    private int topBarHeight;
    private LinearLayout horizontalListsContainer;
    private Filter channelFilter;
    private RecyclerView channelRecycler;
    private ChannelGridAdapter channelsAdapter;
    /**
     * Last channel list received, reused by onConfigurationChanged to rebuild the row; null until
     * the first successful load.
     */
    private List<MediaDef> channels;
    /**
     * Stays 0 when the intent has no extras or lacks the key, since Bundle.getInt defaults to 0.
     */
    private int categoryId;
    private boolean offlineMode;


    public static KidModeActivity getInstance() {
        return instance;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Assigned first, so getInstance already returns this activity during the rest of
        // creation.
        instance = this;
        // Window features must be requested before any content is added to the window, so this
        // precedes setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);

        if (getResources().getBoolean(R.bool.portrait_only))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_kidmode);

        ButterKnife.bind(this);

        // Extras must be read before applyFilters and initLayout, which rely on filters, genres,
        // channelFilter and offlineMode.
        readIntentExtras();

        applyFilters();

        initLayout();

        AppLog.verbose(TAG, "Kid mode activity created, offline mode: " + offlineMode);
    }

    /**
     * The order matters. The top bar is measured before any margin uses its height, the header is
     * built before the grid that embeds it, and content loads only after the grid exists.
     */
    private void initLayout() {
        updateBackground();
        measureTopBar();
        adjustGridContainer();
        initHeader();
        initMediaGrid();
        initClock();
        loadContent();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume, so returning to this screen reloads the recently viewed row with
        // the current ids.
        refreshRecentlyViewed();
        reloadIfEnabled();
    }

    private void refreshRecentlyViewed() {
        try {
            // The row is only refreshed online with a network connection.
            if (offlineMode || !NetworkUtils.isConnected())
                return;

            List<String> ids = RecentManager.getRecentMediaIds();

            if (ids == null || ids.isEmpty())
                return;

            // The row is created lazily: if no recent ids existed when the header was built, the
            // component is still null and is created here.
            if (recentlyViewedComponent == null) {
                addRecentlyViewedToHeader();
            } else {
                loadRecentlyViewed(ids);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Rebuilds the layout in offline mode once the process has switched to offline
    private void reloadIfEnabled() {
        // The !offlineMode check makes the switch happen once, and later resumes leave the rebuilt
        // layout alone. offlineMode is set before initLayout so loadContent chooses downloads, and
        // the old grid views are removed so the rebuild starts from an empty container.
        if (!offlineMode && CpGoProcess.getInstance().isOfflineMode()) {
            setOfflineMode(true);
            if (mGridContainer != null) {
                mGridContainer.removeAllViews();
            }
            initLayout();
        }
    }

    private void setOfflineMode(boolean enabled) {
        offlineMode = enabled;
        updateTitle();
    }

    private void updateTitle() {
        try {
            // The offline title is used only on tablets; phones show the normal title in both
            // modes.
            if (offlineMode && ScreenUtils.isTablet()) {
                mTitleTextView.setText(getString(R.string.kid_mode_caps_offline));
            } else {
                mTitleTextView.setText(getString(R.string.kid_mode_caps));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void applyFilters() {
        // Reports the intent filters; the list is empty when there were no extras.
        KidModeHitReporter.sendFilterHits(filters);
    }

    private void readIntentExtras() {
        // Without extras only genres are restored, so categoryId stays 0, channelFilter null and
        // offlineMode false.
        if (getIntent().getExtras() == null) {
            readSavedGenres();

            return;
        }

        categoryId = getIntent().getExtras().getInt("kidCategoryId");

        ArrayList<KidsMode.AgeGroup> ageGroups = (ArrayList<KidsMode.AgeGroup>) getIntent().getExtras().getSerializable("filters");

        if (ageGroups != null) {
            // Null groups and groups without filters are skipped. Groups with filters [A, B] and
            // [C] give filters = [A, C].
            for (KidsMode.AgeGroup ageGroup : ageGroups) {
                if (ageGroup != null && ageGroup.filters != null && !ageGroup.filters.isEmpty())
                    filters.add(ageGroup.filters.get(0));
            }
        }

        channelFilter = (Filter) getIntent().getExtras().getSerializable("kidChannelFilter");
        // getBoolean defaults to false, so a missing key means online mode.
        setOfflineMode(getIntent().getExtras().getBoolean("kid_mode_offline_mode"));
        genres = getIntent().getExtras().getStringArrayList("kid_genres");

        readSavedGenres();
    }

    // Stores genres passed in the intent, otherwise restores the stored ones
    private void readSavedGenres() {
        // Genres given in an intent are persisted, so they stay in effect for later launches that
        // carry no extras.
        if (genres != null) {
            saveGenres();
        } else {
            genres = loadGenres();
        }

        AppLog.verbose(TAG, "Accepted genres: " + genres);
    }

    private List<String> loadGenres() {
        Set<String> genres = SharedPreferencesUtils.getStringSet("kid_mode_accepted_genres_sp");

        if (genres != null) {
            // The stored set keeps no order, so the list order can differ from the order first
            // passed in.
            return new ArrayList<>(genres);
        }

        return null;
    }

    private void saveGenres() {
        if (genres != null) {
            // Converting to a set drops duplicate genre names before storing.
            SharedPreferencesUtils.putStringSet("kid_mode_accepted_genres_sp", new HashSet<String>(genres));
        }
    }

    private void updateBackground() {
        try {
            // Tablets choose between two backgrounds by orientation, while phones always use the
            // first one; onConfigurationChanged calls this again after rotation.
            if (ScreenUtils.isTablet()) {
                if (ScreenUtils.isLandscape()) {
                    mParentLayout.setBackgroundResource(R.drawable.dzieci_bg);
                } else {
                    mParentLayout.setBackgroundResource(R.drawable.dzieci_bg_v);
                }
            } else {
                mParentLayout.setBackgroundResource(R.drawable.dzieci_bg);
            }
        } catch (Exception ignored) {
        }
    }

    private void measureTopBar() {
        // A spec value of 0 is MeasureSpec.UNSPECIFIED, so this yields the bar's preferred height
        // before any layout pass has run.
        mTopBar.measure(0, 0);
        topBarHeight = mTopBar.getMeasuredHeight();
    }

    private void adjustGridContainer() {
        // Only offline mode shifts the grid below the top bar; online, initHeader applies the
        // margin to the header's list container instead.
        if (offlineMode) {
            setTopMargin(mGridContainer);
        }
    }

    private void setTopMargin(View view) {
        if (view == null)
            return;

        // The base margin is 0 dp, so the margin equals the bar height: a 96 px bar gives
        // topMargin 96.
        int baseTopMargin = ScreenUtils.dpToPx(0);

        // The view's parent must give it FrameLayout.LayoutParams, or this cast throws.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
        params.topMargin = topBarHeight + baseTopMargin;
        view.setLayoutParams(params);
    }

    private void loadContent() {
        if (offlineMode) {
            loadDownloadedContent();
        } else {
            loadCategoryContent();
        }
    }

    private int getColumnCount() {
        if (columnCounts == null) {
            // Computed once and kept for later rotations.
            columnCounts = MediaGridUtils.layoutForMode(false);
        }

        return ScreenUtils.isLandscape() ? columnCounts.second : columnCounts.first;
    }

    private int getSmallColumnCount() {
        // Tablets use 3 columns in landscape and 2 in portrait, and phones always use 2;
        // getLargeColumnCount follows the same pattern with 5, 4 and 4.
        return ScreenUtils.isTablet() ? (ScreenUtils.isLandscape() ? 3 : 2) : 2;
    }

    private int getLargeColumnCount() {
        return ScreenUtils.isTablet() ? (ScreenUtils.isLandscape() ? 5 : 4) : 4;
    }

    private void initHeader() {
        // Inflated against the grid container for its layout params but not attached, because
        // MediaGrid receives it as its header.
        header = getLayoutInflater().inflate(R.layout.kid_mode_homescreen_header, mGridContainer, false);

        // The offline header has no horizontal lists; its title is set later by
        // loadDownloadedContent.
        if (offlineMode)
            return;

        horizontalListsContainer = header.findViewById(R.id.kid_mode_homescreen_header_horizontal_lists_container);
        recentlyViewedContainer = horizontalListsContainer.findViewById(R.id.kid_mode_homescreen_header_recenlty_viewed_contaier);
        downloadedContainer = horizontalListsContainer.findViewById(R.id.kid_mode_homescreen_header_downloaded_contaier);

        // Pushes the horizontal lists below the top bar.
        setTopMargin(horizontalListsContainer);
        setHeaderTitle(getHeaderTitle());
        initChannelRecycler();
        addRecentlyViewedToHeader();
        addDownloadedToHeader();
    }

    private String getHeaderTitle() {
        if (offlineMode)
            return getString(R.string.kid_mode_downloaded);

        return TextSpanUtils.joinFilterNames(filters);
    }

    private void setHeaderTitle(String title) {
        if (header == null)
            return;

        TextView headerTitle = header.findViewById(R.id.kid_mode_homescreen_grid_title_text_view);
        headerTitle.setText(title);
    }

    private void initChannelRecycler() {
        // Without a channel filter, the method returns before loading channels or making the
        // recycler visible.
        if (channelFilter == null)
            return;

        channelRecycler = (RecyclerView) horizontalListsContainer.findViewById(R.id.kid_mode_homescreen_header_channel_recycler_view);
        channelRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayout.HORIZONTAL, false));
        channelRecycler.setHasFixedSize(true);
        channelRecycler.setNestedScrollingEnabled(false);

        List<Filter> filters = new ArrayList<>();

        filters.add(channelFilter);

        KidModeActivity activity = this;

        // The request is skipped when an adapter and a channel list already exist.
        if (channelsAdapter == null || channels == null) {
            AppContext.getInstance().getSubscriptions().loadItems(CHANNELS_REQUEST_ID, filters, new MediaListLoader.Listener() {
                @Override
                public void onReady(final List<MediaDef> items, List<Filter> sortFilters, boolean hasNext) {
                    // Listener callbacks are posted to the main looper, so views are only changed
                    // on the UI thread.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        public void run() {
                            populateChannels(items, activity);
                        }
                    });
                }

                // Empty, null and error results only hide the loading footer, and only when an
                // adapter from an earlier load exists.
                @Override
                public void onEmpty() {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        public void run() {
                            if (channelsAdapter != null)
                                channelsAdapter.setFooterVisible(false);
                        }
                    });
                }

                @Override
                public void onNull() {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (channelsAdapter != null)
                                channelsAdapter.setFooterVisible(false);
                        }
                    });
                }

                @Override
                public void onError(RpcException rpcException) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        public void run() {
                            if (channelsAdapter != null)
                                channelsAdapter.setFooterVisible(false);
                        }
                    });
                }
            }, true);
        }

        // Shown at once, before any channel data arrives.
        channelRecycler.setVisibility(View.VISIBLE);
    }

    private void populateChannels(List<MediaDef> items, Context activity) {
        try {
            if (items == null || items.isEmpty()) {
                AppLog.info(TAG, "no channels to add!");

                return;
            }

            AppLog.verbose(TAG, "Set channels recycler, channels count: " + items.size());

            // Kept so onConfigurationChanged can rebuild the row without a new request.
            channels = items;

            int scrollProgress = 0;

            // keeps the scroll position when the adapter is rebuilt
            if (channelsAdapter != null) {
                // findFirstVisibleItemPosition can return RecyclerView.NO_POSITION (-1). The > 0
                // check below then skips scrolling, just as it does for position 0, which is
                // already the start.
                scrollProgress = ((LinearLayoutManager) channelRecycler.getLayoutManager()).findFirstVisibleItemPosition();
            }

            // A new adapter is built on each call so configureLayout uses the column count for the
            // current orientation.
            channelsAdapter = new ChannelGridAdapter(new ArrayList<>(items), ChannelGridAdapter.DisplayMode.HORIZONTAL, activity, new ChannelGridAdapter.RetryListener() {
                @Override
                public void onRetry() {
                }
            });
            channelsAdapter.enablePlayOnClick();

            int horizontalSpace = ScreenUtils.isTablet() ? 10 : 3;

            channelsAdapter.configureLayout(getLargeColumnCount(), horizontalSpace);
            // A fresh layout manager is attached together with the new adapter, and the saved
            // position is applied afterwards.
            channelRecycler.setLayoutManager(new LinearLayoutManager(activity, LinearLayout.HORIZONTAL, false));
            channelRecycler.setAdapter(channelsAdapter);

            if (scrollProgress > 0)
                channelRecycler.scrollToPosition(scrollProgress);

            channelsAdapter.hideFooter();
        } catch (Throwable e) {
            AppLog.info(TAG, "Set channels recycler error " + AppLog.getStackTrace(e));

            e.printStackTrace();
        }
    }

    private void addRecentlyViewedToHeader() {
        AppLog.verbose(TAG, "Add recently viewed list to header");

        // The recent database is initialised before its ids are read.
        RecentManager.initDatabase();

        List<String> ids = RecentManager.getRecentMediaIds();

        // With no ids the component stays null, and refreshRecentlyViewed creates it once ids
        // appear.
        if (ids == null || ids.isEmpty())
            return;

        recentlyViewedComponent = new HorizontalMediaList(getString(R.string.kid_mode_recenlty_viewed), this, recentlyViewedContainer, getSmallColumnCount());

        loadRecentlyViewed(ids);
    }

    private void loadRecentlyViewed(List<String> ids) {
        if (recentlyViewedComponent == null || ids == null) {
            AppLog.info(TAG, "Load recently viewed failed, list or component null");

            return;
        }

        AppLog.verbose(TAG, "Load recently viewed! list size " + ids.size());

        // Ids and source type must be set before startDownload begins fetching.
        recentlyViewedComponent.setDownloadIds(ids);
        recentlyViewedComponent.setSourceType(MediaGrid.SourceType.RECENT);
        recentlyViewedComponent.startDownload();
    }

    private void addDownloadedToHeader() {
        final KidModeActivity activity = this;

        // Finished downloads are read on a worker thread, and the list is then built on the main
        // looper.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<String> ids = DownloadedMediaUtils.getDownloadedPaths(CpGoProcess.getInstance().getDownloadManager().getFinishedDownloads());

                // No downloaded row is created when nothing has finished downloading.
                if (activity == null || ids == null || ids.isEmpty())
                    return;

                new Handler(activity.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        downloadedComponent = new HorizontalMediaList(getString(R.string.kid_mode_downloaded), activity, downloadedContainer, getSmallColumnCount());
                        // genres may be null here when none were passed or stored.
                        downloadedComponent.setKidModeFilter(genres);
                        downloadedComponent.setDownloadIds(ids);
                        downloadedComponent.startDownload();
                    }
                });
            }
        }).start();
    }

    private void initMediaGrid() {
        // The grid embeds the header and takes its column count from the cached portrait or
        // landscape value.
        mediaGrid = new MediaGrid(header, this, mGridContainer, getColumnCount(), false);
        mediaGrid.setTopOffset(DEFAULT_INT);
        mediaGrid.setMediaGridAdapter();
    }

    private void loadCategoryContent() {
        if (mediaGrid != null) {
            // Loads the category with the age group filters; categoryId is 0 when the intent
            // carried none.
            mediaGrid.loadCategoryContent(categoryId, filters, null, DEFAULT_INT, 60);
        }
    }

    private void loadDownloadedContent() {
        // The string is read on the main thread before the worker thread starts.
        final String emptyText = getString(R.string.downloaded_empty_text);

        if (mediaGrid != null) {
            // Clears the grid's empty-state click listener before the downloads load.
            mediaGrid.setEmptyClickListener(null);

            final KidModeActivity activity = this;

            new Thread(new Runnable() {
                @Override
                public void run() {
                    final List<String> ids = DownloadedMediaUtils.getDownloadedPaths(CpGoProcess.getInstance().getDownloadManager().getFinishedDownloads());

                    if (activity != null) {
                        new Handler(activity.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                // This runs only in offline mode, so getHeaderTitle returns the
                                // downloaded title. The grid gets the genres as allowed ids.
                                if (ids != null && !ids.isEmpty()) {
                                    if (mediaGrid != null) {
                                        mediaGrid.setAllowedIds(genres);
                                        mediaGrid.setEmptyText(emptyText);
                                        mediaGrid.loadVodListContent(ids, false, false);
                                    }

                                    setHeaderTitle(getHeaderTitle());
                                } else {
                                    // With no finished downloads the grid shows its error state
                                    // using the empty text.
                                    if (mediaGrid != null) {
                                        mediaGrid.setEmptyText(emptyText);
                                        mediaGrid.showError();
                                    }
                                }
                            }
                        });
                    }
                }
            }).start();
        }
    }

    private void initClock() {
        ClockUpdater clockUpdater = new ClockUpdater(getApplicationContext(), mTopBarClock);

        clockUpdater.start();
    }

    @OnClick(R.id.activity_kidmode_top_bar_disable_kidmode_button)
    void disableKidMode() {
        Intent intent = new Intent();

        intent.setClass(this, PinValidationActivity.class);
        intent.putExtra("kidMode", true);

        // Request code 1 is the one onActivityResult checks.
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Kid mode ends only after a successful PIN check; a cancel keeps the user here.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            finishKidMode();
        }
    }

    private void finishKidMode() {
        // finish only schedules the close, so the steps below still run, clear the kid mode flag
        // and start the next screen.
        finish();

        SharedPreferencesUtils.putBoolean("kid_mode_enabled", false);

        // Offline mode returns to OfflineActivity; otherwise MainActivity is started with
        // start_from_offline set to true.
        Class finishClass = offlineMode ? OfflineActivity.class : MainActivity.class;
        Intent startIntent = new Intent(KidModeActivity.this, finishClass);

        if (finishClass == MainActivity.class) {
            startIntent.putExtra("start_from_offline", true);
        }

        RecentManager.initDatabase();

        KidModeHitReporter.sendExitHit();

        startActivity(startIntent);

        AppLog.verbose(TAG, "Finishing kid mode, going to class " + finishClass.getSimpleName());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // No layout is re-inflated here; existing views stay and only the parts that depend on
        // orientation are refreshed.
        super.onConfigurationChanged(newConfig);

        updateBackground();

        // Rebuilding the channel row applies the large column count for the new orientation and
        // keeps the scroll position.
        if (channels != null && !channels.isEmpty()) {
            populateChannels(channels, KidModeActivity.this);
        }

        // The small column count changes only on tablets, 3 in landscape and 2 in portrait; on
        // phones it stays 2.
        if (recentlyViewedComponent != null)
            recentlyViewedComponent.updateColumnCount(getSmallColumnCount(), false);

        if (downloadedComponent != null)
            downloadedComponent.updateColumnCount(getSmallColumnCount(), false);

        // Switches the grid between the cached portrait and landscape column counts.
        if (mediaGrid != null)
            mediaGrid.updateColumns(getColumnCount(), false);
    }
}
