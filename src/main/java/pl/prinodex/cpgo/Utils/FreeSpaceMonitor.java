/*
 * Tracks free storage as reported by DataFile.getFreeSpace, sorts it into three levels, and lets
 * callers reserve bytes before writing, throwing IOException when a reservation reaches the limit
 * level. It keeps a running estimate, remainingBytes, which each reservation lowers. The real free
 * space is read again only when the estimate drifts from the last reading by more than a
 * level-dependent margin, or when a negative size is passed; every listener is then told the new
 * figure. Checks run only where isSupportedDevice is true, or in reserveSpaceChecked when inner
 * storage is allowed.
 */
package pl.prinodex.cpgo.Utils;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Environment;

import java.io.IOException;
import java.util.Vector;

import pl.prinodex.cpgo.Common.cache.DataFile;

public class FreeSpaceMonitor {

    public enum SpaceLevel {
        ReachedLimit,
        ReachedWarning,
        Normal
    }

    /**
     * Created on the first getInstance call; because the constructor is public, other separate
     * instances with their own listeners and counters can still be made.
     */
    private static FreeSpaceMonitor instance;

    public static FreeSpaceMonitor getInstance() {
        if (instance == null) {
            instance = new FreeSpaceMonitor();
        }
        return instance;
    }

    public interface SpaceListener {
        public void onSpaceChanged(long freeSpace);
    }

    private static final long WARNING_LEVEL_BYTES = 10 * 1024 * 1024; // 10 MB
    private static final long INNER_LIMIT_BYTES = 1 * 1024 * 1024; // 1 MB
    private static final long NORMAL_LEVEL_BYTES = 100 * 1024 * 1024; // 100 MB

    /**
     * The drift margin while the level is Normal; INNER_LIMIT_BYTES is the margin while it is
     * ReachedWarning, and while it is ReachedLimit the margin is 0.
     */
    private static final long LIMIT_LEVEL_BYTES = 10 * 1024 * 1024; // 10 MB

    private SpaceLevel level;
    private long availableBytes;
    /**
     * The last measured free space minus everything reserved since that measurement, so
     * availableBytes minus remainingBytes is the total reserved since then.
     */
    private long remainingBytes;
    private boolean checked = false;
    private boolean firstCheck = true;

    Vector<SpaceListener> listeners = new Vector<>();

    public void clearListeners() {
        if (listeners != null) {
            listeners.clear();
        }
    }

    /**
     * firstCheck is always true here, so support is tested exactly once; on unsupported devices
     * both byte counters stay 0 and the level is Normal.
     */
    public FreeSpaceMonitor() {
        if (firstCheck) {
            checked = isSupportedDevice();
            firstCheck = false;
        }
        if (checked) {
            availableBytes = DataFile.getFreeSpace();
            remainingBytes = availableBytes;

            level = levelForBytes(availableBytes);
        } else {
            level = SpaceLevel.Normal;
        }
    }

    public synchronized void addListener(SpaceListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public synchronized void removeListener(SpaceListener listener) {
        if (listener != null && listeners.contains(listener)) {
            listeners.remove(listener);
        }

    }

    /**
     * True only for API levels 11 to 13, that is from Honeycomb up to but not including Ice Cream
     * Sandwich.
     */
    public boolean isSupportedDevice() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    /**
     * Reads the last sticky USB_STATE broadcast by registering a null receiver. It returns false
     * only when that broadcast reports connected and external storage is not MEDIA_MOUNTED. It
     * needs a current activity and a delivered broadcast.
     */
    public static boolean isUsbStorageMounted() {
        boolean isMounted = true;
        Activity activity = AppUtils.getCurrentActivity();
        Intent intent = activity.registerReceiver(null, new IntentFilter("android.hardware.usb.action.USB_STATE"));
        boolean connected = intent.getExtras().getBoolean("connected");
        if (connected) {
            String state = Environment.getExternalStorageState();
            if (Environment.MEDIA_MOUNTED.equals(state)) {
                isMounted = true;
            } else {
                isMounted = false;
            }
        }
        return isMounted;
    }

    /**
     * Follows the same flow as reserveSpace, but with allowInner it runs even on unsupported
     * devices and first re-reads free space. Example at level Normal: with 50 MB free, reserving
     * 45 MB would leave 5 MB, which is under the 10 MB margin, so it throws.
     */
    public synchronized SpaceLevel reserveSpaceChecked(long size, boolean allowInner) throws IOException {
        if (firstCheck) {
            checked = isSupportedDevice();
            firstCheck = false;
        }
        if (!checked) {
            checked = isSupportedDevice();
        }


        if (checked || allowInner) {

            // The estimate is lowered before any check, so a reservation that then throws still
            // counts against later calls until the next re-read.
            remainingBytes -= size;
            long ref = 0;
            if (level == SpaceLevel.Normal) {
                ref = LIMIT_LEVEL_BYTES;
            } else if (level == SpaceLevel.ReachedWarning) {
                ref = INNER_LIMIT_BYTES;
            }


            if (allowInner) {
                availableBytes = DataFile.getFreeSpace();
                long left = availableBytes - size;
                if (left < ref) {
                    throw new IOException("no free space left, reached inner limit");
                }
            }

            // Example at level Normal: after a reading of 200 MB, reservations of 6 MB and then 5
            // MB bring the drift to 11 MB, which is above the 10 MB margin. The second call
            // therefore re-reads free space and resets the estimate to that reading.
            if (size < 0 || availableBytes - remainingBytes > ref) {
                availableBytes = DataFile.getFreeSpace();
                remainingBytes = availableBytes;

                level = levelForBytes(availableBytes);

                for (SpaceListener listener : listeners) {
                    if (listener != null) {
                        listener.onSpaceChanged(availableBytes);
                    }
                }
            }

            // Example at level ReachedWarning with 10.5 MB measured: reserving 1 MB gives a drift
            // of exactly 1 MB, which is not above the margin, so there is no re-read. The 9.5 MB
            // estimate is still at the limit level, so the call throws.
            if (level == SpaceLevel.ReachedLimit || levelForBytes(remainingBytes) == SpaceLevel.ReachedLimit) {
                throw new IOException("no free space left, reached inner limit");
            }
        }
        // When no re-read happened, this is the level from the last reading, not from the new
        // estimate.
        return level;
    }

    /**
     * On unsupported devices, nothing is counted and the stored level is returned unchanged.
     */
    public synchronized SpaceLevel reserveSpace(long size) throws IOException {
        if (firstCheck) {
            checked = isSupportedDevice();
            firstCheck = false;
        }
        if (!checked) {
            checked = isSupportedDevice();
        }

        if (checked) {

            remainingBytes -= size;
            long ref = 0;
            if (level == SpaceLevel.Normal) {
                ref = LIMIT_LEVEL_BYTES;
            } else if (level == SpaceLevel.ReachedWarning) {
                ref = INNER_LIMIT_BYTES;
            }

            if (size < 0 || availableBytes - remainingBytes > ref) {
                availableBytes = DataFile.getFreeSpace();
                remainingBytes = availableBytes;

                level = levelForBytes(availableBytes);

                for (SpaceListener listener : listeners) {
                    if (listener != null) {
                        listener.onSpaceChanged(availableBytes);
                    }
                }
            }

            if (level == SpaceLevel.ReachedLimit || levelForBytes(remainingBytes) == SpaceLevel.ReachedLimit) {
                throw new IOException("no free space left, reached inner limit");
            }
        }
        return level;
    }


    /**
     * Comparisons are strict: 150 MB gives Normal, exactly 100 MB gives ReachedWarning, and
     * exactly 10 MB gives ReachedLimit.
     */
    private static SpaceLevel levelForBytes(long availableBytes) {
        SpaceLevel level = SpaceLevel.Normal;
        if (availableBytes > NORMAL_LEVEL_BYTES) {
            level = SpaceLevel.Normal;
        } else if (availableBytes > WARNING_LEVEL_BYTES) {
            level = SpaceLevel.ReachedWarning;
        } else {
            level = SpaceLevel.ReachedLimit;
        }
        return level;

    }
}
