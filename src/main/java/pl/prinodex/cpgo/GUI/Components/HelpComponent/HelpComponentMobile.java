/*
 * Shows two contact mobile numbers next to a picture. Each constructor inflates the layout, fills
 * both lines from the configuration cache, and attaches one shared dial listener to both lines. A
 * tap opens the dialer or, when that throws, copies the number to the clipboard with a toast for
 * Activity contexts. HelpComponent calls setMargins with the landline picture so the two rows line
 * up.
 */
package pl.prinodex.cpgo.GUI.Components.HelpComponent;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import pl.prinodex.cpgo.Common.AppLog;
import pl.prinodex.cpgo.GUI.CustomViews.ToastHelper;
import pl.prinodex.cpgo.R;
import pl.prinodex.cpgo.Session.Management.ConfigurationCache;
import pl.prinodex.cpgo.Utils.AppUtils;

public class HelpComponentMobile extends LinearLayout
{

	/////////////////////////////////////////////////////////////////////////
	//                      Logging
	/////////////////////////////////////////////////////////////////////////

	private final static String logTag = "HelpComponent";

	/////////////////////////////////////////////////////////////////////////
	//                      UI Elements
	/////////////////////////////////////////////////////////////////////////

	protected Context context;
	/**
	 * Its right margin is the one widened by setMargins.
	 */
	private ImageView picture;

	private TextView line1Text;
	private TextView line2Text;

	/////////////////////////////////////////////////////////////////////////
	//                      Listeners
	/////////////////////////////////////////////////////////////////////////

	private View.OnClickListener dialClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// The field initializer runs before the constructor body, so this listener already
			// exists when setListeners attaches it; the tapped line's text is what gets dialled.
			String numberString = ((TextView) v).getText().toString();

			Intent callIntent = new Intent(Intent.ACTION_DIAL);
			callIntent.setData(Uri.parse("tel:" + numberString));

			try
			{
				// Throws when no app can handle ACTION_DIAL, which leads to the clipboard fallback
				// below.
				context.startActivity(callIntent);
			} catch (Exception e)
			{
				AppLog.info(logTag, "Cannot find any application to handle DIAL intent");
				AppUtils.copyToClipboard(numberString);
				if (context instanceof Activity)
					ToastHelper.showShort(getResources().getString(R.string.settings_help_number_copied), (Activity) context);
			}
		}
	};

	/////////////////////////////////////////////////////////////////////////
	//                      Initialization
	/////////////////////////////////////////////////////////////////////////

	public HelpComponentMobile(Context context)
	{
		super(context);
		this.context = context;
		// initViews must run before setListeners, which uses the line views it assigns.
		initViews();
		setListeners();
	}

	public HelpComponentMobile(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.context = context;
		initViews();
		setListeners();
	}

	public HelpComponentMobile(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		this.context = context;
		initViews();
		setListeners();
	}

	/**
	 * measure(0, 0) measures each picture unconstrained to get its natural width. For example, a
	 * 120 px landline picture and an 80 px mobile picture add 40 to the right margin; an equal or
	 * wider mobile picture is left alone. The margin grows by the difference on each call.
	 */
	public void setMargins(ImageView landlinePicture)
	{
		landlinePicture.measure(0, 0);
		picture.measure(0, 0);
		if (landlinePicture.getMeasuredWidth() > picture.getMeasuredWidth())
		{
			LinearLayout.LayoutParams lp = (LayoutParams) picture.getLayoutParams();
			lp.rightMargin += (landlinePicture.getMeasuredWidth() - picture.getMeasuredWidth());
			picture.setLayoutParams(lp);
		}
	}

	/////////////////////////////////////////////////////////////////////////
	//                      View
	/////////////////////////////////////////////////////////////////////////

	protected void inflateLayout()
	{
		// Called from the constructor; subclasses override it to supply another layout with the
		// same ids.
		inflate(context, R.layout.component_settings_help_mobile, this);
	}

	/**
	 * Method initializes xml elements
	 */
	private void initViews()
	{
		inflateLayout();
		line1Text = (TextView) findViewById(R.id.mobile_line_1);
		line2Text = (TextView) findViewById(R.id.mobile_line_2);
		picture = (ImageView) findViewById(R.id.help_component_mobile_pic);

		List<String> tags = ConfigurationCache.getInstance().getContactMobilePhones();
		// Both lines are set only if there are at least two contact mobile phones; with one neither is
		// changed.
		if (tags != null && tags.size() >= 2)
		{
			line1Text.setText(tags.get(0));
			line2Text.setText(tags.get(1));
		}
	}

	/**
	 * Method sets listeners on textViews with phone numbers
	 */
	private void setListeners()
	{
		// Both lines share one listener, which tells them apart by reading the tapped view's text.
		line1Text.setOnClickListener(dialClickListener);
		line2Text.setOnClickListener(dialClickListener);
	}

}
