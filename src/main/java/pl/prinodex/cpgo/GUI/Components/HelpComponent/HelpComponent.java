/*
 * Builds a help panel with two modes: for the default, OTG and centered types it shows a mobile
 * and a landline contact view side by side, and for any other type it shows a no-access message
 * naming a channel. Callers first call configure to store the type, width limit and optional
 * channel name, then setData or buildComponent to inflate and fill the layout. buildComponent
 * calls the overridable inflateLayout before it looks up child views by id, so a subclass can swap
 * both the layout and the type. hideTitle and getLayout read views that only buildComponent
 * assigns.
 */
package pl.prinodex.cpgo.GUI.Components.HelpComponent;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import pl.prinodex.cpgo.GUI.Components.MultilineLinearLayout;
import pl.prinodex.cpgo.GUI.Fragments.ChannelsFragments.adapters.ChannelGridAdapter;
import pl.prinodex.cpgo.R;

public class HelpComponent extends LinearLayout
{
	/////////////////////////////////////////////////////////////////////////
	//                      Constants and enums
	/////////////////////////////////////////////////////////////////////////

	public final static int TYPE_DEFAULT = 0;
	public final static int TYPE_OTG = 1;
	/**
	 * Any type other than default, OTG or centered falls into the no-access branch of
	 * buildComponent, not only this value.
	 */
	public final static int TYPE_NO_ACCESS = 2;
	public final static int TYPE_CENTERED = 3;

	/////////////////////////////////////////////////////////////////////////
	//                      UI Elements
	/////////////////////////////////////////////////////////////////////////

	protected Context context;
	private MultilineLinearLayout multilineLayout;
	private View titleView;

	/////////////////////////////////////////////////////////////////////////
	//                      Fields
	/////////////////////////////////////////////////////////////////////////

	protected int type = TYPE_DEFAULT;
	/**
	 * Set only when the type is TYPE_NO_ACCESS and non-null data is given; read by the no-access
	 * text and by the more-button dialog.
	 */
	private String channelName;
	/**
	 * Handed to the multiline layout only in the branches that add the mobile and landline
	 * children.
	 */
	private int maxWidth;

	/////////////////////////////////////////////////////////////////////////
	//                      Initialization
	/////////////////////////////////////////////////////////////////////////

	public HelpComponent(Context context)
	{
		super(context);
		this.context = context;
	}

	public HelpComponent(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.context = context;
	}

	public HelpComponent(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		this.context = context;
	}

	/////////////////////////////////////////////////////////////////////////
	//                      Configuration
	/////////////////////////////////////////////////////////////////////////

	public void configure(int type, int maxWidth, Object data)
	{
		// The type is stored before the data check, so the check sees the new type rather than the
		// previous one.
		this.type = type;
		this.maxWidth = maxWidth;
		if (data != null && type == TYPE_NO_ACCESS)
			channelName = (String) data;
	}

	/**
	 * Relies on the type stored by configure to decide whether data is a channel name, so
	 * configure must come first.
	 */
	public void setData(Object data)
	{
		if (data != null && type == TYPE_NO_ACCESS)
			channelName = (String) data;
		buildComponent();
	}

	/**
	 * titleView is assigned in buildComponent, so this must run after the component has been
	 * built.
	 */
	public void hideTitle()
	{
		titleView.setVisibility(View.GONE);
	}

	/**
	 * Overridden by subclasses to inflate another layout; it must keep the ids looked up in
	 * buildComponent.
	 */
	protected void inflateLayout()
	{
		inflate(context, R.layout.component_settings_help, this);
	}

	public void buildComponent()
	{
		inflateLayout();

		multilineLayout = (MultilineLinearLayout) findViewById(R.id.settings_help_multilinear_layout);
		titleView = findViewById(R.id.help_component_title);
		View moreBtn = findViewById(R.id.help_minimalistic_more_btn);
		View feeView = findViewById(R.id.settings_help_fee_view);
		View infoLayout = findViewById(R.id.help_minimalistic_info_layout);
		TextView infoTextView = (TextView) findViewById(R.id.help_minimalistic_no_access_info);

		// Both stay null in the no-access branch, which is how the final block knows to add no
		// children.
		HelpComponentMobile componentMobile = null;
		HelpComponentLandline componentLandline = null;

		if (type == TYPE_DEFAULT)
		{
			componentMobile = new HelpComponentMobile(context);
			componentLandline = new HelpComponentLandline(context);
			// Widens the mobile picture's right margin to the landline picture's width so the two
			// rows line up.
			componentMobile.setMargins(componentLandline.getImageLandline());
		} else if (type == TYPE_OTG)
		{
			componentMobile = new HelpComponentMobileOtg(context);
			componentLandline = new HelpComponentLandlineOtg(context);
			componentMobile.setMargins(componentLandline.getImageLandline());
		} else if (type == TYPE_CENTERED)
		{
			titleView.setVisibility(View.GONE);
			// The two flags have no bits in common, so adding them gives the same value as OR-ing
			// them: centring on both axes.
			multilineLayout.setGravity(Gravity.CENTER_HORIZONTAL + Gravity.CENTER_VERTICAL);
			componentMobile = new HelpComponentMobile(context);
			componentLandline = new HelpComponentLandline(context);
			componentMobile.setMargins(componentLandline.getImageLandline());
		} else
		{
			infoLayout.setVisibility(View.VISIBLE);
			titleView.setVisibility(View.GONE);
			feeView.setVisibility(View.GONE);
			infoTextView.setText(String.format(context.getString(R.string.channel_no_access), channelName));
			// The more button gets a listener only in this branch.
			moreBtn.setOnClickListener(moreClickListener);
		}

		if (componentMobile != null)
		{
			// The width limit is set before the children are added.
			multilineLayout.setMaxWidth(maxWidth);
			multilineLayout.addView(componentMobile);
			multilineLayout.addView(componentLandline);
		}
	}

	/////////////////////////////////////////////////////////////////////////
	//                      Other
	/////////////////////////////////////////////////////////////////////////

	public LinearLayout getLayout()
	{
		// Null until buildComponent has run.
		return multilineLayout;
	}

	/////////////////////////////////////////////////////////////////////////
	//                      Listeners
	/////////////////////////////////////////////////////////////////////////

	private View.OnClickListener moreClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			// The cast requires this view to have been created with an Activity as its context.
			ChannelGridAdapter.showNoAccessDialog(channelName, (Activity) HelpComponent.this.getContext());
		}
	};
}
