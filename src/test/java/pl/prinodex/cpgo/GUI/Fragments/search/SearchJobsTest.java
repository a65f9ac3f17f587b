package pl.prinodex.cpgo.GUI.Fragments.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.prinodex.cpgo.General.AppDriver.withText;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import pl.prinodex.cpgo.GUI.Activities.MainActivity;
import pl.prinodex.cpgo.GUI.Activities.SortActivity;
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
        // This is checked right after the wait, once the harbour results are already shown.
        assertNull(result(main.getWindow().getDecorView(), "Laugh Lines"));

        // a second query typed on the results screen replaces the list
        search(main, "laugh");
        assertTrue("the second query's item is listed", AppDriver.waitFor(() -> result(main.getWindow().getDecorView(), "Laugh Lines") != null
                && result(main.getWindow().getDecorView(), "The Quiet Harbour") == null));
    }

    @Test
    public void queryWithoutMatchShowsTheNoResultsTab() throws Exception {
        MainActivity main = openSearch();
        // The search page is registered under its page id, "3".
        SearchFragment page = (SearchFragment) main.getSupportFragmentManager().findFragmentByTag("3");

        search(main, "zzzz");
        assertTrue("no results", AppDriver.waitFor(() -> shownTab(page) instanceof NoResultsFragment));
    }

    @Test
    public void anotherSortChosenOnTheSortScreenReordersTheResults() throws Exception {
        MainActivity main = openSearch();
        search(main, "comedy");
        View screen = main.getWindow().getDecorView();
        // A-Z, the search's own order: Laugh Lines, Paper Planes, Żółta łódź
        assertTrue("the comedies, A-Z", AppDriver.waitFor(() -> "Laugh Lines".equals(firstResult(screen))));

        // the sort screen is started by the host activity, whose result must reach the results tab
        main.findViewById(R.id.filter_layout_text).performClick();
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(SortActivity.class.getName(), request.intent.getComponent().getClassName());
        SortActivity sort = Robolectric.buildActivity(SortActivity.class, request.intent).setup().get();
        withText(sort.getWindow().getDecorView(), "Most popular").performClick();
        sort.findViewById(R.id.category_sort_component_btn_ready).performClick();
        // Robolectric does not deliver results. The sort screen's code and intent are passed to
        // main by hand, and main must forward them to the results tab.
        shadowOf(main).receiveResult(request.intent, shadowOf(sort).getResultCode(), shadowOf(sort).getResultIntent());

        // most popular: Paper Planes (7.2), Żółta łódź (7.0), Laugh Lines (6.8)
        assertTrue("reloaded, most popular first", AppDriver.waitFor(() -> "Paper Planes".equals(firstResult(screen))));
    }

    private static MainActivity openSearch() throws Exception {
        MainActivity main = AppDriver.logInToMain("anna", "anna123");
        main.findViewById(R.id.toolbar_search).performClick();
        assertTrue("search page open", AppDriver.waitFor(() -> main.findViewById(R.id.search_box) != null));
        return main;
    }

    private static EditText field(MainActivity main) {
        // The editable field is the first child of the search_box container.
        return (EditText) ((ViewGroup) main.findViewById(R.id.search_box)).getChildAt(0);
    }

    /** Types the query and presses the keyboard's search key. */
    private static void search(MainActivity main, String query) throws Exception {
        field(main).setText(query);
        // Setting the text alone does not search. The keyboard's search action is what sends the
        // query.
        field(main).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    /** The child tab the search page shows. */
    private static Fragment shownTab(SearchFragment page) {
        for (Fragment tab : page.getChildFragmentManager().getFragments()) {
            // The fragment list may hold null slots. Detached and hidden tabs are skipped so only
            // the visible one counts.
            if (tab != null && tab.isAdded() && !tab.isHidden()) {
                return tab;
            }
        }
        return null;
    }

    /** The title of the first result shown, or null. */
    private static String firstResult(View root) {
        for (TextView title : AppDriver.all(root, TextView.class)) {
            // Only shown titles count, so results from a replaced or hidden list are ignored. The
            // first in view order is returned.
            if (title.getId() == R.id.component_search_result_title && title.isShown()) {
                return title.getText().toString().trim();
            }
        }
        return null;
    }

    private static View result(View root, String title) {
        // A title matches only when it is a shown search-result title with the exact trimmed text.
        if (root instanceof TextView && root.getId() == R.id.component_search_result_title
                && title.equals(((TextView) root).getText().toString().trim()) && root.isShown()) {
            return root;
        }
        if (root instanceof ViewGroup) {
            // The search goes depth first and returns the first match; null means no shown result
            // has that title.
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
