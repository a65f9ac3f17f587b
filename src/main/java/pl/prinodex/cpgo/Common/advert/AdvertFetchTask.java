/*
 * Builds an advert request URL from a PlaybackItem, fetches it off the UI thread with the shared
 * HTTP client and parses the reply into Advert objects. execute takes three positional arguments:
 * the PlaybackItem, the AdvertCallback and the ADTYPE. doInBackground returns the parsed vector or
 * null, and onPostExecute turns that into onResult(true, ads) or onResult(false, null) on the UI
 * thread. The shared client's timeouts are set to three seconds, and its route planner may be
 * swapped during a retry and then put back.
 */
package pl.prinodex.cpgo.Common.advert;

import android.net.ConnectivityManager;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.apache.http.HttpResponse;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.routing.HttpRoutePlanner;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.DefaultHttpRoutePlanner;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import pl.prinodex.cpgo.Common.cache.HttpClientProvider;
import pl.prinodex.cpgo.Common.cache.UserAgent;
import pl.prinodex.cpgo.Common.AppLog;
import pl.prinodex.cpgo.Media.PlaybackItem;
import pl.prinodex.cpgo.Utils.AppUtils;
import pl.prinodex.cpgo.Utils.Network.NetworkUtils;

public class AdvertFetchTask extends AsyncTask<Object, Void, Object> {
    private static final String TAG = "AdvertAsyncTask";
    private static final boolean DEBUG = false;
    private static final String SEPARATOR = ",";
    /**
     * Taken from the second execute argument in doInBackground and read in onPostExecute; if no
     * arguments are passed it stays null and no callback is made.
     */
    private AdvertCallback listener;

    @Override
    protected Object doInBackground(Object... tasks) {
        Object res = null;
        if (tasks != null) {
            ArrayList<String> urls = new ArrayList<String>();
            Map<String, Integer> demography = new HashMap<String, Integer>();

            // The three arguments are read by position, so callers must pass them in this order.
            PlaybackItem pi = (PlaybackItem)tasks[0];
            listener = (AdvertCallback)tasks[1];
            PlaybackItem.Ads.ADTYPE type = (PlaybackItem.Ads.ADTYPE)tasks[2];

            // A null PlaybackItem or null ads skips the request and ends in onResult(false, null),
            // because the listener is already set.
            if (pi != null) {
                String adResolveDomain = null;
                String adPath = null;
                int timeOffset = 0;
                try {
                    if (pi.ads != null) {
                        adResolveDomain = pi.ads.adTag;
                        // An ADTYPE with no path also ends the task with a failure result.
                        adPath = PlaybackItem.Ads.getUrl(type);
                        if (adPath == null) {
                            return null;
                        }

                        // The time segment of the URL carries the playback bitrate value.
                        timeOffset = pi.mediaItem.playback.bitrate;
                        // Copied, so later changes to pi.ads.urls do not reach the joined key.
                        urls = new ArrayList<String>(pi.ads.urls);
                        demography = PlaybackItem.Ads.getDemography();
                    }
                    else {
                        return null;
                    }
                }
                catch (Throwable ex) {
                    AppLog.error(TAG, "Failed to pass variables", ex);
                    return null;
                }

                // Joins the keys with commas and no trailing separator, e.g. ["a","b","c"] gives
                // "a,b,c"; an empty list gives an empty string.
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < urls.size(); ++i) {
                    sb.append(urls.get(i));
                    if (i < urls.size() - 1 ) {
                        sb.append(SEPARATOR);
                    }
                }

                String urlsStr = sb.toString();

                DefaultHttpClient httpClient = HttpClientProvider.getHttpClient();

                HttpRoutePlanner currentRoutePlanner = null;

                try {
                    // Example: domain "D", path "/p", keys "a,b" and value 500 give
                    // "D/p/key=a,b/time=500/aocodetype=1". Each demography entry then appends
                    // "/name=value" in HashMap iteration order, which is not fixed.
                    String url = adResolveDomain + adPath + "/key=" + urlsStr + "/time=" + timeOffset + "/aocodetype=1";
                    if (demography != null && demography.size() > 0) {
                        for (String key : demography.keySet()) {
                            Integer value = demography.get(key);
                            String param = String.format("/%s=%s", key, value);
                            url += param;
                        }
                    }

                    // Only spaces are escaped; every other character goes into HttpGet unchanged.
                    url = url.replaceAll(" ", "%20");

                    HttpGet get = new HttpGet(url);
                    HttpResponse response = null;
                    HttpParams params = null;
                    // Three-second connect and read timeouts, written into the shared client's
                    // params so they stay in effect for its other users.
                    int timeout = 3 * 1000;
                    params = httpClient.getParams();
                    HttpConnectionParams.setConnectionTimeout(params, timeout);
                    HttpConnectionParams.setSoTimeout(params, timeout);
                    httpClient.setParams(params);

                    get.setHeader("User-Agent", UserAgent.getDeviceInfo());

                    // At most two attempts. A NoHttpResponseException leaves response null, which
                    // ends the loop. Only a response without an entity while on Wi-Fi triggers the
                    // second attempt, after a DefaultHttpRoutePlanner built on the same scheme
                    // registry is swapped in.
                    for (int retry = 0; retry < 2; ++retry) {
                        try {
                            response = httpClient.execute(get);
                        }
                        catch (NoHttpResponseException ex) {
                            // the response is checked below
                        }

                        if (response != null && response.getEntity() == null && NetworkUtils.getConnectionType() == ConnectivityManager.TYPE_WIFI) {
                            // an empty response over Wi-Fi is retried with a fresh route planner

                            currentRoutePlanner = httpClient.getRoutePlanner();

                            HttpRoutePlanner newRoutePlanner;
                            SchemeRegistry registry;
                            registry = httpClient.getConnectionManager().getSchemeRegistry();
                            newRoutePlanner = new DefaultHttpRoutePlanner(registry);
                            httpClient.setRoutePlanner(newRoutePlanner);
                        }
                        else {
                            break;
                        }
                    }

                    // A null response or entity throws here, and the catch below turns that into a
                    // failure result.
                    InputStream inputStream = response.getEntity().getContent();

                    if (inputStream != null) {
                        if (response != null) {
                            ByteArrayOutputStream result = new ByteArrayOutputStream();
                            byte[] buffer = new byte[1024];
                            int length = 0;
                            // Reads the whole body in 1 KB chunks until read returns -1.
                            do {
                                length = inputStream.read(buffer, 0, buffer.length);
                                if (length != -1) {
                                    result.write(buffer, 0, length);
                                }
                            } while (length != -1);
                            byte[] responseData = result.toByteArray();
                            result.close();

                            AdvertParser parser = new AdvertParser();
                            // Only a successful parse with a non-null list is returned, even an
                            // empty one; anything else falls through to null.
                            if (parser.parse(responseData)) {
                                Vector<Advert> ads = parser.getAds();
                                if (ads != null) {
                                    return ads;
                                }

                            }
                        }
                    }
                } catch (Throwable ex) {
                    // Errors are logged only when a connection is reported; the message notes an
                    // installed ad blocker and the network type.
                    if (NetworkUtils.getConnectionType(true) != 0) {
                        String message = "RETRIEVE_ADS_ERROR"
                                         + (AppUtils.isAdblockPlusInstalled() ? "_ADBLOCK" : "")
                                         + " ,Network=" + AppUtils.getNetworkType();
                        AppUtils.logError(message, ex);
                    }
                }
                finally {
                    // Restores the planner swapped in during the retry loop; the timeouts are left
                    // as set.
                    if (currentRoutePlanner != null) {
                        httpClient.setRoutePlanner(currentRoutePlanner);
                    }
                }
            }
        }

        return null;
    }

    @Override
    protected void onPreExecute() {
    }

    /**
     * Runs on the UI thread. A non-null result is the Vector<Advert> from doInBackground, so an
     * empty advert list still reports success.
     */
    @Override
    protected void onPostExecute(Object result) {
        if (listener != null) {
            if (result != null) {
                listener.onResult(true, (Vector<Advert>)result);
            }
            else {
                listener.onResult(false, null);
            }
        }
    }
}
