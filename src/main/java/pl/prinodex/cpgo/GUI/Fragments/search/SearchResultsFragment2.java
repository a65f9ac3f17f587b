/*
 * Shows paged search results in a RecyclerView, with a bar of chips for the selected filters and a
 * button that opens the sort and filter UI (a SortDialogFragment on tablets, SortActivity
 * otherwise). Each request goes out through loadResults, which hands the current filters,
 * collection and pageOffset to the ControllerCallbacks listener, and the answer comes back through
 * onResults. The fragment owns the items list and every adapter it creates wraps that same list.
 * pageOffset, hasMoreResults and loadingMore together decide when the scroll listener may ask for
 * the next page. Any change of filters or collection resets the offset, scroll and paging flags
 * before reloading from the first page.
 */
package pl.prinodex.cpgo.GUI.Fragments.search;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

import pl.prinodex.cpgo.Common.MediaDefCache;
import pl.prinodex.cpgo.GUI.Activities.MainActivity;
import pl.prinodex.cpgo.GUI.Activities.MediaCardActivity;
import pl.prinodex.cpgo.GUI.Activities.SortActivity;
import pl.prinodex.cpgo.GUI.Components.FilterButton;
import pl.prinodex.cpgo.GUI.Components.ListViews.LinearLoadMoreListener;
import pl.prinodex.cpgo.GUI.Components.ListViews.SearchResultAdapter;
import pl.prinodex.cpgo.GUI.Components.MultilineLinearLayout;
import pl.prinodex.cpgo.GUI.Contracts.ActivityCallbacks.ControllerCallbacks;
import pl.prinodex.cpgo.GUI.Fragments.ChannelsFragments.adapters.ChannelGridAdapter;
import pl.prinodex.cpgo.GUI.Fragments.search.SearchFragment.SearchTab;
import pl.prinodex.cpgo.Media.Collection;
import pl.prinodex.cpgo.Media.Filter;
import pl.prinodex.cpgo.Media.MediaDef;
import pl.prinodex.cpgo.Media.MediaListItem;
import pl.prinodex.cpgo.Media.Navigation;
import pl.prinodex.cpgo.R;
import pl.prinodex.cpgo.Utils.helpers.ScreenUtils;
import pl.prinodex.cpgo.flexiplayer.FlexiPlayerActivity;
import pl.prinodex.report.StatsManager;

public class SearchResultsFragment2 extends Fragment implements SearchTab
{
    /**
     * Passed to startActivityForResult when SortActivity is opened, and matched again in
     * onActivityResult.
     */
    private static final int SORT_REQUEST_CODE = 124;

    /**
     * Null means no filter is selected; updateFilterButtons then hides the chip bar.
     */
    private List<Filter> selectedFilters = null;
    private Collection selectedCollection;

    /**
     * Created once and shared with every SearchResultAdapter built in bindViews, so recreating the
     * views keeps the loaded results.
     */
    private List<MediaListItem> items;
    private Navigation navigation;
    private ControllerCallbacks listener;
    private SearchResultAdapter adapter;
    private LinearLayoutManager layoutManager;
    /**
     * Sent as the first argument of every onDialogClosed call; the value 34 selects sort type 0 in
     * the sort UI, any other value selects 1.
     */
    private int searchType;
    /**
     * Offset of the next page to request; when it is 0 the next result replaces the list instead
     * of extending it.
     */
    private int pageOffset = 0;
    /**
     * First fully visible row, saved on configuration change and restored by bindViews.
     */
    private int scrollPosition = 0;
    private View resultsView;
    private RecyclerView recyclerView;
    private RelativeLayout loadingLayout;
    private RelativeLayout noResultsLayout;
    private LinearLayout filterTextLayout;
    private LinearLayout clearAllButton;
    private RelativeLayout filtersLayout;
    private MultilineLinearLayout filtersContainer;

    /**
     * True while a load-more request is waiting for onResults, so only one page request is in
     * flight at a time.
     */
    private boolean loadingMore = false;
    private boolean hasMoreResults = true;

    public void setSearchType(int searchType)
    {
        this.searchType = searchType;
    }
    public int getSearchType()
    {
        return searchType;
    }

    /**
     * The list is created here rather than in onCreateView so it outlives view recreation.
     */
    public SearchResultsFragment2()
    {
        items = new ArrayList<>();
    }

    /**
     * The results layout is put inside a container so onConfigurationChanged can swap it without
     * replacing the fragment's root view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_container, container, false);

        resultsView = inflater.inflate(R.layout.fragment_search_results_list, null);
        rootView.addView(resultsView);

        bindViews();
        setListeners();

        return rootView;
    }

    /**
     * requestType 2 only shows the loading state; every other type is a result page.
     * totalResultCount -1 stops paging, 0 shows the no-results view, and a page either replaces or
     * extends items depending on pageOffset.
     */
    @Override
    public void onResults(int requestType, Object results, Navigation navigation, Collection selectedCollection, List<Filter> selectedFilters, int totalResultCount, int availableResultCount)
    {
        if(requestType == 2)
        {
            // The loading wheel replaces the list only for a first-page load, so appended pages
            // keep the current list on screen.
            if(recyclerView != null && loadingLayout != null && pageOffset == 0)
            {
                recyclerView.setVisibility(View.GONE);
                noResultsLayout.setVisibility(View.GONE);
                loadingLayout.setVisibility(View.VISIBLE);
            }

            if(filtersLayout != null)
            {
                updateFilterButtons();
            }

            return;
        }

        // -1 ends paging without touching items; loadingMore is cleared so a later manual load can
        // start.
        if(totalResultCount == -1)
        {
            hasMoreResults = false;
            loadingMore = false;

            if(adapter != null)
            {
                adapter.setRefreshing(true);
            }

            return;
        }

        // No return here: the code below still runs and clears items, because pageOffset is 0 or
        // is reset when availableResultCount is 0.
        if(totalResultCount == 0 && resultsView != null)
        {
            loadingLayout.setVisibility(View.GONE);
            recyclerView.setVisibility(View.GONE);
            noResultsLayout.setVisibility(View.VISIBLE);
        }

        this.selectedFilters = selectedFilters;
        this.selectedCollection = selectedCollection;

        // Navigation is only replaced when given, so a result without it keeps the current filter
        // and collection lists.
        if(navigation != null)
        {
            this.navigation = navigation;
        }

        // Forces this result to replace the list rather than be appended.
        if(availableResultCount == 0)
        {
            pageOffset = 0;
        }

        if(recyclerView != null && loadingLayout != null && totalResultCount > 0)
        {
            recyclerView.setVisibility(View.VISIBLE);
            loadingLayout.setVisibility(View.GONE);
            noResultsLayout.setVisibility(View.GONE);
        }

        boolean resetScroll = false;

        List<MediaListItem> newItems = (List<MediaListItem>) results;

        boolean sizeChanged;
        // On later pages newItems must be non-null and already hold the rows shown so far, because
        // only its tail from items.size() onward is appended. Example: with 50 items and a 100-row
        // result, indices 50 to 99 are added.
        if(pageOffset == 0)
        {
            items.clear();
            if(newItems != null) items.addAll(newItems);

            if(layoutManager != null) layoutManager.scrollToPosition(0);
            sizeChanged = true;
            resetScroll = true;
        }
        else
        {
            if(items.size() == newItems.size()) sizeChanged = false;
            else sizeChanged = true;

            for(int i=items.size(); i<newItems.size(); i++)
            {
                items.add(newItems.get(i));
            }
        }

        // Paging continues only while the total exceeds what is loaded and this page actually grew
        // the list, so a result of unchanged size cannot cause endless requests. Example with
        // total 120: the first page gives 50 and pageOffset 50, the second gives 100 and
        // pageOffset 100, and the third gives 120, which sets hasMoreResults false.
        if(totalResultCount > items.size() && sizeChanged)
        {
            hasMoreResults = true;
            pageOffset += 50;
        }
        else
        {
            hasMoreResults = false;
        }

        // The recyclerView check stands in for the adapter, since bindViews creates both together.
        if(recyclerView != null) adapter.setHasMore(hasMoreResults);

        if(adapter != null)
        {
            adapter.setLoadMoreState(resetScroll, scrollListener);
            adapter.notifyDataSetChanged();
        }

        // Cleared only after items are updated, so the scroll listener can request the next page.
        loadingMore = false;

        if(filtersLayout != null)
        {
            updateFilterButtons();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        // Saved before the views are replaced so bindViews can scroll the new list back to the
        // same row.
        scrollPosition = layoutManager.findFirstCompletelyVisibleItemPosition();

        LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        resultsView = inflater.inflate(R.layout.fragment_search_results_list, null);

        // Only the child view is swapped; items stays as it is, so the new adapter shows the same
        // results.
        ViewGroup parent = (ViewGroup)getView();
        parent.removeAllViews();
        parent.addView(resultsView);

        bindViews();
        setListeners();
    }

    @Override
    public void setListener(ControllerCallbacks listener)
    {
        this.listener = listener;
    }

    @Override
    public void onShown()
    {

    }

    @Override
    public void onHidden()
    {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if(requestCode == SORT_REQUEST_CODE)
        {
            if(resultCode == Activity.RESULT_OK)
            {
                List<Filter> sortBoxes = (List<Filter>) data.getSerializableExtra("Sort boxes");
                Collection sortSelectedCollection = (Collection) data.getSerializableExtra("Sort current selection");

                // Reloads only on a real change: filters appear where there were none, the filter
                // list differs by List.equals, or a non-null collection differs from the current
                // one. A null collection in the result never counts as a change.
                if( (this.selectedFilters == null && sortBoxes != null && sortBoxes.size() > 0) ||
                    (this.selectedFilters != null && !this.selectedFilters.equals(sortBoxes))    ||
                    (sortSelectedCollection != null && !sortSelectedCollection.equals(selectedCollection)) )
                {
                    // Reset to the first page so the reload replaces the current list.
                    pageOffset = 0;

                    this.selectedFilters = sortBoxes;
                    this.selectedCollection = sortSelectedCollection;

                    scrollPosition = 0;
                    hasMoreResults = true;

                    adapter.setHasMore(hasMoreResults);
                    layoutManager.scrollToPosition(scrollPosition);

                    loadResults(false);
                }
            }
        }
    }

    /**
     * Each call builds a new layout manager and adapter around the same items list, then restores
     * the paging flag and scroll position saved earlier.
     */
    private void bindViews()
    {
        recyclerView              = (RecyclerView) resultsView.findViewById(R.id.recycler_view_list);
        filterTextLayout          = (LinearLayout) resultsView.findViewById(R.id.filter_layout_text);
        filtersLayout             = (RelativeLayout) resultsView.findViewById(R.id.filter_layout_filters);
        filtersContainer          = (MultilineLinearLayout) resultsView.findViewById(R.id.filter_layout_filters_container);
        clearAllButton            = (LinearLayout) resultsView.findViewById(R.id.filter_layout_clear_all_btn);
        loadingLayout             = (RelativeLayout) resultsView.findViewById(R.id.search_result_list_loading_wheel);
        noResultsLayout           = (RelativeLayout) resultsView.findViewById(R.id.search_result_list_no_results);

        updateFilterButtons();

        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        adapter = new SearchResultAdapter(items);
        recyclerView.setAdapter(adapter);

        adapter.setHasMore(hasMoreResults);
        layoutManager.scrollToPosition(scrollPosition);
    }

    /**
     * The scroll listener is one object reused across view rebuilds, so it gets the new layout
     * manager each time.
     */
    private void setListeners()
    {
        adapter.setItemActionListener(itemClickListener);
        filterTextLayout.setOnClickListener(clickListener);
        clearAllButton.setOnClickListener(clickListener);
        scrollListener.setLayoutManager(layoutManager);
        recyclerView.setOnScrollListener(scrollListener);
    }

    /**
     * Rebuilds the chip bar from scratch. The filter button is made INVISIBLE rather than GONE
     * when there is no navigation, so it keeps its space.
     */
    private void updateFilterButtons()
    {
        if(navigation == null)
        {
            filterTextLayout.setVisibility(View.INVISIBLE);
            filtersLayout.setVisibility(View.GONE);
            return;
        }

        filterTextLayout.setVisibility(View.VISIBLE);
        filtersContainer.removeAllViews();

        if(selectedFilters != null)
        {
            filtersLayout.setVisibility(View.VISIBLE);

            // Both views are measured with unspecified specs to get their natural widths before
            // the chip area is sized.
            clearAllButton.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
            filterTextLayout.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);

            int buttonSize = clearAllButton.getMeasuredWidth();
            int filterBoxSize = filterTextLayout.getMeasuredWidth();
            int margin = getResources().getDimensionPixelSize(R.dimen.margin_normal);

            // The chip area gets the screen width minus four margins and the two measured views.
            // Example: a 1080 px screen, 16 px margin, 200 px button and 150 px label leave 1080 -
            // 64 - 200 - 150 = 666 px.
            filtersContainer.setMaxWidth(ScreenUtils.getScreenWidth() - 4*margin - buttonSize - filterBoxSize);

            // Chips follow the order of navigation.filters, not the order of selectedFilters, and
            // selected filters absent from navigation get no chip.
            for(int i=0; i< navigation.filters.size(); i++)
            {
                Filter filter = navigation.filters.get(i);
                if(selectedFilters.contains(filter))
                {
                    String filterTextId = filter.code;
                    // Keeps the first character and lowercases the rest, so the code SPORT becomes
                    // the label Sport.
                    String s = filterTextId.substring(0,1) + filterTextId.substring(1).toLowerCase();
                    FilterButton filterButton = new FilterButton(getActivity(), s, filter);
                    filterButton.setOnCloseListener(filterCloseListener);
                    filtersContainer.addView(filterButton);
                }
            }
        }
        else
        {
            filtersLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The controller receives action 7 with params in this fixed order: filters, collection,
     * offset, keep flag. keepPreviousResults is true only for load-more requests.
     */
    private void loadResults(boolean keepPreviousResults)
    {
        Object params[] = new Object[]
        {
            selectedFilters,
            selectedCollection,
            pageOffset,
            keepPreviousResults
        };

        listener.onDialogClosed(searchType, 7, params);
    }

    /**
     * Removes one chip and its filter, then restarts from page 0. When the last chip goes,
     * selectedFilters becomes null so the bar hides and the sort UI sees no selection.
     */
    private FilterButton.OnCloseListener filterCloseListener = new FilterButton.OnCloseListener()
    {
        @Override
        public void onClose(FilterButton item)
        {
            filtersContainer.removeView(item);
            selectedFilters.remove(item.getFilter());

            if(filtersContainer.getViewCount() == 0)
            {
                filtersContainer.removeAllViews();
                filtersLayout.setVisibility(View.GONE);
                selectedFilters = null;
            }

            pageOffset = 0;

            scrollPosition = 0;
            hasMoreResults = true;

            adapter.setHasMore(hasMoreResults);
            layoutManager.scrollToPosition(scrollPosition);

            loadResults(false);
        }
    };

    /**
     * Requests the next page only when more results are expected and no page request is pending.
     */
    private LinearLoadMoreListener scrollListener = new LinearLoadMoreListener()
    {

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy)
        {
            adapter.setLoadMoreState(false);
            super.onScrolled(recyclerView, dx, dy);
        }

        @Override
        public void onLoadMore()
        {
            if (hasMoreResults && !loadingMore)
            {
                loadingMore = true;
                loadResults(true);
            }
        }
    };

    private View.OnClickListener clickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Clear-all performs the same reset as closing the last chip.
            if (v.getId() == R.id.filter_layout_clear_all_btn)
            {
                filtersContainer.removeAllViews();
                filtersLayout.setVisibility(View.GONE);
                selectedFilters = null;

                pageOffset = 0;
                scrollPosition = 0;
                hasMoreResults = true;

                adapter.setHasMore(hasMoreResults);
                layoutManager.scrollToPosition(scrollPosition);

                loadResults(false);
            }
            else if (v.getId() == R.id.filter_layout_text)
            {
                // Tablets get an in-place dialog that answers through sortResultListener; other
                // devices open SortActivity, whose answer arrives in onActivityResult.
                if (ScreenUtils.isTablet())
                {
                    SortDialogFragment sortDialog = new SortDialogFragment();

                    sortDialog.setSortType(searchType == 34 ? 0 : 1);
                    sortDialog.setSortData(navigation.collections, selectedCollection, selectedFilters, navigation.filters);
                    sortDialog.setResultListener(sortResultListener);
                    sortDialog.show(getActivity().getSupportFragmentManager(), "TAG");
                }
                else
                {
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), SortActivity.class);
                    // 0 = SortType
                    // 1 = EmissionType
                    intent.putExtra("Type", searchType == 34 ? 0 : 1);
                    // These casts need the filter and collection lists to be ArrayList instances
                    // or null.
                    intent.putExtra("Sort boxes", (ArrayList<Filter>) selectedFilters);
                    intent.putExtra("Sort selections", (ArrayList<Collection>) navigation.collections);
                    intent.putExtra("Sort current selection", selectedCollection);
                    intent.putExtra("Sort filters", (ArrayList<Filter>)navigation.filters);

                    getActivity().startActivityForResult(intent, SORT_REQUEST_CODE);
                }
            }
        }
    };

    /**
     * Tablet counterpart of onActivityResult; the result is the Object array of filters and
     * collection built by SortDialogFragment, checked with the same change test.
     */
    private SortResultListener sortResultListener = new SortResultListener() {
        @Override
        public void onResult(Object result) {
            Object[] sortResults = (Object []) result;
            List<Filter> sortBoxes = (List<Filter>) sortResults[0];
            Collection sortSelectedCollection = (Collection) sortResults[1];

            if( (selectedFilters == null && sortBoxes != null && sortBoxes.size() > 0) ||
                (selectedFilters != null && !selectedFilters.equals(sortBoxes))    ||
                (sortSelectedCollection != null && !sortSelectedCollection.equals(selectedCollection) ) )
            {
                pageOffset = 0;
                selectedFilters = sortBoxes;
                selectedCollection = sortSelectedCollection;

                scrollPosition = 0;
                hasMoreResults = true;

                adapter.setHasMore(hasMoreResults);
                layoutManager.scrollToPosition(scrollPosition);

                loadResults(false);
            }
        }
    };

    /**
     * loadAll comes from the adapter's load-more row: it turns paging back on and calls onLoadMore
     * directly, which still respects loadingMore. Any other action opens the item at that
     * position.
     */
    private SearchResultAdapter.ItemActionListener itemClickListener = new SearchResultAdapter.ItemActionListener()
    {
        @Override
        public void onItemAction(int position, boolean loadAll)
        {
            if(loadAll)
            {
                hasMoreResults = true;

                adapter.setHasMore(hasMoreResults);
                adapter.setRefreshing(false);

                scrollListener.onLoadMore();
            }
            else
            {
                final MediaListItem item = items.get(position);
                final Intent intent = new Intent();
                intent.setClass(getActivity(), MediaCardActivity.class);

                // cpid 1 opens a media card by string id and cpid 7 a category whose id must parse
                // as an int. cpid 0 starts the player directly and returns, skipping the card
                // setup below. Other cpids get an intent with no media extras.
                switch(item.getCpid())
                {
                    case 1:
                        intent.putExtra("Media_type", 0);
                        intent.putExtra("keyMediaId", item.getMediaId());
                        break;
                    case 7:
                        intent.putExtra("Media_type", 6);
                        intent.putExtra("keyCategoryId", Integer.parseInt(item.getMediaId()));
                        break;
                    case 0:
                        StatsManager.getInstance().setMaxRetries(5);
                        FlexiPlayerActivity.launch(item.getMediaDef().getMediaId(), item.getMediaDef().getMediaCpid(), item.getMediaDef().getDescription(), getActivity());
                        return;
                }

                if(item.getMediaDef() != null && ( item.getMediaDef().reporting != null && item.getMediaDef().reporting.prism != null))
                {
                    intent.putExtra("prismCatPath", item.getMediaDef().reporting.prism.prismDescription);

                    if (item.getMediaDef().mediaCpid == 1)
                    {
                        String prismMediaTitle = item.getMediaDef().reporting.prism.prismName;
                        if(prismMediaTitle != null)
                        {
                            intent.putExtra("prismMediaTitle", prismMediaTitle);
                        }
                    }
                }

                StatsManager.getInstance().setMaxRetries(5);
                StatsManager.getInstance().setLimit(-1);

                // TV items go through an access check first; all others open the card at once.
                if(item.getMediaDef().isTv())
                {
                    startMediaIntent(item.getMediaDef(), intent);
                }
                else
                {
                    startActivity(intent);
                }
            }
        }
    };

    /**
     * Runs the cache lookup on a new thread, off the main thread, and first returns if the
     * fragment is no longer added. With access the card opens with the id and cpid extras; without
     * it a no-access dialog is shown on MainActivity's instance. Any exception is printed and
     * nothing opens.
     */
    private void startMediaIntent(final MediaDef mediaDef, final Intent intent) {

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try
                {
                    if (!isAdded())
                        return;

                    MediaDefCache cache = MediaDefCache.getInstance();
                    MediaDef def = cache.loadForced(mediaDef.getMediaId(), mediaDef.getMediaCpid(), true, true);
                    if(def.hasAccess())
                    {
                        intent.putExtra("keyMediaId", mediaDef.getMediaId());
                        intent.putExtra("keyMediaCpid", mediaDef.getMediaCpid());
                        startActivity(intent);
                    }
                    else
                    {
                        ChannelGridAdapter.showNoAccessDialog(mediaDef.getTitle(), MainActivity.getInstance());
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        });
        t.start();
    }

    /**
     * Receives an Object array holding the selected filter list at index 0 and the selected
     * collection at index 1.
     */
    public interface SortResultListener
    {
        void onResult(Object result);
    }
}
