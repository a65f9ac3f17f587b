/*
 * Presents search results either as a loading wheel or as a sliding pager with up to two pages,
 * VOD items and TV programs, each a SearchResultsFragment2 known by its search type.
 * SearchFragment drives it through onResults. A loading event for a new search shows the wheel,
 * while a results event stores both lists and the paging values and rebuilds the page list.
 * loadTab then gives the selected page its own list and the stored listener, and does so again
 * whenever the user swipes to another page.
 */
package pl.prinodex.cpgo.GUI.Fragments.search;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

import pl.prinodex.cpgo.GUI.Activities.MainActivity;
import pl.prinodex.cpgo.GUI.Components.SlidingTabs.SlidingTabsController;
import pl.prinodex.cpgo.GUI.Contracts.ActivityCallbacks;
import pl.prinodex.cpgo.GUI.Fragments.search.SearchFragment.SearchTab;
import pl.prinodex.cpgo.Media.Collection;
import pl.prinodex.cpgo.Media.Filter;
import pl.prinodex.cpgo.Media.MediaListItem;
import pl.prinodex.cpgo.Media.Navigation;
import pl.prinodex.cpgo.R;

/**
 * This fragment contains search tab sliding tabs controller.
 */
public class SearchResultsFragment extends Fragment implements SearchTab {

    private SlidingTabsController tabLayout;

    private FrameLayout screenContainer;
    private RelativeLayout loadingWheel;

    /**
     * Page of the pager that is currently shown; loadTab sends data only to this fragment.
     */
    private SearchResultsFragment2 currentTabFragment;

    /**
     * Title and fragment for each pager page, handed to SlidingTabsController, with the VOD page
     * kept first.
     */
    private List<Pair<String, Fragment>> tabPages;

    private ActivityCallbacks.ControllerCallbacks resultsListener;

    private List<Filter> filters = null;
    private Collection collection = null;
    /**
     * offset holds the request page offset from SearchFragment, and page holds the offset returned
     * with the results, matching how SearchFragment fills the onResults arguments.
     */
    private int offset = 0;
    private int page = 0;
    private List<MediaListItem> vodResults;
    private List<MediaListItem> programResults;
    private Navigation navigation;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_search_results, container, false);
        bindViews(v);
        return v;
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        if (tabLayout != null)
            tabLayout.refreshLayout();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        List<Fragment> fragmentList = getChildFragmentManager().getFragments();
        // Forwards only when child pages exist.
        if (fragmentList != null && fragmentList.size() > 0) {
            for (Fragment fragment : fragmentList) {
                fragment.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    private void bindViews(View parent) {
        screenContainer = (FrameLayout) parent.findViewById(R.id.search_results_screen_container);
        loadingWheel = (RelativeLayout) parent.findViewById(R.id.search_results_loading_wheel);

        // A new view shows the wheel until the first results arrive.
        showLoading();
    }

    private void showLoading() {
        if (loadingWheel != null)
            loadingWheel.setVisibility(View.VISIBLE);

        if (screenContainer != null)
            screenContainer.setVisibility(View.GONE);
    }

    private void showResults() {
        loadingWheel.setVisibility(View.GONE);
        screenContainer.setVisibility(View.VISIBLE);

        if (tabPages == null)
            tabPages = new ArrayList<Pair<String, Fragment>>();

        // search type 34 is the VOD tab, 35 the TV programs tab
        if (vodResults != null && vodResults.size() >= 0) {
            String title = getString(R.string.search_results_vod);
            int tabIndex = findTabIndex(34);
            if (tabIndex != -1) {
                tabPages.set(tabIndex, new Pair<String, Fragment>(title, tabPages.get(tabIndex).second));
            } else {
                SearchResultsFragment2 tab = new SearchResultsFragment2();
                tab.setSearchType(34);
                tabPages.add(0, new Pair<String, Fragment>(title, tab));
            }
        }

        // The TV program page is added only for non-empty program results and goes after the VOD
        // page.
        if (programResults != null && programResults.size() > 0) {
            String title = getResources().getString(R.string.search_results_program_tv);

            int tabIndex = findTabIndex(35);
            if (tabIndex != -1) {
                tabPages.set(tabIndex, new Pair<String, Fragment>(title, tabPages.get(tabIndex).second));
            } else {
                SearchResultsFragment2 tab = new SearchResultsFragment2();
                tab.setSearchType(35);
                tabPages.add(new Pair<String, Fragment>(title, tab));
            }
        }

        // The controller is built once, on the child fragment manager, with page 0 selected; later
        // results only replace its list of pages.
        if (tabLayout == null) {
            tabLayout = new SlidingTabsController(screenContainer, tabPages, 0, MainActivity.getInstance());

            tabLayout.setFragmentManager(getChildFragmentManager());

            currentTabFragment = (SearchResultsFragment2) tabPages.get(0).second;

            bindPager();
        } else {
            tabLayout.setTabs(tabPages);
        }

        // Pushes the stored data to the selected page after every rebuild.
        loadTab(EVENT_RESULTS, page);
    }

    private void bindPager() {
        tabLayout.setOnPageChangeListener(pageChangeListener);
    }

    /**
     * Linear scan by search type that returns -1 when no page has that type.
     */
    private int findTabIndex(int searchType) {
        for (int i = 0; i < tabPages.size(); i++) {
            SearchResultsFragment2 f = (SearchResultsFragment2) tabPages.get(i).second;
            if (f.getSearchType() == searchType)
                return i;
        }

        return -1;
    }

    private ViewPager.SimpleOnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {

        @Override
        public void onPageSelected(int pos) {
            // Swiping changes which fragment receives data, and the new page gets the stored lists
            // at once.
            currentTabFragment = (SearchResultsFragment2) tabPages.get(pos).second;
            loadTab(EVENT_RESULTS, page);
        }
    };

    /**
     * Chooses the list by the page's search type, 34 for VOD and 35 for programs. The stored page
     * goes into the child's offset argument and this.offset into its pageOffset argument. The
     * listener is set again on each call, so a page created later still reports its events to
     * SearchFragment.
     */
    private void loadTab(int eventType, int newPage) {
        if (currentTabFragment != null) {
            switch (currentTabFragment.getSearchType()) {
                case 34:
                    currentTabFragment.onResults(eventType, vodResults, navigation, collection, filters, newPage, offset);
                    break;
                case 35:
                    currentTabFragment.onResults(eventType, programResults, navigation, collection, filters, newPage, offset);
                    break;
            }
            currentTabFragment.setListener(resultsListener);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onResults(int eventType, Object data, Navigation navigation, Collection collection, List<Filter> filters,
        int offset, int pageOffset) {

        if (eventType == SearchTab.EVENT_LOADING) {
            // A loading event with no collection, no filters and offset 0 is a new search from the
            // box, so the whole view shows the wheel. Filtered or paged reloads keep the pages and
            // only tell the current page, with page 0.
            if (collection == null && filters == null && offset == 0) {
                showLoading();
            } else {
                loadTab(SearchTab.EVENT_LOADING, 0);
            }
        } else if (eventType == SearchTab.EVENT_RESULTS) {

            // Null data leaves the previous lists in place, as when SearchFragment reports an
            // empty filtered first page.
            if (data != null) {
                Pair<List<MediaListItem>, List<MediaListItem>> results = (Pair<List<MediaListItem>, List<MediaListItem>>) data;
                vodResults = results.first;
                programResults = results.second;
            }

            this.collection = collection;
            this.filters = filters;
            this.navigation = navigation;
            this.offset = offset;

            // page follows the returned offset only on a first request or when that offset is
            // non-zero. Offset 0 with 3 returned sets page to 3, while offset 2 with 0 returned
            // keeps the previous page.
            if (this.offset == 0 || pageOffset != 0)
                this.page = pageOffset;

            showResults();
        }
    }

    @Override
    public void setListener(ActivityCallbacks.ControllerCallbacks resultsListener) {
        // Stored for loadTab, which hands it to every results page.
        this.resultsListener = resultsListener;
    }

    @Override
    public void onShown() {
    }

    @Override
    public void onHidden() {
    }

}
