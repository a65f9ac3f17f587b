/*
 * A help panel variant that inflates the OTG help layout and forces the OTG type, so
 * buildComponent builds the OTG mobile and landline children whatever type configure stored.
 */
package pl.prinodex.cpgo.GUI.Components.HelpComponent;

import android.content.Context;
import android.util.AttributeSet;

import pl.prinodex.cpgo.R;

public class HelpComponentForOtg extends HelpComponent
{

	/////////////////////////////////////////////////////////////////////////
	//                      Initialization
	/////////////////////////////////////////////////////////////////////////

	public HelpComponentForOtg(Context context)
	{
		super(context);
	}

	public HelpComponentForOtg(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public HelpComponentForOtg(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	/////////////////////////////////////////////////////////////////////////
	//                      Configuration
	/////////////////////////////////////////////////////////////////////////

	@Override
	protected void inflateLayout()
	{
		// Works because buildComponent calls inflateLayout before it reads type, so this value
		// replaces the one from configure.
		type = TYPE_OTG;
		inflate(context, R.layout.component_settings_help_otg, this);
	}

}
