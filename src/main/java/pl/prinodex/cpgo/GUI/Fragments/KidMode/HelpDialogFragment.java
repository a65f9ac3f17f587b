/*
 * Shows a help panel as a full-screen dialog. onCreateView inflates the layout, binds views, sets
 * the link text and close listener, then removes the title, enables immersive mode, shows the
 * dialog and sizes it. Sizing needs the bound views, and it configures the HelpComponent with the
 * computed width before building it. On a configuration change, a fresh layout is inflated into
 * the existing root and the bind, listener, text and sizing steps run again. showHelpDialog adds a
 * new instance only for MainActivity or MediaCardActivity.
 */
package pl.prinodex.cpgo.GUI.Fragments.KidMode;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import pl.prinodex.cpgo.GUI.Activities.MainActivity;
import pl.prinodex.cpgo.GUI.Activities.MediaCardActivity;
import pl.prinodex.cpgo.GUI.Components.HelpComponent.HelpComponent;
import pl.prinodex.cpgo.R;
import pl.prinodex.cpgo.Utils.AppUtils;
import pl.prinodex.cpgo.Utils.helpers.ScreenUtils;
import pl.prinodex.cpgo.Utils.helpers.TextSpanUtils;

/**
 * Fragment wyświetlający panel pomocy
 */
public class HelpDialogFragment extends DialogFragment
{	
	/**
	 * Dialog width as a fraction of screen width: 0.6 for extra-large tablets in landscape, 0.7 in
	 * portrait, 0.8 for other tablets in landscape and 0.9 in portrait. For example, a 1280 px
	 * wide extra-large landscape screen gives 768 px.
	 */
	private final static double RATIO_60 = 0.6;
	private final static double RATIO_70 = 0.7;
	private final static double RATIO_80 = 0.8;
	private final static double RATIO_90 = 0.9;

	private LinearLayout infoLayout;
	private HelpComponent helpView;
	private ImageView closeButton;
	private LinearLayout noAccessLayout;

	public HelpDialogFragment() 
	{}
	
	@Override
	public @Nullable View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_help_dialog, container, false);
		bindViews(view);
		setupText(view);
		setupListeners();		
		final Dialog dialog = getDialog();		
		// Window features must be requested before the window content is set, so the title is
		// removed before show().
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		AppUtils.enableImmersiveMode(getDialog());
		dialog.show();
		// Sizing comes after bindViews because it writes to infoLayout, noAccessLayout and
		// helpView.
		applyDialogSize();		
		// disable status bar for full-screen mode in dialog
        getDialog().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
        		WindowManager.LayoutParams.FLAG_FULLSCREEN);
		return view;
	}
	
	@Override
	public void onResume() 
	{
		super.onResume();
		// Immersive mode is applied again each time the dialog returns to the foreground.
		AppUtils.enableImmersiveMode(getDialog());
	}
	
	private void applyDialogSize()
	{
		WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
		// The current attributes are copied first, so only the width and height chosen below
		// differ when they are set back.
		layoutParams.copyFrom(getDialog().getWindow().getAttributes());
		
		if(ScreenUtils.isTablet())
		{
			if(ScreenUtils.isXLargeTablet())
			{
				if(ScreenUtils.isLandscape())
				{
					layoutParams.width = (int)(ScreenUtils.getScreenWidth() * RATIO_60);
					int margin =  getResources().getDimensionPixelSize(R.dimen.margin_xxxlarge);
					infoLayout.setPadding(margin, margin, margin, margin);
					noAccessLayout.setLayoutParams(new LinearLayout.LayoutParams((int)(ScreenUtils.getScreenWidth() * RATIO_60), LinearLayout.LayoutParams.WRAP_CONTENT));
				}
				else
				{
					layoutParams.width = (int)(ScreenUtils.getScreenWidth() * RATIO_70);
					int margin =  getResources().getDimensionPixelSize(R.dimen.margin_xxxlarge);
					infoLayout.setPadding(margin, margin, margin, margin);
					noAccessLayout.setLayoutParams(new LinearLayout.LayoutParams((int)(ScreenUtils.getScreenWidth() * RATIO_70), LinearLayout.LayoutParams.WRAP_CONTENT));
				}
			}
			else
			{
				if(ScreenUtils.isLandscape())
				{
					layoutParams.width = (int)(ScreenUtils.getScreenWidth() * RATIO_80);
					int margin =  getResources().getDimensionPixelSize(R.dimen.margin_xlarge);
					infoLayout.setPadding(margin, margin, margin, margin);
					noAccessLayout.setLayoutParams(new LinearLayout.LayoutParams((int)(ScreenUtils.getScreenWidth() * RATIO_80), LinearLayout.LayoutParams.WRAP_CONTENT));
				}
				else
				{
					layoutParams.width = (int)(ScreenUtils.getScreenWidth() * RATIO_90);
					int margin =  getResources().getDimensionPixelSize(R.dimen.margin_xlarge);
					infoLayout.setPadding(margin, margin, margin, margin);
					noAccessLayout.setLayoutParams(new LinearLayout.LayoutParams((int)(ScreenUtils.getScreenWidth() * RATIO_90), LinearLayout.LayoutParams.WRAP_CONTENT));
				}
			}
			// The help component width is the dialog width minus two xxxlarge margins, even for
			// smaller tablets padded with xlarge. For example, 0.8 × 1000 px = 800 px, and with a
			// 40 px margin it gets 720 px.
			int margin = getResources().getDimensionPixelSize(R.dimen.margin_xxxlarge);
			helpView.configure(0, layoutParams.width - (margin * 2), null);
			helpView.buildComponent();
		}
		else
		{
			// Phones get a window that matches the parent in both directions, a gray no-access
			// background, and the full screen width for the help component.
			noAccessLayout.setBackgroundColor(getResources().getColor(R.color.cpgo_background_gray_light));	
			layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
			layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
			helpView.configure(0, ScreenUtils.getScreenWidth(), null);
			helpView.buildComponent();
		}		
		getDialog().getWindow().setAttributes(layoutParams);
		// A transparent window background leaves only the layout's own backgrounds visible around
		// the sized content.
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}
	
	/***
	 * Ustawia tekst
	 */
	private void setupText(View view) 
	{
		TextView textView = (TextView) view.findViewById(R.id.help_log_to_icok);
		textView.setText(TextSpanUtils.createLinkSpan(getActivity(), "",
				getResources().getString(R.string.settings_help_log_to_icok_2),
				getResources().getString(R.string.settings_help_log_to_icok),
				getResources().getString(R.string.settings_help_log_to_icok_url),
				5)
				);
		// LinkMovementMethod is what makes the link span respond to taps; without it the text only
		// looks like a link.
		textView.setMovementMethod(LinkMovementMethod.getInstance());

			
		// The need-help label is made visible only on tablets; otherwise it keeps the visibility
		// set in the layout.
		if(ScreenUtils.isTablet())
		{
			TextView needHelpView = (TextView)view.findViewById(R.id.help_need_help);
			needHelpView.setVisibility(View.VISIBLE);
			
		}
	}	
	
	private void bindViews(View content)
	{
		noAccessLayout = (LinearLayout)content.findViewById(R.id.channel_no_access_layout);
		closeButton = (ImageView)content.findViewById(R.id.dialog_help_close);
		infoLayout = (LinearLayout)content.findViewById(R.id.dialog_help_info_layout);
		helpView = (HelpComponent)content.findViewById(R.id.dialog_help_help_view);
	}
	
	private void setupListeners()
	{
		closeButton.setOnClickListener(closeListener);
	}	
	
	View.OnClickListener closeListener = new View.OnClickListener() 
	{
		@Override
		public void onClick(View v) 
		{
			HelpDialogFragment.this.getDialog().dismiss();
		}
	};
		
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The new layout is added inside the existing root view, so that root must be a ViewGroup.
		// Every field is re-bound because the old references point to views that were just
		// removed.
		if(getActivity() != null)
		{
			LayoutInflater vi = getActivity().getLayoutInflater();
			
			View layout = vi.inflate(R.layout.fragment_help_dialog, null, false);		
			
			// Usuwa wszystkie wyświetlone widoki i ustawia nowy layout
			((ViewGroup) getView()).removeAllViews();
			((ViewGroup) getView()).addView(layout);
			bindViews(layout);
			setupListeners();
			setupText(layout);	
			applyDialogSize();
		}
	}

	public static void showHelpDialog(Activity activity)
	{
		//Sprawdzenie typu aktywności
		FragmentManager fM = null;

		// Any other activity type leaves fM null, and nothing is shown. Each successful call adds
		// a new instance under "HelpDialog" without checking for one already shown.
		if(activity instanceof MainActivity)
			fM = ((MainActivity)activity).getSupportFragmentManager();
		else if(activity instanceof MediaCardActivity)
			fM = ((MediaCardActivity)activity).getSupportFragmentManager();

		if(fM != null)
		{
			// pokazywanie dialogu pomocy
			HelpDialogFragment helpDialog = new HelpDialogFragment();
			fM.beginTransaction().add(helpDialog, "HelpDialog").commit();
		}
	}
}
