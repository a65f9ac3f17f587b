/*
 * Checks the guide's shared day selection through its listener registry, which is keyed by page
 * name. Registering the same key again replaces the listener, removing a key stops its calls, and
 * a setSelection to the current index calls nobody but still stores the new key. The selection is
 * a singleton that persists between tests, so each test sets its start index and backToToday
 * undoes it.
 */
package pl.prinodex.cpgo.GUI.Fragments.guide.selection;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/**
 * The TV guide's chosen day: every registered page hears a move to another day once, and a page
 * that left stops hearing it.
 */
public class AuditionSelectionTest {

    /**
     * Gets a fresh list for each test, and every listener call appends "page:index" to it.
     */
    private final List<String> heard = new ArrayList<String>();

    private SelectionListener listener(final String page) {
        return new SelectionListener() {
            @Override
            public void onChanged(int newSelection) {
                heard.add(page + ":" + newSelection);
            }
        };
    }

    @After
    public void backToToday() {
        // The singleton outlives the test, so the listeners and the day are reset here for the
        // next one.
        AuditionSelection.getInstance().removeListener("a");
        AuditionSelection.getInstance().removeListener("b");
        AuditionSelection.getInstance().setSelection(0, null, false);
    }

    @Test
    public void movingToTheNextDayTellsEveryPageOnce() {
        AuditionSelection selection = AuditionSelection.getInstance();
        selection.setSelection(0, null, false);
        selection.addListener("a", listener("a"));
        selection.addListener("b", listener("b"));
        // the same page registering again replaces its listener
        selection.addListener("a", listener("a"));

        selection.setSelection(1, "guide", true);

        assertEquals(1, selection.getIndex());
        assertEquals("guide", selection.getKey());
        assertEquals(2, heard.size());
        assertEquals(true, heard.contains("a:1") && heard.contains("b:1"));
    }

    @Test
    public void sameDayOrRemovedPageHearsNothing() {
        AuditionSelection selection = AuditionSelection.getInstance();
        selection.setSelection(2, null, false);
        selection.addListener("a", listener("a"));
        selection.addListener("b", listener("b"));
        selection.removeListener("b");

        // The index stays at 2, so no listener is called, yet the key is still updated.
        selection.setSelection(2, "guide", true);
        assertEquals(0, heard.size());
        assertEquals("guide", selection.getKey());

        // Only "a" hears the move to 3, because "b" was removed before it.
        selection.setSelection(3, "guide", true);
        assertEquals(1, heard.size());
        assertEquals("a:3", heard.get(0));
    }
}
