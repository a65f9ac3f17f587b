/*
 * Shows recently viewed media in a grid, with a top bar that switches into an edit mode for
 * selecting and removing entries. Loading reads newest-first ids from RecentManager on a
 * background thread, then posts to the main looper to fill the MediaGrid or show its empty state.
 * Removal goes through a confirmation dialog, then RecentManager.removeItems on another thread,
 * then dataObserver, which reloads the grid. The content view is inflated and bound again on
 * configuration changes and when RecentManager requests a refresh, so every view field and the
 * grid are replaced each time.
 */
package pl.prinodex.cpgo.GUI.Fragments.recent;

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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.transitionseverywhere.Slide;
import com.transitionseverywhere.TransitionManager;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

import pl.prinodex.cpgo.GUI.Components.BaseFragment;
import pl.prinodex.cpgo.GUI.Components.MediaGrid.LoadCallback;
import pl.prinodex.cpgo.GUI.Components.MediaGrid.MediaGrid;
import pl.prinodex.cpgo.GUI.Components.MediaGrid.MediaGridItem;
import pl.prinodex.cpgo.GUI.Components.MediaGrid.MediaGridUtils;
import pl.prinodex.cpgo.GUI.Components.YesNoDialog;
import pl.prinodex.cpgo.GUI.CustomViews.ToastHelper;
import pl.prinodex.cpgo.General.CpGoProcess;
import pl.prinodex.cpgo.R;
import pl.prinodex.cpgo.Utils.Errors.RpcException;
import pl.prinodex.cpgo.Utils.helpers.ScreenUtils;

public class RecentVodsFragment extends BaseFragment {

    /**
     * Fragment-manager tag for the removal confirmation dialog.
     */
    public static final String RECENT_VODS_DIALOG_TAG = "RECENT_VODS_DIALOG";

    protected RelativeLayout mediaGridContainer;

    protected View editModeContent;

    protected View normalModeContent;

    protected TextView editTitleView;

    protected TextView cancelView;

    protected TextView selectAllView;

    protected TextView removeView;

    protected ViewGroup topBarLayout;

    protected AppBarLayout appBarLayout;

    protected MediaGrid mediaGrid;

    /**
     * Newest-first media ids from the last load, written on a background thread and read by
     * listeners on the main thread. It is null after a failed load, and is set to null just before
     * removing every item.
     */
    protected List<String> recentVodsList;

    protected enum ViewMode { NORMAL_MODE , EDIT_MODE };

    /**
     * Whether the last select-all press checked every item; reset to false when returning to
     * normal mode.
     */
    protected boolean allSelected = false;

    /**
     * Bound to the main looper so load results can be applied to views on the UI thread.
     */
    protected Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Reloads with isRefreshing true, so the grid skips its loading state.
     */
    protected SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            loadRecentVods(true);
        }
    };


    /**
     * Edit Top Bar - onClick listeners
     */

    protected View.OnClickListener editClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {


            // Edit mode is entered only when at least one recent item is loaded.
            if(recentVodsList == null || recentVodsList.size() <= 0)
                return;

            setMode(ViewMode.EDIT_MODE);

        }
    };

    protected View.OnClickListener removeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {


            // Takes the ids checked in the grid adapter at click time. With none checked, a toast
            // is shown and no dialog opens.
            List<String> idsToRemove = mediaGrid.getAdapter().getCheckedMediaIds();

            if (idsToRemove == null || idsToRemove.size() < 1) {

                ToastHelper.showLong(getString(R.string.observed_no_items_selected), getActivity());

                return;

            }

            YesNoDialog confirmationDialog = new YesNoDialog();
            confirmationDialog.setTexts(getString(R.string.recent_vods_dialog_title), getString(R.string.observed_dialog_message),
                    getString(R.string.observed_cancel), getString(R.string.observed_remove));
            confirmationDialog.setConfirmListener(removeDialogListener);
            confirmationDialog.show(getActivity().getSupportFragmentManager(), RECENT_VODS_DIALOG_TAG);

        }
    };



    /**
     * Runs when removal is confirmed. It reads the checked ids again, returns to normal mode and
     * starts removal in RecentManager.
     */
    protected YesNoDialog.ConfirmListener removeDialogListener = new YesNoDialog.ConfirmListener() {

        @Override
        public void onClick(final View v) {


            // Must be read before setMode(NORMAL_MODE), which passes false to setAllChecked on the
            // adapter.
            final List<String> idsToRemove = mediaGrid.getAdapter().getCheckedMediaIds();
            setMode(ViewMode.NORMAL_MODE);


            // Jesli skasowano wszystkie obejrzane
            if(idsToRemove != null && idsToRemove.size() > 0 && recentVodsList != null && idsToRemove.size() == recentVodsList.size()) {
                // When every listed item is removed, the grid scrolls to the pressed view and the
                // list is cleared at once, and removal starts after 1000 ms. A partial removal
                // starts immediately.
                mediaGrid.scrollToView(v);
                recentVodsList = null;
                v.postDelayed(new Runnable() {

                    @Override
                    public void run() {

                        RecentManager.removeItems(idsToRemove, dataObserver);

                    }
                }, 1000);

            } else
                RecentManager.removeItems(idsToRemove, dataObserver);


        }

    };


    /**
     * Called by RecentManager.removeItems on its worker thread after the table is rewritten.
     * loadRecentVods starts its own thread and posts view changes to the main looper.
     */
    protected Observer dataObserver = new Observer() {
        @Override
        public void update(Observable observable, Object data) {


            loadRecentVods(false);


        }
    };


    protected View.OnClickListener selectAllClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Does nothing when the grid has no data; otherwise it alternates between checking and
            // unchecking every item.
            if(mediaGrid.getAdapter().getDataSize() == 0)
                return;

            if(!allSelected)
                mediaGrid.getAdapter().setAllCheckState(MediaGridItem.CheckState.CHECKED);
            else
                mediaGrid.getAdapter().setAllCheckState(MediaGridItem.CheckState.UNCHECKED);


            // The label uses the value before the toggle. After checking all, allSelected is still
            // false here, so the unselect-all text appears, then the flag becomes true.
            updateSelectAllText(allSelected);
            allSelected = !allSelected;

        }
    };

    protected View.OnClickListener cancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            setMode(ViewMode.NORMAL_MODE);

        }
    };

    /**
     * Handed to the grid as its item click listener; it does nothing.
     */
    protected View.OnClickListener emptyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

        }
    };

    private LoadCallback mediaGridListener = new LoadCallback() {
        @Override
        public void onComplete() {

            // Once content has loaded, a one-shot scroll listener is attached; load errors are
            // ignored.
            mediaGrid.getRecyclerView().getViewTreeObserver().addOnScrollChangedListener(scrollListener);

        }

        @Override
        public void onError(RpcException e) {

        }
    };

    private ViewTreeObserver.OnScrollChangedListener scrollListener = new ViewTreeObserver.OnScrollChangedListener() {
        @Override
        public void onScrollChanged() {


            // When every item fits on screen the app bar stops collapsing on scroll. A null
            // recentVodsList counts as an empty list.
            List<String> currentList = recentVodsList;
            // getChildCount counts item views currently laid out, so 6 ids with 6 attached
            // children counts as fitting on screen.
            if( currentList == null || mediaGrid.getLayoutManager().getChildCount() == currentList.size() )
                ScreenUtils.setAppBarScrollBehavior(appBarLayout, false);
            else
                ScreenUtils.setAppBarScrollBehavior(appBarLayout, true);

            // Removes itself after the first scroll change, so the app bar behavior is decided
            // once per load.
            mediaGrid.getRecyclerView().getViewTreeObserver().removeOnScrollChangedListener(scrollListener);

        }
    };


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        // The root is a generic container, and the recents content is added to it separately so
        // reloadLayout can swap that content out.
        View layout = inflater.inflate(R.layout.fragment_container, container, false);

        ViewGroup fragmentContainer = (ViewGroup)layout;

        View contentView = inflater.inflate(R.layout.fragment_recent_vods, null);
        fragmentContainer.addView(contentView);

        bindViews(contentView);

        return layout;
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        // Rebuilding the content lets layout resources for the new configuration take effect.
        reloadLayout();
    }

    /**
     * Inflates fresh content into the fragment's root view, replacing its children, then binds it,
     * which also starts a load. Returns early when the activity is gone or the view does not exist
     * yet; errors are printed.
     */
    public void reloadLayout()
    {
        try
        {

            if(getActivity() == null || getActivity().isFinishing())
                return;

            LayoutInflater inflater = getActivity().getLayoutInflater();
            View contentView = inflater.inflate(R.layout.fragment_recent_vods, null, false);

            ViewGroup fragmentContainer = (ViewGroup)getView();

            if(fragmentContainer == null)
                return;

            // Old children are removed first, so only one content tree stays attached.
            fragmentContainer.removeAllViews();
            fragmentContainer.addView(contentView);
            bindViews(contentView);

        }
        catch(Throwable t)
        {
            t.printStackTrace();
        }
    }

    /**
     * Looks up the views in the given content, wires the edit bar listeners and creates a new
     * MediaGrid, then starts a load. Each call replaces the previous grid and view references.
     */
    public void bindViews(View layout)
    {
        mediaGridContainer = (RelativeLayout)layout.findViewById(R.id.recent_vods_media_grid_container);

        editModeContent = layout.findViewById(R.id.edit_top_bar_edit_mode_content);
        normalModeContent = layout.findViewById(R.id.edit_top_bar_normal_mode_content);
        editTitleView = (TextView)layout.findViewById(R.id.edit_top_bar_edit_textview);
        cancelView = (TextView)layout.findViewById(R.id.edit_top_bar_cancel_textview);
        selectAllView = (TextView)layout.findViewById(R.id.edit_top_bar_select_all_textview);
        removeView = (TextView)layout.findViewById(R.id.edit_top_bar_remove_textview);
        topBarLayout = (ViewGroup)layout.findViewById(R.id.edit_top_bar_top_bar_layout);
        appBarLayout = (AppBarLayout)layout.findViewById(R.id.Fragment_AppBarLayout);

        cancelView.setOnClickListener(cancelClickListener);
        editTitleView.setOnClickListener(editClickListener);
        selectAllView.setOnClickListener(selectAllClickListener);
        removeView.setOnClickListener(removeClickListener);



        // The span count helper is called with false, and the column count is then set to two.
        mediaGrid = new MediaGrid(getActivity(), mediaGridContainer, MediaGridUtils.getSpanCountFor( false ) , false );

        mediaGrid.setColumnCount(2);
        mediaGrid.setItemClickListener(emptyClickListener);
        mediaGrid.setLoadCallback(mediaGridListener);


        // The adapter must exist before loading, since the listeners and setMode reach it through
        // getAdapter.
        mediaGrid.setMediaGridAdapter();

        loadRecentVods(false);

    }


    /**
     * Reads ids off the main thread, then posts the view updates to the main looper. isRefreshing
     * true skips the loading state and is passed negated to loadVodListContent.
     */
    private void loadRecentVods(final boolean isRefreshing) {

        new Thread( new Runnable() {
            @Override
            public void run() {

                recentVodsList = RecentManager.getRecentMediaIds();

                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        // The fragment may be detached by the time the post runs; in that case no
                        // views are touched.
                        if(getActivity() == null || getActivity().isFinishing() || !isAdded())
                            return;

                        mediaGrid.setEmptyText(getString(R.string.recent_vods_empty_text));

                        // With no ids, the app bar collapses and the grid shows its empty state
                        // and empty text. Otherwise the app bar expands, the empty text is cleared
                        // and the ids are loaded.
                        if(recentVodsList == null || recentVodsList.size() <= 0)
                        {

                            appBarLayout.setExpanded(false, true);
                            mediaGrid.loadVodListContent(null, !isRefreshing, false);
                            mediaGrid.setStateListener(MediaGrid.ViewState.EMPTY);
                            mediaGrid.setSourceType(MediaGrid.SourceType.RECENT);
                        }
                        else {

                            if (!isRefreshing)
                                mediaGrid.setStateListener(MediaGrid.ViewState.LOADING);

                            appBarLayout.setExpanded(true, true);
                            mediaGrid.setEmptyText(null);
                            mediaGrid.loadVodListContent(recentVodsList, !isRefreshing, false);
                            mediaGrid.setSourceType(MediaGrid.SourceType.RECENT);
                        }

                    }
                });


            }
        }).start();

    }

    @Override
    public String getTitle() {


        return CpGoProcess.getAppContext().getString(R.string.title_recent_vods);
    }


    @Override
    public String getAnalyticsName()
    {
        return CpGoProcess.getAppContext().getString(R.string.gemius_prism_cat_recently_viewed);
    }



    /**
     * Switches the top bar between its normal and edit contents. Normal mode resets the select-all
     * flag and label and passes false to the adapter's setAllChecked; edit mode passes true.
     */
    protected void setMode(ViewMode mode) {

        if(mode.equals(ViewMode.NORMAL_MODE)) {
            allSelected = false;
            updateSelectAllText(true);
        }

        // The transition must begin before the visibility changes below so that they are animated.
        TransitionManager.beginDelayedTransition(topBarLayout, new Slide(5));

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
     * The parameter shadows the field: false shows the unselect-all text, true shows the
     * select-all text.
     */
    private void updateSelectAllText(boolean allSelected) {

        if(!allSelected)
            selectAllView.setText(R.string.observed_unselect_all);
        else
            selectAllView.setText(R.string.observed_select_all);


    }


    @Override
    public void onRefresh() {
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touch events are never consumed here.
        return false;
    }

    @Override
    public int getRequestCode() {

        return 1000;
    }

    @Override
    public void onViewReady(View view) {

    }

    @Override
    public boolean isEditable() {

        return false;
    }
}
