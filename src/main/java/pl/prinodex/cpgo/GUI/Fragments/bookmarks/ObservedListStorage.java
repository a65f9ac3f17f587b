/*
 * Persists observed names as a single list in Hawk under the name of OBSERVED_LIST. Each change
 * reads the whole list, using an empty list when the key is absent, modifies it and writes it
 * back. Any exception is caught, logged and reported as false, or as null from getItems. remove
 * delegates to removeAll with a one-element list.
 */
package pl.prinodex.cpgo.GUI.Fragments.bookmarks;

import com.orhanobut.hawk.Hawk;

import java.util.ArrayList;
import java.util.List;

import pl.prinodex.cpgo.Utils.ImageLoaderInitializer;

/**
 * Implementation keeping observed items as a list stored under a single key.
 */
public class ObservedListStorage implements ObservedStorage {
    @Override
    public boolean add(String name) {
        try {
            // Adding an existing name still rewrites the list and returns true, so the manager
            // still toasts and notifies for a duplicate.
            List<String> observedList = Hawk.get(ImageLoaderInitializer.ListObservationType.OBSERVED_LIST.name(), new ArrayList<String>());
            if (!observedList.contains(name)) {
                observedList.add(name);
            }
            Hawk.put(ImageLoaderInitializer.ListObservationType.OBSERVED_LIST.name(), observedList);
            return true;
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public boolean remove(String name) {
        List<String> list = new ArrayList<>(1);
        list.add(name);
        return removeAll(list);
    }

    @Override
    public boolean removeAll(List<String> names) {
        try {
            List<String> observedList = Hawk.get(ImageLoaderInitializer.ListObservationType.OBSERVED_LIST.name(), new ArrayList<String>());
            // Names not in the list are ignored, and List.remove deletes only the first match. A
            // null names list throws inside the try and yields false.
            for (String item : names) {
                if (observedList.contains(item)) {
                    observedList.remove(item);
                }
            }
            Hawk.put(ImageLoaderInitializer.ListObservationType.OBSERVED_LIST.name(), observedList);
            return true;
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public boolean clear() {
        try {
            // Removes the whole stored list; success here is only the absence of a throw.
            Hawk.remove(ImageLoaderInitializer.ListObservationType.OBSERVED_LIST.name());
            return true;
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public List<String> getItems() {
        // Stays null only if Hawk throws; an absent key yields an empty list.
        List<String> result = null;
        try {
            result =  Hawk.get(ImageLoaderInitializer.ListObservationType.OBSERVED_LIST.name(), new ArrayList<String>());
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return result;
    }

    @Override
    public boolean contains(String item) {
        ArrayList<String> array;
        try
        {
            // Read without a default, so an absent key gives null and the method returns false. A
            // stored value that is not an ArrayList fails the cast, which is caught, and the
            // method also returns false.
            array = (ArrayList<String>)Hawk.get(ImageLoaderInitializer.ListObservationType.OBSERVED_LIST.name());

            if (array != null && array.size() > 0)
            {
                return array.contains(item);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }
}
