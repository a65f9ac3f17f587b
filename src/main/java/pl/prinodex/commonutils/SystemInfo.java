/*
 * Device and runtime helpers: a throttled memory check that may call System.gc, a cached read of
 * the first core's maximum CPU frequency, a shell command runner bounded by TimeoutInvoker, the
 * local UTC offset and a network-connectivity check. The static fields hold the GC throttle state
 * and the frequency cache, which every caller shares.
 */
package pl.prinodex.commonutils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.InputStream;
import java.util.Calendar;

import pl.prinodex.devicerating.DeviceInfo;

public class SystemInfo {
	private static String cachedCpuFreq;
	private static long lastGcTime;
	private static long callCount;

	private static float gcThresholdRatio = 0.10f;
	private static int minIntervalMs = 50;
	private static int maxCallsInWindow = 5;
	
	/**
	 * Runs the garbage collector when the allocated memory comes close
	 * to the maximum heap size.
	 * 
	 * The check is throttled: while fewer than maxCallsInWindow calls were
	 * skipped and less than minIntervalMs passed since the last check,
	 * the call only counts itself and returns.
	 */
	public static void runGcIfNeeded()
	{
		long time = System.nanoTime();
		// Elapsed nanoseconds are divided by 1,000,000 to compare in milliseconds. A check runs
		// once 50 ms have passed, or after five skipped calls, because the counter is tested
		// before it is incremented.
		boolean gcCalledInWindow = (callCount < maxCallsInWindow) && ((time-lastGcTime)/1000000) < minIntervalMs;
		callCount++;
		if (!gcCalledInWindow) {
			callCount = 0;
			lastGcTime = time;
			
			float max = DeviceInfo.getMaxMemory();
			
			// Headroom is 10% of the maximum, with a floor of 10. For example, a maximum of 256
			// gives headroom 25.6 and a trigger of 230.4, so the native heap is added once
			// allocation passes 204.8, and GC runs above 230.4.
			float gcSize = max * gcThresholdRatio;
			if (gcSize < 10) gcSize = 10;
			
			float gcTrigger = max - gcSize;
			
			float totalAllocatedSize = DeviceInfo.getTotalMemory() - DeviceInfo.getFreeMemory();
			if (totalAllocatedSize + gcSize > gcTrigger) {
				totalAllocatedSize += DeviceInfo.getNativeHeap();
			}
			
			if (totalAllocatedSize > gcTrigger) {
				System.gc();
			}
		}
	}

	public static String getMaxCpuFreq() {
		if (cachedCpuFreq != null) {
			return cachedCpuFreq;
		}
	    // Starts at "0", so any failure, including a null Process from exec, leaves "0" as the
	    // cached result.
	    String result = "0";
	    Process proc;
	    try {
	        proc = exec("/system/bin/cat /sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq");
	        InputStream is = proc.getInputStream();
	        byte[] bb = new byte[1024];
	        while (is.read(bb) != -1) {
	        	result += new String(bb);
	        }
	        is.close();
	    } catch (Throwable t) {
	    }
	    // The trimmed result is cached even after a failure, so later calls never repeat the read.
	    cachedCpuFreq = result.trim();
	    return cachedCpuFreq;
	}
	
	public static Process exec(String cmd) {
		TimeoutInvoker.InvokeResult result = new TimeoutInvoker().invoke(Runtime.getRuntime(), "exec", cmd);
		if (result.error != null) {
			return null;
		}
		if (result.timedOut) {
			return null;
		}
		return (Process)result.value;
	}

    public static long getUtcOffset()
    {
        // Sum of the zone and daylight offsets, in milliseconds, for the default time zone.
        return Calendar.getInstance().get(Calendar.ZONE_OFFSET) + Calendar.getInstance().get(Calendar.DST_OFFSET);
    }

	public static boolean isNetworkConnected(Context ctx) {
		boolean isEnabled = false;

		ConnectivityManager connectivityManager = (ConnectivityManager) ctx
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager != null) {
			NetworkInfo activeNetwork = connectivityManager
					.getActiveNetworkInfo();

			isEnabled = activeNetwork != null && activeNetwork.isConnected();
		}

		return isEnabled;
	}
}
