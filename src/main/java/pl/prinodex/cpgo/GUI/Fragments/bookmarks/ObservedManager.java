/*
 * Lazily created singleton in front of an ObservedStorage, which is always the Hawk-backed list
 * storage. Each mutation that the store reports as successful shows a toast, then notifies every
 * registered Observer with a ChangeType. Clear and removal both report REMOVE. contains and
 * getItems pass straight through to the store.
 */
package pl.prinodex.cpgo.GUI.Fragments.bookmarks;

import android.widget.Toast;

import java.util.List;
import java.util.Observer;
import java.util.concurrent.CopyOnWriteArrayList;

import pl.prinodex.cpgo.GUI.CustomViews.ToastHelper;
import pl.prinodex.cpgo.R;

/**
 * Manager for saving and loading observed items.
 */
public class ObservedManager {

    public enum ChangeType
    {
        ADD,
        REMOVE
    }

    private static ObservedManager instance;
    private ObservedStorage store;
    /**
     * Iteration works on a snapshot, so observers may register or unregister during a notification
     * without a ConcurrentModificationException. Duplicates are allowed, so an observer added
     * twice is notified twice.
     */
    private CopyOnWriteArrayList<Observer> observers;

    private ObservedManager() {
        observers = new CopyOnWriteArrayList<>();
        store = new ObservedListStorage();
    }

    public static ObservedManager getInstance() {
        // Double check synchronization.
        if (instance == null) {
            synchronized (ObservedManager.class) {
                if (instance == null) {
                    instance = new ObservedManager();
                }
            }
        }
        return instance;
    }

    public void add(String name) {
        if (store.add(name)) {
            showToast(ChangeType.ADD);
            // The toast comes first, then observers run synchronously on the caller's thread.
            notifyObservers(ChangeType.ADD);
        }
    }

    public void remove(String name) {
        if (store.remove(name)) {
            showToast(ChangeType.REMOVE);
            notifyObservers(ChangeType.REMOVE);
        }
    }

    public void removeAll(List<String> names) {
        if (store.removeAll(names)) {
            showToast(ChangeType.REMOVE);
            notifyObservers(ChangeType.REMOVE);
        }
    }

    public void clear() {
        if (store.clear()) {
            showToast(ChangeType.REMOVE);
            notifyObservers(ChangeType.REMOVE);
        }
    }

    public boolean contains(String name) {
        return store.contains(name);
    }

    public List<String> getItems() {
        return store.getItems();
    }

    public void addObserver(Observer o) {
        observers.add(o);
    }

    public void removeObserver(Observer o) {
        observers.remove(o);
    }

    private void notifyObservers(ChangeType changeType) {
        for (Observer observer : observers) {
            // The Observable argument is always null; receivers rely only on the ChangeType in
            // data.
            observer.update(null, changeType);
        }
    }

    private void showToast(ChangeType changeType) {
        switch (changeType) {
            case ADD:
                ToastHelper.showResource(R.string.observed_category_added, Toast.LENGTH_LONG);
                break;
            case REMOVE:
                ToastHelper.showResource(R.string.observed_category_removed, Toast.LENGTH_LONG);
                break;

            // Not reached for the two current ChangeType values.
            default:
                break;
        }
    }
}
