/*
 * Sends a single request to a URL through HttpClientProvider with a timeout of 10 * 1000, ignoring
 * the reply and any error.
 */
package pl.prinodex.cpgo.Common.advert;

import java.io.InputStream;

import pl.prinodex.cpgo.Common.cache.HttpClientProvider;

public class AdvertUtils {
    private static final boolean DEBUG = false;
    private static final String TAG = "AdvertUtils";
    private static final int TIMEOUT_MS = 10 * 1000;

    /**
     * Shared listener that ignores errors and responses and never reports cancellation.
     */
    private static HttpClientProvider.Listener callback = new HttpClientProvider.Listener() {

        @Override
        public void onError(HttpClientProvider connection) {
        }

        @Override
        public boolean isCancelled() {
            return false;
        }

        @Override
        public boolean onResponse(HttpClientProvider connection, int responseCode, InputStream inputStream) {
            return false;
        }
    };

    /**
     * Failures while creating or starting the request are swallowed, so callers get no sign of
     * them.
     */
    public static void requestUrl(String url) {
        try {
            HttpClientProvider provider = HttpClientProvider.create(url, null);
            provider.setListener(callback);
            provider.setTimeout(TIMEOUT_MS);
            provider.start(0);
        }
        catch (Throwable ex) {
        }
    }

}
