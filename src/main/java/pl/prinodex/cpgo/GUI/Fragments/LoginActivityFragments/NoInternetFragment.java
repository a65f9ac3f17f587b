/*
 * Screen shown when login has no network. It offers a refresh that retries after a short delay,
 * and, if stored credentials can be restored, an offline path. Both paths report to LoginActivity
 * through onFragmentEvent, and only while the activity is alive and the fragment is attached. The
 * offline path instead starts kid mode directly when that mode is enabled.
 */
package pl.prinodex.cpgo.GUI.Fragments.LoginActivityFragments;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import pl.prinodex.cpgo.Common.AppLog;
import pl.prinodex.cpgo.GUI.Activities.LoginActivity;
import pl.prinodex.cpgo.GUI.CustomViews.LoadingWheel;
import pl.prinodex.cpgo.General.CpGoProcess;
import pl.prinodex.cpgo.R;
import pl.prinodex.cpgo.Session.Management.AuthManager;

public class NoInternetFragment extends Fragment
{
	private final String logTag = this.getClass().getSimpleName();

	// Views.
	private TextView messageText;
	private Button refreshButton;
	private Button offlineButton;
	private LoadingWheel refreshLoadingWheel;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		AppLog.debug(logTag, "onCreateView");
		
		// Load layout.
		View contentView = inflater.inflate(R.layout.fragment_no_internet, container, false);

		// Bind views.
		bindViews(contentView);

		return contentView;
	}

	private void bindViews(View contentView)
	{
		// Check content view.
		if (contentView == null)
		{
			// A null view leaves every view field null, so the click listeners must not run in
			// that case.
			return;
		}

		// Set views.
		refreshButton = (Button) contentView.findViewById(R.id.no_internet_refresh_button);
		refreshButton.setOnClickListener(refreshClickListener);
		offlineButton = (Button) contentView.findViewById(R.id.no_internet_offline_button);
		refreshLoadingWheel = (LoadingWheel) contentView.findViewById(R.id.fake_internet_refresh_loading_wheel);
		messageText = (TextView) contentView.findViewById(R.id.no_internet_message_text_view);

		// Check if user can pass offline.
		if (!this.checkOfflineAccess())
		{
			// Without restorable credentials the offline option is removed and the subtitle
			// changes to the not-logged-in text.
			offlineButton.setVisibility(View.GONE);
			messageText.setText(getResources().getText(R.string.no_internet_screen_not_logged_subtitle));
		}
		else
		{
			offlineButton.setOnClickListener(offlineClickListener);
		}
	}

	/**
	 * Check if user has offline mode access.
	 */
	private boolean checkOfflineAccess()
	{
		// The access check calls AuthManager.restoreCredentials, and its boolean result decides
		// whether offline use is allowed.
		boolean offlineAccessAllowed = AuthManager.restoreCredentials();
		
		AppLog.debug(logTag, "checkUserAccessForOfflineMode: " + offlineAccessAllowed);
		return offlineAccessAllowed;
	}

	// ***************************************
	// LISTENERS
	// ***************************************

	private View.OnClickListener refreshClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// The wheel is shown immediately and hidden after the 2000 ms delay below, whether or
			// not the activity is still alive.
			refreshLoadingWheel.setVisibility(View.VISIBLE);

			// A Handler created here posts to the current thread's looper; the retry event fires
			// only after the delay.
			new Handler().postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					FragmentActivity activity = NoInternetFragment.this.getActivity();
					refreshLoadingWheel.setVisibility(View.INVISIBLE);

					// If activity is still active then handle refresh action.
					if ((activity != null) && (!activity.isFinishing()) && (isAdded()))
					{
						((LoginActivity) activity).onFragmentEvent(15, 31, null);
					}
				}
			}, 2000);
		}
	};

	private View.OnClickListener offlineClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			FragmentActivity activity = NoInternetFragment.this.getActivity();
			
			// Kid mode takes priority and is started without the liveness checks used on the other
			// branch.
			if(CpGoProcess.getInstance().isKidModeEnabled()) {
				CpGoProcess.getInstance().startKidMode(NoInternetFragment.this.getActivity(), true);
				
			}else{
			
	            // If activity is still active then handle offline action.
	            if ((activity != null) && (!activity.isFinishing()) && (isAdded()))
	            {
	                ((LoginActivity) activity).onFragmentEvent(15, 30, null);
	            }
			}
		}
	};

}
