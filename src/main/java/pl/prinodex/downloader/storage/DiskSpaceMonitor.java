/*
 * Tracks free storage space as a singleton, sorts it into three levels and notifies registered
 * listeners. Callers report each size change through checkSpace. It subtracts the change from a
 * running estimate and re-measures the real free space, but it refreshes the level and calls
 * listeners only when space was freed or the estimate drifted past a per-level hysteresis.
 * checkSpace throws IOException once the level or the estimate reaches the limit, so writers can
 * stop before the disk fills.
 */
package pl.prinodex.downloader.storage;

import android.os.Build;

import java.io.IOException;
import java.util.Vector;

public class DiskSpaceMonitor {

    /**
     * levelForBytes uses these bounds: more than 100M is Normal, more than 10K is ReachedWarning,
     * and anything else is ReachedLimit.
     */
    private static final long limitThreshold = 10 * 1024; //10K
    private static final long warningHysteresis =  1024 * 1024; //1M

    private static final long normalThreshold = 100 *1024 * 1024; //100M
    private static final long normalHysteresis = 10 * 1024 * 1024; //10M

    private static DiskSpaceMonitor instance;
    Vector<DiskSpaceListener> listeners = new Vector<DiskSpaceListener>();

    private DiskSpaceLevel level;

    private long lastKnownBytes;
    private long availableBytes;
    private boolean initialized;

    private boolean needsRecheck;

    public static DiskSpaceMonitor getInstance() {
        if (instance == null) {
            instance = new DiskSpaceMonitor();
        }
        return instance;
    }

    public synchronized void addListener(DiskSpaceListener listener) {
        if (listener != null) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    public synchronized void removeListener(DiskSpaceListener listener) {
        if (listener != null) {
            if (listeners.contains(listener)) {
                listeners.remove(listener);
            }
        }
    }

    /**
     * sizeChange is positive for bytes written and negative for bytes freed. Example: at Normal
     * with an estimate of 500M, writing 1M gives 499M; if the disk reports 495M, the 4M drift is
     * under 10M, so the level and listeners are left alone.
     */
    public synchronized DiskSpaceLevel checkSpace(long sizeChange, boolean ensureFreeSpace) throws IOException {
        if (needsRecheck) {
            initialized = isKnownBadVersion();
            needsRecheck = false;
        }

        if (!initialized) {
            initialized = true;
        }

        if (initialized) {
            lastKnownBytes -= sizeChange;

            // In ReachedLimit, or before the first refresh when level is still null, hysteresis
            // stays zero, so any difference forces a refresh.
            long hysteresis = 0;
            if (level == DiskSpaceLevel.Normal) {
                hysteresis = normalHysteresis;
            } else if (level == DiskSpaceLevel.ReachedWarning) {
                hysteresis = warningHysteresis;
            }

            availableBytes = FileStorage.getAvailableSpace(ensureFreeSpace);

            // Listeners are notified and the level is refreshed when space is freed or the
            // measured difference from the estimate exceeds the hysteresis. Smaller drifts keep the
            // previous level.
            if (sizeChange < 0 || Math.abs(availableBytes - lastKnownBytes) > hysteresis) {
                lastKnownBytes = availableBytes;
                DiskSpaceLevel currentLevel = levelForBytes(availableBytes);
                level = currentLevel;

                for (DiskSpaceListener l: listeners) {
                    if (l != null) {
                        l.onSpaceChanged(availableBytes);
                    }
                }
            }

            // Both the stored level and the estimate are tested, so a level that has not been
            // refreshed still throws once the estimate falls to 10K or less.
            if (level == DiskSpaceLevel.ReachedLimit || levelForBytes(lastKnownBytes) == DiskSpaceLevel.ReachedLimit) {
                throw new IOException("no free space left, reached inner limit");
            }
        }

        return level;
    }

    private static DiskSpaceLevel levelForBytes(long bytes) {
        if (bytes > normalThreshold) return DiskSpaceLevel.Normal;
        if (bytes > limitThreshold) return DiskSpaceLevel.ReachedWarning;
        return DiskSpaceLevel.ReachedLimit;
    }

    public boolean isKnownBadVersion() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    public static interface DiskSpaceListener {
        void onSpaceChanged(long spaceLeft);
    }

    public static enum DiskSpaceLevel {
        ReachedLimit,
        ReachedWarning,
        Normal
    }
}
