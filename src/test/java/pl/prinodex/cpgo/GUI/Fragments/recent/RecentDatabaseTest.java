/*
 * Two stores are opened on the Robolectric application, differing only in their name. The normal
 * one is filled by a single insert and then a batch insert, read back, and finally cleared.
 */
package pl.prinodex.cpgo.GUI.Fragments.recent;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The recent store reads items back in the order they were written; kid mode keeps its own file. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RecentDatabaseTest {

    @Test
    public void keepsOpenedItemsInOrderPerDatabase() {
        RecentDatabase normal = new RecentDatabase(RuntimeEnvironment.getApplication(), "recentManager");
        RecentDatabase kid = new RecentDatabase(RuntimeEnvironment.getApplication(), "recentManagerKidMode");

        // The times rise with insertion order, so insertion order and time order coincide in this
        // data.
        normal.insertItem(new RecentItem("m1", "2024-01-01_10:00"));
        normal.insertItems(Arrays.asList(new RecentItem("m2", "2024-01-01_11:00"), new RecentItem("m3", "2024-01-01_12:00")));

        List<RecentItem> items = normal.getAllItems();
        assertEquals(3, items.size());
        assertEquals("m1", items.get(0).getMediaId());
        assertEquals("m3", items.get(2).getMediaId());
        // The kid store was never written, so zero items shows the two names keep separate data.
        assertEquals(0, kid.getAllItems().size());

        // Only the normal store is cleared.
        normal.clearTable();
        assertEquals(0, normal.getAllItems().size());
    }
}
