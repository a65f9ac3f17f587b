/*
 * Runs the search history against a real SQLite database in the Robolectric application: it opens
 * it, saves three phrases, reads them back, clears them and closes it.
 */
package pl.prinodex.cpgo.search;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The search history keeps one row per phrase, newest first; a repeated phrase moves to the top. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SearchHistoryTest {

    @Test
    public void keepsEachPhraseOnceNewestFirst() throws Exception {
        SearchDatabaseManager history = new SearchDatabaseManager(RuntimeEnvironment.getApplication());
        history.open();

        history.saveSearch("film");
        // The short sleeps place each save at a later clock time, so the order read back does not
        // rest on equal times.
        Thread.sleep(5);
        history.saveSearch("serial");
        Thread.sleep(5);
        history.saveSearch("film");

        // The second "film" moved ahead of "serial" and appears only once.
        assertEquals(Arrays.asList("film", "serial"), history.getSearches());

        history.clearSearches();
        assertEquals(0, history.getSearches().size());
        history.close();
    }
}
