/*
 * Drives the search screen as a state machine over four child tabs: suggestions and history, a
 * minimum-length hint, results, and no results. Text changes in the search box choose the state
 * and start suggestion requests. Submitting a query, or a filter event from a results page, runs
 * SearchAsyncTask; onSearchResults then collects the returned pages into searchResults and hands
 * them to the results tab. History lives in SearchDatabaseManager, which is opened in onResume and
 * closed in onPause. It is read and written on background threads, and the UI is updated by
 * posting back through runOnUiThread. Every tab switch goes through showFragment, whose first call
 * adds all tabs to the child fragment manager.
 */
package pl.prinodex.cpgo.GUI.Fragments.search;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.database.sqlite.SQLiteException;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.util.Pair;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import java.util.ArrayList;
import java.util.List;

import pl.prinodex.cpgo.Common.AppLog;
import pl.prinodex.cpgo.GUI.Activities.MainActivity;
import pl.prinodex.cpgo.GUI.Activities.MediaCardActivity;
import pl.prinodex.cpgo.GUI.Components.BaseFragment;
import pl.prinodex.cpgo.GUI.Components.SearchBox;
import pl.prinodex.cpgo.GUI.Contracts.ActivityCallbacks;
import pl.prinodex.cpgo.GUI.CustomViews.SearchAsyncTask;
import pl.prinodex.cpgo.GUI.CustomViews.SearchSuggestionsTask;
import pl.prinodex.cpgo.General.CpGoProcess;
import pl.prinodex.cpgo.Media.Collection;
import pl.prinodex.cpgo.Media.Filter;
import pl.prinodex.cpgo.Media.MediaListItem;
import pl.prinodex.cpgo.Media.MediaSuggestion;
import pl.prinodex.cpgo.Media.Navigation;
import pl.prinodex.cpgo.R;
import pl.prinodex.cpgo.Utils.AppUtils;
import pl.prinodex.cpgo.Utils.Errors.RpcException;
import pl.prinodex.cpgo.Utils.helpers.FeedbackUtils;
import pl.prinodex.cpgo.Utils.helpers.ScreenUtils;
import pl.prinodex.cpgo.Utils.helpers.TextSpanUtils;
import pl.prinodex.cpgo.search.SearchDatabaseManager;

/**
 * Search tab implementation. It manages child fragments and all stages of searching - query suggestions, querying and
 * displaying of result.
 * It also communicates with search service and operates on local search history.
 */
public class SearchFragment extends BaseFragment implements SearchAsyncTask.SearchCallback,
        SearchSuggestionsTask.SuggestionCallback, ActivityCallbacks.ControllerCallbacks {

    private static final String TAG = "SearchFragment";
    /**
     * Length of tabs; showFragment uses it as the bound when it adds every tab once.
     */
    private static final int TAB_COUNT = 4;

    // states STATE_BASE .. STATE_BASE + 3 correspond to tabs[0] .. tabs[3]
    private static final int STATE_BASE = 30;

    /**
     * -1 until showFragment has added the child tabs; after that it holds one of STATE_BASE to
     * STATE_BASE + 3.
     */
    private int currentState = -1;

    private SearchBox searchBox;

    private SearchAsyncTask searchTask;
    private SearchSuggestionsTask suggestTask;
    /**
     * Set to this fragment in the constructor and passed to each SearchSuggestionsTask as its
     * callback.
     */
    private SearchSuggestionsTask.SuggestionCallback resultsListener;

    private View rootView;
    /**
     * query is the last submitted search, trimmed by runSearch, while trimmedQuery follows the box
     * text on every change; onBackPressed compares the two to decide whether results can be
     * restored.
     */
    private String query = null, trimmedQuery = null;
    private Collection collection = null;
    private int currentPage = 0;
    private List<Filter> filters = null;
    private Navigation navigation;
    /**
     * Collects the pages of one search in its first and second lists. The same pair instance is
     * handed to the results tab, so it is cleared and refilled rather than replaced.
     */
    private Pair<List<MediaListItem>, List<MediaListItem>> searchResults = null;
    private boolean hasMore;

    private List<String> historyItems = null;

    private SearchTab[] tabs = new SearchTab[TAB_COUNT];
    private SearchTab currentTab;

    private SearchDatabaseManager searchHistory;

    /**
     * Page offset of the current request; 0 means a new search, which makes onSearchResults drop
     * the earlier pages.
     */
    private int pageOffset = 0;
    /**
     * Set when the search box is cancelled so that the next back press is not consumed.
     */
    private boolean clearRequested = false;
    private int suggestOffset = 0;

    /**
     * Shows the text cursor only while the visible window frame is shorter than the screen, for
     * example while the soft keyboard covers part of it.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

        @Override
        public void onGlobalLayout() {

            Rect r = new Rect();
            rootView.getWindowVisibleDisplayFrame(r);

            if (r.height() == ScreenUtils.getScreenHeight()) {
                searchBox.setCursorVisible(false);
            } else {
                searchBox.setCursorVisible(true);
            }

        }
    };

    private SearchBox.SearchListener searchBoxListener = new SearchBox.SearchListener() {

        @Override
        public void onSearch(String query) {

            submitQuery(query);
        }

        @Override
        public void onTextChanged(String text) {

            SearchFragment.this.trimmedQuery = text.trim();

            // The length checks use the raw text, so spaces count toward the three-character limit
            // even though trimmedQuery drops them.
            if (text.length() == 0) {
                // EMPTY QUERY STRING, so SHOW RECENT SEARCHES AND SUGGESTIONS
                showFragment(STATE_BASE);
                // loadHistory returns early unless the suggestions tab is current, so the tab
                // switch has to happen first.
                loadHistory();
            } else if (text.length() < 3) {
                // One or two characters, such as "ab", show the minimum-length hint and cancel any
                // suggestion request that is still running.
                if ((suggestTask != null) && (suggestTask.getStatus() == AsyncTask.Status.RUNNING)) {
                    suggestTask.cancel(true);
                }

                showFragment(STATE_BASE + 1);
            } else {
                showFragment(STATE_BASE);

                // if user presses a key and suggestion request is already running, cancel it
                if ((suggestTask != null) && (suggestTask.getStatus() == AsyncTask.Status.RUNNING)) {
                    suggestTask.cancel(true);
                }

                // query entered, so REQUEST SUGGESTIONS FROM THE SERVER
                suggestOffset = 0;
                // From three characters on, such as "abc", a new request replaces the cancelled
                // one, and its answer arrives in onSuggestions through resultsListener.
                suggestTask = new SearchSuggestionsTask(SearchFragment.this.trimmedQuery, resultsListener);
                suggestTask.execute();
            }
        }

        @Override
        public void onCancel() {
            // Makes the next onBackPressed remove the layout listener and return false.
            clearRequested = true;
            ScreenUtils.hideKeyboard(getView());

            ((MainActivity) getActivity()).onDialogClosed(3, 6, null);
        }

    };

    /**
     * Creates the tabs in the order their states index them, tabs[0] suggestions for STATE_BASE
     * through tabs[3] no results for STATE_BASE + 3, and registers this fragment as the listener
     * of every tab.
     */
    public SearchFragment() {
        tabs[0] = new SearchSuggestionsFragment();
        tabs[1] = new MinCharsFragment();
        tabs[2] = new SearchResultsFragment();
        tabs[3] = new NoResultsFragment();

        // Starts with empty mutable lists because onSearchResults clears them and appends to them
        // in place.
        searchResults = new Pair<List<MediaListItem>, List<MediaListItem>>(new ArrayList<MediaListItem>(), new ArrayList<MediaListItem>());

        for (SearchTab tab : tabs) {
            tab.setListener(this);
        }

        resultsListener = this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created here but opened and closed only in onResume and onPause.
        searchHistory = new SearchDatabaseManager(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_search, container, false);
        bindViews(rootView);
        bindListeners();

        // The first call adds all four tabs and leaves the suggestions tab showing. That tab then
        // gets a suggestions event with no data until loadHistory delivers the stored searches.
        showFragment(STATE_BASE);
        currentTab.onResults(SearchTab.EVENT_SUGGESTIONS, null, null, null, null, 0, 0);

        // Registered once per view and removed in onBackPressed when back is not consumed.
        toggleLayoutListener(true);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        searchHistory.open();
        // History is reloaded only when the box is empty, so current suggestions or results are
        // left as they are.
        if (trimmedQuery == null || trimmedQuery.length() == 0)
            loadHistory();
    }

    @Override
    public void onPause() {
        super.onPause();
        searchHistory.close();

        ScreenUtils.hideKeyboard(getView());
    }

    @Override
    public String getAnalyticsCategory() {
        Resources resources = CpGoProcess.getAppContext().getResources();
        return resources.getString(R.string.gemius_prism_cat_search);
    }

    @Override
    public void bindViews(View parent) {
        searchBox = (SearchBox) parent.findViewById(R.id.search_box);
        searchBox.requestFocus();
    }

    @Override
    public void bindListeners() {

        searchBox.setOnEditTextListener(searchBoxListener);

    }

    @Override
    public int getTabId() {
        return 3;
    }

    @Override
    public String getScreenName() {
        return TAG;
    }

    @Override
    public boolean onBackPressed() {

        // search box was cancelled
        if (clearRequested) {
            toggleLayoutListener(false);
            return false;
        }

        // When a search was submitted but the box now holds other text on another tab, back
        // restores the submitted query and its cached results instead of leaving. For example,
        // after searching "matrix" and then typing "mat", back shows the "matrix" results again.
        if ((query != null && trimmedQuery != null) && !query.equals(trimmedQuery) && currentState != STATE_BASE + 2) {
            // we are in state different to RESULTS, set box text to current query and show results
            searchBox.setText(query);
            showFragment(STATE_BASE + 2);
            // Passing searchResults itself makes onSearchResults skip its clear-and-append step,
            // so the cached pages are delivered again without duplicates.
            onSearchResults(searchResults, navigation, currentPage);
            return true;
        }

        toggleLayoutListener(false);
        return false;
    }

    @Override
    public boolean onTouchOutside(MotionEvent touchEvent) {

        // check if finger has touched search box
        int[] liloc = new int[2];
        searchBox.getLocationOnScreen(liloc);
        // Compares raw screen coordinates with the box's on-screen bounds, and any touch outside
        // them hides the keyboard; the event is never consumed.
        if (touchEvent.getRawX() < liloc[0] || touchEvent.getRawX() > (liloc[0]) + searchBox.getWidth() || touchEvent.getRawY() < liloc[1]
                || touchEvent.getRawY() > (liloc[1]) + searchBox.getHeight()) {

            ScreenUtils.hideKeyboard(getView());
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Every child tab receives the same result, whichever of them started the request.
        List<Fragment> fragmentList = getChildFragmentManager().getFragments();
        for (Fragment fragment : fragmentList) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @SuppressWarnings("deprecation")
    private void toggleLayoutListener(boolean show) {
        // API levels below 16 only provide removeGlobalOnLayoutListener, hence the version branch
        // and the deprecation suppression.
        if (show)
            rootView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        else if (Build.VERSION.SDK_INT < 16)
            rootView.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
        else
            rootView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);

    }

    /**
     * Reads the stored searches off the UI thread and posts them to the current tab as a
     * suggestions event; it does nothing unless the suggestions tab is showing.
     */
    private synchronized void loadHistory() throws SQLiteException {

        // Only load while suggestions are being displayed
        if (!(currentTab instanceof SearchSuggestionsFragment))
            return;

        Thread loadHistoryThread = new Thread(new Runnable() {

            @Override
            public void run() {
                historyItems = searchHistory.getSearches();

                // The post is dropped while the fragment has no activity. historyItems is set on
                // the background thread before the post and is also the list that onSuggestions
                // filters.
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (currentTab != null)
                            currentTab.onResults(SearchTab.EVENT_SUGGESTIONS, historyItems, null, null, null, 0, 0);
                    }
                });
            }

        });

        loadHistoryThread.start();
    }

    /**
     * Switches the visible child tab to the one for a state from STATE_BASE to STATE_BASE + 3. It
     * calls onHidden on the old tab and onShown on the new one so that tabs can attach or detach
     * their own listeners.
     */
    private void showFragment(int fragmentId /* state */) {
        FragmentTransaction trans;

        // initialisation, show first fragment
        if (currentState == -1) {
            trans = getChildFragmentManager().beginTransaction();
            for (int i = 0; i <= TAB_COUNT - 1; i++) {
                trans.add(R.id.search_fragment_container, (Fragment) tabs[i]);
                if (i != 0) {
                    trans.hide((Fragment) tabs[i]);
                }
            }

            trans.commit();
            currentTab = tabs[0];
            currentTab.onShown();
        }

        // Asking for the current state again does nothing, so repeated text changes do not replay
        // animations or tab callbacks.
        if (currentState == fragmentId)
            return;

        currentState = fragmentId;

        trans = getChildFragmentManager().beginTransaction();
        trans.setCustomAnimations(R.anim.fade_out, R.anim.fade_in, R.anim.fade_out, R.anim.fade_in);
        trans.hide((Fragment) currentTab);
        currentTab.onHidden();

        if (fragmentId < STATE_BASE && fragmentId > STATE_BASE + TAB_COUNT - 1) {
            AppLog.info(getClass().getSimpleName(), "Invalid fragment ID");
            return;
        }
        // A state maps to a tab by subtracting STATE_BASE; for example, STATE_BASE + 2 (32)
        // selects tabs[2], the results tab.
        currentTab = tabs[fragmentId - STATE_BASE];
        trans.show((Fragment) currentTab);
        currentTab.onShown();
        try {
            // commit throws IllegalStateException once the activity has saved its state; the
            // exception is only printed, and by then currentTab and currentState already name the
            // new tab.
            trans.commit();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onEvent(int eventSource, int eventType, Object params) {
        switch (eventSource) {
            // Events from the suggestions tab. A history pick resubmits its phrase, and a
            // suggestion opens its media card and is saved to history. Clearing history empties
            // both the database and the cached list.
            case STATE_BASE:

                if (eventType == 7) // History item click
                {
                    String searchPhrase = (String) params;
                    searchBox.setText(searchPhrase);
                    searchBox.setCursorVisible(false);
                    submitQuery(searchPhrase);
                    break;
                }

                else if (eventType == 29) // Suggestion click
                {
                    MediaSuggestion suggestion = (MediaSuggestion) params;

                    openSuggestion(suggestion);
                    saveHistory(suggestion.text);
                    break;
                }

                else if (eventType == 8) // All history cleared
                {
                    searchHistory.clearSearches();
                    historyItems.clear();
                }
                break;

            // Sources 34 and 35 match the search types that SearchResultsFragment gives its VOD
            // and TV program pages. These events need a submitted query and carry filters and a
            // collection, optionally followed by a page offset and a has-more flag; they rerun the
            // same query.
            case STATE_BASE + 4:
            case STATE_BASE + 5:
                if (eventType == 7 && query != null) {

                    Object[] sParams = (Object[]) params;
                    List<Filter> fl = (List<Filter>) sParams[0];
                    Collection c = (Collection) sParams[1];

                    if (sParams.length > 2) {
                        // Without a sent page offset, the previous pageOffset is reused.
                        pageOffset = (Integer) sParams[2];
                    }

                    if (sParams.length > 3) {
                        hasMore = (Boolean) sParams[3];
                    }

                    runSearch(query, fl, c, pageOffset, hasMore);
                }
                break;
        }
    }

    @Override
    public void onSearchResults(Object result, Navigation returnedNavigation, int offset) {

        // Results that arrive after the fragment is detached are dropped.
        if (!this.isAdded())
            return;

        // A failed request shows the error dialog and switches to the no-results tab.
        if (result instanceof RpcException) {
            RpcException e = (RpcException) result;
            AppUtils.showGenericErrorDialog((getActivity()), new FeedbackUtils.ErrorEmailListener(e));
            showFragment(STATE_BASE + 3);
        }

        else {
            @SuppressWarnings("unchecked")
            Pair<List<MediaListItem>, List<MediaListItem>> results = (Pair<List<MediaListItem>, List<MediaListItem>>) result;

            // Navigation from the previous response is kept when this one has no results.
            if (results != null)
                navigation = returnedNavigation;

            // Stored so that onBackPressed can pass the same offset back in when it restores
            // results.
            currentPage = offset;

            if (searchResults != result) {
                // A first page (pageOffset 0) replaces earlier results and later pages are
                // appended, so page 0 with 20 items followed by page 1 with 20 items gives the
                // results tab 40 items.
                if (pageOffset == 0) {
                    searchResults.first.clear();
                    searchResults.second.clear();
                }
                if (results != null) {
                    if (results.first != null)
                        searchResults.first.addAll(results.first);
                    if (results.second != null)
                        searchResults.second.addAll(results.second);
                }
            }

            // An empty first page without filters switches to the no-results tab; with filters,
            // the results tab stays and receives null data. In both calls the tab gets pageOffset
            // as its offset argument and the returned offset as its pageOffset argument.
            if (results == null && pageOffset == 0) {
                if (filters == null)
                    showFragment(STATE_BASE + 3);
                else
                    currentTab.onResults(SearchTab.EVENT_RESULTS, null, navigation, collection, filters, pageOffset, 0);
            } else
                currentTab.onResults(SearchTab.EVENT_RESULTS, searchResults, navigation, collection, filters, pageOffset, offset);
        }
    }

    @Override
    public void onSuggestions(Pair<String, List<MediaSuggestion>> suggestions) {

        // Suggestions are ignored unless the suggestions tab is showing, which also drops answers
        // that arrive after the user switched away.
        if (currentTab instanceof SearchSuggestionsFragment) {
            if (suggestions != null) {
                final List<String> suggestionsList = new ArrayList<String>();
                final List<MediaSuggestion> suggestionsListWithId = new ArrayList<MediaSuggestion>();
                // Stored searches that contain the pair's first string, compared in lower case
                // after removePolishDiacritics, are listed first. With the history entry "Matrix
                // Reloaded" and a request for "matrix", that entry is shown.
                if (historyItems != null) {
                    for (String item : historyItems) {
                        {
                            if (TextSpanUtils.removePolishDiacritics(item.toLowerCase()).contains(
                                TextSpanUtils.removePolishDiacritics(suggestions.first.toLowerCase()))) {
                                suggestionsList.add(item);
                            }
                        }
                    }

                    ((SearchSuggestionsFragment) currentTab).showSuggestions(suggestionsList);
                }
                // Server suggestions whose text already appears among the matching history entries
                // are skipped, so a phrase is not listed twice, and only the remaining ones, with
                // their ids, reach the tab.
                if (suggestions.second != null) {
                    for (MediaSuggestion s : suggestions.second) {
                        if (!suggestionsList.contains(s.text)) {
                            suggestionsList.add(s.text);
                            suggestionsListWithId.add(s);
                        }
                    }
                    ((SearchSuggestionsFragment) currentTab).showRecentSearches(suggestionsListWithId);
                }
            }
        }
    }

    @Override
    public void onError(Exception e) {

        // Only RpcException failures are shown to the user; other exceptions pass without effect.
        if (e instanceof RpcException) {
            RpcException rpce = (RpcException) e;
            AppUtils.showGenericErrorDialog((getActivity()), new FeedbackUtils.ErrorEmailListener(rpce));
        }

    }

    /**
     * Writes the phrase on a background thread and then reloads historyItems so that later
     * suggestion filtering includes it.
     */
    private void saveHistory(final String query) {
        Thread saveHistoryThread = new Thread(new Runnable() {
            @Override
            public void run() {
                searchHistory.saveSearch(query);
                historyItems = searchHistory.getSearches();
            }
        });

        saveHistoryThread.start();
    }

    private void submitQuery(String query) {
        // A fresh query with no filters, no collection and the first page, which is counted as a
        // page view.
        runSearch(query, null, null, 0, false);
    }

    private void runSearch(String queryFromBox, List<Filter> filtersList, Collection collectionToSearch, int pageOff, boolean hasMoreItems) {

        // Assigns the field, so SearchAsyncTask runs with the trimmed text while history and
        // tracking use the untrimmed box text.
        this.query = queryFromBox.trim();

        filters = filtersList;
        collection = collectionToSearch;
        pageOffset = pageOff;

        // The results tab is shown in its loading state before the task starts, so it is already
        // visible when the results arrive.
        showFragment(STATE_BASE + 2);
        currentTab.onResults(SearchTab.EVENT_LOADING, null, null, collection, filters, pageOffset, 0);

        // The task also gets the navigation kept from the previous response.
        searchTask = new SearchAsyncTask(query, filters, collection, pageOffset, navigation, this);
        searchTask.execute();

        saveHistory(queryFromBox);

        if (queryFromBox != null && !queryFromBox.equals("")) {

            CpGoProcess.getInstance().getTracker()
                    .trackEvent("Interfejs/Wyszukiwanie", CpGoProcess.getAppContext().getString(R.string.gemius_prism_cat_search), queryFromBox, 1L);

            // Requests with hasMoreItems true are tracked only as an event, without another page
            // view.
            if (!hasMoreItems) {
                CpGoProcess.getInstance().sendPageView();
            }
        }
    }

    private void openSuggestion(MediaSuggestion suggestion) {
        Intent i = new Intent(MainActivity.getInstance(), MediaCardActivity.class);
        // Suggestion cpids 0, 1 and 7 open a media card; any other cpid is ignored. For cpid 7 the
        // mediaId is parsed as a category id, and 0 is used if parsing fails.
        switch (suggestion.cpid) {
            case 0:
                i.putExtra("Media_type", 1);
                i.putExtra("keyMediaId", suggestion.mediaId);
                break;
            case 1:
                i.putExtra("Media_type", 0);
                i.putExtra("keyMediaId", suggestion.mediaId);
                break;

            case 7:
                i.putExtra("Media_type", 6);
                int id = 0;
                try {
                    id = Integer.parseInt(suggestion.mediaId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                i.putExtra("keyCategoryId", id);
                break;
            default:
                return;
        }
        MainActivity.getInstance().startActivity(i);
    }

    /**
     * Posts to the UI thread only while the fragment is attached; once it is detached the runnable
     * is dropped.
     */
    private void runOnUiThread(Runnable runnable) {
        Activity activity = getActivity();
        if (activity != null)
            activity.runOnUiThread(runnable);
    }

    /**
     * Contract for the four child tabs. SearchFragment calls setListener once from its
     * constructor, calls onShown and onHidden around every tab switch, and calls onResults with
     * one of the event constants below.
     */
    public static interface SearchTab {

        public static final int EVENT_RESULTS = 0;
        public static final int EVENT_SUGGESTIONS = 1;
        /**
         * Sent by runSearch, with no data, before a request starts.
         */
        public static final int EVENT_LOADING = 2;

        public void onShown();

        public void onHidden();

        public void onResults(int eventType, Object data, Navigation navigation, Collection collection, List<Filter> filters,
            int offset, int pageOffset);

        public void setListener(ActivityCallbacks.ControllerCallbacks resultsListener);

    }

}
