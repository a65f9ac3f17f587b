/*
 * Performs a blocking HTTP GET whose query string is built from a parameter map, and returns the
 * response body on status 200. The constructor stores the base URL, User-Agent and map. fetch
 * builds the query with buildQuery and sends it with a new OkHttp client, then hands back the
 * unread body, or null for any other status.
 */
package pl.prinodex.n.drm;

import android.net.Uri;
import android.util.Base64;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class UriQueryFetcher {

    private String url;
    private Map<String, Object> params;
    private String userAgent;


    public UriQueryFetcher(String url, String userAgent, Map<String, Object> params)
    {
        this.url = url;
        this.userAgent = userAgent;
        this.params = params;
    }

    public Object fetch() throws IOException {
        Object result = null;

        // A fresh client is built for each call, allowing 5 s to connect and 30 s between reads.
        OkHttpClient httpClient = new OkHttpClient.Builder()
                .connectTimeout(5L, TimeUnit.SECONDS)
                .readTimeout(30L, TimeUnit.SECONDS)
                .build();


        String uriQuery = buildQuery().toString();
        Request httpRequest = new Request.Builder()
                .url(uriQuery)
                .addHeader("User-Agent", userAgent)
                .build();

        // execute() blocks the calling thread, so fetch cannot run on Android's main thread.
        Response response = httpClient.newCall(httpRequest).execute();
        if (response != null) {
            if (response.code() == 200) {
                if (response.body() != null) {
                    // The body is returned unread; the caller owns it and has to read and close
                    // it.
                    result = response.body();
                }
            }
        }
        return result;
    }

    private Uri buildBaseUri() {
        Uri base = null;
        base = Uri.parse(url).buildUpon().build();
        return base;
    }

    private Uri buildQuery() {
        Uri.Builder query = buildBaseUri().buildUpon();
        if (params != null) {
            // Values are appended in the map's key order; null values and types other than String,
            // Integer, Boolean and byte[] are skipped, e.g. a Long is dropped.
            for (String key : params.keySet()) {
                Object paramValue = params.get(key);
                if (paramValue != null) {
                    if (paramValue instanceof String) {
                        query.appendQueryParameter(key, (String) paramValue);
                    } else if (paramValue instanceof Integer) {
                        query.appendQueryParameter(key, String.valueOf(((Integer) paramValue).intValue()));
                    } else if (paramValue instanceof Boolean) {
                        query.appendQueryParameter(key, String.valueOf(((Boolean) paramValue).booleanValue()));
                    } else if (paramValue instanceof byte[]) {
                        // URL_SAFE without NO_WRAP leaves line breaks in the text, which
                        // appendQueryParameter percent-encodes along with other reserved
                        // characters.
                        String base64Value = Base64.encodeToString((byte[]) paramValue, Base64.URL_SAFE);
                        query.appendQueryParameter(key, base64Value);
                    }
                }
            }
        }
        return query.build();
    }
}
