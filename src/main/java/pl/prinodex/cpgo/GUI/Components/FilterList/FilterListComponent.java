/*
 * Builds the filter-and-sort panel as a vertical layout: an optional sort header with a
 * SelectionBox, then one CheckBoxListView for each non-null filter group, stacked inside a scroll
 * view. Everything is built once in the constructor from the lists passed in, and the lists
 * themselves are not stored as fields. Ready collects the checked filters of all groups in order,
 * plus the selected sort, and hands them to the SortComponentListener; Close only notifies it.
 * When a group expands, the scroll view moves that group near the top.
 */
package pl.prinodex.cpgo.GUI.Components.FilterList;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import pl.prinodex.cpgo.GUI.Components.ListViews.CheckBoxListView;
import pl.prinodex.cpgo.GUI.Components.ListViews.ExpandCallback;
import pl.prinodex.cpgo.GUI.Components.SelectionBox;
import pl.prinodex.cpgo.Media.Collection;
import pl.prinodex.cpgo.Media.Filter;
import pl.prinodex.cpgo.Media.Navigation;
import pl.prinodex.cpgo.R;

public class FilterListComponent extends LinearLayout {

    ScrollView scrollView;
    private View readyButton;
    private FrameLayout closeButton;
    private TextView titleText;
    private RelativeLayout headerLayout;
    private LinearLayout listParent;
    /**
     * Kept in the same order as the groups in filterList, with null entries left out; Ready joins
     * their checked filters in this order.
     */
    private List<CheckBoxListView> listViews;
    /**
     * Stays null when no sort list is given, which both setSelectionBoxWidth and Ready check.
     */
    private SelectionBox selectionBox;

    private SortComponentListener sortListener;

    public interface SortComponentListener {
        public void onReady(List<Filter> filterList, Collection selectedCollection);
        public void onClose();
    }

    public FilterListComponent(Context context,  List<Navigation.FilterList> filterList, List<Filter> selectedFilters, List<Collection> sortList, Collection selectedSort) {
        super(context);
        // The views must exist before bindListeners, which attaches click handlers to the buttons
        // found during inflation.
        initViews(context, filterList, selectedFilters, sortList, selectedSort);
        bindListeners();
    }

    public void setSortComponentListener(SortComponentListener listener) {
        sortListener = listener;
    }

    public void setSelectionBoxWidth(int width) {
        if (selectionBox != null) selectionBox.setMaxWidth(width);
    }

    private void initViews(Context context, List<Navigation.FilterList> filterList, List<Filter> selectedFilters, List<Collection> sortList, Collection selectedSort) {
        // Inflates into this layout itself, so the ids below are looked up among its own children.
        inflate(getContext(), R.layout.component_category_sort, this);

        scrollView = (ScrollView) findViewById(R.id.category_sort_component_scroll_view);
        listParent = (LinearLayout) findViewById(R.id.category_sort_component_parent_view);

        readyButton = findViewById(R.id.category_sort_component_btn_ready);
        closeButton = (FrameLayout) findViewById(R.id.category_sort_component_btn_close);
        titleText = (TextView) findViewById(R.id.category_sort_component_text);
        headerLayout = (RelativeLayout) findViewById(R.id.category_sort_component_layout);

        // A null sortList hides both the title and the header, while an empty but non-null list
        // still shows them.
        if (sortList != null) {
            titleText.setVisibility(VISIBLE);
            headerLayout.setVisibility(VISIBLE);
            selectionBox = (SelectionBox) findViewById(R.id.category_sort_component_selection_box);
            selectionBox.setCollections(sortList, selectedSort);
        } else {
            titleText.setVisibility(GONE);
            headerLayout.setVisibility(GONE);
        }

        listViews = new ArrayList<>();

        if (filterList != null) {
            for (int listIndex = 0; listIndex < filterList.size(); listIndex++) {

                if (filterList.get(listIndex) != null) {

                    List<Filter> currList = filterList.get(listIndex).filters;

                    CheckBoxListView listView = new CheckBoxListView(context);
                    LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                    // These margins are raw pixels, not dp.
                    params.setMargins(15, 5, 15, 0);
                    listView.setLayoutParams(params);
                    listView.setSelectionMode(0);
                    listView.populate(currList, filterList.get(listIndex).name, selectedFilters);

                    // A lone group opens at once, and with several groups each one starts
                    // collapsed.
                    if (filterList.size() == 1) {
                        listView.expand(0);
                    } else {
                        listView.collapse(0);
                    }

                    listView.setExpanded(true);
                    listView.setStateListener(itemListener);

                    listViews.add(listView);
                    listParent.addView(listView);
                }
            }
        }

        readyButton.setEnabled(true);
        requestLayout();
    }

    private void bindListeners() {
        readyButton.setOnClickListener(clickListener);
        closeButton.setOnClickListener(clickListener);
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.category_sort_component_btn_ready:
                    // Without a listener, Ready does nothing, not even closing the panel.
                    if (sortListener != null) {
                        Collection selected = null;
                        List<Filter> filterList = new ArrayList<>();

                        if (selectionBox != null) {
                            selected = selectionBox.getSelection();
                        }

                        // Groups whose states list is null are skipped; the result is a fresh
                        // ArrayList, so an empty selection gives an empty list rather than null.
                        for (int i = 0; i < listViews.size(); i++) {
                            if (listViews.get(i) != null && listViews.get(i).getCheckBoxStates() != null) {
                                filterList.addAll(listViews.get(i).getCheckBoxStates());
                            }
                        }

                        sortListener.onReady(filterList, selected);
                    }
                    break;

                case R.id.category_sort_component_btn_close:
                    if (sortListener != null) {
                        sortListener.onClose();
                    }
                    break;
            }
        }
    };

    private ExpandCallback itemListener = new ExpandCallback() {

        // Gap left above an expanded group: a group at top 200 scrolls to 192, and one at top 5
        // clamps to 0.
        private int offset = 8;

        @Override
        public void onStateChanged(final View sender, ExpandCallback.ExpandState state) {
            switch (state) {
                case EXPANDED:
                    // Posted so the scroll runs after the expansion has been laid out and getTop
                    // reflects the new position.
                    scrollView.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollView.smoothScrollTo(0, Math.max(0, sender.getTop() - offset));
                        }
                    });
                    break;
            }
        }

        @Override
        public void onReset() {

        }

    };

    /**
     * True as soon as any group reports at least one checked filter; false when there are no
     * groups or none has a selection.
     */
    private boolean hasSelection() {
        if (listViews != null) {
            for(CheckBoxListView listView : listViews) {
                List<Filter> result = listView.getCheckBoxStates();
                if (result != null && result.size() > 0) return true;
            }
        }

        return false;
    }
}
