/*
 * Runs one page of a content search off the UI thread and hands the outcome to a SearchCallback on
 * the UI thread. doInBackground narrows the caller's filters and collection to those present in
 * the current navigation, calls the search API with retries, and replaces navigation and total
 * with what the response carries. It then wraps each returned media definition in a MediaListItem.
 * The outcome is kept in the done, failed, results and error fields, which deliverResult reads
 * from onPostExecute to choose what to send.
 */
package pl.prinodex.cpgo.GUI.CustomViews;

import android.app.Activity;
import android.os.AsyncTask;
import android.support.v4.util.Pair;

import java.util.ArrayList;
import java.util.List;

import pl.prinodex.cpgo.Common.AppLog;
import pl.prinodex.cpgo.Common.thumbs.ThumbnailCache;
import pl.prinodex.cpgo.GUI.Activities.MainActivity;
import pl.prinodex.cpgo.Media.CategoryContent;
import pl.prinodex.cpgo.Media.Collection;
import pl.prinodex.cpgo.Media.Filter;
import pl.prinodex.cpgo.Media.MediaDef;
import pl.prinodex.cpgo.Media.MediaListItem;
import pl.prinodex.cpgo.Media.Navigation;
import pl.prinodex.cpgo.Session.Management.NavigationApi;
import pl.prinodex.cpgo.Utils.AppUtils;
import pl.prinodex.cpgo.Utils.Errors.RpcException;
import pl.prinodex.cpgo.Utils.Network.NetworkUtils;

public class SearchAsyncTask
        extends AsyncTask<Void, Void, Void>
{
	private final static String LOG_TAG = "SearchAsyncTask";
	private static final int MAX_RETRIES = 3;
	public final static int PAGE_SIZE = 50;

	private SearchCallback listener;
	private Navigation navigation = null;
	private List<Filter> filters = null;
	private Collection collection = null;
	private String query;
	private int offset = 0;

	private boolean failed = false;
	private int total = 0;
	private Pair<List<MediaListItem>, List<MediaListItem>> results;
	/**
	 * deliverResult calls the listener only when this is true. It stays false when query is null,
	 * or when an exception other than RpcException ends the loop, so no callback happens in those
	 * cases.
	 */
	private boolean done = false;
	private RpcException error = null;

	/**
	 * data is a Pair of item lists when items were found, or an RpcException with total -1 when
	 * the last attempt threw one. Otherwise it is null, with total -1 for no response and 0 for an
	 * empty result.
	 */
	public interface SearchCallback
	{
		void onSearchResults(Object data, Navigation navigation, int total);
	}

	public SearchAsyncTask(String query, List<Filter> filters,
	                       Collection collection,
	                       int offset, Navigation navigation,
	                       SearchCallback listener)
	{
		super();
		this.query = query;
		this.filters = filters;
		this.offset = offset;
		this.collection = collection;
		this.navigation = navigation;
		this.listener = listener;
	}

	@Override protected void onPreExecute()
	{
		super.onPreExecute();
	}

	/**
	 * Up to MAX_RETRIES attempts are made while the device reports a connection; an RpcException
	 * on the last attempt is kept and sent to the listener from onPostExecute in place of the
	 * plain failure report.
	 */
	@Override protected Void doInBackground(Void... params)
	{
		List<MediaDef> results = null;
		if (query != null)
		{
			List<Filter> filters_ = selectedFilters();
			Collection collection_ = selectedCollection();
			CategoryContent categoryContent;
			int retry = 0;
			// Each pass makes one request. A null response while connected sleeps a random delay
			// and tries again; a response, a disconnected device or an exception ends the loop
			// through the break below. Three null responses while connected leave retry at 3.
			while (retry < MAX_RETRIES)
			{
				categoryContent = null;
				try
				{
					// The retry toast appears once, just before the second request.
					if (retry == 1)
					{
						AppUtils.showRetryToast((Activity) MainActivity.getInstance());
					}
					try
					{
						categoryContent = NavigationApi.getInstance()
							.searchContentWithTreeNavigation(query, filters_, collection_, offset, PAGE_SIZE);
					}
					catch (RpcException e)
					{
						// Only the third failure is kept; RpcExceptions from earlier attempts are
						// dropped and the next attempt proceeds.
						if (retry + 1 == MAX_RETRIES)
						{
							error = e;
						}
					}

					if (categoryContent != null)
					{
						results = categoryContent.getResults();
						// The response's navigation replaces the one given to the constructor, so
						// reportResults hands the listener the newer one. total comes from the
						// limit field.
						navigation = categoryContent.navigation;
						total = categoryContent.limit;
					}
					else
					{
						if (NetworkUtils.isConnected())
						{
							//									Try again later
							Thread.sleep(AppUtils.randomDelayMillis());
							retry += 1;
							continue;
						}
						else
						{
							results = null;
						}
					}
					done = true;
				}
				catch (Exception e)
				{
					AppLog.info(LOG_TAG, AppLog.getStackTrace(e));
				}
				break;
			}
			if (retry == MAX_RETRIES)
			{
				// all attempts used up
				done = true;
			}
		}

		if (results != null)
		{
			if (results.isEmpty())
			{
				// no more results
				failed = false;
				this.results = null;
			}
			else
			{
				List<MediaListItem> standardResults = new ArrayList<>();
				List<MediaListItem> competitionResults = new ArrayList<>();
				for (int i = 0; i < results.size(); i++)
				{
					MediaDef mediaDef = results.get(i);
					// Null entries are skipped, so a response holding only nulls is reported the
					// same way as an empty one, with total 0.
					if (mediaDef == null)
					{
						continue;
					}
					boolean shouldPlay = mediaDef.isCpidZero();
					boolean isCompetition = mediaDef.isCpidOne();
					String mediaType = mediaDef.getMediaType();
					// Movies use posters and fall back to thumbnails when getPosters returns null;
					// other media types use thumbnails directly.
					ThumbnailCache thumbnails = mediaType != null
						&& mediaType.equals("movie")
						? mediaDef.getPosters() : null;
					if (thumbnails == null)
					{
						thumbnails = mediaDef.getThumbnails();
					}
					// When the cpid is 7, publicationDate goes into the title slot instead of
					// getTitle().
					MediaListItem item = new MediaListItem(
						mediaDef,
						mediaDef.getMediaId(),
						mediaDef.getMediaCpid() == 7 ? mediaDef.publicationDate : mediaDef.getTitle(),
						mediaDef.getAbout(),
						mediaDef.getDescription(),
						mediaDef.getAgeRestriction(),
						shouldPlay,
						mediaDef.getMediaCpid(),
						thumbnails);
					if (shouldPlay)
					{
						standardResults.add(item);
					}
					else if (isCompetition)
					{
						standardResults.add(item);
					}
					else
					{
						standardResults.add(item);
					}
				}

				if (standardResults.size() == 0 && competitionResults.size() == 0)
				{
					failed = false;
					this.results = null;
				}
				else
				{
					failed = false;
					this.results = new Pair<>(standardResults, competitionResults);
				}
			}
		}
		else
		{
			// no response received
			failed = true;
			this.results = null;
		}

		return null;
	}

	@Override protected void onPostExecute(Void result)
	{
		deliverResult(result);
	}

	protected void deliverResult(Void result)
	{
		super.onPostExecute(result);
		if (done)
		{
			if (results != null)
			{
				// items found
				reportResults(results, total);
			}
			else
			{
				// failed or no results
				if (error != null)
				{
					listener.onSearchResults(error, null, -1);
				}
				else
				{
					reportStatus(failed);
				}
			}
		}
	}

	/**
	 * Returns the navigation's own Filter instances that the caller also listed, in the
	 * navigation's order. It returns null when there is no navigation, no caller filters or no
	 * overlap. Membership is tested with List.contains, and so with equals.
	 */
	private List<Filter> selectedFilters()
	{
		if (navigation == null || filters == null)
		{
			return null;
		}
		else
		{
			List<Filter> chosen = new ArrayList<>();
			for (int i = 0; i < navigation.filters.size(); i++)
			{
				if (filters.contains(navigation.filters.get(i)))
				{
					chosen.add(navigation.filters.get(i));
				}
			}
			if (chosen.size() == 0)
			{
				return null;
			}
			else
			{
				return chosen;
			}
		}
	}

	/**
	 * Returns the navigation's matching Collection instance, or null when no navigation is set or
	 * none equals the requested one.
	 */
	private Collection selectedCollection()
	{
		if (navigation == null)
		{
			return null;
		}
		else
		{
			for (Collection collection : navigation.collections)
			{
				if (collection.equals(this.collection))
				{
					return collection;
				}
			}
			return null;
		}
	}

	/**
	 * true (no response) is reported as total -1, and false (empty result) as total 0.
	 */
	private void reportStatus(boolean status)
	{
		if (status)
		{
			listener.onSearchResults(null, null, -1);
		}
		else
		{
			listener.onSearchResults(null, null, 0);
		}
	}

	private void reportResults(Pair<List<MediaListItem>, List<MediaListItem>> results, int total)
	{
		listener.onSearchResults(results, navigation, total);
	}
}
