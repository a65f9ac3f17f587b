/*
 * A mobile help view that differs from its parent only in the layout it inflates; the base
 * constructor still fills the lines and attaches the dial listener.
 */
package pl.prinodex.cpgo.GUI.Components.HelpComponent;

import android.content.Context;
import android.util.AttributeSet;

import pl.prinodex.cpgo.R;

public class HelpComponentMobileOtg extends HelpComponentMobile
{
	/////////////////////////////////////////////////////////////////////////
	//                      Initialization
	/////////////////////////////////////////////////////////////////////////

	public HelpComponentMobileOtg(Context context)
	{
		super(context);
	}

	public HelpComponentMobileOtg(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public HelpComponentMobileOtg(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	/////////////////////////////////////////////////////////////////////////
	//                      View
	/////////////////////////////////////////////////////////////////////////

	@Override
	protected void inflateLayout()
	{
		// Called from the base constructor, so this layout must contain every id that the base
		// initViews looks up.
		inflate(context, R.layout.component_settings_help_mobile_otg, this);
	}

}
