package pl.prinodex.cpgo.GUI.Components.Listeners;

/**
 * Reports the state of a scrolling grid to the screen around it: onShow/onHide when the user
 * scrolls up/down (so bars over the grid can be shown or hidden), onResumeState while more pages
 * are being loaded and onPauseState when there is nothing more to load.
 */
public interface LifecycleCallbacks {
    void onShow();
    void onHide();
    /**
     * These two describe loading further pages, not the screen's lifecycle.
     */
    void onResumeState();
    void onPauseState();
}
