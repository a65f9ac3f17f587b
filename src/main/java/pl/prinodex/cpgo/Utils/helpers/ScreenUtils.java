/*
 * Static helpers that read screen and device metrics and change UI state from anywhere in the app.
 * Most size and orientation queries go through the process-wide application context from
 * CpGoProcess. The display-size, immersive-mode and notch helpers take a context that they cast to
 * Activity. Tablet detection reads a resource boolean once and caches it in a static field, and
 * the grid column count combines that cached flag with the current orientation. Platform
 * differences are handled by branching on Build.VERSION.SDK_INT or by reflection, and reflection
 * failures fall back to logged default values.
 */
package pl.prinodex.cpgo.Utils.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.lang.reflect.Method;

import pl.prinodex.cpgo.Common.AppLog;
import pl.prinodex.cpgo.GUI.Activities.MainActivity;
import pl.prinodex.cpgo.General.CpGoProcess;
import pl.prinodex.cpgo.R;

public class ScreenUtils {

    private static final String TAG = "ScreenUtils";

    /**
     * Pixel height of the current display as held in the app resources; the value follows the
     * current configuration, so it swaps with the width when the device rotates.
     */
    public static int getScreenHeight() {
        DisplayMetrics displayMetrics = CpGoProcess.getAppContext().getResources().getDisplayMetrics();
        return displayMetrics.heightPixels;
    }

    public static int getScreenWidth() {
        DisplayMetrics displayMetrics = CpGoProcess.getAppContext().getResources().getDisplayMetrics();
        return displayMetrics.widthPixels;
    }

    /**
     * Hides the soft keyboard for the window that v is attached to; any failure, such as a null
     * view, is swallowed, so callers never see an exception.
     */
    public static void hideKeyboard(View v) {
        try {
            final InputMethodManager imm = (InputMethodManager) CpGoProcess.getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        } catch (Throwable t) {

        }
    }

    /**
     * The Handler binds to the calling thread's Looper, so this must be called from a thread that
     * has one, normally the UI thread. Posting defers the work until after the current message,
     * when the EditText can be attached and have a window token.
     */
    public static void showKeyboard(final EditText editText) {
        Handler handler = new Handler();
        handler.post(new Runnable() {
            public void run() {

                final InputMethodManager imm = (InputMethodManager) CpGoProcess.getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                // Toggling with SHOW_FORCED flips the keyboard state rather than only opening it,
                // so calling this while the keyboard is already shown can hide it.
                imm.toggleSoftInputFromWindow(editText.getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);

                editText.requestFocus();
            }
        });

    }

    public static int getOrientation() {
        return CpGoProcess.getAppContext().getResources().getConfiguration().orientation;
    }

    public static boolean isLandscape() {
        return  getOrientation() == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static boolean isTablet() {
        return isTabletDevice(CpGoProcess.getAppContext());
    }

    /**
     * Caches the tablet check: it is STATE_UNKNOWN until the first isTabletDevice call, then
     * STATE_PHONE or STATE_TABLET for the life of the process.
     */
    private static int tabletState = -1;

    private static final int STATE_UNKNOWN = -1;
    private static final int STATE_PHONE = 0;
    private static final int STATE_TABLET = 1;


    /**
     * Only the first call reads the resource from the given context. Later calls return the cached
     * state and ignore their argument, so a configuration change after that first call does not
     * change the answer.
     */
    public static boolean isTabletDevice(Context context) {
        boolean tabletUi = false;
        if (tabletState == STATE_UNKNOWN) {
            if (context.getResources().getBoolean(R.bool.device_is_tablet)) {
                tabletState = STATE_TABLET;
            } else {
                tabletState = STATE_PHONE;
            }
        }
        tabletUi = (tabletState == STATE_TABLET);
        return tabletUi;
    }

    /**
     * An extra-large tablet needs both the cached tablet flag and the device_is_tablet_xlarge
     * resource; the xlarge resource is not cached and is read on every call.
     */
    public static boolean isXLargeTablet() {

        boolean tabletUi = isTablet();
        if (!tabletUi) {
            return false;
        }

        return CpGoProcess.getAppContext().getResources().getBoolean(R.bool.device_is_tablet_xlarge);
    }

    /**
     * Get Layout't height
     * @param layoutId int
     * @return int
     *
     */
    public static int getLayoutHeight(int layoutId) {
        // Inflating with a null parent means the root's layout params are ignored, and measuring
        // with UNSPECIFIED lets the view report its natural content size. A fresh view is inflated
        // on every call, and MainActivity.getInstance() must return a live activity.
        View view = MainActivity.getInstance().getLayoutInflater().inflate(layoutId, null);
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        return view.getMeasuredHeight();
    }

    /**
     * Get Layout't width
     * @param layoutId int
     * @return int
     *
     */
    public static int getLayoutWidth(int layoutId) {
        // Uses the same inflate-and-measure steps as getLayoutHeight and returns the measured
        // width instead.
        View view = MainActivity.getInstance().getLayoutInflater().inflate(layoutId, null);
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        return view.getMeasuredWidth();
    }




    /**
     * Multiplies by the system display density and rounds to nearest: 10 dp at density 2.75 is
     * 27.5, which rounds to 28 px.
     */
    public static int dpToPx(int dp) {
        return (int) Math.round((dp * Resources.getSystem().getDisplayMetrics().density));
    }


    /**
     * Float division by the density, then rounding to nearest: 45 px at density 2.0 is 22.5, which
     * Math.round gives as 23 dp.
     */
    public static int pxToDp(int px) {
        return (int) Math.round((px / Resources.getSystem().getDisplayMetrics().density));
    }

    /**
     * Columns by orientation and size class: landscape gives 8 for xlarge tablets, 6 for other
     * tablets and 3 for phones, and portrait gives 5, 4 and 3. The xlarge check must come first
     * because any device that passes isXLargeTablet also passes isTablet.
     */
    public static int getGridColumnCount() {

        if (isLandscape()) {
            // return landscape
            if (isXLargeTablet()) {
                return 8;
            } else if (isTablet()) {
                return 6;
            } else {
                return 3;
            }
        } else {
            if (isXLargeTablet()) {
                return 5;
            } else if (isTablet()) {
                return 4;
            } else {
                return 3;
            }
        }
    }

    /**
     * Returns {width, height} in pixels for the whole physical display, including the area taken
     * by system bars where the API allows it, unlike getScreenWidth and getScreenHeight.
     */
    public static int[] getRealDisplaySize(Activity activity) {

        int widthPixels = 0;
        int heightPixels = 0;
        Display mDisplay = activity.getWindowManager().getDefaultDisplay();

        // API 17 and later expose getRealMetrics directly. API 14 to 16 only have getRawWidth and
        // getRawHeight, reached through reflection, and anything older uses the plain display
        // size.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            //new pleasant way to get real metrics
            DisplayMetrics realMetrics = new DisplayMetrics();
            mDisplay.getRealMetrics(realMetrics);
            widthPixels = realMetrics.widthPixels;
            heightPixels = realMetrics.heightPixels;

        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            //reflection for this weird in-between time
            try {
                Method mGetRawH = Display.class.getMethod("getRawHeight");
                Method mGetRawW = Display.class.getMethod("getRawWidth");
                widthPixels = (Integer) mGetRawW.invoke(mDisplay);
                heightPixels = (Integer) mGetRawH.invoke(mDisplay);
            } catch (Exception e) {
                //this may not be 100% accurate, but it's all we've got
                widthPixels = mDisplay.getWidth();
                heightPixels = mDisplay.getHeight();
                AppLog.info("Display Info", "Couldn't use reflection to get the real display metrics.");
            }
        } else {
            //This should be close, as lower API devices should not have window navigation bars
            widthPixels = mDisplay.getWidth();
            heightPixels = mDisplay.getHeight();
        }
        int[] size = { widthPixels, heightPixels };
        return size;
    }

    /**
     * Music stream volume as a whole percentage, truncated: with a maximum of 15 and a current
     * level of 7, steps is 6.667 and the result 46.67 becomes 46. Returns -1 if the audio service
     * calls throw.
     */
    public static int getVolumePercent()
    {
        try {

            AudioManager audioManager = (AudioManager) CpGoProcess.getInstance().getSystemService(Context.AUDIO_SERVICE);
            int volLevelMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            int volLevelCurrent = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

            float steps = 100.0f / volLevelMax;
            float currentVolume = steps * volLevelCurrent;

            return (int) currentVolume;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * With stop false, this removes the CoordinatorLayout behavior, so the app bar no longer
     * reacts to scrolling; with stop true, it installs a fresh AppBarLayout.Behavior. The view
     * must be a direct child of a CoordinatorLayout, or the cast throws.
     */
    public static void setAppBarScrollBehavior(AppBarLayout mAppBarView, boolean stop) {
        if (!stop) {
            CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) mAppBarView.getLayoutParams();
            layoutParams.setBehavior(null);
            // Setting the params again makes the view request a new layout, so the behavior change
            // takes effect.
            mAppBarView.setLayoutParams(layoutParams);
        } else {
            CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) mAppBarView.getLayoutParams();
            layoutParams.setBehavior(new AppBarLayout.Behavior());
            mAppBarView.setLayoutParams(layoutParams);
        }
    }

    /**
     * Starts from the real display width from getDisplaySize. On API 24 and later, when the
     * activity is in multi-window mode, it replaces that value with the width from
     * Display.getSize.
     */
    public static int getDisplayWidth(Activity activity) {
        int width = ScreenUtils.getDisplaySize(activity)[0];

        if ((activity != null) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)) {

            if (activity.isInMultiWindowMode()) {

                WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
                Display display = wm.getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                width = size.x;
            }
        }

        return width;
    }

    /**
     * Height counterpart of getDisplayWidth, using index 1 of getDisplaySize and Point.y.
     */
    public static int getDisplayHeight(Activity activity) {


        int height = ScreenUtils.getDisplaySize(activity)[1];

        if ((activity != null) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)) {

            if (activity.isInMultiWindowMode()) {
                WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
                Display display = wm.getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                height = size.y;
            }
        }

        return height;
    }

    /**
     * The context must be an Activity; any other context fails the cast, and that exception is not
     * caught here.
     */
    public static int[] getDisplaySize(Context context) {
        int[] retSize = new int[2];

        Point size = new Point();

        int height = 0;
        int width = 0;

        //we need to act diffrent depending on the OS verson, bloody google made a change in a method that we are using
        // this may be somehow related to the multidisplay support in api 17 ....
        try {
            // getRealSize on API 17 and later gives the full display including system bars, while
            // getSize on older versions gives the app-usable area. If either method is missing at
            // runtime, the NoSuchMethodError is logged and {0, 0} is returned.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                ((Activity) context).getWindowManager().getDefaultDisplay().getRealSize(size);
            } else {
                //older OS version support
                ((Activity) context).getWindowManager().getDefaultDisplay().getSize((size));
            }

            width = size.x;
            height = size.y;
        } catch (NoSuchMethodError e) {
            Log.i("error", "it can't work");
        }


        retSize[0] = width;
        retSize[1] = height;
        return retSize;
    }


    /**
     * The context must be an Activity. IMMERSIVE hides both bars until the user swipes from an
     * edge, and the LAYOUT flags keep content laid out behind the bars so it does not jump when
     * they reappear.
     */
    public static void enterImmersiveMode(Context context) {
        // Hide the status and navigation bars while keeping the layout stable
        int newUiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;

        ((Activity) context).getWindow().getDecorView().setSystemUiVisibility(newUiOptions);
    }


    /**
     * Clears the hide flags but keeps the same LAYOUT flags as enterImmersiveMode, so the bars
     * come back over the content without it being resized or moved.
     */
    public static void showSystemUi(Context context) {

        int uiOptions= View.SYSTEM_UI_FLAG_VISIBLE|View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN|View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION  |View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        ((Activity) context).getWindow().getDecorView().setSystemUiVisibility(uiOptions);


    }

    /**
     * 获取刘海尺寸：width、height
     * int[0]值为刘海宽度 int[1]值为刘海高度
     */
    public static int[] getNotchSize(Context context) {
        // Defaults to {0, 0}, which is also the answer on any other manufacturer.
        int[] ret = new int[]{0, 0};
            if (!Build.MANUFACTURER.equalsIgnoreCase("HUAWEI")) {
                return ret;
            }
            try {
                try {
                    // The vendor utility class is loaded by name and its static getNotchSize is
                    // invoked through reflection; invoke ignores the receiver it is passed when
                    // the method is static.
                    ClassLoader cl = context.getClassLoader();
                    Class HwNotchSizeUtil = cl.loadClass("com.huawei.android.util.HwNotchSizeUtil");
                    Method get = HwNotchSizeUtil.getMethod("getNotchSize");
                    return (int[]) get.invoke(HwNotchSizeUtil);
                } catch (ClassNotFoundException e){
                    AppLog.info(TAG,"getNotchSize ClassNotFoundException");
                } catch (NoSuchMethodException e) {
                    AppLog.info(TAG,"getNotchSize NoSuchMethodException");
                } catch (Exception e) {
                    AppLog.info(TAG,"getNotchSize Exception");
                }
            } catch (Throwable t) {
            }
                // Reached when any lookup or invocation step fails, including Errors caught by the
                // outer Throwable handler.
                return ret;
    }


}
