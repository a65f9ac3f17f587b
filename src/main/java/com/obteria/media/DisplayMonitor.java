/*
 * Watches secondary displays and decides whether the current stream's output rules forbid showing
 * it on any of them. init builds the shared instance and, on API level 17 or later, gets the
 * display service through the agent's activity. registerListener then hooks a DisplayCallback into
 * that service and fills the displays map with the non-default presentation displays. isRestricted
 * compares the levels from oMpHandler.getStreamInfo() against a rule chosen by display type, and
 * the callback reports changes to the player through onDisplayRestrictionChanged. The state field
 * and lastEvent are static, and lastEvent stops the same event from being reported twice in a row.
 */
package com.obteria.media;

import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.util.SparseArray;
import android.view.Display;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class DisplayMonitor {

    public static final int STATE_OFF = 0;

    public static final int STATE_ON = 1;

    public static final int STATE_ERROR = 2;

    public static final int FLAG_SECURE = 2;

    public static final int FLAG_ENFORCE = 8;

    private static final int RANGE_LOW = 0;

    private static final int RANGE_MID = 1;

    private static final int RANGE_HIGH = 2;

    private static final int LEVEL_THREE = 3;

    private static final int LEVEL_FOUR = 4;

    private static final int LEVEL_FIVE = 5;

    private static final int KIND_ZERO = 0;

    private static final int KIND_ONE = 1;

    private static final int KIND_TWO = 2;

    private static final int MIN_SDK = 17;

    private static final String SERVICE_DISPLAY = "display";

    private static final String CATEGORY_PRESENTATION = "android.hardware.display.category.PRESENTATION";

    /**
     * Result of the last init, initDisplayManager or registerListener call: STATE_OFF when the API
     * level is too low, STATE_ON on success, and STATE_ERROR once the display service could not be
     * set up or a reflective listener call failed.
     */
    private static int state;

    /**
     * Last restriction event sent to the player. The callbacks compare against it so that ENFORCED
     * or CHANGED is reported only when it differs, and markPlaybackStarted resets it so the next
     * restriction is reported again.
     */
    private static MediaEventType lastEvent = MediaEventType.PLAYBACK_ERROR;

    /**
     * Set once by the static block below; when false, init skips the display service entirely and
     * returns STATE_OFF.
     */
    private static boolean apiSupported = false;

    /**
     * Replaced on every init call; getInstance returns null until init has run.
     */
    public static DisplayMonitor instance = null;

    /**
     * Set by registerListener; unregisterListener needs it to be non-null before it can remove it.
     */
    private DisplayCallback oListener = null;

    private ActiveCloakMediaPlayer oMpHandler = null;

    private ActiveCloakAgent acAgent = null;

    /**
     * Tracked secondary displays, keyed by display id. The default display is never stored, so the
     * size counts only extra displays.
     */
    private final SparseArray displays = new SparseArray();

    /**
     * Both are set by initDisplayManager; registerListener, unregisterListener and onDisplayAdded
     * skip their work or fail unless both are non-null.
     */
    protected Class mDisplayManagerClass = null;

    protected Object mDisplayManagerObject = null;

    static {
        try {
            // DisplayManager first appears at API level 17, so any lower level leaves apiSupported
            // false.
            int sdkVersion = android.os.Build.VERSION.SDK_INT;
            if (sdkVersion >= MIN_SDK) {
                apiSupported = true;
            }
        } catch (Exception ex) {
            Log.d("ACMP_OPL ::", "Failed to find the Android API version \n");
        }
    }

    private DisplayMonitor(ActiveCloakMediaPlayer mp, ActiveCloakAgent provider) {
        oMpHandler = mp;
        acAgent = provider;
    }

    /**
     * Maps a level to KIND_ONE up to 100, KIND_TWO up to 200 and KIND_ZERO above that, which is
     * stricter than the 300 limit of classifyRange; for example, 250 gives KIND_ZERO here but
     * KIND_TWO there.
     */
    private int classifyLevel(int level) {
        return level <= 100 ? KIND_ONE : level <= 200 ? KIND_TWO : KIND_ZERO;
    }

    public static int init(ActiveCloakMediaPlayer mpHandle,
                           ActiveCloakAgent acProvider) {

        // Replaces any earlier instance. The returned state reflects initDisplayManager, which can
        // turn STATE_ON into STATE_ERROR.
        instance = new DisplayMonitor(mpHandle, acProvider);
        if (apiSupported) {
            state = STATE_ON;
            instance.initDisplayManager();
        } else {
            state = STATE_OFF;
        }
        return state;
    }

    public static DisplayMonitor getInstance() {
        return instance;
    }

    /**
     * Only a count of 0 or less passes as KIND_ONE; any positive count, such as 1, gives KIND_ZERO
     * and so a restricted result.
     */
    private int classifyZero(int level) {
        return level <= 0 ? KIND_ONE : KIND_ZERO;
    }

    /**
     * A level of 100 or less gives KIND_ONE, 101 to 300 gives KIND_TWO, and anything above gives
     * KIND_ZERO; for instance, 300 passes and 301 fails.
     */
    private int classifyRange(int level) {
        return (level <= 100) ? KIND_ONE : (level <= 300) ? KIND_TWO
                : KIND_ZERO;
    }

    /**
     * Same bounds as classifyRange; the restriction checks use it for the audio level.
     */
    private int classifyDisplay(int level) {
        return classifyRange(level);
    }

    /**
     * Same bounds as classifyRange; the restriction checks use it for the analog level.
     */
    private int classifyOutput(int level) {
        return classifyRange(level);
    }

    private void initDisplayManager() {
        try {
            mDisplayManagerClass = Class
                    .forName("android.hardware.display.DisplayManager");
            // Without an activity the state becomes STATE_ERROR, and the exception thrown here is
            // handled by the catch below.
            if (acAgent.getActivity() != null) {
                mDisplayManagerObject = acAgent.getActivity().getSystemService(
                        SERVICE_DISPLAY);
                // Success returns early, so the STATE_ERROR assignment at the end runs only on
                // failure.
                return;
            } else {
                state = DisplayMonitor.STATE_ERROR;
                throw new DownloadException(
                        "Displaymanager must be associated with an activity.");
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached after any exception during the lookup, including the case with no activity.
        state = DisplayMonitor.STATE_ERROR;
    }

    public boolean isExternalDisplay(Display display) {
        Integer disFlags = 0;
        boolean isExternalDis = false;

        Class displayllClass = display.getClass();
        try {
            // getFlags is called through reflection, and any failure leaves the result false, so
            // an unreadable display counts as not external. Flags of 3 include bit 2 and give
            // false, while flags of 1 give true.
            disFlags = (Integer) displayllClass.getMethod("getFlags").invoke(
                    display);
            // We mark the display as external if flag bit 0x2 (FLAG_SECURE) is not set
            if ((disFlags & FLAG_SECURE) != FLAG_SECURE) {
                isExternalDis = true;
            }
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isExternalDis;
    }

    /**
     * Returns true when the stream may not be shown on this display. Any reflection failure or
     * other exception returns false.
     */
    public synchronized boolean isRestricted(TrackInfo2 restrictedOutput,
                                             Display display) {
        boolean result = false;
        try {
            // A stream with no restrictions and with compressed video, video, audio and analog
            // levels all at 100 or less is allowed on every display, so no display data is read. A
            // compressed level of 120 goes on to the checks below.
            if (restrictedOutput.getCompressedVideoLevel() <= 100
                    && restrictedOutput.getVideoLevel() <= 100
                    && restrictedOutput.getRestrictionCount() <= 0
                    && restrictedOutput.getAudioLevel() <= 100
                    && restrictedOutput.getAnalogLevel() <= 100) {
                return result;
            }

            Class displayllClass = display.getClass();
            // getType is read reflectively; if this call or any later check throws, the catch
            // leaves result false.
            int type = (Integer) displayllClass.getMethod("getType").invoke(
                    display);

            boolean isExternalDisplay = isExternalDisplay(display);

            // A display that isExternalDisplay reports as external is restricted whatever its
            // type.
            if (isExternalDisplay)
                result = true;
            else {

                // type is the value returned by Display.getType()
                switch (type) {
                    // Type 1 is never restricted once the early exit above has been passed.
                    case 1:
                        break;
                    // Type 3 ignores the compressed video level. With video 90, no restrictions,
                    // audio 80 and analog 80, every step gives KIND_ONE and the display is not
                    // restricted, as long as level checking is enabled.
                    case 3:
                        result = this.checkRestrictionFlags(restrictedOutput,
                                display);
                        break;
                    case 4:
                        result = this.checkRestrictionLevels(
                                restrictedOutput, display);
                        break;
                    // allowDisplay always returns true, so a type 5 display is always treated as
                    // restricted here.
                    case 5:
                        result = this.allowDisplay(restrictedOutput,
                                display);
                        break;
                    // Any other type uses the fixed thresholds of checkTypeDefault.
                    default:
                        result = this.checkTypeDefault(restrictedOutput, display);
                }
            }
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Registers a new DisplayCallback through reflection with a null Handler, which DisplayManager
     * takes to mean the calling thread's looper, then rebuilds displays from the current
     * presentation displays. If the display service was never set up, it does nothing and returns
     * the existing state; a failed reflective call sets STATE_ERROR.
     */
    public synchronized int registerListener() {
        try {
            if (mDisplayManagerClass != null && mDisplayManagerObject != null) {
                oListener = new DisplayCallback();
                Class classes[] = new Class[2];
                classes[0] = DisplayManager.DisplayListener.class;
                classes[1] = Handler.class;
                Method m = mDisplayManagerClass.getMethod(
                        "registerDisplayListener", classes);
                m.invoke(mDisplayManagerObject, oListener, null);
                Display[] initDisplays = (Display[]) mDisplayManagerClass
                        .getMethod("getDisplays", String.class).invoke(
                                mDisplayManagerObject,
                                CATEGORY_PRESENTATION);
                // Clearing first drops displays recorded by earlier calls, so the map matches the
                // current list.
                displays.clear();
                for (Display dis : initDisplays) {
                    if (dis.getDisplayId() != Display.DEFAULT_DISPLAY) {
                        displays.put(dis.getDisplayId(), dis);
                    }
                }
            }
            return state;
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        state = DisplayMonitor.STATE_ERROR;
        return state;
    }

    /**
     * Restricted when any value crosses its bound: compressed video above 150, video above 250,
     * any restriction, or audio or analog above 100. So compressed 120 with video 200 and nothing
     * else set passes.
     */
    public boolean checkTypeDefault(TrackInfo2 restrictedOutput, Display display) {
        return restrictedOutput.getCompressedVideoLevel() > 150
                || restrictedOutput.getVideoLevel() > 250
                || restrictedOutput.getRestrictionCount() > 0
                || restrictedOutput.getAudioLevel() > 100
                || restrictedOutput.getAnalogLevel() > 100;
    }

    /**
     * Any failure is ignored, and the displays map is left unchanged.
     */
    public synchronized void unregisterListener() {
        try {
            if (mDisplayManagerClass != null && mDisplayManagerObject != null
                    && oListener != null) {
                Method m = mDisplayManagerClass.getMethod(
                        "unregisterDisplayListener",
                        DisplayManager.DisplayListener.class);
                m.invoke(mDisplayManagerObject, oListener);
                oListener = null;
            }
        } catch (Exception e) {
        }
    }

    // KIND_ZERO marks a level outside the accepted ranges, which means restricted
    public boolean checkRestrictionFlags(TrackInfo2 restrictedOutput,
                                         Display display) {
        // kind starts at KIND_ZERO, so when level checking is disabled the method reports
        // restricted without reading any level.
        int kind = 0;
        boolean restricted = false;
        if (restrictedOutput.isLevelCheckEnabled()) {
            // The checks run in order and stop at the first KIND_ZERO: restriction count first,
            // then the analog, audio and video levels, each against the 300 limit.
            kind = classifyZero(restrictedOutput.getRestrictionCount());
            if (kind != KIND_ZERO) {
                kind = classifyOutput(restrictedOutput.getAnalogLevel());
                if (kind != KIND_ZERO) {
                    kind = classifyDisplay(restrictedOutput.getAudioLevel());
                    if (kind != KIND_ZERO) {
                        kind = classifyRange(restrictedOutput.getVideoLevel());
                    }
                }
            }
        }
        if (kind == KIND_ZERO)
            restricted = true;
        return restricted;
    }

    /**
     * True if any tracked display is restricted for the current stream. An empty map, a null
     * stream info or any exception gives false.
     */
    public synchronized boolean hasRestrictedDisplay()
            throws ClassNotFoundException {
        int numberofdisplays = displays.size();
        boolean isRestricted = false;
        if (numberofdisplays > 0) {
            try {
                TrackInfo2 restrictedOutput = oMpHandler.getStreamInfo();
                if (restrictedOutput == null) {
                    throw new DownloadException(
                            "outputRestriction object is null.");
                }
                Display display;

                for (int i = 0; i < displays.size(); i++) {
                    display = (Display) displays.valueAt(i);
                    // Once one display is restricted, the rest are skipped because the flag cannot
                    // go back to false.
                    if (!isRestricted) {
                        isRestricted = isRestricted(restrictedOutput, display);
                    }
                }
                return isRestricted;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return isRestricted;
    }

    /**
     * Like checkRestrictionFlags, but it always runs and checks the analog level twice, first
     * against the 200 limit of classifyLevel and then against 300, so 200 is the bound that
     * counts. An analog level of 250 therefore makes a type 4 display restricted.
     */
    public boolean checkRestrictionLevels(TrackInfo2 restrictedOutput,
                                          Display display) {
        int kind = classifyZero(restrictedOutput.getRestrictionCount());
        if (kind != KIND_ZERO) {
            kind = classifyLevel(restrictedOutput.getAnalogLevel());
            if (kind != KIND_ZERO) {
                kind = classifyOutput(restrictedOutput.getAnalogLevel());
                if (kind != KIND_ZERO) {
                    kind = classifyDisplay(restrictedOutput.getAudioLevel());
                    if (kind != KIND_ZERO) {
                        kind = classifyRange(restrictedOutput.getVideoLevel());
                    }
                }
            }
        }
        return kind == KIND_ZERO;
    }

    /**
     * Resets the repeat check so the callback reports the next restriction it finds, even if
     * ENFORCED was the last event.
     */
    public void markPlaybackStarted() {
        lastEvent = MediaEventType.PLAYBACK_STARTED;
    }

    /**
     * Always returns true; isRestricted calls it for type 5 and reads true as restricted.
     */
    public boolean allowDisplay(TrackInfo2 restrictedOutput, Display display) {
        return true;
    }

    /**
     * An inner class, so it reads and writes the enclosing monitor's fields. Its synchronized
     * methods lock the callback object, not the monitor.
     */
    public class DisplayCallback implements
            android.hardware.display.DisplayManager.DisplayListener {

        @Override
        public synchronized void onDisplayAdded(int displayId) {

            try {
                if (mDisplayManagerClass != null && mDisplayManagerObject != null) {
                    // The boxed id is unboxed by reflection to match getDisplay(int), and a null
                    // result is skipped.
                    Integer id = new Integer(displayId);
                    Display addedDisplay = (Display) mDisplayManagerClass
                            .getMethod("getDisplay", int.class).invoke(
                                    mDisplayManagerObject, id);
                    if (addedDisplay != null
                            && addedDisplay.getDisplayId() != Display.DEFAULT_DISPLAY) {

                        TrackInfo2 restrictedOutput = oMpHandler.getStreamInfo();
                        if (restrictedOutput == null) {
                            throw new DownloadException(
                                    "outputRestriction object is null.");
                        }
                        // The player is told only when the last event was not already ENFORCED, so
                        // adding several restricted displays sends one notification.
                        if (isRestricted(restrictedOutput, addedDisplay)) {
                            if (lastEvent != MediaEventType.EXTERNAL_DISPLAY_RESTRICTION_ENFORCED) {
                                lastEvent = MediaEventType.EXTERNAL_DISPLAY_RESTRICTION_ENFORCED;
                                oMpHandler.onDisplayRestrictionChanged(lastEvent);
                            }
                        }
                        // The display is tracked whether or not it is restricted, so
                        // hasRestrictedDisplay and later removals take it into account.
                        displays.put(addedDisplay.getDisplayId(), addedDisplay);
                    }
                } else {
                    throw new DownloadException(
                            "displaymanager or displayManager obj is null.");
                }
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }

        /**
         * Changes to an existing display are not evaluated again.
         */
        @Override
        public synchronized void onDisplayChanged(int displayId) {
        }

        @Override
        public synchronized void onDisplayRemoved(int displayId) {
            try {
                if (displayId != Display.DEFAULT_DISPLAY) {
                    // The removed display is dropped before the scan, so only the remaining
                    // displays decide the outcome; an empty map counts as not restricted.
                    displays.delete(displayId);
                    TrackInfo2 restrictedOutput = oMpHandler.getStreamInfo();
                    if (restrictedOutput == null) {
                        throw new DownloadException(
                                "outputRestriction object is null.");
                    }

                    Display display;
                    boolean isRestricted = false;
                    for (int i = 0; i < displays.size(); i++) {
                        display = (Display) displays.valueAt(i);
                        if (!isRestricted) {
                            isRestricted = isRestricted(restrictedOutput,
                                    display);
                        }
                    }
                    // Example: with one restricted and one unrestricted display, removing the
                    // restricted one sends CHANGED and records it in lastEvent. Removing the other
                    // one afterwards sends nothing more.
                    if (isRestricted) {
                        if (lastEvent != MediaEventType.EXTERNAL_DISPLAY_RESTRICTION_ENFORCED) {
                            lastEvent = MediaEventType.EXTERNAL_DISPLAY_RESTRICTION_ENFORCED;
                            oMpHandler
                                    .onDisplayRestrictionChanged(MediaEventType.EXTERNAL_DISPLAY_RESTRICTION_ENFORCED);
                        }

                    } else {
                        // CHANGED is sent only once until another event replaces lastEvent.
                        if (lastEvent == MediaEventType.EXTERNAL_DISPLAY_RESTRICTION_CHANGED) {
                            return;
                        }
                        lastEvent = MediaEventType.EXTERNAL_DISPLAY_RESTRICTION_CHANGED;
                        oMpHandler
                                .onDisplayRestrictionChanged(MediaEventType.EXTERNAL_DISPLAY_RESTRICTION_CHANGED);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }
    }
}
