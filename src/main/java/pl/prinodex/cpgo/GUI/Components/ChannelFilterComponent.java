/*
 * A filter panel with two checkbox lists, access options first and categories second, inflated
 * from the sort layout with its title and sort section hidden. The constructor fills both lists
 * and connects the ready and close buttons. Results reach the caller only through a
 * SortComponentListener set with setSortComponentListener; until one is set, both buttons do
 * nothing. Pressing ready passes the filters checked in each list at that moment to onApply.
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

import pl.prinodex.cpgo.GUI.Components.ListViews.CheckBoxListView;
import pl.prinodex.cpgo.GUI.Components.ListViews.ExpandCallback;
import pl.prinodex.cpgo.Media.Filter;
import pl.prinodex.cpgo.R;

/*********************************
 * Component used for filtering items by access and category
 *********************************/

public class ChannelFilterComponent extends LinearLayout
{
	/**
	 * This is null until set, and both click branches check for it before calling.
	 */
	private SortComponentListener listener;

	private View readyButton;
	private FrameLayout closeButton;
    private RelativeLayout sortLayout;

	private TextView titleView;
	/**
	 * Index 0 is the access list and index 1 is the category list. setupLists and the click
	 * handler both rely on this order.
	 */
	private List< CheckBoxListView > checkBoxLists;

	/**
	 * ChannelFilterComponent constructor.
	 *
	 * @param context Context - activity context
	 * @param accessChecked List<Filter> - access options selected
	 * @param accessFilters List<Filter> - filters list of available access options
	 * @param categoryChecked List<Filter> - category options selected
	 * @param categoryFilters List<Filter> - filters list of available category options
	 */
	public ChannelFilterComponent(Context context, List< Filter > accessChecked, List< Filter > accessFilters, List<Filter> categoryChecked, List<Filter> categoryFilters)
	{
		super( context );

		setupLists( accessFilters, accessChecked, categoryFilters, categoryChecked );
		bindClickListeners();
	}

	/**
	 * Connects sort component with class implementing SortComponentListener
	 */
	public void setSortComponentListener( SortComponentListener listener )
	{
		this.listener = listener;
	}

	private void setupLists( List< Filter > accessFilters, List< Filter > accessChecked, List<Filter> categoryFilters, List<Filter> categoryChecked )
	{
		// The layout must be inflated into this view before the findViewById calls below can find
		// its children.
		inflate( getContext(), R.layout.component_sort, this );

		readyButton = this.findViewById( R.id.component_sort_btn_ready);
		closeButton = (FrameLayout) this.findViewById( R.id.component_sort_btn_close );
		checkBoxLists = new ArrayList<>();
		checkBoxLists.add( (CheckBoxListView) findViewById(R.id.component_sort_checkbox_list_view  ));
		checkBoxLists.add( (CheckBoxListView) findViewById(R.id.component_sort_checkbox_list_view2 ));
		titleView = (TextView) findViewById(R.id.component_sort_text);
		sortLayout = (RelativeLayout) findViewById(R.id.component_sort_layout);

		titleView.setVisibility(View.GONE);
		sortLayout.setVisibility(View.GONE);

		// Each list is filled even when its filter list is empty. It is shown expanded only if it
		// has at least one filter, and hidden otherwise; for example, an empty access list leaves
		// only the categories visible.
		checkBoxLists.get(0).setSelectionMode( 0 );
		checkBoxLists.get(0).populate( accessFilters, getResources().getString( R.string.filters_access_title ), accessChecked );
		if ( accessFilters != null && accessFilters.size() > 0 )
		{
			checkBoxLists.get(0).setExpanded( true );
			checkBoxLists.get( 0 ).setVisibility( View.VISIBLE );
		}
		else
		{
			checkBoxLists.get(0).setExpanded( false );
			checkBoxLists.get( 0 ).setVisibility( View.GONE );
		}

		checkBoxLists.get(1).setVisibility( View.VISIBLE );
		checkBoxLists.get(1).setSelectionMode( 0 );
		checkBoxLists.get(1).populate(categoryFilters, getResources().getString(R.string.filters_category_title), categoryChecked);
		if ( categoryFilters != null && categoryFilters.size() > 0 )
		{
			checkBoxLists.get(1).setExpanded( true );
			checkBoxLists.get( 1 ).setVisibility( View.VISIBLE );
		}
		else
		{
			checkBoxLists.get(1).setExpanded( false );
			checkBoxLists.get( 1 ).setVisibility( View.GONE );
		}

		// Both lists share a listener whose callbacks are empty, so expand and reset events have
		// no effect here.
		checkBoxLists.get(0).setStateListener( stateListener );
		checkBoxLists.get(1).setStateListener( stateListener );

		readyButton.setEnabled( true );
	}

	private void bindClickListeners()
	{
		readyButton.setOnClickListener( clickListener );
		closeButton.setOnClickListener( clickListener );
	}

	/**
	 * Returns true as soon as any list reports at least one checked filter, and false when there
	 * are none or the lists are null.
	 */
	private boolean hasCheckedFilters()
	{
		if ( null != checkBoxLists )
		{
			for ( CheckBoxListView checkBoxListView : checkBoxLists )
			{
				List< Filter > checkedFilters = checkBoxListView.getCheckBoxStates();
				if ( null != checkedFilters && checkedFilters.size()> 0 )
				{
					return true;
				}
			}
		}
		return false;
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// One listener serves both buttons, so it branches on the view id. Any other id is
			// ignored.
			switch (v.getId()) {
				case R.id.component_sort_btn_ready:
					if (listener != null) {

						// The checked states are read when ready is pressed. A hidden list is
						// still read, and its result is passed to onApply as well.
						List<Filter> accessFilters   = checkBoxLists.get(0).getCheckBoxStates();
						List<Filter> categoryFilters = checkBoxLists.get(1).getCheckBoxStates();

						listener.onApply(accessFilters, categoryFilters);
					}
					break;
				case R.id.component_sort_btn_close:
					if (listener != null) {
						listener.onClose();
					}
					break;
			}
		}
	};

	private ExpandCallback stateListener = new ExpandCallback() {
		@Override
		public void onStateChanged( View view, ExpandState state )
		{
		}

		@Override
		public void onReset()
		{
		}
	};

	/**
	 * Interface used by ChannelFilterComponent listeners
	 */
	public interface SortComponentListener
	{
		/**
		 * Invoked when user presses the ready button.
		 *
		 * @param sortFilters List<Filter> - list of selected access options
		 * @param categoryFilters List<Filter> - list of selected category options
		 */
		void onApply( final List< Filter > sortFilters, final List< Filter > categoryFilters );

		/**
		 * Invoked when user clicks the close button to close dialog
		 */
		void onClose();
	}
}
