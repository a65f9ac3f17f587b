/*
 * Takes a one-time snapshot of device hardware and display traits into static fields and derives a
 * performance score from them. initialize must run first with a Context: the first call fills the
 * captured fields, and every later call changes nothing. Until then the static getters return
 * null, zero or false. getFreeRam and the three heap getters measure again on each call instead of
 * returning the snapshot. The quality level and playable flag come from DeviceRating, where a
 * FeatureFlags entry for the device can take precedence.
 */
package pl.prinodex.devicerating;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.os.Debug;
import android.view.Display;
import android.view.WindowManager;

import java.io.IOException;
import java.io.RandomAccessFile;

import pl.prinodex.commonutils.SystemInfo;

public class DeviceInfo {
  /**
   * Set to the first object whose initialize runs; a non-null value means the static fields are
   * filled.
   */
  private static DeviceInfo instance = null;

  private static final String TAG = "Device Rating";
  private static String manufacturer;
  private static String model;
  private static String cpuAbi;
  private static float clockSpeed;
  private static int cores;
  private static long freeRam;
  private static float totalRam;
  private static float rate;
  private static int quality;
  private static boolean playable;
  private static Context context;
  private static long maxMemory;
  private static long totalMemory;
  private static long freeMemory;
  private static long nativeHeap;
  private static String screenInfo;
  private static String densityInfo;
  private static boolean tablet;
  private static String screenSize;
  private static String swDp;
  private static String fingerprint;

  /**
   * Only the first call gathers data; later calls, even with another Context, return the first
   * object. The score adds clockSpeed ×1.1 for armeabi-v7a (else ×1) × (log4(cores)+1) to
   * 1000·log10(totalRam/500+1) − 500, then divides by 2500: clock 2.0, 4 cores, another ABI and
   * 3500 total RAM give (4.0 + 403.1) / 2500 ≈ 0.163.
   */
  public DeviceInfo initialize(Context context) {
    if (instance == null) {
      instance = this;
      manufacturer = Build.MANUFACTURER;
      model = Build.MODEL;
      fingerprint = Build.FINGERPRINT;
      cpuAbi = Build.CPU_ABI;
      clockSpeed = readClockSpeed();
      cores = Runtime.getRuntime().availableProcessors();
      // Sets the static context, which must happen before the calls below, because they read it to
      // reach system services and resources.
      this.context = context;
      freeRam = readFreeRam(this.context);
      totalRam = readTotalMemory();
      quality = DeviceRating.getQualityLevel();
      playable = DeviceRating.isHighRating();
      maxMemory = (Runtime.getRuntime().maxMemory() / 1024) / 1024;
      screenInfo = getScreenResolution();
      densityInfo = getDensityBucket();
      screenSize = getScreenLayout(this.context);
      // Only the large and xlarge layout buckets count as a tablet.
      tablet = "large".equals(screenSize) || "xlarge".equals(screenSize);
      swDp = formatSwDp(this.context);
      // Score built from CPU clock, core count and total RAM
      rate = (float) (((clockSpeed * (("armeabi-v7a".equals(cpuAbi)) ? 1.1 : 1) * ((Math.log(cores) / Math.log(4)) + 1)) + (Math.log10((totalRam / 500) + 1) * 1000.0 - 500)) / 2500);
    }

    return instance;
  }

  /**
   * Joins the captured values into one line of text; before initialize they print as null or 0.
   */
  public static String describe() {
    return manufacturer + " " + model + ", fingerprint: " + fingerprint + ", cpu: " + cpuAbi + ", cores: " + cores + ", clock: " + clockSpeed +
        ", free ram: " + freeRam + ", total ram: " + totalRam + ", rate: " + rate + ", " + screenInfo + ", " + densityInfo + ", Screen size: " + screenSize
        + ", " + swDp + ", Tablet: " + tablet;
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

  public static String getDeviceName() {
    return manufacturer + " " + model;
  }

  public static String getCpuAbi() {
    return cpuAbi;
  }

  public static int getCores() {
    return cores;
  }

  public static float getClockSpeed() {
    return clockSpeed;
  }

  /**
   * Reads available memory again and updates the stored value; it uses the stored context, so it
   * throws NullPointerException if initialize has not run.
   */
  public static long getFreeRam() {
    freeRam = readFreeRam(context);
    return freeRam;
  }

  public static float getTotalRam() {
    return totalRam;
  }

  public static float getRate() {
    return rate;
  }

  public static int getQuality() {
    return quality;
  }

  public static boolean isPlayable() {
    return playable;
  }

  public static long getMaxMemory() {
    return maxMemory;
  }

  /**
   * Values are in MiB, truncated by integer division, e.g. 268435456 bytes gives 256.
   */
  public static long getTotalMemory() {
    totalMemory = (Runtime.getRuntime().totalMemory() / 1024) / 1024;
    return totalMemory;
  }

  public static long getFreeMemory() {
    freeMemory = (Runtime.getRuntime().freeMemory() / 1024) / 1024;
    return freeMemory;
  }

  public static long getNativeHeap() {
    nativeHeap = (Debug.getNativeHeapAllocatedSize() / 1024) / 1024;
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

  public static String getScreenSize() {
    return screenSize;
  }

  public static String getSwDp() {
    return swDp;
  }

  @SuppressLint("NewApi")
  private static String getScreenResolution() {
    int width = 0;
    int height = 0;
    WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    // API 13 and later fill a Point with getSize; older versions use the deprecated width and
    // height getters.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
      Point size = new Point();
      display.getSize(size);
      width = size.x;
      height = size.y;
    } else {
      width = display.getWidth(); // deprecated
      height = display.getHeight(); // deprecated
    }

    return "Screen width: " + width + " Screen height: " + height;
  }

  @SuppressLint("NewApi")
  private static String formatSwDp(Context context) {
    // API 13 and later give text such as "sw360dp"; older versions return a fixed note instead of
    // a value.
    if (Build.VERSION.SDK_INT >= 13) {
      return "sw" + context.getResources().getConfiguration().smallestScreenWidthDp + "dp";
    } else {
      return "swdp: minSdk >= 13";
    }
  }

  private static String getScreenLayout(Context context) {
    String layout;
    // The mask keeps only the size bits of screenLayout; any value other than the four named sizes
    // maps to "undefined".
    switch (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
      case Configuration.SCREENLAYOUT_SIZE_LARGE: {
        layout = "large";
        break;
      }
      case Configuration.SCREENLAYOUT_SIZE_NORMAL: {
        layout = "normal";
        break;
      }
      case Configuration.SCREENLAYOUT_SIZE_SMALL: {
        layout = "small";
        break;
      }
      case Configuration.SCREENLAYOUT_SIZE_XLARGE: {
        layout = "xlarge";
        break;
      }
      default:
        layout = "undefined";
    }
    return layout;
  }


  private static String getDensityBucket() {
    float density = context.getResources().getDisplayMetrics().density;
    // Picks a bucket from the scale factor, checking the highest first; the dpi figure is scale ×
    // 160, so 2.0 gives "Density: xhdpi, 320.0 dpi", while the xxxhdpi text shows the raw factor.
    if (density >= 4.0) {
      return "Density: xxxhdpi, " + density;
    } else if (density >= 3.0) {
      return "Density: xxhdpi, " + density * 160f + " dpi";
    } else if (density >= 2.0) {
      return "Density: xhdpi, " + density * 160f + " dpi";
    } else if (density >= 1.5) {
      return "Density: hdpi, " + density * 160f + " dpi";
    } else if (density >= 1) {
      return "Density: mdpi, " + density * 160f + " dpi";
    } else {
      return "Density: ldpi " + density * 160f + " dpi";
    }
  }

  /**
   * Reads the first line of /proc/meminfo, drops every non-digit and divides by 1024, so
   * "MemTotal: 2048000 kB" gives 2000.0; an IOException leaves 0.
   */
  private static float readTotalMemory() {
    float total = 0;
    try {
      RandomAccessFile reader = new RandomAccessFile("/proc/meminfo", "r");
      String load = reader.readLine();
      reader.close();
      load = load.replaceAll("[^\\d]", "");
      total = Float.parseFloat(load) / 1024;
    } catch (IOException e) {
      e.printStackTrace();
    }
    return total;
  }

  /**
   * availMem is in bytes; dividing by 1048576 gives whole MiB, e.g. 1610612736 gives 1536.
   */
  private static long readFreeRam(Context context) {
    ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
    ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    activityManager.getMemoryInfo(memoryInfo);
    return memoryInfo.availMem / 1048576L;
  }

  /**
   * Any failure to read or parse, including a null or non-numeric string, is swallowed and leaves
   * 0; a parsed value is divided by 1000.
   */
  private static float readClockSpeed() {
    float clock = 0;
    try {
      clock = Float.parseFloat(SystemInfo.getMaxCpuFreq());
    } catch (Throwable ex) {
    }
    clock = clock / 1000f;
    return clock;
  }
}
