/*
 * Shows a collapsible list of check boxes, one per Filter. populate rebuilds the rows from the
 * filter list, labels each one with the capitalized value or code according to selectionMode, and
 * ticks those in the given selection. checkBoxes and filters stay index-aligned, which is how
 * getCheckBoxStates maps ticked boxes back to filters. The header button expands or collapses the
 * list with animations, and a delayed message on a static handler hides the list once a collapse
 * has finished. An optional ExpandCallback is told of each expand, collapse and check change.
 */
package pl.prinodex.cpgo.GUI.Components.ListViews;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.ScaleAnimation;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import pl.prinodex.cpgo.Media.Filter;
import pl.prinodex.cpgo.R;
import pl.prinodex.cpgo.Utils.helpers.TextSpanUtils;

/**
 * Component implementing a list of check boxes, which all can be
 * selected or unselected by user. State of this component (that is,
 * states of all the check boxes) can be queried - filters correspoding
 * to selected indexes returned as a List of Filter objects.
 * Also, mode can be changed (e.g. to allow only one check box at time to
 * be checked) to better suit specific needs.
 */
public class CheckBoxListView extends LinearLayout
{
	/////////////////////////////////////////////////////////////////////////
	// CONSTANTS
	/////////////////////////////////////////////////////////////////////////

	/** Mode to display filters value */
	public static final int MODE_VALUE = 0;

	/** Mode to display filters code */
	public static final int MODE_CODE = 1;

	/////////////////////////////////////////////////////////////////////////
	// Private constants
	/////////////////////////////////////////////////////////////////////////

	private static final int MSG_ROTATE_OPEN = 0;
	/**
	 * These codes double as the animation type passed to animateView and as the what of the
	 * delayed message; only the scale-close code makes the handler do anything.
	 */
	private static final int MSG_ROTATE_CLOSE = 1;
	private static final int MSG_SCALE_OPEN = 2;
	private static final int MSG_SCALE_CLOSE = 3;
	/**
	 * Milliseconds; the header click uses it both as the animation length and as the delay before
	 * a collapsed list is hidden.
	 */
	private static final int ANIMATION_DURATION = 200;

	/////////////////////////////////////////////////////////////////////////
	// Fields
	/////////////////////////////////////////////////////////////////////////

	private Context context;
	private LinearLayout listLayout;

	/**
	 * Entry i belongs to filters.get(i); populate rebuilds both together.
	 */
	private List<CheckBox> checkBoxes;

	private View openListButton;
	private ImageView arrowImage;
	private TextView titleText;

	private ExpandCallback stateListener;

	private List<Filter> filters = null;
	private List<Filter> selectedFilters = null;

	/**
	 * Compared with the literals 0 and 1 elsewhere, which match MODE_VALUE and MODE_CODE.
	 */
	private int selectionMode = MODE_VALUE;

	/////////////////////////////////////////////////////////////////////////
	// Initialization
	/////////////////////////////////////////////////////////////////////////

	public CheckBoxListView(Context context)
	{
		super(context);
		this.context = context;
		initViews();
		setListeners();
	}

	public CheckBoxListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.context = context;
		initViews();
		setListeners();
	}

	public CheckBoxListView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		this.context = context;
		initViews();
		setListeners();
	}

	/////////////////////////////////////////////////////////////////////////
	//                      View
	/////////////////////////////////////////////////////////////////////////

	/**
	 * @param filters list of filters to display
	 * @param filtersTitle tilte of this list
	 * @param selectedFilters filters selected by default when populating the list
	 */
	public void populate(List<Filter> filters, String filtersTitle, List<Filter> selectedFilters)
	{
		titleText.setText(filtersTitle);
		this.filters = filters;
		this.selectedFilters = selectedFilters;
		// Old rows and boxes are dropped so indexes restart at zero and stay aligned with the new
		// filters.
		listLayout.removeAllViews();
		checkBoxes.clear();

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Built from the filters just stored, so a null list yields no rows and string i describes
		// filter i.
		List<String> strings = getFilterList();
		for (int i = 0; i < strings.size(); ++i)
		{
			View row = inflater.inflate(R.layout.component_checkbox_list_item, null);
			CheckBox checkBox = (CheckBox) row.findViewById(R.id.list_checkbox);
			// Membership uses Filter.equals, so a selected filter must be equal to, not
			// necessarily the same object as, an entry in filters.
			checkBox.setChecked(selectedFilters != null && selectedFilters.contains(this.filters.get(i)));
			checkBox.setText(strings.get(i));
			// Attached after setChecked so the initial ticks do not trigger the single-choice rule
			// or onReset.
			checkBox.setOnCheckedChangeListener(checkedChangeListener);
			listLayout.addView(row);
			checkBoxes.add(checkBox);
		}
	}

	/**
	 * Method allows to toggle view to display filter code in order to determine what
	 * mode should be used
	 * @param mode MODE_VALUE or MODE_CODE
	 */
	public void setSelectionMode(int mode)
	{
		// Labels change only at the next populate, but the single-choice rule in the check
		// listener applies at once.
		selectionMode = mode;
	}

	/**
	 * Method returns filters selected by user or null none selected
	 * @return list of selected filters
	 */
	public List<Filter> getCheckBoxStates()
	{
		// Stays null when nothing is ticked; for example, ticks [false, true, true] give
		// [filters[1], filters[2]].
		List<Filter> filters = null;

		if (checkBoxes != null && checkBoxes.size() > 0)
		{
			for (int i = 0; i < checkBoxes.size(); ++i)
			{
				if (checkBoxes.get(i).isChecked())
				{
					if (filters == null)
						filters = new ArrayList<Filter>();
					filters.add(this.filters.get(i));
				}
			}
		}
		return filters;
	}

	public void setExpanded(boolean expanded)
	{
		if (expanded)
		{
			// Clears a filled-after scale-to-zero left by a collapse, which would otherwise keep
			// the list invisible even when set VISIBLE.
			listLayout.clearAnimation();
			listLayout.setVisibility(View.VISIBLE);
			arrowImage.setRotation(90);
		} else
		{
			listLayout.setVisibility(View.GONE);
			arrowImage.setRotation(0);
		}
	}

	/////////////////////////////////////////////////////////////////////////
	// Helpers
	/////////////////////////////////////////////////////////////////////////

	private void initViews()
	{
		inflate(getContext(), R.layout.component_checkbox_list, this);

		checkBoxes = new ArrayList<CheckBox>();
		listLayout = (LinearLayout) findViewById(R.id.component_checkbox_list_list);
		openListButton = findViewById(R.id.component_checkbox_open_list);
		arrowImage = (ImageView) findViewById(R.id.component_checkbox_open_list_image);
		titleText = (TextView) findViewById(R.id.component_checkbox_list_title);
	}

	private void setListeners()
	{
		openListButton.setOnClickListener(toggleClickListener);
	}

	private ArrayList<String> getFilterList()
	{
		ArrayList<String> strings = new ArrayList<String>();
		if (filters != null)
		{
			for (Filter filter : filters)
			{
				// 0 is MODE_VALUE; any other mode labels the row with the filter code.
				strings.add(selectionMode == 0 ? TextSpanUtils.capitalizeFirst(filter.value) : TextSpanUtils.capitalizeFirst(filter.code));
			}
		}
		return strings;
	}

	/////////////////////////////////////////////////////////////////////////
	//                      Animations
	/////////////////////////////////////////////////////////////////////////

	public void collapse(int duration)
	{
		// The callback is told before the animations start.
		if (stateListener != null)
			stateListener.onStateChanged(this, ExpandCallback.ExpandState.COLLAPSED);
		animateView(MSG_ROTATE_CLOSE, duration, arrowImage);
		animateView(MSG_SCALE_CLOSE, duration, listLayout);
	}

	public void expand(int duration)
	{
		if (stateListener != null)
			stateListener.onStateChanged(this, ExpandCallback.ExpandState.EXPANDED);
		animateView(MSG_ROTATE_OPEN, duration, arrowImage);
		animateView(MSG_SCALE_OPEN, duration, listLayout);
	}

	private void animateView(int animationType, int duration, View view)
	{
		// A pending message for this view means an earlier animation is still running; the
		// rotation is snapped to that animation's end before the new one starts.
		if (animHandler.hasMessages(MSG_ROTATE_OPEN, view))
		{
			animHandler.removeMessages(MSG_ROTATE_OPEN);
			view.setRotation(90);
		} else if (animHandler.hasMessages(MSG_ROTATE_CLOSE, view))
		{
			animHandler.removeMessages(MSG_ROTATE_CLOSE);
			view.setRotation(0);
		}

		if (animHandler.hasMessages(MSG_SCALE_OPEN, view))
		{
			// Dropping a pending scale-close means the list is not hidden later, so expanding
			// during a collapse keeps it visible.
			animHandler.removeMessages(MSG_SCALE_OPEN);
		} else if (animHandler.hasMessages(MSG_SCALE_CLOSE, view))
		{
			animHandler.removeMessages(MSG_SCALE_CLOSE);
		}

		switch (animationType)
		{
		case MSG_ROTATE_OPEN:
			view.animate().rotation(90).setDuration(duration).start();
			break;
		case MSG_ROTATE_CLOSE:
			view.animate().rotation(0).setDuration(duration).start();
			break;
		case MSG_SCALE_OPEN:
			// Y scale goes from 0 to 1 about the view's top edge, so the list grows downward.
			ScaleAnimation expandAnimation = new ScaleAnimation(1, 1, 0, 1, ScaleAnimation.RELATIVE_TO_SELF, 0, ScaleAnimation.RELATIVE_TO_SELF, 0);
			expandAnimation.setDuration(duration);
			// fillAfter keeps the end scale; for a collapse this holds the list at zero height
			// until the handler sets it GONE.
			expandAnimation.setFillAfter(true);
			view.startAnimation(expandAnimation);
			break;
		case MSG_SCALE_CLOSE:
			ScaleAnimation collapseAnimation = new ScaleAnimation(1, 1, 1, 0, ScaleAnimation.RELATIVE_TO_SELF, 0, ScaleAnimation.RELATIVE_TO_SELF, 0);
			collapseAnimation.setDuration(duration);
			collapseAnimation.setFillAfter(true);
			view.startAnimation(collapseAnimation);
			break;
		default:
			// An unknown type schedules no message.
			return;
		}
		Message msg = Message.obtain();
		msg.what = animationType;
		// Storing the view lets the hasMessages checks above match by view and lets the handler
		// hide that view.
		msg.obj = view;
		// The delay equals the duration, so the message arrives when the animation has finished.
		animHandler.sendMessageDelayed(msg, duration);
	}

	/////////////////////////////////////////////////////////////////////////
	//                      CallBacks
	/////////////////////////////////////////////////////////////////////////

	public void setStateListener(ExpandCallback stateListener)
	{
		this.stateListener = stateListener;
	}

	/////////////////////////////////////////////////////////////////////////
	//                      Listeners
	/////////////////////////////////////////////////////////////////////////

	private OnClickListener toggleClickListener = new OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			// The list must be made visible before expanding, or the scale-open animation would
			// run on a hidden view.
			if (listLayout.getVisibility() == View.GONE)
			{
				listLayout.setVisibility(View.VISIBLE);
				expand(ANIMATION_DURATION);
			} else
			{
				// The list stays VISIBLE until the delayed scale-close message sets it GONE.
				collapse(ANIMATION_DURATION);
			}
		}
	};

	private CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener()
	{
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
		{
			// In code mode only one checkbox may be checked at a time

			if (selectionMode == 1 && isChecked)
			{
				// Unchecking another box fires this listener again with isChecked false, which
				// skips the loop but still calls onReset. For example, with box 1 ticked, ticking
				// box 2 unchecks box 1 (one onReset), leaves an already unchecked box 3 without a
				// callback, then calls onReset once more for box 2.
				for (int i = 0; i < checkBoxes.size(); ++i)
				{
					if (!buttonView.equals(checkBoxes.get(i)))
					{
						checkBoxes.get(i).setChecked(false);
					}
				}
			}
			if (stateListener != null)
				stateListener.onReset();
		}
	};

	/////////////////////////////////////////////////////////////////////////
	//                      Auxiliary handler
	/////////////////////////////////////////////////////////////////////////

	private static Handler animHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// Setting the view GONE here marks the list as collapsed for the next header click.
			switch (msg.what)
			{
			case MSG_SCALE_CLOSE:
				((View) msg.obj).setVisibility(View.GONE);
				break;
			}
		}
	};

}
