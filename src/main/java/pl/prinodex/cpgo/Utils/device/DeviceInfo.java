/*
 * Collects hardware, memory and screen facts about the running device once, into static fields,
 * and scores the device for DeviceRating. The first call to init fills everything and keeps that
 * object as the instance. Later calls return it without reading anything again. The static getters
 * return the stored values, except free RAM and the heap figures, which are read anew on each
 * call. Getters used before init return null, 0 or false.
 */
package pl.prinodex.cpgo.Utils.device;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.os.Debug;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.io.IOException;
import java.io.RandomAccessFile;

import pl.prinodex.cpgo.Utils.AppUtils;

/**
 * Singleton which returns information about the device being used at the time.
 */
public class DeviceInfo {

    /**
     * Set by the first init call; isInitialized checks it.
     */
    private static DeviceInfo instance;

    private static final boolean DEBUG = false;
    private static final String TAG = "Device Rating";

    private static String manufacturer;
    private static String model;
    private static String abi;
    private static float clockGhz;
    private static int cores;
    private static long freeRam;
    private static float totalRam;
    private static float rate;
    private static int tier;
    private static boolean highEnd;
    private static Context context;
    private static long maxMemory;
    private static long totalMemory;
    private static long freeMemory;
    private static long nativeHeap;
    private static String screenInfo;
    private static String densityInfo;
    private static boolean tablet;
    private static String screenLayout;
    private static String smallestWidth;
    private static String fingerprint;


    /**
     * An instance method that fills shared static state; the context passed to any later call is
     * ignored.
     */
    public DeviceInfo init(Context context) {
        if (instance == null) {
            instance = this;
            manufacturer = Build.MANUFACTURER;
            model = Build.MODEL;
            fingerprint = Build.FINGERPRINT;
            abi = Build.CPU_ABI;
            clockGhz = readClockSpeed();
            cores = Runtime.getRuntime().availableProcessors();
            // context must be stored before readAvailableRam, buildScreenInfo and
            // buildDensityInfo, which read it.
            this.context = context;
            freeRam = readAvailableRam(this.context);

            totalRam = readTotalRam();
            // score combining clock speed, core count and total RAM; DeviceRating reads it for the
            // tier and support below
            rate = (float) (((clockGhz * ("armeabi-v7a".equals(abi)?1.1:1) * ((Math.log(cores) / Math.log(4)) + 1)
                    + (1000 * Math.log10((totalRam/500) + 1) - 500)) / 2500));
            // DeviceRating is first loaded here and copies getRate() and getDeviceName() into its
            // own fields, so rate, manufacturer and model must be set before this line. Worked
            // rate for 4 cores at clock 2.0, a non-v7a ABI and 49500 MB total: 2.0 × 1 × (log4 4 +
            // 1) = 4, plus 1000 × log10(100) − 500 = 1500. That gives 1504 / 2500 ≈ 0.60, which is
            // tier 2. With totalRam 0 the RAM term is −500 and the rate is about −0.2, which is
            // tier 1.
            tier = DeviceRating.getTier();
            highEnd = DeviceRating.isSupported();

            // heap
            maxMemory = Runtime.getRuntime().maxMemory() / 1024 / 1024;

            screenInfo = buildScreenInfo();
            densityInfo = buildDensityInfo();
            screenLayout = buildScreenLayout(this.context);
            // The tablet flag comes from the layout string, so buildScreenLayout must run first.
            tablet = "large".equals(screenLayout) || "xlarge".equals(screenLayout);
            smallestWidth = buildSmallestWidth(this.context);
        }
        return instance;
    }

    /**
     * tablet is true for a large or xlarge screen layout.
     */
    public static String describe() {
        // Before init, every field is null, 0 or false, and concatenation prints them as "null",
        // "0" and "false".
        return    manufacturer + " " + model
                + ", fingerprint: " + fingerprint
                + ", cpu: " + abi + ", cores: " + cores
                + ", clock: " + clockGhz
                + ", free ram: " + freeRam
                + ", total ram: " + totalRam
                + ", rate: " + rate
                + ", " + screenInfo
        + ", " + densityInfo
        + ", Screen size: " + screenLayout
        + ", " + smallestWidth
        + ", Tablet: " + tablet;
    }


    public static boolean isInitialized() {
        return instance != null;
    }

    public static String getManufacturer() {
        return manufacturer;
    }

    public static String getModel() {
        return model;
    }

    /**
     * This is also the key DeviceRating uses for RatingTable lookups.
     */
    public static String getDeviceName() {
        return manufacturer + " " + model;
    }

    public static String getAbi() {
        return abi;
    }

    public static int getCores() {
        return cores;
    }

    public static float getClockSpeed() {
        return clockGhz;
    }

    /**
     * Queries available memory again on each call, using the context saved by init; before init
     * that context is null.
     */
    public static long getFreeRam() {
        freeRam = readAvailableRam(context);
        return freeRam;
    }

    public static float getTotalRam() {
        return totalRam;
    }

    public static float getRate() {
        return rate;
    }

    public static int getTier() {
        return tier;
    }

    public static boolean isHighEnd() {
        return highEnd;
    }

    public static long getMaxMemory() { return maxMemory; }

    /**
     * Heap figures are in MiB, truncated by integer division. The maximum is fixed at init, while
     * total and free are read anew on each call.
     */
    public static long getTotalMemory() {
        totalMemory = Runtime.getRuntime().totalMemory() / 1024 / 1024;
        return totalMemory;
    }

    public static long getFreeMemory() {
        freeMemory = Runtime.getRuntime().freeMemory() / 1024 / 1024;
        return freeMemory;
    }

    public static long getNativeHeap() {
        // Converts the allocated native heap bytes to MiB on each call.
        nativeHeap = Debug.getNativeHeapAllocatedSize() / 1024 / 1024;
        return nativeHeap;
    }

    public static String getScreenInfo() {
        return screenInfo;
    }

    public static String getDensityInfo() {
        return densityInfo;
    }

    public static boolean isTablet() {
        return tablet;
    }

    public static String getScreenLayout() {
        return screenLayout;
    }

    public static String getSmallestWidth() {
        return smallestWidth;
    }

    @SuppressLint("NewApi")
    private static String buildSmallestWidth(Context context) {
        String sw;
        // smallestScreenWidthDp exists from API 13; older devices get a fixed explanatory string
        // instead of a number.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2){
            int smallestWidth = context.getResources().getConfiguration().smallestScreenWidthDp;
            sw = "sw" + smallestWidth + "dp";
        } else {
            sw = "swdp: minSdk >= 13";
        }
        return sw;
    }

    private static String buildScreenLayout(Context context) {
        int screenLayout = context.getResources().getConfiguration().screenLayout ;
         // Only the size bits of screenLayout are compared; any other size value maps to
         // "undefined".
         switch (screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK){
             case Configuration.SCREENLAYOUT_SIZE_SMALL:
                 return  "small";

             case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                 return  "normal";
             case Configuration.SCREENLAYOUT_SIZE_LARGE:
                  return  "large";

             case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                 return  "xlarge";

             default: return  "undefined";
         }

    }

    @SuppressLint("NewApi")
    private static String buildScreenInfo() {
        // Reads the static context, so this works only after init has stored it.
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        int screenWidth;
        int screenHeight;
        // getSize() requires API Level 13
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
        {
            Point size = new Point();
            display.getSize(size);
            screenWidth = size.x;
            screenHeight = size.y;
        }
        else
        {
            // Fallback before API 13, using the older Display getters.
            screenWidth = display.getWidth();
            screenHeight = display.getHeight();
        }
        return "Screen width: " + screenWidth + " Screen height: " + screenHeight;
    }

    private static String buildDensityInfo() {

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // density is the scale factor over 160 dpi, so dpi = density × 160. For example, 2.625
        // falls in the xhdpi branch and prints 420.0 dpi. At 4.0 and above, the factor itself is
        // printed.
        float density = metrics.density;
         if (density >= 4.0) {
             return "Density: xxxhdpi, " + density;
         }
        if (density >= 3.0) {
            return "Density: xxhdpi, " +density*160 + " dpi";
        }
        if (density >= 2.0) {
            return "Density: xhdpi, " +density*160 + " dpi";
        }
        if (density >= 1.5) {
            return "Density: hdpi, " +density*160 + " dpi";
        }
        if (density >= 1.0) {
            return "Density: mdpi, " + density*160 + " dpi";
        }
        return "Density: ldpi " + density*160 + " dpi";
    }

    private static float readTotalRam()
    {
        float result = 0;
        try {
            RandomAccessFile reader = new RandomAccessFile("/proc/meminfo", "r");
            String load = reader.readLine();
            reader.close();
            // The first line of /proc/meminfo is the MemTotal line in kB. Stripping every
            // non-digit leaves the number, and dividing by 1024 gives MB. An IOException leaves 0.
            result = Float.parseFloat(load.replaceAll("[^\\d]", ""))/1024;
        } catch(IOException ex) {
            ex.printStackTrace();
        }
        return result;
    }

    private static long readAvailableRam(Context context) {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);
        // Available memory in bytes divided by 2^20, which gives MiB, truncated.
        return mi.availMem / 0x100000L;
    }

    private static float readClockSpeed() {
        float speed = 0;
        try {
            speed = Float.parseFloat(AppUtils.getMaxCpuFreq());
        } catch (Throwable e) {
            // clock speed unavailable, keep 0
        }
        // The parsed maximum frequency divided by 1000. A read or parse failure leaves 0, which
        // drops only the clock term from rate.
        return speed/1000;
    }
}
