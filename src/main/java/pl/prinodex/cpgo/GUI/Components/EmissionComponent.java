/*
 * A panel that lists filters as checkboxes, with a ready button and a close button. The
 * constructor inflates the sort layout, fills the checkbox list from the filters with the given
 * selections marked, and expands it. It then wires both buttons to one click listener. Ready
 * reports the checked filters through the SortComponentListener, close reports closing, and
 * without a listener both clicks are ignored.
 */
package pl.prinodex.cpgo.GUI.Components;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.List;

import pl.prinodex.cpgo.GUI.Components.FilterList.FilterListComponent;
import pl.prinodex.cpgo.GUI.Components.ListViews.CheckBoxListView;
import pl.prinodex.cpgo.Media.Filter;
import pl.prinodex.cpgo.R;

public class EmissionComponent extends LinearLayout {

    private FrameLayout closeButton;

    private View readyButton;

    private CheckBoxListView checkBoxList;

    private FilterListComponent.SortComponentListener sortListener;

    /**
     * selected marks which of the filters start checked; both lists go straight to the checkbox
     * list.
     */
    public EmissionComponent(Context context, List<Filter> selected, List<Filter> filters) {
        super(context);

        initView(selected, filters);
        bindClicks();
    }

    public void setSortComponentListener(FilterListComponent.SortComponentListener listener){
        sortListener = listener;
    }

    private void initView(List<Filter> selected, List<Filter> filters) {
        inflate(getContext(), R.layout.component_sort, this);

        readyButton = findViewById(R.id.component_sort_btn_ready);
        closeButton = (FrameLayout) findViewById(R.id.component_sort_btn_close);

        checkBoxList = (CheckBoxListView) findViewById(R.id.component_sort_checkbox_list_view);
        checkBoxList.setSelectionMode(1);
        checkBoxList.populate(filters, getResources().getString(R.string.search_emissions), selected);
        checkBoxList.setExpanded(true);

    }

    private void bindClicks(){

        readyButton.setOnClickListener(clickListener);
        closeButton.setOnClickListener(clickListener);

    }

    /**
     * Created by a field initializer, which runs before the constructor body, so it is ready when
     * bindClicks attaches it.
     */
    private View.OnClickListener clickListener = new View.OnClickListener(){

        @Override
        public void onClick(View v){
            switch (v.getId()){
                case R.id.component_sort_btn_ready:
                    if (sortListener != null)
                    {
                        List<Filter> checkedItems = checkBoxList.getCheckBoxStates();
                        // From this panel, the second argument is always null.
                        sortListener.onReady(checkedItems, null);
                    }
                    break;
                case R.id.component_sort_btn_close:
                    if (sortListener != null)
                    {
                        sortListener.onClose();
                    }
                    break;
                default:
                    break;
            }
        }
    };
}
