/*
 * A landline help view that inflates the OTG landline layout and fills its number from the first
 * contact mobile phone.
 */
package pl.prinodex.cpgo.GUI.Components.HelpComponent;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.List;

import pl.prinodex.cpgo.R;
import pl.prinodex.cpgo.Session.Management.ConfigurationCache;

public class HelpComponentLandlineOtg extends HelpComponentLandline
{

	/////////////////////////////////////////////////////////////////////////
	// Initialization
	/////////////////////////////////////////////////////////////////////////

	public HelpComponentLandlineOtg(Context context)
	{
		super(context);
	}

	public HelpComponentLandlineOtg(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public HelpComponentLandlineOtg(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	/////////////////////////////////////////////////////////////////////////
	// View
	/////////////////////////////////////////////////////////////////////////

	@Override
	protected void inflateLayout()
	{
		inflate(context, R.layout.component_settings_help_landline_otg, this);
		// This runs inside the base initViews, which afterwards sets the same view from
		// getContactPhones when that list has an entry, so this value remains only when that list
		// is null or empty.
		List<String> tags = ConfigurationCache.getInstance().getContactMobilePhones();
		if (tags != null && tags.size() >= 1)
		{
			((TextView) findViewById(R.id.landline_line_1)).setText(tags.get(0));
		}
	}

}
