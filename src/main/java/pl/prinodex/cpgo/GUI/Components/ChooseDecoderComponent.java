/*
 * A picker panel that holds a selectable list of names with optional prices, a subtitle, a name
 * label and an action button. initViews inflates the layout into this view and finds the children,
 * then bindListeners hooks selectionListener onto the list so that each selection updates
 * selectedItem and selectedIndex. setItems fills the list and preselects the first row, and
 * setComponentType restyles the button for one of two modes. Clicks set on the component are
 * handed to that button, and updateListHeight sizes the list to show every row at once.
 */
package pl.prinodex.cpgo.GUI.Components;

import android.content.Context;
import android.support.v4.util.Pair;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.List;

import pl.prinodex.cpgo.GUI.Components.ListViews.SelectionListView;
import pl.prinodex.cpgo.R;
import pl.prinodex.cpgo.Utils.helpers.ButtonIconUtils;

public class ChooseDecoderComponent extends LinearLayout {
    public static final int TYPE_FORWARD = 0;
    public static final int TYPE_CONNECT = 1;



    private SelectionListView listView;
    private Button forwardButton;
    private TextView subtitleView;
    private TextView nameView;

    private Pair<String,Double> selectedItem;
    private int selectedIndex;

    public ChooseDecoderComponent(Context context) {
        super(context);
        initViews();
        bindListeners();
    }

    public ChooseDecoderComponent(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
        bindListeners();
    }

    public ChooseDecoderComponent(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
        bindListeners();
    }

    /**
     * The orange lower-case style applies to every type. TYPE_FORWARD adds the payments text and a
     * buy icon padded by 25. TYPE_CONNECT swaps the button and subtitle texts and shows the name
     * label. Any other value keeps only the shared styling.
     */
    public void setComponentType(int type) {
        forwardButton.setBackgroundResource(R.drawable.cpgo_orange_button);
        forwardButton.setTextAppearance(getContext(), R.style.CPGOOrangeButtonLowerCase);
        forwardButton.setAllCaps(false);
        if (type == TYPE_FORWARD) {
            forwardButton.setText(getContext().getString(R.string.payments_forward));
            ButtonIconUtils.setButtonIcon(getContext(), forwardButton, R.drawable.selector_icon_buy, 10);
            ButtonIconUtils.setIconPadding(forwardButton, 25);
        }
        else if (type == TYPE_CONNECT) {
            forwardButton.setText(getContext().getString(R.string.connect));
            subtitleView.setText(getContext().getString(R.string.payments_choose_decoder_info_connect));
            nameView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * items must hold at least one entry, since the first entry is read for the initial selection.
     * prices may be null, and then the selected price is null.
     */
    public void setItems(List<String> items, List<Double> prices)
    {
        listView.setItems(items, prices);
        listView.setItemChecked(0, true);
        listView.setShowBorderDividers(true);
        selectedItem = new Pair<>(items.get(0), prices != null ? prices.get(0) : null);
    }

    public Pair<String,Double> getCurrentlySelected()
    {
        return selectedItem;
    }

    public int getCurrentlySelectedIndex() {
        return selectedIndex;
    }

    @Override
    public void setOnClickListener(OnClickListener listener) {
        forwardButton.setOnClickListener(listener);
    }

    /**
     * Sums the measured height of every adapter row, plus the dividers between rows. For example,
     * three rows of 50 px with a 2 px divider give 150 + 2 * 2 = 154 px. Rows are measured
     * unconstrained, and the previous row view is passed back to getView for reuse. Without an
     * adapter, nothing changes.
     */
    public void updateListHeight()
    {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) {
            return;
        }
        int desiredWidth = MeasureSpec.makeMeasureSpec(listView.getWidth(), MeasureSpec.AT_MOST);
        int totalHeight = 0;
        View view = null;
        for (int i = 0; i < adapter.getCount(); i++) {
            view = adapter.getView(i, view, listView);
            if (i == 0)
                view.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
            view.measure(0, 0);
            totalHeight += view.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight + (listView.getDividerHeight() * (adapter.getCount() - 1));
        listView.setLayoutParams(params);
        listView.requestLayout();
    }

    /**
     * Field initializers run before the constructor body, so this listener already exists when
     * bindListeners attaches it.
     */
    private SelectionListView.OnSelectionListener selectionListener = new SelectionListView.OnSelectionListener() {
        @Override
        public boolean onSelect(Pair<String, Double> item, int position) {
            selectedItem = item;
            selectedIndex = position;
            return true;
        }
    };

    private void initViews()
    {
        inflate(getContext(), R.layout.component_choose_decoder, this);

        listView = (SelectionListView) findViewById(R.id.list_view);
        forwardButton = (Button) findViewById(R.id.forward_btn);
        subtitleView = (TextView) findViewById(R.id.component_choose_decoder_subtitle);
        nameView = (TextView) findViewById(R.id.component_choose_decoder_name);

        listView.setListViewResource(R.layout.list_selection_element_left);

    }

    private void bindListeners()
    {
        listView.setOnSelectionListener(selectionListener);
    }

}
