/*
 * Follows HTTP redirects of a URL on a background thread and reports the final URL to a listener.
 * start rejects a null URL, then spawns a thread that runs resolveRedirects. resolveRedirects
 * sends HEAD requests with automatic following turned off and walks the Location headers one hop
 * at a time. The outcome sets the state to REDIRECTED or ERROR, and on error release also drops
 * the thread and listener. The worker reads the listener, so set it before calling start.
 */
package pl.prinodex.downloader.storage;

import java.net.HttpURLConnection;
import java.net.URL;

public class RedirectResolver implements Runnable {

    private static final String logTag = "UrlRedirector";
    private static final boolean verbose = false;

    // Same default as the platform's http.maxRedirects.
    private static final int MAX_REDIRECTS = 20;

    private enum RedirectState {
        BEGIN,
        REDIRECTED,
        CANCELED,
        ERROR;
    }

    private String sourceUrl;
    private String resolvedUrl;
    private RedirectListener listener;
    private RedirectState state;

    private Thread worker;

    public RedirectResolver(String url) {
        this.sourceUrl = url;
    }

    public void start() {
        setState(RedirectState.BEGIN);
        if (sourceUrl == null) {
            setState(RedirectState.ERROR);
            return;
        }
        startThread();
    }

    public void setState(RedirectState s) {
        state = s;
    }

    public RedirectState getState() {
        return state;
    }

    public void setListener(RedirectListener l) {
        listener = l;
    }

    private void startThread() {
        worker = new Thread(this);
        worker.start();
    }

    protected static String resolveRedirects(String url) {
        boolean redirect = true;
        int redirects = 0;

        while (redirect && url.startsWith("http://")) {
            redirect = false;
            HttpURLConnection conn = null;

            try {
                conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setInstanceFollowRedirects(false);
                conn.setConnectTimeout(11000);
                conn.setRequestMethod("HEAD");
                conn.connect();

                if (conn.getResponseCode() == 307
                        || conn.getResponseCode() == HttpURLConnection.HTTP_MOVED_PERM
                        || conn.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP) {
                    // A redirect without a Location header, or past MAX_REDIRECTS, gives a null
                    // result; a relative Location is resolved against the current URL.
                    String location = conn.getHeaderField("Location");
                    if (location != null && ++redirects <= MAX_REDIRECTS) {
                        url = new URL(new URL(url), location).toString();
                        redirect = true;
                    } else {
                        url = null;
                    }
                }
            } catch (Exception e) {
                url = null;
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }

        return url;
    }

    public void release() {
        this.worker = null;
        setListener(null);
    }

    @Override
    public void run() {
        // Runs on the worker thread, so listener callbacks come from that thread.
        resolvedUrl = resolveRedirects(sourceUrl);

        if (resolvedUrl != null) {
            if (listener !=null) {
                listener.onRedirected(resolvedUrl);
            }

            // The state becomes REDIRECTED only after onRedirected returns, so getState called
            // during the callback still returns BEGIN.
            setState(RedirectState.REDIRECTED);
        } else {
            setState(RedirectState.ERROR);
            if (listener != null) {
                listener.onError(sourceUrl);
            }
            release();
        }
    }

    public interface RedirectListener {
        public void onRedirected(String url);
        public void onError(String url);
    }

}
