/*
 * Answers screen and window questions for layout code: orientation, display size from system
 * metrics, window size, the real physical screen size and a tablet flag read from a resource.
 * While an activity runs in multi-window mode on Android N or later, the window methods switch to
 * the current display size; otherwise they return the system metrics.
 */
package pl.prinodex.flexigui.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.util.Log;
import android.view.WindowManager;

public class ScreenUtils {

	/**
	 * @param c context, may be null
	 * @return true if layout mode is landscape
	 */
	public static boolean isLandscape(Context c) {
		if (c == null) {
			return false;
		}
		return c.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	public static int getScreenWidth() {
		return Resources.getSystem().getDisplayMetrics().widthPixels;
	}

	public static int getScreenHeight() {
		return Resources.getSystem().getDisplayMetrics().heightPixels;
	}

	public static int getWindowWidth(Activity activity) {
		int width = getScreenWidth();
		// Below API 24, or with a null activity, the system metrics width is kept, because
		// isInMultiWindowMode exists only from Android N.
		if (activity != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                && activity.isInMultiWindowMode()) {
			final Point deviceDimensions = new Point();
			((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE))
					.getDefaultDisplay().getSize(deviceDimensions);
			width = deviceDimensions.x;
		}
		return width;
	}

    public static int getWindowHeight(Activity activity) {
        int height = getScreenHeight();
        if (activity != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                && activity.isInMultiWindowMode()) {
            final Point deviceDimensions = new Point();
            ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE))
                    .getDefaultDisplay().getSize(deviceDimensions);
            height = deviceDimensions.y;
        }
        return height;
    }

    public static boolean isInMultiWindowMode(Activity activity) {
        if (activity != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return activity.isInMultiWindowMode();
        }
        return false;
    }

	/**
	 * The context is cast to Activity, so any other Context throws ClassCastException, which the
	 * catch below does not handle.
	 */
	public static int[] getRealScreenSize(Context context) {
		int x = 0, y = 0;
		try {
			Point point = new Point();
			// getRealSize, available from API 17, includes system decorations such as the
			// navigation bar; getSize on older versions excludes them.
			if (Build.VERSION.SDK_INT >= 17) {
				((Activity)context).getWindowManager().getDefaultDisplay()
						.getRealSize(point);
			} else {
				((Activity)context).getWindowManager().getDefaultDisplay()
						.getSize(point);
			}
			x = point.x;
			y = point.y;
		} catch (NoSuchMethodError e) {
			Log.i("error", "it can't work");
		}
		return new int[] {x, y};
	}

	public static boolean isTabletDevice(Context context) {
		// The value comes from the isTablet boolean resource, so it follows whichever resource
		// qualifiers match the current configuration.
		return context.getResources().getBoolean(pl.prinodex.flexigui.R.bool.isTablet);
	}

}
