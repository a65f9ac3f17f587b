/*
 * Follows the HTTP redirects of one URL on a new thread and reports the outcome to an optional
 * listener. start sets BEGIN, then marks ERROR for a null URL or starts a thread that runs run. On
 * success run calls onResolved and only then sets REDIRECTED. On failure it sets ERROR, calls
 * onFailed with the original URL and clears the worker and listener. The fields are plain, so a
 * listener set after start may not be seen by the worker.
 */
package pl.b.parser;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Resolves a chain of HTTP redirects on a worker thread and reports the final URL to a listener.
 */
public class UrlResolver implements Runnable
{
	private static final String TAG = "UrlRedirector";

	private static final boolean DEBUG = false;

	// Same default as the platform's http.maxRedirects.
	private static final int MAX_REDIRECTS = 20;

	private String originalUrl;

	private String resolvedUrl;

	private Thread worker;

	private RedirectListener listener;

	private RedirectState state;

	/**
	 * Receives the result of resolving an URL.
	 */
	public interface RedirectListener
	{
		public void onResolved(String resolvedUrl);

		public void onFailed(String url);
	}

	private enum RedirectState
	{
		BEGIN,

		REDIRECTED,

		CANCELED,

		ERROR;
	}

	public UrlResolver(String url)
	{
		this.originalUrl = url;
	}

	public void start()
	{
		setState(RedirectState.BEGIN);

		if(originalUrl == null)
		{
			setState(RedirectState.ERROR);
			return;
		}
		else
		{
			startWorker();
		}
	}

	public void setState(RedirectState state)
	{
		this.state = state;
	}

	public RedirectState getState()
	{
		return state;
	}

	public void setListener(RedirectListener listener)
	{
		this.listener = listener;
	}

	private void startWorker()
	{
		worker = new Thread(this);
		worker.start();
	}

	/**
	 * Follows HTTP redirects and returns the final URL, or null if a request failed or there were too many redirects.
	 */
	protected static String resolveRedirects(String url)
	{
		int redirects = 0;
		while(true)
		{
			if(!url.startsWith("http://"))
			{
				return url;
			}

			boolean redirect = false;
			HttpURLConnection connection = null;
			try
			{
				connection = (HttpURLConnection) new URL(url).openConnection();
				connection.setInstanceFollowRedirects(false);
				connection.setConnectTimeout(11 * 1000);
				connection.setRequestMethod("HEAD");
				connection.connect();

				// Only 301, 302 and 307 are followed; any other code, 303 or 404 included, ends
				// the loop with the current URL.
				if(connection.getResponseCode() == 307
						|| connection.getResponseCode() == HttpURLConnection.HTTP_MOVED_PERM
						|| connection.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP)
				{
					url = new URL(new URL(url), connection.getHeaderField("Location")).toString();
					redirect = true;
				}
			}
			catch(Exception e)
			{
				url = null;
			}
			finally
			{
				if(connection != null)
				{
					connection.disconnect();
				}
			}

			if(!redirect)
			{
				return url;
			}

			// The check runs after each followed redirect, so up to 20 are followed and the 21st
			// gives null.
			if(++redirects > MAX_REDIRECTS)
			{
				return null;
			}
		}
	}

	public void reset()
	{
		worker = null;

		setListener(null);
	}

	@Override
	public void run()
	{
		resolvedUrl = resolveRedirects(originalUrl);

		if(resolvedUrl != null)
		{
			if(listener != null)
			{
				listener.onResolved(resolvedUrl);
			}

			setState(RedirectState.REDIRECTED);
		}
		else
		{
			setState(RedirectState.ERROR);

			if(listener != null)
			{
				listener.onFailed(originalUrl);
			}
			reset();
		}
	}
}
