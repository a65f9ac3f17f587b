/*
 * Callbacks from TvGuideManager after the guide fragment is shown and after it is closed, with the
 * close mode passed through.
 */
package pl.prinodex.cpgo.GUI.PlayerUI.overlay;

public interface TvGuideListener
{
    enum CloseMode
    {
        CLOSE_ALL,
        CLOSE_ONLY_TV_GUIDE,
    }

    void onOpened();
    void onClosed(CloseMode mode);
}
