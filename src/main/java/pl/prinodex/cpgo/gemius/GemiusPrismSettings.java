/*
 * Stores and reads the analytics module's persistent state in one private SharedPreferences file.
 * That state is a one-time first-run flag, an enabled switch that defaults to on, the last URL and
 * ID, and a storage-days count that defaults to 7. It also reports device facts (app version, OS
 * release, and manufacturer and hardware with whitespace removed) and whether a network connection
 * is up. Each accessor opens the preferences anew from the stored Context. Writes use apply on API
 * 9 and later and commit below it.
 */
package pl.prinodex.cpgo.gemius;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import pl.prinodex.cpgo.Common.AppLog;

public class GemiusPrismSettings
{
	private Context context;
	private String tag = "GemiusPrismUtils";
	private String prefsName = "GemiusPrismIplaPreferences";
	private final String firstRunKey = "gemius_prism_first_run";
	private final String enabledKey = "gemius_prism_enabled_state";
	private final String lastUrlKey = "gemius_prism_last_url";
	private final String lastIdKey = "gemius_prism_last_id";
	private final String lastStorageDaysKey = "gemius_prism_last_storage_days";
	private final int defaultStorageDays = 7;
	private boolean debugEnabled;

	public GemiusPrismSettings( Context context )
	{
		this.context = context;

		// Debug logging follows the manager's static flag as it was at construction; later changes
		// to that flag do not reach this instance.
		debugEnabled = GemiusPrismManager.debugMode;
	}

	/**
	 * Returns an empty string when the package lookup throws; the failure is logged only in debug
	 * mode.
	 */
	public String getAppVersion()
	{
		String version = "";

		try
		{
			PackageInfo pInfo = context.getPackageManager().getPackageInfo( context.getPackageName(), 0 );
			version = pInfo.versionName;
		}
		catch( Exception e )
		{
			if( debugEnabled )
				AppLog.info( tag, "Exception during getting app version for client extra" );
		}

		return version;
	}

	public String getOsVersion()
	{
		return Build.VERSION.RELEASE;
	}

	public String getManufacturer()
	{
		return Build.MANUFACTURER.replaceAll( "\\s", "" );
	}

	public String getHardware()
	{
		// Below API 8 a fixed text is used because Build.HARDWARE does not exist there; either
		// result has all whitespace removed.
		String hardware = Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO ? Build.HARDWARE : "hardware_unknown_android_api_7";

		return hardware.replaceAll( "\\s", "" );
	}

	// Returns true only once; the flag is cleared on the first call.
	public boolean isFirstRun()
	{
		boolean firstRun = false;
		SharedPreferences preferences = context.getSharedPreferences( prefsName, Context.MODE_PRIVATE );
		firstRun = preferences.getBoolean( firstRunKey, true );

		// The write happens only while the stored flag is still true, so every later call reads
		// false and skips it. apply is asynchronous and exists from API 9, so older devices fall
		// back to the blocking commit.
		if( firstRun )
		{
			Editor edit = preferences.edit();
			edit.putBoolean( firstRunKey, false );

			if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD )
			{
				edit.apply();
			}
			else
			{
				edit.commit();
			}
		}

		return firstRun;
	}

	public boolean isEnabled()
	{
		boolean isEnabled = true;
		SharedPreferences preferences = context.getSharedPreferences( prefsName, Context.MODE_PRIVATE );
		isEnabled = preferences.getBoolean( enabledKey, true );

		return isEnabled;
	}

	/**
	 * Any throwable, such as a missing service or a denied network-state permission, counts as
	 * offline, as does having no active network.
	 */
	public synchronized boolean isOffline()
	{
		try
		{
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService( Context.CONNECTIVITY_SERVICE );
			NetworkInfo ni = cm.getActiveNetworkInfo();

			return ni == null || !ni.isConnected();
		}
		catch( Throwable ignored )
		{
			return true;
		}
	}

	public void setEnabled( boolean isEnabled )
	{
		SharedPreferences preferences = context.getSharedPreferences( prefsName, Context.MODE_PRIVATE );
		Editor edit = preferences.edit();
		edit.putBoolean( enabledKey, isEnabled );

		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD )
		{
			edit.apply();
		}
		else
		{
			edit.commit();
		}
	}

	public void setLastUrl( String lastUrl )
	{
		SharedPreferences preferences = context.getSharedPreferences( prefsName, Context.MODE_PRIVATE );
		Editor edit = preferences.edit();
		edit.putString( lastUrlKey, lastUrl );

		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD )
		{
			edit.apply();
		}
		else
		{
			edit.commit();
		}
	}

	public String getLastUrl()
	{
		SharedPreferences preferences = context.getSharedPreferences( prefsName, Context.MODE_PRIVATE );

		return preferences.getString( lastUrlKey, null );
	}

	public void setLastId( String lastId )
	{
		SharedPreferences preferences = context.getSharedPreferences( prefsName, Context.MODE_PRIVATE );
		Editor edit = preferences.edit();
		edit.putString( lastIdKey, lastId );

		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD )
		{
			edit.apply();
		}
		else
		{
			edit.commit();
		}
	}

	public String getLastId()
	{
		SharedPreferences preferences = context.getSharedPreferences( prefsName, Context.MODE_PRIVATE );

		return preferences.getString( lastIdKey, null );
	}

	public void setLastStorageDays( int lastStorageDays )
	{
		SharedPreferences preferences = context.getSharedPreferences( prefsName, Context.MODE_PRIVATE );
		Editor edit = preferences.edit();
		edit.putInt( lastStorageDaysKey, lastStorageDays );

		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD )
		{
			edit.apply();
		}
		else
		{
			edit.commit();
		}
	}

	/**
	 * Returns 7 until setLastStorageDays has stored a value.
	 */
	public int getLastStorageDays()
	{
		SharedPreferences preferences = context.getSharedPreferences( prefsName, Context.MODE_PRIVATE );

		return preferences.getInt( lastStorageDaysKey, defaultStorageDays );
	}

	// Finds the first path segment that is directly repeated and drops all of its other occurrences.
	public String normalizeUrl( String url )
	{
		if( url == null )
			return null;

		String normalizedUrl = "";
		// String.split drops trailing empty segments, so a trailing slash is lost when a duplicate
		// is found. When no duplicate is found, the input is returned unchanged.
		String[] urlParts = url.split( "/" );

		int duplicateIndex = -1;
		int index = 0;

		while( index < urlParts.length )
		{
			if( index < 1 || duplicateIndex != -1 )
			{
				// first part or duplicate already found
			}
			else if( urlParts[index].equals( urlParts[index - 1] ) )
			{
				// Only the first adjacent equal pair counts: once duplicateIndex is set, the
				// remaining passes skip the comparison. For example, "a/b/b/c/b" splits into five
				// parts and sets duplicateIndex to 1.
				duplicateIndex = index - 1;
			}

			++index;
		}

		if( duplicateIndex == -1 )
			return url;

		index = 0;

		while( index < urlParts.length )
		{
			if( index == 0 )
			{
				normalizedUrl = urlParts[index];
			}
			else
			{
				// The first segment and the segment at duplicateIndex are always kept, and every
				// other copy of that segment is dropped. Tracing "a/b/b/c/b": parts 2 and 4 equal
				// "b" and are dropped, giving "a/b/c". Likewise "x/x/y" gives "x/y".
				if( index != duplicateIndex && urlParts[index].equals( urlParts[duplicateIndex] ) )
				{
					//duplication, continue
				}
				else
				{
					normalizedUrl += "/" + urlParts[index];
				}
			}

			++index;
		}

		return normalizedUrl;
	}
}
