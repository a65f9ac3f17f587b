/*
 * Shows toasts built from the app's custom toast layout. With an activity, the toast is built on
 * that activity's UI thread; without one, it goes through a handler on the main looper using the
 * application context. Both paths build the toast inside the posted runnable, so callers may use
 * them from any thread.
 */
package pl.prinodex.cpgo.GUI.CustomViews;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import pl.prinodex.cpgo.GUI.Activities.MainActivity;
import pl.prinodex.cpgo.General.CpGoProcess;
import pl.prinodex.cpgo.R;

public class ToastHelper
{
	private static final Handler mainHandler = new Handler(Looper.getMainLooper());

	public static void showLong(final String string, final Activity activity)
	{
		show(string, Toast.LENGTH_LONG, activity);
	}

	public static void showShort(final String string, final Activity activity)
	{
		show(string, Toast.LENGTH_SHORT, activity);
	}

	public static void show(final String string, final int length, final Activity activity)
	{
		// A null activity drops the message silently; showPosted is the route that needs no
		// activity.
		if (activity == null)
			return;

		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					Toast toast = new Toast(activity);
					LayoutInflater inflater = activity.getLayoutInflater();
					View layout = inflater.inflate(R.layout.toast, (ViewGroup) activity.findViewById(R.id.toast_layout));
					TextView text = (TextView) layout.findViewById(R.id.toast_text);
					text.setText(string);
					toast.setDuration(length);
					toast.setView(layout);
					toast.show();
				}
				catch (Exception e)
				{
					// If building the custom layout fails for any reason, a plain system toast is
					// shown through MainActivity instead, or nothing when it has no instance.
					if (MainActivity.getInstance() != null)
						Toast.makeText(MainActivity.getInstance(), string, length).show();
				}
			}
		});
	}

	public static void showResource(final int messageResource, final int length)
	{
		// The string is resolved on the calling thread before posting; only the toast itself is
		// built on the main thread.
		String message = CpGoProcess.getStringResource(messageResource);
		showPosted(message, length);
	}

	public static void showPosted(final String string, final int length)
	{
		mainHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					Toast toast = new Toast(CpGoProcess.getAppContext());
					LayoutInflater inflater = LayoutInflater.from(CpGoProcess.getAppContext());
					View layout = inflater.inflate(R.layout.toast, null);
					TextView text = (TextView) layout.findViewById(R.id.toast_text);
					text.setText(string);
					toast.setDuration(length);
					toast.setView(layout);
					toast.show();
				}
				catch (Throwable throwable)
				{
					// Errors here are only printed, and this path has no fallback toast.
					throwable.printStackTrace();
				}
			}
		});
	}
}
