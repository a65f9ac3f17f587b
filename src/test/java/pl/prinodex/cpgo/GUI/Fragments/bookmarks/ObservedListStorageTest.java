package pl.prinodex.cpgo.GUI.Fragments.bookmarks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import pl.prinodex.cpgo.Utils.ImageLoaderInitializer;

/** Favourites are kept as one list: a name is added once, listed, and can be removed. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ObservedListStorageTest {

    @Test
    public void addListsOnceAndRemoveTakesItOut() {
        // The store is set up the way the app's Application sets it up.
        ImageLoaderInitializer.init(RuntimeEnvironment.getApplication());
        ObservedStorage storage = new ObservedListStorage();

        assertTrue(storage.add("m1"));
        assertTrue(storage.add("m2"));
        // Adding a name that is already there still returns true, but the list below holds m1 only
        // once, in first-added order.
        assertTrue(storage.add("m1"));
        assertEquals(Arrays.asList("m1", "m2"), storage.getItems());
        assertTrue(storage.contains("m1"));

        // Removing m1 drops it from both contains and the list, and m2 stays where it was.
        assertTrue(storage.remove("m1"));
        assertFalse(storage.contains("m1"));
        assertEquals(Collections.singletonList("m2"), storage.getItems());
    }
}
