package pl.prinodex.cpgo.GUI.Components.ListViews;

import android.content.Context;
import android.support.v4.util.Pair;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import pl.prinodex.cpgo.R;
import pl.prinodex.cpgo.Utils.helpers.TextSpanUtils;

/**
 * Custom list view element used for rendering list items.
 * The list has a footer view (for displaying "loading" indicator).
 * In addition to sequence of strings, prices can also be set for displated items.
 */
public class SelectionListView extends ListView
{
	/////////////////////////////////////////////////////////////////////////
	//                      Constants and enums
	/////////////////////////////////////////////////////////////////////////

	private static final double NO_PRICE = -1;

	/////////////////////////////////////////////////////////////////////////
	//                      Fields
	/////////////////////////////////////////////////////////////////////////

	private SelectionAdapter adapter;
	private View footerView;
	private boolean multiSelect;
	private boolean showBorderDividers = false;

	/////////////////////////////////////////////////////////////////////////
	//                      CallBacks
	/////////////////////////////////////////////////////////////////////////

	public interface OnSelectionListener
	{
		/**
		 * Method should be called when user selects an item from list.
		 * If multiple selection is enabled return value
		 * determines if item should be marked (highlighted).
		 * If single selection in enabled always return true, otherwise list
		 * will not be highlighted at all.
		 * @param item selected title and price
		 * @param position position of the selected item
		 * @return whether the item should be marked as checked
		 */
		public boolean onSelect(Pair<String, Double> item, int position);
	}

	private OnSelectionListener selectionListener;

	/////////////////////////////////////////////////////////////////////////
	//                      Layout
	/////////////////////////////////////////////////////////////////////////

	/**
	 * Custom array adapter rendering item titles and optional prices.
	 */
	private class SelectionAdapter extends ArrayAdapter<Pair<String, Double>>
	{
		private int layoutResId;

		public SelectionAdapter(Context context, int resource)
		{
			super(context, resource);
			layoutResId = resource;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A new row is inflated every time, without reusing convertView.
			View row = inflater.inflate(layoutResId, null);

			TextView titleText = (TextView) row.findViewById(R.id.list_item_title);
			titleText.setText(getItem(position).first);

			LinearLayout leftWidget = (LinearLayout) row.findViewById(R.id.list_checkbox_left);
			LinearLayout rightWidget = (LinearLayout) row.findViewById(R.id.list_checkbox_right);

			// The left widget is shown in multi-select mode and the right one in single-select
			// mode; layouts without them are allowed.
			if (leftWidget != null)
				leftWidget.setVisibility(multiSelect ? View.VISIBLE : View.GONE);
			if (rightWidget != null)
				rightWidget.setVisibility(!multiSelect ? View.VISIBLE : View.GONE);

			TextView priceText = (TextView) row.findViewById(R.id.list_item_price);
			// Compares a boxed Double with a double, so a null price throws a
			// NullPointerException.
			if (priceText != null && getItem(position).second != NO_PRICE)
				priceText.setText(TextSpanUtils.formatPrice(getItem(position).second) + " " + SelectionListView.this.getResources().getString(R.string.payments_pln));

			if (showBorderDividers)
			{
				if (position == 0)
					row.findViewById(R.id.list_divider_top).setVisibility(View.VISIBLE);
				if (position == getCount() - 1)
					row.findViewById(R.id.list_divider_bottom).setVisibility(View.VISIBLE);
			}
			return row;
		}
	}

	/////////////////////////////////////////////////////////////////////////
	//                      Initialization
	/////////////////////////////////////////////////////////////////////////

	public SelectionListView(Context context)
	{
		super(context);
		initChoiceMode();
	}

	public SelectionListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initChoiceMode();
	}

	public SelectionListView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		initChoiceMode();
	}

	/////////////////////////////////////////////////////////////////////////
	//                      Values and settings
	/////////////////////////////////////////////////////////////////////////

	public void setShowBorderDividers(boolean showBorderDividers)
	{
		this.showBorderDividers = showBorderDividers;
	}

	/**
	 * Must be called before anything is shown on list
	 * Allows to set desired layout.
	 * @param listViewResource layout to set in adapter
	 */
	public void setListViewResource(int listViewResource)
	{
		// Must run before any other method that uses adapter or footerView.
		footerView = LayoutInflater.from(getContext()).inflate(R.layout.media_adapter_footer_loading_wheel, null, false);
		adapter = new SelectionAdapter(getContext(), listViewResource);
		// The footer is not added here; addFooter must be called for it to appear.
		setAdapter(adapter);
		setOnItemClickListener(itemClickListener);
	}

	/**
	 * Replaces the list content with the given items.
	 * @param items titles
	 * @param prices prices matching the titles, or null when items have no price
	 */
	public void setItems(List<String> items, List<Double> prices)
	{
		adapter.clear();
		// When prices is not null it must be at least as long as items.
		for (int i = 0; i < items.size(); ++i)
		{
			if (prices != null)
				adapter.add(new Pair<String, Double>(items.get(i), prices.get(i)));
			else
				adapter.add(new Pair<String, Double>(items.get(i), NO_PRICE));
		}
		// ArrayAdapter.add already notifies by default, so this extra call is harmless.
		adapter.notifyDataSetChanged();
	}

	public void addItems(List<String> items)
	{
		for (int i = 0; i < items.size(); ++i)
		{
			adapter.add(new Pair<String, Double>(items.get(i), NO_PRICE));
		}
		adapter.notifyDataSetChanged();
	}

	public void setOnSelectionListener(OnSelectionListener selectionListener)
	{
		this.selectionListener = selectionListener;
	}

	public int getItemCount()
	{
		return adapter.getCount();
	}

	/////////////////////////////////////////////////////////////////////////
	//                      Other
	/////////////////////////////////////////////////////////////////////////

	private void initChoiceMode()
	{
		setChoiceMode(ListView.CHOICE_MODE_SINGLE);
	}

	/////////////////////////////////////////////////////////////////////////
	//                      Header and footer visibility
	/////////////////////////////////////////////////////////////////////////

	public void removeFooter()
	{
		// ListView wraps the adapter in a HeaderViewListAdapter only while a header or footer is
		// present.
		if (getAdapter() instanceof HeaderViewListAdapter)
			removeFooterView(footerView);
	}

	public void setFooter(boolean visible)
	{
		if (footerView == null)
			return;

		if (visible)
		{
			footerView.setVisibility(View.VISIBLE);
		} else
		{
			footerView.setVisibility(View.GONE);
			removeFooter();
		}
		adapter.notifyDataSetChanged();
	}

	public void addFooter()
	{
		// Guards against adding the footer twice; it does nothing if setListViewResource has not
		// run and footerView is still null.
		if (getFooterViewsCount() == 0)
			addFooterView(footerView);
	}

	/////////////////////////////////////////////////////////////////////////
	//                      Multiple selection
	/////////////////////////////////////////////////////////////////////////

	public void enableMultiSelect()
	{
		setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		multiSelect = true;
	}

	/////////////////////////////////////////////////////////////////////////
	//                      Listeners
	/////////////////////////////////////////////////////////////////////////

	private AdapterView.OnItemClickListener itemClickListener = new OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			if (selectionListener != null && position < adapter.getCount())
			{
				// The listener's return value decides the checked state; with no listener, clicks
				// never check an item.
				boolean state = selectionListener.onSelect(adapter.getItem(position), position);
				((ListView) parent).setItemChecked(position, state);
			}
		}
	};

}
