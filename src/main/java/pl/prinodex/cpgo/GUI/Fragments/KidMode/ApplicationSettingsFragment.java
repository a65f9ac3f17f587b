/*
 * Builds the application settings screen: onCreateView inflates the settings layout into a generic
 * container, binds the controls, attaches listeners and loads the auto-start switch state.
 * Toggling the switch writes the auto-start flag to AppSettings. The quality row opens
 * ListSelectionActivity through the parent fragment, and the chosen label comes back through
 * onActivityResult. The cache button empties two in-memory caches and the app cache directory. The
 * offline button switches the process to offline mode and replaces the activity, and logout shows
 * a YesNoDialog wired to authCallback, which opens LoginActivity on success and on error alike.
 */
package pl.prinodex.cpgo.GUI.Fragments.KidMode;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.io.File;

import pl.prinodex.cpgo.Common.AppConfig;
import pl.prinodex.cpgo.Common.AppLog;
import pl.prinodex.cpgo.Common.AppSettings;
import pl.prinodex.cpgo.Common.MediaDefCache;
import pl.prinodex.cpgo.Common.ProductCache;
import pl.prinodex.cpgo.GUI.Activities.ListSelectionActivity;
import pl.prinodex.cpgo.GUI.Activities.LoginActivity;
import pl.prinodex.cpgo.GUI.Activities.MainActivity;
import pl.prinodex.cpgo.GUI.Activities.OfflineActivity;
import pl.prinodex.cpgo.GUI.Components.YesNoDialog;
import pl.prinodex.cpgo.GUI.CustomViews.ToastHelper;
import pl.prinodex.cpgo.General.CpGoProcess;
import pl.prinodex.cpgo.R;
import pl.prinodex.cpgo.Session.Management.AuthManager;
import pl.prinodex.cpgo.Utils.AppUtils;
import pl.prinodex.cpgo.Utils.Errors.ApiResolver;
import pl.prinodex.cpgo.Utils.Errors.RpcException;
import pl.prinodex.cpgo.Utils.Network.NetworkUtils;

public class ApplicationSettingsFragment extends Fragment 
{
	// Stany widoku
	private static final int STATE_DISCONNECTED = 0; //domyślny widok i błąd
	private static final int STATE_CONNECTING = 1; //nawiązywanie połączenia
	private static final int STATE_CONNECTED = 2; //stan połączony	
	
	private int currentState = STATE_DISCONNECTED;
	
	private int lastConnectingHeight = 0;
	
	//Controls
	private Switch gsmSwitch;
	private Button offlineButton;
	private Button logoutButton;
	private Button helpButton;
	private Button cacheClearButton;
	private TextView videoQualityText;
	private TextView titleText;
	private TextView subtitleText;	
	private TextView footerText;

	private TextView versionTitleText;
	private TextView versionText;

	private LinearLayout disconnectedLayout;
	private LinearLayout connectingLayout;
	private LinearLayout statusContainer;
	private TextView connectionStatusText;
	private Switch secondarySwitch;
	private Switch hdSwitch;
	private View videoQualityButton;
	private View cacheRow;
	private View logoutRow;	
	@SuppressWarnings("unused")
	private View offlineRow;
	@SuppressWarnings("unused")
	private View gsmRow;

	private TextView userText;
	
	public ApplicationSettingsFragment() {}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The content is inflated with no parent and then added by hand to the container root,
		// which is the view the fragment returns.
		View viewHolder = inflater.inflate(R.layout.fragment_container, container, false);
		View content = inflater.inflate(R.layout.fragment_settings_application, null);
		((ViewGroup)viewHolder).addView(content);
		// bindViews must run first, because setListeners and loadSwitchState dereference the
		// fields it assigns. Since listeners are attached before loadSwitchState, setChecked fires
		// gsmCheckListener when the state changes, which writes back the value just read.
		bindViews(content);
		setListeners();
		loadSwitchState();	
		return viewHolder;
	}
	
	private void bindViews(View content)
	{
		gsmSwitch = (Switch)content.findViewById(R.id.settings_application_gsm_switch);
		offlineButton = (Button)content.findViewById(R.id.settings_application_offline_switch);	
		cacheClearButton = (Button)content.findViewById(R.id.settings_application_cache_clear_btn);
		videoQualityButton = content.findViewById(R.id.setting_app_video_quality_btn);
		logoutButton = (Button)content.findViewById(R.id.settings_application_logout_btn);
		userText = (TextView)content.findViewById(R.id.settings_application_user);

		versionText = (TextView) content.findViewById(R.id.settings_app_version_text_view);
		// The label is taken from MainActivity.getInstance() rather than from this fragment's
		// context, so that instance must exist when the view is built; the rest is a fixed version
		// name plus AppConfig.VERSION_CODE.
		versionText.setText(MainActivity.getInstance().getString(R.string.settings_application_version) + " 1.1.0 ("+ AppConfig.VERSION_CODE +"/4f6ab2ac)");

		videoQualityText = (TextView) content.findViewById(R.id.setting_app_video_quality_current);

		//For API 21+ display switch text
		if (android.os.Build.VERSION.SDK_INT >= 21)
		{
			// setShowText exists only from API 21, so the guard keeps older devices from calling a
			// missing method.
			gsmSwitch.setShowText(true);
		}	
		
		String quality = AppSettings.getInstance().getDefaultQuality();
		
		// Maps the stored key to a label: "quality_best" and "quality_worst" get their own
		// strings, and any other value falls through to the "last" label. The stored value must
		// not be null, since equals is called on it.
		if(quality.equals("quality_best"))
			videoQualityText.setText(getResources().getString(R.string.settings_application_quality_best));
		else if(quality.equals("quality_worst"))
			videoQualityText.setText(getResources().getString(R.string.settings_application_quality_lowest));
		else
			videoQualityText.setText(getResources().getString(R.string.settings_application_quality_last));

		userText.setText(AuthManager.getInstance().getLogin());
	}
	
	private void setListeners()
	{
		gsmSwitch.setOnCheckedChangeListener(gsmCheckListener);
		offlineButton.setOnClickListener(offlineClickListener);
		// Both menu rows share one listener that dispatches on the clicked view's id.
		cacheClearButton.setOnClickListener(menuClickListener);		
		videoQualityButton.setOnClickListener(menuClickListener);
		logoutButton.setOnClickListener(logoutClickListener);
	}
	
	private void loadSwitchState()	
	{
		gsmSwitch.setChecked(AppSettings.getInstance().isAutoStartEnabled());
	}
	
	/**
	 * Zmienia stan na żądany. Nie utrzymuje historii.
	 */
	private synchronized void setState(int state)
	{
		currentState = state;		
		switch(currentState)
		{
			case STATE_DISCONNECTED:
				connectingLayout.setVisibility(View.GONE);
				disconnectedLayout.setVisibility(View.VISIBLE);				
				statusContainer.setBackgroundColor(getResources().getColor(R.color.white));
				connectionStatusText.setText(getString(R.string.settings_application_disconnected));
				break;				
			case STATE_CONNECTING:					
				int currentHeight = disconnectedLayout.getHeight();
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)connectingLayout.getLayoutParams();				
				// gdy nie uda się odświeżyć wysokości, używa ostatniej zapamiętanej
				connectingLayout.setMinimumHeight(currentHeight == 0 ? lastConnectingHeight : currentHeight);
				// zapamiętuje ostatnią wysokość
				if(currentHeight != 0)
					lastConnectingHeight = currentHeight;				
				connectingLayout.setLayoutParams(params);
				disconnectedLayout.setVisibility(View.GONE);
				connectingLayout.setVisibility(View.VISIBLE);
				break;				
			case STATE_CONNECTED:
				connectingLayout.setVisibility(View.GONE);
				disconnectedLayout.setVisibility(View.VISIBLE);	
				statusContainer.setBackgroundColor(getResources().getColor(R.color.cpgo_green));
				connectionStatusText.setText(getString(R.string.settings_application_connected));
				break;				
			default:
				break;
		}	
	}
	
	private CompoundButton.OnCheckedChangeListener gsmCheckListener = new CompoundButton.OnCheckedChangeListener()
	{
		@Override
		public void onCheckedChanged(CompoundButton view, boolean isChecked)
		{
			switch(view.getId())
			{
				case R.id.settings_application_gsm_switch:
					// Only the gsm switch id persists anything; any other id reaching this
					// listener is ignored.
					AppSettings.getInstance().setAutoStartEnabled(isChecked);
					break;
				default:
					break;				
			}
		}	
	};
	
	/**
	 * onClick all menu items
	 */
	private View.OnClickListener menuClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			switch (v.getId())
			{
				case R.id.setting_app_video_quality_btn:
					// The value 4 is sent both as an extra and as the request code, and
					// onActivityResult matches on the same 4, so the two must change together. The
					// activity is started from getParentFragment(), which is null unless this
					// fragment is nested.
					Intent intent = new Intent();
					intent.setClass(getActivity(), ListSelectionActivity.class);
					intent.putExtra("Request code", 4);
					getParentFragment().startActivityForResult(intent, 4);
					break;
				case R.id.settings_application_cache_clear_btn:
					// The in-memory product and media definition caches are cleared before the
					// on-disk cache directory; the toast is shown even if file deletion fails,
					// because clearCache swallows errors.
					ProductCache.getInstance().clear();
					MediaDefCache.getInstance().clear();
					clearCache(getActivity());
					ToastHelper.showLong(getString(R.string.settings_application_cache_cleared), getActivity());
					break;
			}
		}
	};
	
	private View.OnClickListener offlineClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// The offline flag is set before OfflineActivity starts, and finish() removes this
			// activity so back does not return to the online settings.
			CpGoProcess.getInstance().setOfflineMode(true);
			Intent intent = new Intent(getActivity(), OfflineActivity.class);
			startActivity(intent);
			getActivity().finish();
		}
	};

	View.OnClickListener logoutClickListener = new View.OnClickListener() 
	{
		@Override
		public void onClick(View view) 
		{
			// The dialog is given authCallback, so the outcome of the logout it triggers comes
			// back through that callback.
			YesNoDialog yesNo = new YesNoDialog();			
			yesNo.setTexts(getString(R.string.settings_logout_message), getString(R.string.settings_logout_message_side),
					getString(R.string.settings_logout_cancel), getString(R.string.settings_logout_confirm));
			yesNo.setAuthListener(authCallback);
			yesNo.show(getActivity().getSupportFragmentManager(), "TAG");
		}
	};

	private static final String LOGOUT_TAG = "logout";
	
	private AuthManager.AuthCallback authCallback = new AuthManager.AuthCallback() 
	{
		@Override
		public void onSuccess() 
		{
            // If the fragment is already detached when the callback arrives, nothing happens;
            // otherwise the work is posted to the UI thread, where activity starts and view access
            // must run.
            if (getActivity() != null) 
            {
                getActivity().runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        AppLog.info("logoutCallback", "onAuthSuccess");
                        Intent openActivityIntent = new Intent(getActivity(), LoginActivity.class);
                        openActivityIntent.putExtra("keylogout", true);
                        getActivity().finish();
                        startActivity(openActivityIntent);

                        // wysyłanie PageView
                        CpGoProcess.getInstance().sendPageView();
                        // wysyłanie zdarzenia w Gemiusie
    					CpGoProcess.getInstance().trackEvent(
    							"Interfejs/Wylogowanie", getGemiusCategory());
					}
				});
            }
		}			
		@Override
		public void onError(int errorCode, final Object error) 
		{
            if (getActivity() != null) 
            {
                getActivity().runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        AppLog.info("logoutCallback", "onAuthFail");

                        String strType;
                        String strErrorMessage = "";
                        String strDetails = "";
                        // Builds the error details. A String error becomes the details, and an
                        // RpcException with a server code name appends a newline and that name.
                        // For example, code name X gives details "\nX", so the message is the
                        // logout_error text, a newline, then "\nX".
                        if (error != null && error instanceof String) 
                            strDetails = (String)error;
                        if (error != null && error instanceof RpcException && ((RpcException)error).getServerCodeName() != null)
                            strDetails += "\n" + ((RpcException)error).getServerCodeName();

                        strType = getString(R.string.logout_error);
                        strErrorMessage = strType + "\n" + strDetails;
                        // The log line also records the current connection type and is tagged with
                        // the authentication API description.
                        AppUtils.logErrorWithTag("LOGIN METHOD logout ERROR: " + strErrorMessage + ", NETWORK STATUS " + Integer.toString(NetworkUtils.getConnectionType()), new Exception(), ApiResolver.ApiType.AUTHENTICATION_API.getDescription());

                        // After the error dialog, the activity still finishes and LoginActivity
                        // opens with the same extra as on success, so a failed logout also leaves
                        // the user at the login screen.
                        AppUtils.showErrorDialog(getActivity(), 3, getString(R.string.logout_error), "logoutError");

                        Intent openActivityIntent = new Intent(getActivity(), LoginActivity.class);
                        openActivityIntent.putExtra("keylogout", true);
                        getActivity().finish();
                        startActivity(openActivityIntent);
					}
				});
            }
		}
	};
	
	/**
	 * Joins two string resources with a slash, e.g. category "A" and screen "B" give "A/B".
	 */
	private String getGemiusCategory()
	{
		StringBuilder gemiusCategory = new StringBuilder(
				getResources().getString(R.string.gemius_prism_cat_settings)
				).append("/"
				).append(getResources().getString(R.string.settings_application));
		return gemiusCategory.toString();
	}

	/**
	 * Clear cache
	 */
	private void clearCache(Context context)
	{ 
		// Any exception while clearing is only printed, so callers cannot tell whether the cache
		// was removed.
		try
		{
			File dir = context.getCacheDir();
			if (dir != null && dir.isDirectory()) 
			{
				deleteRecursive(dir);
			}
		} 
		catch (Exception e) 
		{ 
			e.printStackTrace();
		}
	}

	/**
	 * Deletes depth-first, children before their parent, and stops at the first child that fails,
	 * leaving the remaining entries in place. The directory itself is also deleted, and a null
	 * argument returns false.
	 */
	private boolean deleteRecursive(File fileOrDirectory) 
	{
		if (fileOrDirectory != null) 
		{
			if (fileOrDirectory.isDirectory()) 
			{
				for (String child : fileOrDirectory.list()) 
				{
					boolean success = deleteRecursive(new File(fileOrDirectory, child));
					if(!success)
						return false;
				}
			}	        
			return fileOrDirectory.delete();
		}
		return false;
	}	
	
	//Get data from activity
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{					
		// Reacts only to request code 4 with RESULT_OK. The returned extra is shown as-is, without
		// the key-to-label mapping used in bindViews.
		if(requestCode == 4 && resultCode == Activity.RESULT_OK)
		{					
			String quality = data.getStringExtra("settings_quality_default");
			videoQualityText.setText(quality);
		}		
	}
}
