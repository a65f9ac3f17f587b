/*
 * Plays a list of adverts as timed overlays. The caller calls update over and over with the list
 * and the current time. The next unready item is shown once its offset has passed since the last
 * show or hide, and it is hidden and marked ready once its duration has passed. started, lastTime,
 * currentIndex and visible carry that progress between calls, and reset clears them along with
 * every item's ready flag. hide, pauseCurrent, showCurrent and isCurrentReady act on the item at
 * currentIndex, so they need update to have returned SHOW at least once since the last reset.
 */
package pl.prinodex.cpgo.Common.overlay;

import java.util.Vector;

import pl.prinodex.cpgo.Common.AppLog;
import pl.prinodex.cpgo.Common.advert.Advert;

public class OverlayManager {

    private static String tag = "OverlayManager";
    private static boolean debug = false;
    public static final float ALPHA = 0.7f;

    private Vector<Advert> items;
    private boolean started = false;
    private long lastTime = -1;
    private int currentIndex = -1;
    private boolean visible = false;

    public OverlayState update(Vector<Advert> items, long currentTime) {

        if (!started) {
            if (debug) {
                AppLog.verbose(tag, "start");
            }
            // On the first call offsets are measured from time 0, not from the current time.
            lastTime = 0;
            started = true;
        }

        // Stops once the index is past the list or the last item is marked ready, which ends
        // the sequence.
        if (items.size() <= currentIndex || (items.get(items.size() - 1).isReady())) {
            return OverlayState.NOTHING;
        }

        // Kept so that hide, reset and the current-item methods can reach the same list between
        // updates.
        this.items = items;

        // Only index currentIndex + 1 can be shown, so items play strictly in order. Example: item
        // 0 has offset 5 and duration 10, item 1 has offset 3. Item 0 is shown at t=5, hidden at
        // t=15, and item 1 is shown at t=18 or later.
        for (int i = 0; i < items.size(); i++) {
            if (currentIndex == i && visible) {
                if ((currentTime - lastTime) >= items.get(i).duration) {
                    if (debug) {
                        AppLog.verbose(tag, "close " + currentIndex);
                    }
                    visible = false;
                    lastTime = currentTime;
                    items.get(i).setReady(true);
                    return OverlayState.HIDE;
                }
                continue;
            }
            // While an overlay is on screen no other item may start; the loop only looks for the
            // visible one's end.
            if (visible) {
                continue;
            }
            if (items.get(i).isReady()) {
                continue;
            }
            if ((currentTime - lastTime) < items.get(i).offset) {
                continue;
            }
            if (currentIndex == i) {
                continue;
            }
            if (i == currentIndex + 1) {
                if (debug) {
                    AppLog.verbose(tag, "show overlay " + i);
                }
                visible = true;
                currentIndex = i;
                lastTime = currentTime;
                showCurrent();
                return OverlayState.SHOW;
            }
        }

        return OverlayState.NOTHING;
    }

    public OverlayState reset() {
        started = false;
        lastTime = -1;
        currentIndex = -1;
        visible = false;
        if (items != null) {
            for (Advert item : items) {
                item.setReady(false);
            }
        }
        return OverlayState.HIDE;
    }

    /**
     * Hides the current overlay early, with the same effects as a timed close: marks it ready and
     * restarts the offset clock at currentTime.
     */
    public void hide(long currentTime) {
        if (debug) {
            AppLog.verbose(tag, "close " + currentIndex);
        }
        items.get(currentIndex).setReady(true);
        visible = false;
        lastTime = currentTime;
    }

    public boolean isVisible() {
        return visible;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void pauseCurrent(){
        items.get(currentIndex).handleClick();
    }

    public void showCurrent(){
        items.get(currentIndex).fireEmitted();
    }

    public boolean isCurrentReady(){
        // Reports whether the current item has a click URL.
        return items.get(currentIndex).hasClickUrl();
    }
}
