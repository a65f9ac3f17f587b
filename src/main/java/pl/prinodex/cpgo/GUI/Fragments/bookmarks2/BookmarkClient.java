/*
 * Sends a bookmark request described by a BookmarkRequestSpec over a shared HTTP client, parses
 * the reply into a Favorites object and reports the outcome through a BookmarkCallback. A GET spec
 * is sent to its full query URI, while a POST spec sends its parameters as a form body to the base
 * URL. On a 200 reply that parses to a non-null response, the category ids are collected and
 * passed to onSuccess; for a GET-type request they also replace the ids cached in BookmarkManager.
 * Any other outcome calls onError, and IO failures propagate to the caller.
 */
package pl.prinodex.cpgo.GUI.Fragments.bookmarks2;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;

import pl.prinodex.cpgo.Common.cache.HttpClientProvider;
import pl.prinodex.cpgo.Common.cache.UserAgent;
import pl.prinodex.cpgo.Media.Category;
import pl.prinodex.cpgo.Media.Favorites;
import pl.prinodex.cpgo.parser.FavoritesParser;

public class BookmarkClient {

    private static final String TAG = BookmarkClient.class.getName();

    /**
     * One mapper is shared by the whole class; the static block makes it ignore JSON properties
     * that the target type does not declare, instead of failing on them.
     */
    private static final ObjectMapper mapper = new ObjectMapper();

    static {
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    /**
     * The client is obtained once at class load and reused for every call to execute.
     */
    private static final HttpClient httpClient = HttpClientProvider.getHttpClient();


    /**
     * Runs synchronously on the calling thread, which is why BookmarkManager calls it from
     * background threads. The requestType argument is separate from the spec and only decides
     * whether the returned ids replace the cache in BookmarkManager.
     */
    public static void execute(BookmarkRequestSpec spec, BookmarkManager.RequestType requestType, BookmarkManager.BookmarkCallback callback) throws IOException {

        final String userAgent = UserAgent.getUserAgent();

        HttpRequestBase request = null;
        // Only the exact method strings "GET" and "POST" are matched, compared case-sensitively.
        if ("GET".equals(spec.getMethod())) {
            request = new HttpGet(spec.buildUri().toString());
        }
        if ("POST".equals(spec.getMethod())) {
            request = new HttpPost(spec.getBaseUrl().toString());
            ((HttpPost) request).setEntity(new UrlEncodedFormEntity(spec.getParams()));
        }

        // Set user agent
        request.setHeader("User-Agent", userAgent);

        // EXECUTE
        HttpResponse httpResponse = httpClient.execute((HttpUriRequest) request);

        if (httpResponse != null) {

            // Only status 200 counts as success; a 204 or a 500, for example, goes to onError
            // without the body being read.
            if (httpResponse.getStatusLine() != null && httpResponse.getStatusLine().getStatusCode() == 200) {
                Favorites favorites = FavoritesParser.parseFavorites(httpResponse.getEntity().getContent());
                if (favorites != null && favorites.getResp() != null) {
                    // Ids keep the order the server sent them in; a response with no category list
                    // yields an empty list, which is still reported as success.
                    List<String> categoryIds = new ArrayList<>();
                    if (favorites.getResp().getCategories() != null) {
                        for (Category category : favorites.getResp().getCategories()) {
                            String id = category.getId();
                            categoryIds.add(id);
                        }
                    }

                    if (callback != null) {
                        callback.onSuccess(favorites.getResp().getStatus(), categoryIds);
                    }

                    // The callback runs before the cache update, so code inside onSuccess for a
                    // GET still sees the previous value from BookmarkManager.getCategoryIds.
                    if (requestType == BookmarkManager.RequestType.GET) {
                        BookmarkManager.setCategoryIds(categoryIds);
                    }

                } else if (callback != null) {
                    callback.onError();
                }
            } else if (callback != null) {
                callback.onError();
            }
        } else if (callback != null) {
            callback.onError();
        }
    }
}
