/*
 * Keeps one shared selection, an index plus a key, for the whole process and tells listeners
 * registered under string ids when the index changes. Callers set the selection through
 * setSelection and read it back through getIndex and getKey.
 */
package pl.prinodex.cpgo.GUI.Fragments.guide.selection;

import pl.prinodex.cpgo.Utils.CopyOnWriteMap;

public class AuditionSelection {
    private static AuditionSelection instance;

    private String key;
    /**
     * Keyed by listener id, so adding a second listener under the same id replaces the first one.
     */
    private CopyOnWriteMap<String, SelectionListener> listeners = new CopyOnWriteMap<String, SelectionListener>();
    /**
     * Starts at 0, so an early setSelection(0, key, true) stores the key but notifies no one.
     */
    private int index = 0;

    private AuditionSelection() {
    }

    /**
     * Checks instance again inside the lock so that two threads racing here create only one
     * object.
     */
    public static AuditionSelection getInstance() {
        if (instance == null) {
            synchronized (AuditionSelection.class) {
                if (instance == null) {
                    instance = new AuditionSelection();
                }
            }
        }
        return instance;
    }
    public int getIndex() {
        return index;
    }

    /**
     * The key is always stored; listeners are called only when the index changes.
     */
    public void setSelection(int index, String key, boolean notify) {
        this.key = key;
        if (this.index != index) {
            this.index = index;
            // With notify false the new index is stored but listeners are not told about it.
            if (notify) {
                notifyListeners(this.index);
            }
        }
    }

    public void addListener(String listenerId, SelectionListener listener) {
        listeners.put(listenerId, listener);
    }

    public void removeListener(String listenerId) {
        listeners.remove(listenerId);
    }

    private void notifyListeners(int index) {
        for (SelectionListener listener : listeners.values()) {
            listener.onChanged(index);
        }
    }

    public String getKey() {
        return key;

    }
}
