/*
 * Holds short code constants and builds a user agent of the form name-version/player/OS
 * release/manufacturer/hardware, with the player name read from the shared StatsManager instance
 * on each call.
 */
package pl.prinodex.device;

import android.os.Build;

import pl.prinodex.report.StatsManager;

public class UserAgent {

	public final static String PLATFORM_CODE = "KAF";
	public final static String BRAND_CODE = "BRN";
	public final static String MEDIA_TYPE = "mt";
	public final static String CATEGORY = "cat";
	public final static String SUFFIX_C = "c";
	public final static String SUFFIX_D = "d";

	public static String buildUserAgent(String appName, String version) {
		return appName + "-" + version + "/" + StatsManager.getInstance().getPlayerName() + "/" + Build.VERSION.RELEASE + "/" + Build.MANUFACTURER + "/" + Build.HARDWARE;
	}

}
