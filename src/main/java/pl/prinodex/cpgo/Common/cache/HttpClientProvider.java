package pl.prinodex.cpgo.Common.cache;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Shared HTTP set-up of the app: the user agent and timeouts every connection gets
 * (configureConnection, also used by the JSON-RPC sessions), one shared Apache client, and small
 * fire-and-forget GET requests with a listener (create/start).
 */
public class HttpClientProvider {

    /**
     * 30 seconds, the default for both the connect and read timeouts.
     */
    public static final int DEFAULT_TIMEOUT_MS = 30 * 1000;

    /**
     * Created on first use, then shared by all callers and never replaced.
     */
    private static DefaultHttpClient sharedClient;

    /**
     * Callbacks of a request made by start(). onResponse and onError run on the request's thread.
     */
    public interface Listener {
        /**
         * The stream is closed as soon as this returns, so it must be read before then. The return
         * value is not used here.
         */
        boolean onResponse(HttpClientProvider connection, int responseCode, InputStream inputStream);

        void onError(HttpClientProvider connection);

        /**
         * If true after the delay, nothing is sent. If true when the response arrives, onResponse
         * is skipped.
         */
        boolean isCancelled();
    }

    private final String url;
    private final Map<String, String> headers;
    private Listener listener;
    private int timeout = DEFAULT_TIMEOUT_MS;

    private HttpClientProvider(String url, Map<String, String> headers) {
        this.url = url;
        this.headers = headers;
    }

    /**
     * Sets the app's user agent and the default timeouts on a connection before it is opened.
     */
    public static void configureConnection(HttpURLConnection connection) {
        connection.setRequestProperty("User-Agent", UserAgent.getUserAgent());
        connection.setConnectTimeout(DEFAULT_TIMEOUT_MS);
        connection.setReadTimeout(DEFAULT_TIMEOUT_MS);
    }

    /**
     * Synchronized, so concurrent first calls still create only one client.
     */
    public static synchronized DefaultHttpClient getClient() {
        if (sharedClient == null) {
            DefaultHttpClient client = new DefaultHttpClient();
            HttpParams params = client.getParams();
            HttpConnectionParams.setConnectionTimeout(params, DEFAULT_TIMEOUT_MS);
            HttpConnectionParams.setSoTimeout(params, DEFAULT_TIMEOUT_MS);
            HttpProtocolParams.setUserAgent(params, UserAgent.getUserAgent());
            sharedClient = client;
        }
        return sharedClient;
    }

    public static DefaultHttpClient getHttpClient() {
        return getClient();
    }

    /**
     * A GET request of url with the given extra headers (may be null); it runs once start() is
     * called.
     */
    public static HttpClientProvider create(String url, Map<String, String> headers) {
        return new HttpClientProvider(url, headers);
    }

    public String getUrl() {
        return url;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setTimeout(int timeoutMs) {
        this.timeout = timeoutMs;
    }

    /**
     * Sends the request on a new thread after delayMs milliseconds.
     */
    public void start(final int delayMs) {
        // Each call starts its own thread, so calling it twice sends two requests.
        new Thread(new Runnable() {
            @Override
            public void run() {
                execute(delayMs);
            }
        }, "HttpClientProvider").start();
    }

    private void execute(int delayMs) {
        HttpURLConnection connection = null;
        try {
            if (delayMs > 0) {
                Thread.sleep(delayMs);
            }
            if (listener != null && listener.isCancelled()) {
                return;
            }
            connection = (HttpURLConnection) new URL(url).openConnection();
            configureConnection(connection);
            // The per-request timeout replaces the default that configureConnection set.
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            // Extra headers are set after the user agent, so a User-Agent entry here replaces it.
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            int code = connection.getResponseCode();
            // Below 400 the body comes from the input stream, otherwise from the error stream,
            // which may be null.
            InputStream stream = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            try {
                if (listener != null && !listener.isCancelled()) {
                    listener.onResponse(this, code, stream);
                }
            } finally {
                if (stream != null) {
                    stream.close();
                }
            }
        } catch (IOException | RuntimeException e) {
            // Also reached when onResponse itself throws a RuntimeException.
            if (listener != null) {
                listener.onError(this);
            }
        } catch (InterruptedException e) {
            // An interrupt during the delay ends the request with no callback, and the thread's
            // interrupt flag is restored.
            Thread.currentThread().interrupt();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
