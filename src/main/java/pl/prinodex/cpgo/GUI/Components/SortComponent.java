/*
 * Inflates its layout into itself once, from the constructor's arguments, and adds a checkbox list
 * built in code below the sort choice. The order lives in a SelectionBox from the layout and the
 * filters in the CheckBoxListView. The ready button reads both only when pressed, so nothing is
 * reported while the user is still choosing. A listener set at any time after construction gets
 * the clicks; with none set, clicks do nothing.
 */
package pl.prinodex.cpgo.GUI.Components;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import pl.prinodex.cpgo.GUI.Components.FilterList.FilterListComponent;
import pl.prinodex.cpgo.GUI.Components.ListViews.CheckBoxListView;
import pl.prinodex.cpgo.Media.Collection;
import pl.prinodex.cpgo.Media.Filter;
import pl.prinodex.cpgo.R;

/**
 * Sort panel of the search results: a choice of sort order over one checkbox list of filters.
 * "Ready" reports the checked filters and the chosen order, "close" reports closing.
 */
public class SortComponent extends LinearLayout {

    private SelectionBox selectionBox;
    private CheckBoxListView checkBoxList;
    private FilterListComponent.SortComponentListener sortListener;

    /**
     * @param collections     the sort orders to choose from (none: the choice is hidden)
     * @param selected        the order shown as chosen
     * @param selectedFilters the filters shown checked
     * @param filters         the filters to check from
     */
    public SortComponent(Context context, List<Collection> collections, Collection selected, List<Filter> selectedFilters, List<Filter> filters) {
        super(context);
        initViews(collections, selected, selectedFilters, filters);
    }

    public void setSortComponentListener(FilterListComponent.SortComponentListener listener) {
        sortListener = listener;
    }

    /**
     * Passed on to the selection box, which caps its measured width only when the value is
     * positive; zero or less leaves it uncapped.
     */
    public void setSelectionMaxWidth(int width) {
        selectionBox.setMaxWidth(width);
    }

    private void initViews(List<Collection> collections, Collection selected, List<Filter> selectedFilters, List<Filter> filters) {
        // Attaches the layout's views to this view, so the lookups below find them here; the
        // layout must hold a SelectionBox under the selection box id, or the cast fails.
        inflate(getContext(), R.layout.component_category_sort, this);

        LinearLayout listParent = (LinearLayout) findViewById(R.id.category_sort_component_parent_view);
        View readyButton = findViewById(R.id.category_sort_component_btn_ready);
        FrameLayout closeButton = (FrameLayout) findViewById(R.id.category_sort_component_btn_close);
        TextView titleText = (TextView) findViewById(R.id.category_sort_component_text);
        RelativeLayout headerLayout = (RelativeLayout) findViewById(R.id.category_sort_component_layout);
        selectionBox = (SelectionBox) findViewById(R.id.category_sort_component_selection_box);

        // Null and empty both hide the title and the header. setCollections still runs, and for
        // null it only clears the box.
        boolean hasCollections = collections != null && !collections.isEmpty();
        titleText.setVisibility(hasCollections ? VISIBLE : GONE);
        headerLayout.setVisibility(hasCollections ? VISIBLE : GONE);
        selectionBox.setCollections(collections, selected);

        checkBoxList = new CheckBoxListView(getContext());
        checkBoxList.setSelectionMode(CheckBoxListView.MODE_VALUE);
        // Null filters become an empty list, while selectedFilters is passed on as given.
        checkBoxList.populate(filters != null ? filters : new ArrayList<Filter>(),
                getResources().getString(R.string.filters_category_title), selectedFilters);
        checkBoxList.setExpanded(true);
        listParent.addView(checkBoxList, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        readyButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sortListener != null) {
                    // The selection is null when no order is checked, e.g. when selected was not
                    // among the collections or there were none to show.
                    sortListener.onReady(checkBoxList.getCheckBoxStates(), selectionBox.getSelection());
                }
            }
        });
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sortListener != null) {
                    sortListener.onClose();
                }
            }
        });
    }
}
