package pl.prinodex.cpgo.GUI.Fragments.search;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;

import pl.prinodex.cpgo.GUI.Activities.MainActivity;
import pl.prinodex.cpgo.General.AppDriver;
import pl.prinodex.cpgo.General.AppTest;
import pl.prinodex.cpgo.R;

/**
 * Search (page 3) as a user meets it from the main screen: a query sent with the keyboard's search
 * action lists the matching items from searchContentWithTreeNavigation, and a second query on the
 * results screen lists its own; a query with no match shows the no-results tab.
 */
public class SearchJobsTest extends AppTest {

    @Test
    public void queryListsTheMatchingItems() throws Exception {
        MainActivity main = openSearch();
        search(main, "harbour");

        assertTrue("the film and the channel are listed", AppDriver.waitFor(() -> result(main.getWindow().getDecorView(), "The Quiet Harbour") != null
                && result(main.getWindow().getDecorView(), "Harbour News 24") != null));
        assertNull(result(main.getWindow().getDecorView(), "Laugh Lines"));

        // a second query typed on the results screen replaces the list
        search(main, "laugh");
        assertTrue("the second query's item is listed", AppDriver.waitFor(() -> result(main.getWindow().getDecorView(), "Laugh Lines") != null
                && result(main.getWindow().getDecorView(), "The Quiet Harbour") == null));
    }

    @Test
    public void queryWithoutMatchShowsTheNoResultsTab() throws Exception {
        MainActivity main = openSearch();
        SearchFragment page = (SearchFragment) main.getSupportFragmentManager().findFragmentByTag("3");

        search(main, "zzzz");
        assertTrue("no results", AppDriver.waitFor(() -> shownTab(page) instanceof NoResultsFragment));
    }

    private static MainActivity openSearch() throws Exception {
        MainActivity main = AppDriver.logInToMain("anna", "anna123");
        main.findViewById(R.id.toolbar_search).performClick();
        assertTrue("search page open", AppDriver.waitFor(() -> main.findViewById(R.id.search_box) != null));
        return main;
    }

    private static EditText field(MainActivity main) {
        return (EditText) ((ViewGroup) main.findViewById(R.id.search_box)).getChildAt(0);
    }

    /** Types the query and presses the keyboard's search key. */
    private static void search(MainActivity main, String query) throws Exception {
        field(main).setText(query);
        field(main).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    /** The child tab the search page shows. */
    private static Fragment shownTab(SearchFragment page) {
        for (Fragment tab : page.getChildFragmentManager().getFragments()) {
            if (tab != null && tab.isAdded() && !tab.isHidden()) {
                return tab;
            }
        }
        return null;
    }

    private static View result(View root, String title) {
        if (root instanceof TextView && root.getId() == R.id.component_search_result_title
                && title.equals(((TextView) root).getText().toString().trim()) && root.isShown()) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = result(((ViewGroup) root).getChildAt(i), title);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
