/*
 * Hosts a PIN change screen built around a PinChangeView, switching between that view and a
 * loading view. When the view reports an entered PIN, the fragment shows loading and asks
 * AuthManager to set the second value it received. pinChangeCallback then clears loading and shows
 * a dialog with the first value on success, or an error message on failure. Errors reported by the
 * view either show a dialog or, for the JSON-RPC code, log out through pinLogoutCallback.
 * isLoading and pinView are fields, so they carry over when the layout is re-created.
 */
package pl.prinodex.cpgo.GUI.Fragments.KidMode;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import pl.prinodex.cpgo.GUI.Activities.LoginActivity;
import pl.prinodex.cpgo.GUI.Activities.MainActivity;
import pl.prinodex.cpgo.GUI.Components.PinChange.PinChangeView;
import pl.prinodex.cpgo.GUI.Contracts.BackHandler;
import pl.prinodex.cpgo.R;
import pl.prinodex.cpgo.Session.Management.AuthClient;
import pl.prinodex.cpgo.Session.Management.AuthManager;
import pl.prinodex.cpgo.Utils.AppUtils;
import pl.prinodex.cpgo.Utils.helpers.ScreenUtils;

/**
 * Fragment wyświetlający panel do zmiany PIN-u
 */
public class PinChangeFragment extends Fragment implements BackHandler
{
	private static final String PIN_TAG = "ChangePINDialog";
	
	/**
	 * Kept so that onCreateView and onConfigurationChanged restore the loading or PIN view after
	 * rebuilding the layout.
	 */
	private boolean isLoading = false;
	
	private FrameLayout pinContainer;
	private PinChangeView pinView;
	private View loadingView;	
	/**
	 * Holds the first value from onPinEntered until the success dialog shows it.
	 */
	private String pendingPin = null;
	
	
	public PinChangeFragment()
	{
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.fragment_container, container, false);
		View layout = inflater.inflate(R.layout.fragment_pin, null);	
		pinContainer = (FrameLayout)layout.findViewById(R.id.pin_container);
		loadingView = layout.findViewById(R.id.pin_loading);				
		//Create pin view
		if(pinView == null)
			pinView = PinChangeView.create(getActivity(), 1);
		else		
			pinView.setActivity(getActivity());		
		// initialize runs before the view is added, while reset and the listener are applied after
		// it is in the container.
		pinView.initialize();	
		pinContainer.addView(pinView.getView());
		((ViewGroup)rootView).addView(layout);
		pinView.reset();		
		pinView.setListener(pinListener);		
		//Set loading state
		setLoading(isLoading);
		return rootView;
	}
	
	@Override
	public boolean handleBackPress()
	{
		// Tablets never consume the back press; on phones the PIN view decides, called with false.
		if (!ScreenUtils.isTablet() && pinView != null)
			return pinView.handleBack(false);
		else
			return false;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Rebuilds the layout inside the existing root and reattaches the same pinView, so entered
		// state is cleared by reset while the loading flag survives.
		LayoutInflater vi = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		View layout = vi.inflate(R.layout.fragment_pin, null);
		pinContainer = (FrameLayout)layout.findViewById(R.id.pin_container);
		loadingView = layout.findViewById(R.id.pin_loading);
		
		// Usuwa wszystkie wyświetlone widoki i ustawia nowy layout
		((ViewGroup) getView()).removeAllViews();
		pinView.initialize();	
		pinContainer.addView(pinView.getView());
		((ViewGroup) getView()).addView(layout);
		pinView.reset();		
		
		//Set loading state
		setLoading(isLoading);
	}
	
	private PinChangeView.PinChangeListener pinListener = new PinChangeView.PinChangeListener()
	{		
		@Override
		public void onPinEntered(final String pin, Object secondPin) 
		{
			pendingPin = pin;
			// The second value must be a String or null, or this cast throws.
			final String newPinS = (String)secondPin;
			// Runs on UI
			if(getActivity() != null)
			{
				getActivity().runOnUiThread(new Runnable()
				{
					@Override
					public void run() {
						setLoading(true);
					}			
				});
			}
			// setPin is called on the current thread right away, while showing the loading view is
			// posted to the UI thread.
			AuthManager.getInstance().setPin(newPinS, pinChangeCallback);
		}
		
		@Override
		public void onPinError(String errorMessage, Object errorCode)
		{										
			// An Integer code equal to CODE_UNKNOWN_ERROR shows a dialog, and CODE_JSONRPC2_ERROR
			// logs out. Other Integer codes and non-Integer codes do nothing.
			if(errorCode != null && errorCode instanceof Integer)
			{
				if(errorCode == AuthClient.CODE_UNKNOWN_ERROR)
					AppUtils.showErrorDialog(getActivity(), 3, errorMessage, "TAG");
				else if(errorCode == AuthClient.CODE_JSONRPC2_ERROR)
					AuthManager.getInstance().logout(pinLogoutCallback);
			}
			
			// A message with no code at all is shown in a dialog tagged with this class name.
			if(errorMessage != null && errorCode == null)
				AppUtils.showErrorDialog(getActivity(), 3, errorMessage,  getClass().getName());
		}
		
		@Override
		public void onCancel()
		{
			// Cancelling opens the help dialog on the main activity instance.
			HelpDialogFragment.showHelpDialog(MainActivity.getInstance());
		}
	};
	
	private void setLoading(boolean isLoading)
	{
		// Exactly one of the PIN container and the loading view is visible after this call.
		this.isLoading = isLoading;
		if(isLoading)
		{
			pinContainer.setVisibility(View.GONE);
			loadingView.setVisibility(View.VISIBLE);
		}
		else
		{
			pinContainer.setVisibility(View.VISIBLE);
			loadingView.setVisibility(View.GONE);
		}
	}
	
	//Callbacks
	private AuthManager.AuthCallback pinChangeCallback = new AuthManager.AuthCallback()
	{		
		@Override
		public void onSuccess()
		{
			if(getActivity() != null)
			{
				getActivity().runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						setLoading(false);
						// On success the first entered value is passed to the dialog under
						// PIN_TAG.
						AppUtils.showErrorDialog(getActivity(), 1, pendingPin,  PIN_TAG);
					}				
				});
			}				
		}
		
		@Override
		public void onError(int errorCode, Object error) 
		{
			if(getActivity() != null)
			{
				getActivity().runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						setLoading(false);
						AppUtils.showErrorDialog(getActivity(), 3, 
								getString(R.string.login_new_device_pin_error), PIN_TAG);
					}				
				});
			}		
		}
	};

	/**
	 * Success and failure both open LoginActivity with the logout extra and finish the current
	 * activity, so a failed logout still leads to the login screen.
	 */
	private AuthManager.AuthCallback pinLogoutCallback = new AuthManager.AuthCallback()
	{		
		@Override
		public void onSuccess()
		{
			if(getActivity() != null)
			{
				getActivity().runOnUiThread(new Runnable()
				{				
					@Override
					public void run()
					{
						Intent intent = new Intent(getActivity(), LoginActivity.class);
						intent.putExtra("keylogout", true);
						PinChangeFragment.this.startActivity(intent);
						getActivity().finish();
					}
				});
			}
		}
		
		@Override
		public void onError(int errorCode, Object error) 
		{
			if(getActivity() != null)
			{
				getActivity().runOnUiThread(new Runnable()
				{				
					@Override
					public void run()
					{
						Intent intent = new Intent(getActivity(), LoginActivity.class);
						intent.putExtra("keylogout", true);
						PinChangeFragment.this.startActivity(intent);
						getActivity().finish();
					}
				});
			}
		}
	};	
}
