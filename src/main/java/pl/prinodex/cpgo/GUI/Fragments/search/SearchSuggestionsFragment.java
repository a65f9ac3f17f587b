/*
 * Shows a list of search texts in one of two modes: suggestions received through onResults with
 * requestType 1, or recent searches passed to showRecentSearches. Two lists are kept in step,
 * texts for display and MediaSuggestion objects, so a clicked position indexes both. The
 * showingRecent flag, set true by showSuggestions and false by showRecentSearches, chooses which
 * header or divider is visible and what a click sends to the controller. List updates are posted
 * to the UI thread, so both show methods can be called from other threads.
 */
package pl.prinodex.cpgo.GUI.Fragments.search;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import pl.prinodex.cpgo.GUI.Components.ListViews.SimpleTextListView;
import pl.prinodex.cpgo.GUI.Contracts.ActivityCallbacks.ControllerCallbacks;
import pl.prinodex.cpgo.GUI.Fragments.search.SearchFragment.SearchTab;
import pl.prinodex.cpgo.Media.Collection;
import pl.prinodex.cpgo.Media.Filter;
import pl.prinodex.cpgo.Media.MediaSuggestion;
import pl.prinodex.cpgo.Media.Navigation;
import pl.prinodex.cpgo.R;

public class SearchSuggestionsFragment extends Fragment implements SearchTab
{
    private View rootView;
    private SimpleTextListView suggestionList;
    private LinearLayout clearButton;
    private View recentlySearchedLayout;
    private View dividerView;
    /**
     * True after showSuggestions and false after showRecentSearches.
     */
    private boolean showingRecent = true;
    private ControllerCallbacks listener;

    /**
     * suggestionTexts and recentSearches always have the same length and order.
     */
    private List<String> suggestionTexts;
    private List<MediaSuggestion> recentSearches;

    /**
     * Data given before the view exists is kept here and shown when bindViews runs.
     */
    public SearchSuggestionsFragment()
    {
        suggestionTexts = new ArrayList<>();
        recentSearches = new ArrayList<>();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.fragment_search_suggestions, container, false);

        bindViews();
        setListeners();

        return rootView;
    }

    private void bindViews()
    {
        suggestionList = (SimpleTextListView) rootView.findViewById(R.id.list_view_suggestions);
        clearButton = (LinearLayout) rootView.findViewById(R.id.btn_recently_searched_clear);
        recentlySearchedLayout = rootView.findViewById(R.id.recently_searched);
        dividerView = rootView.findViewById(R.id.search_divider_top);

        // The value 2 is passed to every setItems call in this class.
        suggestionList.setItems(suggestionTexts, 2);
        updateVisibility();
    }

    private void setListeners()
    {
        suggestionList.setOnItemClickListener(itemClickListener);
        clearButton.setOnClickListener(clearClickListener);
    }

    /**
     * With showingRecent false the header is hidden and the divider shows only when there are
     * rows. With it true the header shows only when there are rows and the divider is always
     * hidden.
     */
    private void updateVisibility()
    {
        if(!showingRecent)
        {
            recentlySearchedLayout.setVisibility(View.GONE);

            if(suggestionTexts.size() > 0)
            {
                dividerView.setVisibility(View.VISIBLE);
            }
            else
            {
                dividerView.setVisibility(View.GONE);
            }
        }
        else
        {
            if(suggestionTexts.size() > 0)
            {
                recentlySearchedLayout.setVisibility(View.VISIBLE);
            }
            else
            {
                recentlySearchedLayout.setVisibility(View.GONE);
            }

            dividerView.setVisibility(View.GONE);
        }
    }

    /**
     * A null list keeps the current data and only redraws it; otherwise each string is wrapped
     * with MediaSuggestion.Factory so both lists stay the same length.
     */
    public void showSuggestions(List<String> suggestions)
    {
        if(suggestions != null)
        {
            recentSearches.clear();
            suggestionTexts.clear();

            for(String s : suggestions)
            {
                MediaSuggestion suggestion = MediaSuggestion.Factory.create(s);
                recentSearches.add(suggestion);
            }

            suggestionTexts.addAll(suggestions);

            showingRecent = true;
        }
        if(rootView != null && suggestionList != null && getActivity() != null)
        {
            getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    suggestionList.setItems(suggestionTexts, 2);
                    updateVisibility();
                }
            });
        }
    }

    /**
     * Unlike showSuggestions, a null list does nothing at all, not even a redraw.
     */
    public void showRecentSearches(List<MediaSuggestion> suggestions)
    {
        if(suggestions != null)
        {
            recentSearches.clear();
            suggestionTexts.clear();

            for(MediaSuggestion s : suggestions)
            {
                suggestionTexts.add(s.text);
            }

            recentSearches.addAll(suggestions);

            showingRecent = false;
            if(suggestionList != null && getActivity() != null)
            {
                getActivity().runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        suggestionList.setItems(suggestionTexts, 2);
                        updateVisibility();
                    }
                });
            }
        }
    }

    /**
     * Only requestType 1 is handled; all other result types are ignored by this tab.
     */
    @Override
    public void onResults(int requestType, Object results, Navigation navigation, Collection collection, List<Filter> filters, int totalResultCount, int availableResultCount)
    {
        if(requestType == 1)
        {
            if(results == null)
            {
                showSuggestions((List<String>) null);
            }
            else
            {
                List<String> suggestions = (List<String>) results;
                showSuggestions(suggestions);
            }
        }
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

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            // In this mode the row's text goes to the controller with tab 30 and action 7.
            if(showingRecent)
            {
                listener.onDialogClosed(30, 7, suggestionTexts.get(position));
            }
            else
            {
                MediaSuggestion suggestion = recentSearches.get(position);

                // Recent entries of cpid 1 or 7 open that item (action 29). Other cpids search
                // again by their text (action 7).
                switch(suggestion.cpid)
                {
                    case 1:
                    case 7:
                        listener.onDialogClosed(30, 29, suggestion);
                        break;
                    default:
                        listener.onDialogClosed(30, 7, suggestion.text);
                        break;
                }
            }
        }
    };

    /**
     * Clears the list view and hides the header, then reports action 8 with no data. The
     * fragment's own lists are left unchanged.
     */
    private View.OnClickListener clearClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            suggestionList.clear();
            recentlySearchedLayout.setVisibility(View.GONE);

            listener.onDialogClosed(30, 8, null);
        }
    };
}
