/*
 * Shows one contact phone number next to a picture. Each constructor inflates the layout, fills
 * the number from the first contact phone in the configuration cache, and then attaches a dial
 * listener. Tapping the number opens the dialer with a tel: URI; if starting the activity throws,
 * the number is copied to the clipboard instead, with a toast when the context is an Activity.
 * getImageLandline exposes the picture so the mobile view can align its margin to it.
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

public class HelpComponentLandline extends LinearLayout
{
	/////////////////////////////////////////////////////////////////////////
	//                      Logging
	/////////////////////////////////////////////////////////////////////////

	private final static String logTag = "HelpComponent";

	/////////////////////////////////////////////////////////////////////////
	//                      UI Elements
	/////////////////////////////////////////////////////////////////////////

	protected Context context;
	private ImageView imageView;

	/**
	 * Both the displayed number and the source of the string dialled on tap.
	 */
	private TextView numberText;

	/////////////////////////////////////////////////////////////////////////
	// Initialization
	/////////////////////////////////////////////////////////////////////////

	public HelpComponentLandline(Context context)
	{
		super(context);
		this.context = context;
		// initViews must run first because setListeners uses numberText, which initViews assigns.
		initViews();
		setListeners();
	}

	public HelpComponentLandline(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.context = context;
		initViews();
		setListeners();
	}

	public HelpComponentLandline(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		this.context = context;
		initViews();
		setListeners();
	}

	/////////////////////////////////////////////////////////////////////////
	// View
	/////////////////////////////////////////////////////////////////////////

	public ImageView getImageLandline()
	{
		return imageView;
	}

	/**
	 * Runs from the constructor, so an override executes before the subclass constructor body.
	 */
	protected void inflateLayout()
	{
		inflate(context, R.layout.component_settings_help_landline, this);
	}

	/**
	 * Method initializes xml elements
	 */
	private void initViews()
	{
		inflateLayout();
		numberText = (TextView) findViewById(R.id.landline_line_1);
		imageView = (ImageView) findViewById(R.id.help_component_landline_pic);

		List<String> tags = ConfigurationCache.getInstance().getContactPhones();
		// With a null or empty list the text from the layout is left as it is.
		if (tags != null && tags.size() >= 1)
		{
			numberText.setText(tags.get(0));
		}
	}

	/**
	 * Method sets listeners on textViews with phone numbers
	 */
	private void setListeners()
	{
		numberText.setOnClickListener(dialClickListener);
	}

	private View.OnClickListener dialClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// The text is read at tap time, so whatever the view currently shows is what gets
			// dialled.
			String numberString = ((TextView) v).getText().toString();

			// ACTION_DIAL opens the dialer with the number filled in; it does not place the call.
			Intent callIntent = new Intent(Intent.ACTION_DIAL);
			callIntent.setData(Uri.parse("tel:" + numberString));

			try
			{
				// startActivity throws when no installed app handles the intent, which leads to
				// the clipboard fallback.
				context.startActivity(callIntent);
			} catch (Exception e)
			{
				AppLog.info(logTag, "Cannot find any application to handle DIAL intent");
				AppUtils.copyToClipboard(numberString);
				// The toast helper takes an Activity, so with any other context the copy happens
				// without a message.
				if (context instanceof Activity)
					ToastHelper.showShort(getResources().getString(R.string.settings_help_number_copied), (Activity) context);
			}
		}
	};
}
