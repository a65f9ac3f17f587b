/*
 * Fetches up to ten autocomplete suggestions for a query in the background. Once they are loaded,
 * it delivers them paired with the query to a SuggestionCallback from onPostExecute. A failure is
 * retried after a two-second pause. If every attempt fails, onError is called instead and
 * onSuggestions is skipped.
 */
package pl.prinodex.cpgo.GUI.CustomViews;

import android.os.AsyncTask;
import android.support.v4.util.Pair;

import java.util.List;

import pl.prinodex.cpgo.Common.AppLog;
import pl.prinodex.cpgo.Media.MediaSuggestion;
import pl.prinodex.cpgo.Session.Management.NavigationApi;
import pl.prinodex.cpgo.Utils.AppUtils;
import pl.prinodex.cpgo.Utils.Errors.RpcException;

public class SearchSuggestionsTask extends AsyncTask<Void, Void, Void>
{
    private final static String LOG_TAG = "SearchSuggestionsTask";
    private static final int MAX_RETRIES = 3;

    private SuggestionCallback listener;
    private String query;
    private List<MediaSuggestion> suggestions = null;
    private boolean loaded = false;
    /**
     * Counts calls to fetchSuggestions in this run; doInBackground resets it before the first one.
     */
    private int attempts = 0;

    public interface SuggestionCallback
    {
        void onSuggestions(Pair<String, List<MediaSuggestion>> suggestions);

        void onError(Exception e);
    }

    public SearchSuggestionsTask(String query, SuggestionCallback listener)
    {
        super();
        this.query = query;
        this.listener = listener;
    }

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(Void... voids)
    {
        if (query != null)
        {
            attempts = 0;
            fetchSuggestions();
        }
        return null;
    }

    private void fetchSuggestions()
    {
        attempts += 1;
        try
        {
            suggestions = NavigationApi
                    .getInstance()
                    .searchAutocomplete(query, 0, 10);
            loaded = true;
        }
        catch (RpcException e)
        {
            AppLog.info(LOG_TAG, AppLog.getStackTrace(e));
            // With MAX_RETRIES at 3 this allows four requests in all: failures at attempts 1 to 3
            // sleep and recurse, and the fourth failure reaches onError. onError runs on the
            // background thread, whereas onSuggestions runs on the UI thread through
            // onPostExecute.
            if (attempts <= MAX_RETRIES)
            {
                AppUtils.sleepQuietly(2000);
                fetchSuggestions();
            }
            else
            {
                listener.onError(e);
            }
        }
    }

    @Override
    protected void onPostExecute(Void result)
    {
        deliverSuggestions(result);
    }

    protected void deliverSuggestions(Void result)
    {
        super.onPostExecute(result);
        // loaded stays false when query is null or every attempt failed, so nothing is delivered
        // here.
        if (loaded)
        {
            listener.onSuggestions(new Pair<String, List<MediaSuggestion>>(query, suggestions));
        }
    }
}
