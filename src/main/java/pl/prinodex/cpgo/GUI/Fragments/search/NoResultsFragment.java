/*
 * Inflates a static no-results layout as one of the SearchFragment tabs; it holds no state, and
 * every SearchTab callback is empty, so showing, hiding, results and listener registration have no
 * effect on it.
 */
package pl.prinodex.cpgo.GUI.Fragments.search;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import pl.prinodex.cpgo.GUI.Contracts.ActivityCallbacks;
import pl.prinodex.cpgo.Media.Collection;
import pl.prinodex.cpgo.Media.Filter;
import pl.prinodex.cpgo.Media.Navigation;
import pl.prinodex.cpgo.R;

/**
 * This fragment is used to display no results for entered query.
 */
public class NoResultsFragment extends Fragment implements SearchFragment.SearchTab {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the fragment manager adds the returned view to
        // the container itself.
        return inflater.inflate(R.layout.fragment_search_no_results, container, false);
    }

    @Override
    public void onShown() {
    }

    @Override
    public void onHidden() {
    }

    @Override
    public void onResults(int eventType, Object data, Navigation navigation, Collection collection, List<Filter> filters,
        int offset, int pageOffset) {
    }

    @Override
    public void setListener(ActivityCallbacks.ControllerCallbacks resultsListener) {
    }

}
