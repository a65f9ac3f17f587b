/*
 * The tests log in as one account to reach MainActivity, move to a page either by switching a home
 * tab or by calling navigateTo with a page id from CategoryIds, and then poll with
 * AppDriver.waitFor until the expected titles appear. The filter test plays the filter screen
 * itself: it builds FilterListActivity from the intent MainActivity recorded and hands the result
 * back by hand. Two helpers find the category fragment by its page-id tag and read titles or sizes
 * straight from a MediaGridFragment's adapter. They return null or an empty list until the grid is
 * ready, so they can be polled.
 */
package pl.prinodex.cpgo.GUI.Fragments.Sections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.prinodex.cpgo.General.AppDriver.all;
import static pl.prinodex.cpgo.General.AppDriver.find;
import static pl.prinodex.cpgo.General.AppDriver.texts;
import static pl.prinodex.cpgo.General.AppDriver.withText;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import pl.prinodex.cpgo.GUI.Activities.MainActivity;
import pl.prinodex.cpgo.GUI.Components.FilterList.FilterListActivity;
import pl.prinodex.cpgo.GUI.Components.MediaGrid.MediaGridFragment;
import pl.prinodex.cpgo.GUI.Components.MediaGrid.MediaGridItem;
import pl.prinodex.cpgo.GUI.Contracts.CategoryIds;
import pl.prinodex.cpgo.General.AppDriver;
import pl.prinodex.cpgo.General.AppTest;
import pl.prinodex.cpgo.R;

/**
 * Home (page 0) and category browsing against the replacement backend, as a user reaches them
 * from the main screen: the home tabs are the backend's sections, a category (a drawer entry)
 * lists its content and narrows with a filter and a sort, an empty category says so.
 */
public class HomeAndCategoryTest extends AppTest {

    @Test
    public void homeListsTheBackendsSectionsAndTiles() throws Exception {
        MainActivity main = AppDriver.logInToMain("anna", "anna123");
        // The decor view is the root of the whole window, so texts(home) reads whatever the window
        // lays out at the moment of each poll, not only the visible tab.
        View home = main.getWindow().getDecorView();

        // the first tab holds the staff recommendations, the next ones the sections of the home category
        assertTrue("recommendations shown", AppDriver.waitFor(() -> texts(home).containsAll(Arrays.asList("City of Glass", "Żółta łódź"))));
        // The titles are read from the pager's adapter rather than from the drawn tab strip.
        ViewPager tabs = find(home, ViewPager.class);
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < tabs.getAdapter().getCount(); i++) {
            // String.valueOf turns a null page title into the text "null" instead of throwing.
            titles.add(String.valueOf(tabs.getAdapter().getPageTitle(i)));
        }
        // The first title comes from a string resource and the others come from the backend as
        // they are. containsAll ignores order and extra tabs, and the titles list is printed as
        // the failure message.
        assertTrue(titles.toString(), titles.containsAll(Arrays.asList(main.getString(R.string.media_grid_recommended), "Featured", "For kids")));

        // indexOf is safe here because the previous assertion has already proved "For kids" is
        // among the titles.
        tabs.setCurrentItem(titles.indexOf("For kids"));
        // Switching tabs loads that section's grid, so its tiles are polled for rather than
        // checked at once.
        assertTrue("the section's tiles shown", AppDriver.waitFor(() -> texts(home).containsAll(Arrays.asList("Little Lanterns", "Paper Planes"))));
    }

    @Test
    public void categoryShowsItsContentAndNarrowsWithFilterAndSort() throws Exception {
        MainActivity main = AppDriver.logInToMain("anna", "anna123");
        // The same page id is later used as the fragment tag in filteredTitles.
        main.navigateTo(CategoryIds.getPageId(10)); // Movies, as its drawer entry does
        View screen = main.getWindow().getDecorView();
        assertTrue("Movies and its subcategories' content", AppDriver.waitFor(() -> texts(screen).containsAll(
                Arrays.asList("Garden Secrets", "Laugh Lines", "Midnight Signal"))));

        TextView filter = withText(screen, main.getString(R.string.filter_bar_filter));
        // The filter button is polled until it is enabled before it is clicked.
        assertTrue("filter button enabled once the tab's filters arrive", AppDriver.waitFor(filter::isEnabled));
        filter.performClick();
        // Robolectric does not launch the started activity; it only records the request, which
        // this call takes and removes so the filter sheet can be built from its intent.
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertNotNull(request);
        // setup runs the activity through create, start and resume, so its views exist before they
        // are clicked.
        FilterListActivity filters = Robolectric.buildActivity(FilterListActivity.class, request.intent).setup().get();
        View sheet = filters.getWindow().getDecorView();
        withText(sheet, "Comedy").performClick();
        withText(sheet, "A-Z").performClick();
        // The ready button has to finish the sheet; only after that is its result code and data
        // handed back.
        filters.findViewById(R.id.category_sort_component_btn_ready).performClick();
        assertTrue(filters.isFinishing());
        // receiveResult delivers the sheet's result to MainActivity under the original request
        // intent, as onActivityResult would.
        shadowOf(main).receiveResult(request.intent, shadowOf(filters).getResultCode(), shadowOf(filters).getResultIntent());

        // Comparing whole lists checks both the filter (only these three titles) and the sort
        // (this order). The titles are re-read on every poll because the tab reloads.
        assertTrue("only comedies, A-Z", AppDriver.waitFor(() -> Arrays.asList("Laugh Lines", "Paper Planes", "Żółta łódź").equals(filteredTitles(main))));
    }

    @Test
    public void categoryPagesOnWhenScrolledToItsEnd() throws Exception {
        MainActivity main = AppDriver.logInToMain("anna", "anna123");
        main.navigateTo(CategoryIds.getPageId(60)); // Archive: 65 reels, pages of 60
        // fullPage matches exactly 60 items, so it finds the tab once its first page, and only
        // that page, has loaded.
        assertTrue("first page", AppDriver.waitFor(() -> fullPage(main) != null));
        MediaGridFragment tab = fullPage(main);
        RecyclerView grid = null;
        // If several RecyclerViews share the media grid's adapter instance, the last one wins. If
        // none does, grid stays null and the next assertion fails.
        for (RecyclerView list : all(tab.getView(), RecyclerView.class)) {
            grid = list.getAdapter() == tab.getMediaGrid().getAdapter() ? list : grid;
        }
        assertNotNull(grid);
        // Scrolling to the last position, index 59 of the first 60, is the action the test expects
        // to load the next page.
        grid.scrollToPosition(grid.getAdapter().getItemCount() - 1);

        // 60 plus the 5 remaining reels makes 65. The size is read through the tab captured
        // earlier, so that same fragment must still hold the grid.
        assertTrue("the next page follows", AppDriver.waitFor(() -> tab.getMediaGrid().getAdapter().getDataSize() == 65));
        // Index 64 is the 65th item, which shows the second page was appended after the first
        // rather than replacing it.
        assertEquals("Archive 065", tab.getMediaGrid().getAdapter().getItems().get(64).getTitle());
    }

    @Test
    public void emptyCategoryShowsTheEmptyState() throws Exception {
        MainActivity main = AppDriver.logInToMain("anna", "anna123");
        main.navigateTo(CategoryIds.getPageId(50)); // Premieres: nothing in it yet
        View screen = main.getWindow().getDecorView();
        // The empty-state text is a string resource and is searched for across the whole window.
        assertTrue(AppDriver.waitFor(() -> texts(screen).contains(main.getString(R.string.media_grid_empty_list))));
    }

    /** A tab of the Archive category holding its first page. */
    private static MediaGridFragment fullPage(MainActivity main) {
        // The category fragment is tagged with its page id; the lookup gives null until the
        // fragment is added.
        Fragment category = main.getSupportFragmentManager().findFragmentByTag(String.valueOf(CategoryIds.getPageId(60)));
        // Both nulls are treated as "not ready yet", so waitFor keeps polling.
        if (category == null || category.getChildFragmentManager().getFragments() == null) {
            return null;
        }
        for (Fragment tab : category.getChildFragmentManager().getFragments()) {
            // Each condition guards the next: the view, then the adapter, then a size of exactly
            // 60, so a tab with 0 or 65 items is skipped.
            if (tab instanceof MediaGridFragment && tab.getView() != null && ((MediaGridFragment) tab).getMediaGrid().getAdapter() != null
                    && ((MediaGridFragment) tab).getMediaGrid().getAdapter().getDataSize() == 60) {
                return (MediaGridFragment) tab;
            }
        }
        return null;
    }

    /** Titles in the category tab the filter was applied to. */
    private static List<String> filteredTitles(MainActivity main) {
        List<String> titles = new ArrayList<String>();
        Fragment category = main.getSupportFragmentManager().findFragmentByTag(String.valueOf(CategoryIds.getPageId(10)));
        for (Fragment tab : category.getChildFragmentManager().getFragments()) {
            // Only tabs with a non-empty filter set count, which skips the sibling tabs the filter
            // was not applied to. Titles from several matching tabs would be joined into one list.
            if (tab instanceof MediaGridFragment && ((MediaGridFragment) tab).getFilters() != null
                    && !((MediaGridFragment) tab).getFilters().isEmpty() && ((MediaGridFragment) tab).getMediaGrid().getAdapter() != null) {
                for (MediaGridItem item : ((MediaGridFragment) tab).getMediaGrid().getAdapter().getItems()) {
                    titles.add(item.getTitle());
                }
            }
        }
        // An empty list never equals the three expected titles, so the poll goes on until a
        // filtered tab has loaded.
        return titles;
    }
}
