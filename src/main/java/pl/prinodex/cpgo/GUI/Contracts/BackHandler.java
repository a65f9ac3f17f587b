package pl.prinodex.cpgo.GUI.Contracts;

/**
 * Implementations return true when they consumed the back press, so the caller skips its default
 * handling.
 */
@SuppressWarnings("unused")
public interface BackHandler {
    /**
     * A callback for handling the "onBackPressed" event.
     */
    public boolean handleBackPress();
}
