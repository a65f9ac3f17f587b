/*
 * Shows the user's observed items in a media grid and lets them select and remove some or all of
 * them. bindViews wires the top bar buttons, builds the grid, registers managerObserver with the
 * ObservedManager singleton and starts loadItems. loadItems reads the list on a worker thread and
 * posts the result to the main looper to fill the grid. setMode swaps the top bar between normal
 * and edit content. Removal goes through a confirmation dialog to ObservedManager.removeAll, whose
 * REMOVE notification makes managerObserver reset the mode and reload. onDestroy unregisters the
 * observer.
 */
package pl.prinodex.cpgo.GUI.Fragments.bookmarks;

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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.transitionseverywhere.Slide;
import com.transitionseverywhere.TransitionManager;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

import pl.prinodex.cpgo.GUI.Components.BaseFragment;
import pl.prinodex.cpgo.GUI.Components.MediaGrid.MediaGrid;
import pl.prinodex.cpgo.GUI.Components.MediaGrid.MediaGridItem;
import pl.prinodex.cpgo.GUI.Components.MediaGrid.MediaGridUtils;
import pl.prinodex.cpgo.GUI.Components.YesNoDialog;
import pl.prinodex.cpgo.GUI.CustomViews.ToastHelper;
import pl.prinodex.cpgo.General.CpGoProcess;
import pl.prinodex.cpgo.R;

/**
 * Fragment displaying the list of observed items.
 */
public class ObservedFragment extends BaseFragment {

    /**
     * The two halves of the top bar; setMode keeps exactly one of them visible.
     */
    protected View normalModeContent;
    protected View editModeContent;
    protected TextView editText;
    protected TextView cancelText;
    protected TextView selectAllText;
    protected TextView removeText;
    protected RelativeLayout gridContainer;
    protected MediaGrid mediaGrid;
    /**
     * Last list fetched by loadItems, written from its worker thread. The edit and remove
     * listeners read it to decide whether edit mode is allowed and whether a removal covers every
     * item; it is set to null once all items are removed.
     */
    protected List<String> observedItems;
    /**
     * Bound to the main looper so results produced on loadItems' worker thread are applied to
     * views on the UI thread.
     */
    protected Handler handler = new Handler(Looper.getMainLooper());
    protected ViewGroup topBarLayout;
    protected AppBarLayout appBarLayout;
    /**
     * Select-all toggle state, flipped by selectAllClickListener and reset to false whenever
     * normal mode is entered.
     */
    protected boolean allSelected = false;

    /**
     * Tag under which the removal confirmation dialog is shown in the activity's fragment manager.
     */
    public static final String DIALOG_TAG = "OBSERVED_REMOVE_DIALOG";

    protected enum ViewMode
    {
        NORMAL_MODE,
        EDIT_MODE
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        // The outer container is inflated without attaching to the parent, and the observed
        // content is added as its child. recreateView later swaps only that child, so the returned
        // view survives configuration changes.
        View mainView = inflater.inflate(R.layout.fragment_container, container, false);
        View contentView = inflater.inflate(R.layout.fragment_observed, null);
        final ViewGroup viewGroup = (ViewGroup) mainView;
        viewGroup.addView(contentView);

        bindViews(contentView);
        return mainView;
    }

    @Override
    public void refresh() {

    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-inflates the content so resources for the new configuration apply. bindViews runs
        // again, creating a new grid and reloading the items.
        recreateView();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    @Override
    public void onViewClick(View v) {
    }

    @Override
    public int getFragmentId() {
        return 1001;
    }

    @Override
    public void onDestroy() {
        // The manager is a singleton that outlives this fragment, so the observer is unregistered
        // here to stop callbacks into a destroyed fragment.
        ObservedManager.getInstance().removeObserver(managerObserver);
        super.onDestroy();
    }

    public void recreateView() {
        try {
            // Skips the rebuild when the activity is gone. getView() is null before the view is
            // created or after it is destroyed.
            if (getActivity() != null && !getActivity().isFinishing()) {
                View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_observed, null, false);
                ViewGroup container = (ViewGroup) getView();

                if (container != null) {
                    container.removeAllViews();
                    container.addView(view);
                    bindViews(view);
                }
            }
        } catch (Throwable e) {
            // Failures are logged and swallowed, so a configuration change does not crash the
            // screen.
            e.printStackTrace();
        }
    }

    /**
     * Must run before setMode or any listener, since they dereference the fields assigned here.
     * Each call creates a fresh MediaGrid over gridContainer, registers managerObserver again and
     * starts a non-refresh load.
     */
    public void bindViews(View view) {
        gridContainer = (RelativeLayout) view.findViewById(R.id.fragment_observed_media_grid_container);
        editModeContent = view.findViewById(R.id.edit_top_bar_edit_mode_content);
        normalModeContent = view.findViewById(R.id.edit_top_bar_normal_mode_content);
        editText = (TextView) view.findViewById(R.id.edit_top_bar_edit_textview);
        cancelText = (TextView) view.findViewById(R.id.edit_top_bar_cancel_textview);
        selectAllText = (TextView) view.findViewById(R.id.edit_top_bar_select_all_textview);
        removeText = (TextView) view.findViewById(R.id.edit_top_bar_remove_textview);
        topBarLayout = (ViewGroup) view.findViewById(R.id.edit_top_bar_top_bar_layout);
        appBarLayout = (AppBarLayout) view.findViewById(R.id.Fragment_AppBarLayout);
        cancelText.setOnClickListener(cancelClickListener);
        editText.setOnClickListener(editClickListener);
        selectAllText.setOnClickListener(selectAllClickListener);
        removeText.setOnClickListener(removeClickListener);

        // Media grid
        mediaGrid = new MediaGrid(getActivity(), gridContainer,
                MediaGridUtils.getSpanCountFor(false), false);
        mediaGrid.setItemLayoutId(1);
        mediaGrid.setItemClickListener(emptyClickListener);
        mediaGrid.setMediaGridAdapter();
        // Subscribes to store changes so the grid reloads after items are added or removed
        // anywhere in the app.
        ObservedManager.getInstance().addObserver(managerObserver);

        loadItems(false);
    }

    /**
     * When isRefreshMode is false, the grid is put into the LOADING state first and true is passed
     * as the second argument to loadCategoriesListContent. Refresh mode skips the LOADING state
     * and passes false.
     */
    private void loadItems(final boolean isRefreshMode) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                observedItems = ObservedManager.getInstance().getItems();
                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        // The fragment may have been detached while the worker thread ran, so UI
                        // updates are dropped in that case.
                        if (getActivity() != null && !getActivity().isFinishing() && isAdded()) {
                            // With at least one item, the empty text is cleared, the list is
                            // loaded and the app bar expands. A null or empty list loads null,
                            // shows the EMPTY state with its text and collapses the app bar.
                            if (observedItems != null && observedItems.size() > 0) {
                                if (!isRefreshMode) {
                                    mediaGrid.setStateListener(MediaGrid.ViewState.LOADING);
                                }
                                mediaGrid.setEmptyText((String) null);
                                mediaGrid.loadCategoriesListContent(observedItems, !isRefreshMode);
                                appBarLayout.setExpanded(true, true);
                                mediaGrid.setSourceType(MediaGrid.SourceType.FAVORITES);
                            } else {
                                mediaGrid.loadCategoriesListContent(null, !isRefreshMode);
                                mediaGrid.setSourceType(MediaGrid.SourceType.FAVORITES);
                                mediaGrid.setStateListener(MediaGrid.ViewState.EMPTY);
                                mediaGrid.setEmptyText(getString(R.string.observed_empty_text));
                                appBarLayout.setExpanded(false, true);
                            }
                        }
                    }
                });
            }
        });
        thread.start();
    }

    @Override
    public String getSectionTitle() {
        return CpGoProcess.getAppContext().getString(R.string.title_observed);
    }

    @Override
    public String getTrackingPath() {
        // Keeps the first character of the title as it is and lowercases the rest; for example, a
        // title of "ABC" yields "Abc".
        return CpGoProcess.getAppContext().getString(R.string.title_observed).substring(0, 1)
                + CpGoProcess.getAppContext().getString(R.string.title_observed).substring(1).toLowerCase();
    }

    /**
     * Entering normal mode also resets the select-all flag and label. Normal mode passes false to
     * the adapter's setAllChecked and edit mode passes true.
     */
    protected void setMode(ViewMode mode)
    {
        if (mode.equals(ViewMode.NORMAL_MODE))
        {
            allSelected = false;
            updateSelectAllText(true);
        }
        // Animate the switch between the top bar contents.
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
     * When b is true the label becomes "select all"; when false, "unselect all". Callers pass the
     * flag's value from before the toggle.
     */
    private void updateSelectAllText(boolean b)
    {
        if (!b)
            selectAllText.setText(R.string.observed_unselect_all);
        else
            selectAllText.setText(R.string.observed_select_all);
    }

    protected View.OnClickListener editClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Edit mode is entered only when the last load returned at least one item.
            if (observedItems != null && observedItems.size() > 0) {
                setMode(ViewMode.EDIT_MODE);
            }
        }
    };

    protected View.OnClickListener removeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // With nothing checked, a toast is shown and no dialog opens.
            List<String> selected = mediaGrid.getAdapter().getCheckedMediaIds();

            if (selected == null || selected.size() <= 0) {
                ToastHelper.showShort(getString(R.string.observed_no_items_selected), getActivity());
                return;
            }

            YesNoDialog dialog = new YesNoDialog();
            dialog.setTexts(getString(R.string.observed_dialog_title),
                    getString(R.string.observed_dialog_message),
                    getString(R.string.observed_cancel),
                    getString(R.string.observed_remove));
            dialog.setConfirmListener(removeDialogListener);
            dialog.show(getActivity().getSupportFragmentManager(), DIALOG_TAG);
        }
    };

    protected YesNoDialog.ConfirmListener removeDialogListener = new YesNoDialog.ConfirmListener() {
        @Override
        public void onClick(View v) {
            // Read before setMode, which calls setAllChecked(false) on the adapter, so these lists
            // reflect the selection the user confirmed.
            final List<String> selected = mediaGrid.getAdapter().getCheckedMediaIds();
            final List<String> selectedNames = mediaGrid.getAdapter().getSelectedNames();

            setMode(ViewMode.NORMAL_MODE);

            // The check compares counts only; for example, 3 checked out of 3 loaded takes the
            // first branch. That branch scrolls the grid to the clicked view and nulls
            // observedItems so edit mode is refused. It removes the items from the store after
            // 1000 ms. Otherwise removal is immediate. Either way, the manager's REMOVE
            // notification triggers the reload through managerObserver.
            if (selected != null && selected.size() > 0 && observedItems != null && selected.size() == observedItems.size()) {
                // All items are selected: clear the grid first and remove them from the store after a delay.
                mediaGrid.scrollToView(v);
                observedItems = null;
                v.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ObservedManager.getInstance().removeAll(selected);
                    }
                }, 1000);
            } else {
                ObservedManager.getInstance().removeAll(selected);
            }

            // One tracking event is sent for each removed item's name.
            if (selectedNames != null) {
                for (int i = 0; i < selectedNames.size(); i++) {
                    CpGoProcess.getInstance().trackEvent("Interfejs/Ulubione/Usunięcie", selectedNames.get(i));
                }
            }
        }
    };

    protected View.OnClickListener selectAllClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Applies the opposite of the current state, then updates the label using the old flag
            // before flipping it. For example, with allSelected false, all items are checked, the
            // label becomes "unselect all" and the flag becomes true.
            if (!allSelected)
                mediaGrid.getAdapter().setAllCheckState(MediaGridItem.CheckState.CHECKED);
            else
                mediaGrid.getAdapter().setAllCheckState(MediaGridItem.CheckState.UNCHECKED);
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
     * Reloads in refresh mode, which skips the LOADING state.
     */
    protected SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            loadItems(true);
        }
    };

    /**
     * Invoked synchronously from the manager's notifyObservers on whichever thread changed the
     * store. Both ADD and REMOVE return the fragment to normal mode and reload. A data value that
     * is not a ChangeType fails the cast and is caught and logged.
     */
    protected Observer managerObserver = new Observer() {
        @Override
        public void update(Observable observable, Object data) {
            if (getActivity() != null && !getActivity().isFinishing() && isAdded()) {
                try {
                    ObservedManager.ChangeType changeType = (ObservedManager.ChangeType) data;

                    switch (changeType) {
                        case ADD:
                        case REMOVE:
                            setMode(ViewMode.NORMAL_MODE);
                            loadItems(false);
                            break;
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Taps on grid items do nothing.
     */
    protected View.OnClickListener emptyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

        }
    };
}
