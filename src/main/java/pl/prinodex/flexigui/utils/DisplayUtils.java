/*
 * Converts between density-independent and physical pixels using the system display density, reads
 * the status bar height, and computes a clamped offset from child and parent widths.
 */
package pl.prinodex.flexigui.utils;

import android.content.res.Resources;

public class DisplayUtils {

	public static int dpToPx(int dp) {
		// The cast truncates toward zero: 10 dp at density 1.5 gives 15 px, while 3 dp gives 4 px
		// because 4.5 is cut down.
		return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
	}

	public static int pxToDp(int px) {
		return (int) (px / Resources.getSystem().getDisplayMetrics().density);
	}

    public static int getStatusBarHeight() {
        int result = 0;
        // A missing status_bar_height resource yields id 0, so the method then returns 0.
        int resourceId = Resources.getSystem().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = Resources.getSystem().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    // childWidth reduced by parentWidth, clamped to [0, maxChildWidth - 2 * parentWidth]
    public static int calculateOffset(int childWidth, int parentWidth, int maxChildWidth) {
        // With parentWidth 100 and maxChildWidth 500, childWidth 50 returns 0, 250 returns 150,
        // and 450 exceeds 400 and returns 300.
        if (childWidth < parentWidth) {
            return 0;
        } else if (childWidth > maxChildWidth - parentWidth) {
            return maxChildWidth - parentWidth * 2;
        } else {
            return childWidth - parentWidth;
        }
    }
}
