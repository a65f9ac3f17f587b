/*
 * Shows finished downloads in a MediaGrid, with a top bar that switches between grid and list
 * layouts and between a normal mode and an edit mode for selecting and removing items. A
 * DownloadListener is registered with the shared download manager in onCreateView and removed in
 * onDestroyView. It reacts to package changes either by updating one adapter entry on the main
 * thread or by calling loadItems, which reads finished downloads on a new thread and posts the
 * grid update back through mainHandler. bindViews must run before bindListeners and
 * setupMediaGrid, since both use the bound views. recreateView repeats that order after a
 * configuration change and keeps the layout mode in savedViewMode.
 */
package pl.prinodex.cpgo.GUI.Fragments.Downloaded;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.transitionseverywhere.Slide;
import com.transitionseverywhere.TransitionManager;

import java.util.List;

import pl.prinodex.cpgo.Common.AppLog;
import pl.prinodex.cpgo.GUI.Components.BaseFragment;
import pl.prinodex.cpgo.GUI.Components.MediaGrid.LoadCallback;
import pl.prinodex.cpgo.GUI.Components.MediaGrid.MediaGrid;
import pl.prinodex.cpgo.GUI.Components.MediaGrid.MediaGridItem;
import pl.prinodex.cpgo.GUI.Components.MediaGrid.MediaGridUtils;
import pl.prinodex.cpgo.GUI.Components.YesNoDialog;
import pl.prinodex.cpgo.GUI.CustomViews.ToastHelper;
import pl.prinodex.cpgo.GUI.Fragments.ChannelsFragments.list.ChannelItem2;
import pl.prinodex.cpgo.General.CpGoProcess;
import pl.prinodex.cpgo.R;
import pl.prinodex.cpgo.Utils.AppUtils;
import pl.prinodex.cpgo.Utils.Errors.RpcException;
import pl.prinodex.cpgo.Utils.helpers.ScreenUtils;
import pl.prinodex.downloader.DownloadItem;
import pl.prinodex.downloader.DownloadListener;

public class DownloadedFragment extends BaseFragment {

    private static final String TAG = "DownloadedFragment";

    /**
     * Tracks which top bar content is shown; setViewMode swaps editModeContent and
     * normalModeContent to match.
     */
    protected enum ViewMode{NORMAL_MODE, EDIT_MODE}

    /**
     * Current layout type, reapplied to the toggle buttons by setupMediaGrid after every view
     * rebuild.
     */
    protected ChannelItem2.ItemType viewType = ChannelItem2.ItemType.GRID;
    /**
     * Whether the last select-all press checked every item; toggled by selectAllClickListener and
     * reset to false when returning to normal mode.
     */
    protected boolean allSelected = false;

    /**
     * Titles of finished downloads from the last loadItems run; assigned on a background thread
     * and read on the main thread, null until the first load finishes.
     */
    protected List<String> downloadedItems;

    /**
     * Posts grid updates to the UI thread, since loadItems does its reading on a separate thread.
     */
    protected Handler mainHandler = new Handler(Looper.getMainLooper());

    protected MediaGrid mediaGrid;
    protected RelativeLayout mediaGridContainer;
    protected TextView editTextView;
    protected TextView cancelTextView;
    protected TextView selectAllTextView;
    protected TextView removeTextView;
    protected View editModeContent;
    protected View normalModeContent;
    protected ImageView gridButton;
    protected ImageView listButton;
    protected ViewGroup topBarLayout;
    protected AppBarLayout appBarLayout;

    /**
     * Layout mode captured in onConfigurationChanged so setupMediaGrid can switch the rebuilt grid
     * back to list mode.
     */
    private int savedViewMode = MediaGrid.LOAD_MODE_GRID;

    /**
     * Marks the list button active and disabled, switches the grid to list layout and records an
     * analytics event with this screen's category.
     */
    private View.OnClickListener listClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setViewType(ChannelItem2.ItemType.LIST);
            mediaGrid.switchToListMode(false);

            CpGoProcess.getInstance().trackEvent("Interfejs/Zmiana_Widoku/Lista", getGemiusCategory());
        }
    };
    private View.OnClickListener gridClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setViewType(ChannelItem2.ItemType.GRID);
            mediaGrid.switchToGridMode();

            CpGoProcess.getInstance().trackEvent("Interfejs/Zmiana_Widoku/Siatka", getGemiusCategory());
        }
    };

    /**
     * Callbacks from the download manager; grid changes happen either through a mainHandler post
     * or through loadItems.
     */
    protected DownloadListener downloadListener = new DownloadListener() {
        // Last progress value handled, so repeated callbacks with the same value skip both logging
        // and the redraw; one value is shared by all packages.
        private int lastProgress = -1;

        @Override
        public void onNoDiskSpace(Object obj) {
            AppLog.verbose(TAG, "onNoDiskSpace");
        }

        @Override
        public void onPackageCanNotStart(String uid, Object obj) {
            AppLog.verbose(TAG, "onPackageCanNotStart");
        }

        @Override
        public void onPackageStateChanged(final DownloadItem packageItem) {
            AppLog.verbose(TAG, "onPackageStateChanged: " + packageItem.getPath() + ", status: " + packageItem.getStatusCode());
            // Status code 6 only refreshes this package's entry in the adapter; any other status
            // reloads the whole list.
            if (packageItem.getStatusCode() == 6) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mediaGrid.getAdapter().updateDownload(packageItem);
                    }
                });
            } else {
                // A reload would replace the items being selected, so it is skipped while the edit
                // bar is shown.
                if (editModeContent.getVisibility() == View.GONE) {
                    // Tylko w normalnym trybie
                    loadItems(false);
                }
            }
        }

        @Override
        public void onPackageStartDownloading(DownloadItem packageItem) {
            AppLog.verbose(TAG, "onPackageStartDownloading: " + packageItem.getPath());
        }

        @Override
        public void onPackageProgressUpdated(final DownloadItem packageItem, int progress) {
            if (lastProgress != progress) {
                lastProgress = progress;
                AppLog.verbose(TAG, "onPackageProgressUpdated: " + packageItem.getPath() + ", progress: " + progress);

                if (packageItem != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mediaGrid.getAdapter().updateDownload(packageItem);
                            // A zero change duration keeps the item animator from animating the
                            // entry on every progress tick.
                            mediaGrid.getRecyclerView().getItemAnimator().setChangeDuration(0L);
                        }
                    });
                }
            }
        }

        @Override
        public void onPackageAdded(DownloadItem downloadItem) {
            AppLog.verbose(TAG, "onPackageAdded: " + downloadItem.getPath());
            // Additions and removals change the set of finished downloads, so the full list is
            // reloaded.
            loadItems(false);
        }

        @Override
        public void onPackageRemoved(DownloadItem packageItem) {
            loadItems(false);
        }
    };

    protected SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // Pull-to-refresh passes refresh=true, so loadItems does not switch the grid to the
            // LOADING state.
            loadItems(true);
        }
    };

    protected View.OnClickListener editClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Edit mode is entered only once a load has produced at least one finished download;
            // downloadedItems is null before the first load.
            if (downloadedItems != null && downloadedItems.size() > 0) {
                setViewMode(ViewMode.EDIT_MODE);
            }
        }
    };

    protected View.OnClickListener removeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Checked item ids; a non-empty selection asks for confirmation in a dialog, an empty
            // one only shows a toast.
            List<String> selectedPaths = mediaGrid.getAdapter().getCheckedMediaIds();

            if (selectedPaths != null && selectedPaths.size() > 0) {

                YesNoDialog yesNoDialog = new YesNoDialog();
                yesNoDialog.setTexts(
                        getString(R.string.downloaded_dialog_title),
                        getString(R.string.downloaded_dialog_message),
                        getString(R.string.observed_cancel),
                        getString(R.string.observed_remove)
                );
                yesNoDialog.setConfirmListener(dialogConfirmListener);
                yesNoDialog.show(getActivity().getSupportFragmentManager(), DOWNLOADED_DIALOG_TAG);

            } else {
                ToastHelper.showLong(getString(R.string.observed_no_items_selected), getActivity());
            }
        }
    };
    public static final String DOWNLOADED_DIALOG_TAG = "DOWNLOADED_DIALOG";

    protected YesNoDialog.ConfirmListener dialogConfirmListener = new YesNoDialog.ConfirmListener() {
        @Override
        public void onClick(View v) {
            // The checked ids are read before setViewMode, because switching to normal mode calls
            // setAllChecked(false) on the adapter.
            List<String> selectedPaths = mediaGrid.getAdapter().getCheckedMediaIds();
            setViewMode(ViewMode.NORMAL_MODE);
            for (String path : selectedPaths) {
                CpGoProcess.getInstance().getDownloadManager().removeDownload(path);
            }
        }
    };

    protected View.OnClickListener selectAllClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Nothing happens unless at least one item is already checked.
            if (mediaGrid.getAdapter().getCheckedMediaIds().isEmpty()) {
                return;
            }

            // Example: a first press with allSelected false checks all items,
            // updateSelectAllText(false) shows the unselect-all label and allSelected becomes
            // true; the next press unchecks all and restores the select-all label.
            if (!allSelected) {
                mediaGrid.getAdapter().setAllCheckState(MediaGridItem.CheckState.CHECKED);
            } else {
                mediaGrid.getAdapter().setAllCheckState(MediaGridItem.CheckState.UNCHECKED);
            }

            updateSelectAllText(allSelected);
            allSelected = !allSelected;
        }
    };

    protected View.OnClickListener cancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setViewMode(ViewMode.NORMAL_MODE);
        }
    };

    /**
     * Grid items get this no-op listener, so tapping an item does nothing.
     */
    protected View.OnClickListener emptyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

        }
    };

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Wraps fragment_downloaded in the generic fragment_container and registers the download
        // listener. Views are bound before the grid is built because setupMediaGrid uses
        // mediaGridContainer and the toggle buttons. The SD card check runs only here, not in
        // recreateView.
        View containerView = inflater.inflate(R.layout.fragment_container, container, false);
        View mainContainer = inflater.inflate(R.layout.fragment_downloaded, null);
        ((ViewGroup) containerView).addView(mainContainer);

        CpGoProcess.getInstance().getDownloadManager().addListener(downloadListener);

        bindViews(mainContainer);
        bindListeners();

        setupMediaGrid();
        checkSdCard();

        return containerView;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The current layout mode is saved before recreateView builds a new MediaGrid, so list
        // mode can be restored afterwards.
        super.onConfigurationChanged(newConfig);

        if (mediaGrid != null) {
            savedViewMode = mediaGrid.getLayoutMode();
        }

        recreateView();
    }

    /**
     * Re-inflates fragment_downloaded into the fragment's root view and repeats view binding,
     * listener binding and grid setup. It is skipped when the activity is null or finishing or the
     * fragment has no view, and any Throwable is only printed.
     */
    public void recreateView() {
        try {
            if (getActivity() != null && !getActivity().isFinishing()) {
                View content = getActivity().getLayoutInflater().inflate(R.layout.fragment_downloaded, null, false);
                ViewGroup mainLayout = (ViewGroup) getView();
                if (mainLayout != null) {
                    mainLayout.removeAllViews();
                    mainLayout.addView(content);
                    bindViews(content);
                    bindListeners();
                    setupMediaGrid();
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * After the grid finishes loading, scrollListener is attached to decide the app bar's scroll
     * behaviour.
     */
    private LoadCallback mediaGridListener = new LoadCallback() {
        @Override
        public void onComplete() {
            mediaGrid.getRecyclerView().getViewTreeObserver().addOnScrollChangedListener(scrollListener);
        }

        @Override
        public void onError(RpcException error) {
        }
    };

    /**
     * Rebuilds the grid in mediaGridContainer: old children are removed, a new MediaGrid gets its
     * adapter, the saved list mode is reapplied and items are loaded with refresh false.
     */
    private void setupMediaGrid() {
        // Reapplies viewType to the freshly bound toggle buttons.
        setViewType(viewType);

        mediaGridContainer.removeAllViews();
        mediaGrid = new MediaGrid(getActivity(), mediaGridContainer, MediaGridUtils.getSpanCountFor(false), false);
        mediaGrid.setItemLayoutId(2);
        mediaGrid.setItemClickListener(emptyClickListener);
        mediaGrid.setForceRefreshFlag(true);
        mediaGrid.setLoadCallback(mediaGridListener);
        mediaGrid.setMediaGridAdapter();

        if (savedViewMode == MediaGrid.LOAD_MODE_LIST) {
            mediaGrid.switchToListMode(false);
        }

        loadItems(false);
    }

    // Jednorazowo ustawia zachowanie paska po załadowaniu siatki
    private ViewTreeObserver.OnScrollChangedListener scrollListener = new ViewTreeObserver.OnScrollChangedListener() {
        // Compares the last fully visible position with the item count: equal gives
        // setAppBarScrollBehavior false, anything else true. For example, with 5 items and last
        // visible position 5 the bar gets false. The listener then removes itself from the tree
        // observer.
        @Override
        public void onScrollChanged() {
            if (mediaGrid.getLayoutManager().findLastCompletelyVisibleItemPosition() == downloadedItems.size()) {
                ScreenUtils.setAppBarScrollBehavior(appBarLayout, false);
            } else {
                ScreenUtils.setAppBarScrollBehavior(appBarLayout, true);
            }
            mediaGrid.getRecyclerView().getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
        }
    };

    @Override
    public void onDestroyView() {
        // Unregistering here stops download callbacks from reaching views that are being
        // destroyed.
        CpGoProcess.getInstance().getDownloadManager().removeListener(downloadListener);
        super.onDestroyView();
    }

    /**
     * Shows an error dialog when the download manager reports that no SD card is mounted.
     */
    private void checkSdCard() {
        if (!CpGoProcess.getInstance().getDownloadManager().isSdCardMounted()) {
            AppUtils.showErrorDialog(getActivity(), 3, getString(R.string.sdcard_not_mounted), "sdCardNotMountedDialog");
        }
    }

    /**
     * Each call starts a new thread that reads finished downloads and posts the result to the main
     * thread. The posted block returns early if the activity is null or finishing or the fragment
     * is not added. A non-empty list expands the app bar, clears the empty text and loads the
     * titles; an empty list collapses the bar and sets the EMPTY state. With refresh false, a
     * non-empty load first shows LOADING.
     */
    private void loadItems(final boolean refresh) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                downloadedItems = DownloadedMediaUtils.getDownloadedPaths(CpGoProcess.getInstance().getDownloadManager().getFinishedDownloads());

                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() == null || getActivity().isFinishing() || !isAdded()) {
                            return;
                        }
                        // Empty text and image are set on every load; the text is cleared again
                        // below when there are items.
                        mediaGrid.setEmptyText(getString(R.string.downloaded_empty_text));
                        mediaGrid.setEmptyImage(R.drawable.empty_list6_icon);

                        if (downloadedItems != null && downloadedItems.size() > 0) {
                            if (!refresh) {
                                mediaGrid.setStateListener(MediaGrid.ViewState.LOADING);
                            }
                            appBarLayout.setExpanded(true, true);
                            mediaGrid.setEmptyText((String) null);
                            mediaGrid.loadVodListContent(downloadedItems, !refresh, true);
                            mediaGrid.setSourceType(MediaGrid.SourceType.DOWNLOADS);
                        } else {
                            appBarLayout.setExpanded(false, true);
                            mediaGrid.loadVodListContent(null, !refresh, true);
                            mediaGrid.setSourceType(MediaGrid.SourceType.DOWNLOADS);

                            mediaGrid.setStateListener(MediaGrid.ViewState.EMPTY);
                        }
                    }
                });
            }
        });
        t.start();
    }


    @Override
    public boolean consumeTouch(MotionEvent ev) {
        return false;
    }

    @Override
    public int getScreenId() {
        return 1002;
    }

    @Override
    public String getTitle() {
        return CpGoProcess.getAppContext().getString(R.string.title_downloaded);
    }

    @Override
    public String getGemiusCategory() {
        return CpGoProcess.getAppContext().getString(R.string.gemius_prism_cat_downloaded);
    }

    @Override
    public boolean hasSearchBar() {
        return false;
    }

    @Override
    public void bindViews(View v) {
        mediaGridContainer = (RelativeLayout) v.findViewById(R.id.downloaded_media_grid_container);

        editModeContent = v.findViewById(R.id.edit_top_bar_edit_mode_content);
        normalModeContent = v.findViewById(R.id.edit_top_bar_normal_mode_content);

        editTextView = (TextView) v.findViewById(R.id.edit_top_bar_edit_textview);
        cancelTextView = (TextView) v.findViewById(R.id.edit_top_bar_cancel_textview);
        selectAllTextView = (TextView) v.findViewById(R.id.edit_top_bar_select_all_textview);
        removeTextView = (TextView) v.findViewById(R.id.edit_top_bar_remove_textview);
        topBarLayout = (ViewGroup) v.findViewById(R.id.edit_top_bar_top_bar_layout);

        gridButton = (ImageView) v.findViewById(R.id.edit_top_bar_grid_btn);
        listButton = (ImageView) v.findViewById(R.id.edit_top_bar_list_btn);

        appBarLayout = (AppBarLayout) v.findViewById(R.id.Fragment_AppBarLayout);
    }

    @Override
    public void bindListeners() {
        gridButton.setOnClickListener(gridClickListener);
        listButton.setOnClickListener(listClickListener);

        cancelTextView.setOnClickListener(cancelClickListener);
        editTextView.setOnClickListener(editClickListener);
        selectAllTextView.setOnClickListener(selectAllClickListener);
        removeTextView.setOnClickListener(removeClickListener);
    }

    /**
     * Leaving edit mode clears allSelected and restores the select-all label. The top bar swap
     * runs inside a slide transition, and the adapter's setAllChecked gets true when entering edit
     * mode and false when leaving it.
     */
    protected void setViewMode(ViewMode mode) {
        if(mode.equals(ViewMode.NORMAL_MODE)) {
            allSelected = false;
            updateSelectAllText(true);
        }

        TransitionManager.beginDelayedTransition(topBarLayout, new Slide(3));

        switch (mode) {
            case NORMAL_MODE:
                editModeContent.setVisibility(View.GONE);
                normalModeContent.setVisibility(View.VISIBLE);
                mediaGrid.getAdapter().setAllChecked(false);
                break;
            case EDIT_MODE:
                normalModeContent.setVisibility(View.GONE);
                editModeContent.setVisibility(View.VISIBLE);
                mediaGrid.getAdapter().setAllChecked(true);
                break;
        }
    }

    /**
     * Called with the flag's value before it is toggled: false, meaning items were just checked,
     * shows the unselect-all label; true shows the select-all label.
     */
    private void updateSelectAllText(boolean allSelected) {
        if (!allSelected) {
            selectAllTextView.setText(R.string.observed_unselect_all);
        } else {
            selectAllTextView.setText(R.string.observed_select_all);
        }
    }

    /**
     * The button for the active layout is activated and disabled so it cannot be pressed again,
     * while the other button stays enabled.
     */
    public void setViewType(ChannelItem2.ItemType mode) {
        viewType = mode;

        switch (mode) {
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
}
