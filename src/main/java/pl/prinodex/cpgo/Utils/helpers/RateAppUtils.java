/*
 * Keeps launch and crash counters and an on/off state in shared preferences to decide when to
 * offer a rating prompt, and opens the app's store page. shouldShowRateDialog is true only when
 * the state is still show, the crash count is zero and the launch count equals LAUNCH_THRESHOLD
 * exactly. Callers increment the counts, reset the launch count or disable the prompt for good.
 */
package pl.prinodex.cpgo.Utils.helpers;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class RateAppUtils
{
    private static final String TAG = "RateAppUtils";
    private static final boolean DEBUG = false;

    /**
     * An exact match, not a minimum: the fourth counted launch qualifies, the fifth does not
     * unless resetLaunchCount has set the count back to 0.
     */
    private static final int LAUNCH_THRESHOLD = 4;

    private static final String KEY_LAUNCH_COUNT = "key_launch_count";
    private static final String KEY_RATE_APP_STATE = "key_rate_app_state";
    private static final String KEY_CRASH_COUNT = "key_crash_count";

    private static final String STATE_SHOW = "state_show";
    private static final String STATE_DISABLED = "state_disabled";

    /**
     * Nothing in this class resets the crash count, so once it is incremented shouldShowRateDialog
     * stays false.
     */
    public static void incrementCrashCount()
    {
        int count = SharedPreferencesUtils.getInt(KEY_CRASH_COUNT, 0);
        count++;
        SharedPreferencesUtils.putInt(KEY_CRASH_COUNT, count);
    }

    public static void incrementLaunchCount()
    {
        int count = SharedPreferencesUtils.getInt(KEY_LAUNCH_COUNT, 0);
        count++;
        SharedPreferencesUtils.putInt(KEY_LAUNCH_COUNT, count);
    }

    public static boolean shouldShowRateDialog()
    {
        int crashCount = SharedPreferencesUtils.getInt(KEY_CRASH_COUNT, 0);
        // A missing state counts as show, so the prompt stays allowed until disableRateApp stores
        // the disabled state.
        String state = SharedPreferencesUtils.getString(KEY_RATE_APP_STATE, STATE_SHOW);
        int count = SharedPreferencesUtils.getInt(KEY_LAUNCH_COUNT, 0);

        return (state.equalsIgnoreCase(STATE_SHOW) && (crashCount == 0) && (count == LAUNCH_THRESHOLD));
    }

    public static void resetLaunchCount()
    {
        SharedPreferencesUtils.putInt(KEY_LAUNCH_COUNT, 0);
    }

    public static void disableRateApp()
    {
        SharedPreferencesUtils.putString(KEY_RATE_APP_STATE, STATE_DISABLED);
    }

    public static void openAppStore(final Context ctx)
    {
        Uri uri = Uri.parse("market://details?id=" + ctx.getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        // The flags open the store as a separate task entry that is not kept in the activity
        // history.
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try
        {
            ctx.startActivity(goToMarket);
        } catch (ActivityNotFoundException e)
        {
            // Without a market handler, the same package id is opened as the store's web page
            // through any ACTION_VIEW handler.
            ctx.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + ctx.getPackageName())));
        }
    }
}
