package pl.prinodex.cpgo.GUI.Fragments.bookmarks;

import java.util.List;

/**
 * Interface for saving and loading observed items from storages.
 */
public interface ObservedStorage {
    /**
     * Each mutator returns true when the change was stored and false when storing failed; callers
     * react only to true.
     */
    boolean add(String name);
    boolean remove(String name);
    boolean removeAll(List<String> names);
    boolean clear();
    List<String> getItems();
    boolean contains(String item);
}
