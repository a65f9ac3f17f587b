package pl.prinodex.n.drm;

import android.net.Uri;
import android.util.Base64;

import d.ac;
import d.ae;
import d.z;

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

        z httpClient = new z.a_2()
                .a(5L, TimeUnit.SECONDS)
                .b(30L, TimeUnit.SECONDS)
                .c();


        String uriQuery = buildQuery().toString();
        ac httpRequest = new ac.a_2()
                .a(uriQuery)
                .b("User-Agent", userAgent)
                .d();

        ae response = httpClient.a(httpRequest).b();
        if (response != null) {
            if (response.c() == 200) {
                if (response.h() != null) {
                    result = response.h();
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
                        String base64Value = Base64.encodeToString((byte[]) paramValue, Base64.URL_SAFE);
                        query.appendQueryParameter(key, base64Value);
                    }
                }
            }
        }
        return query.build();
    }
}
