package pl.prinodex.cpgo.GUI.Components.Listeners;

/**
 * Called when the content of a tab has been (re)loaded, so a bar showing that tab's filters and
 * sort can refresh itself.
 */
public interface TabChangeListener {
    /**
     * FilterBarComponent's implementation re-reads the current tab on the main thread.
     */
    void onTabChanged();
}
