/*
 * Sends URLs either as background HTTP GET requests or to a browser through an ACTION_VIEW intent.
 * Both methods first check the URL with URLUtil.isValidUrl and print failures rather than
 * rethrowing them.
 */
package pl.prinodex.ads.breaks;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.webkit.URLUtil;

import okhttp3.OkHttpClient;
import okhttp3.Request;

public class UrlUtils {
    private static final String TAG = "g";
    /**
     * Built once at class load from the device's manufacturer, model and Android release, with a
     * leading space.
     */
    private static final String userAgent = " ("+ Build.MANUFACTURER+" "+Build.MODEL+"; "+ Build.VERSION.RELEASE+" Android)";

    // fires a GET request to the url on a background thread, ignoring the response
    public static void openInBackground(final String url) {
        if (!URLUtil.isValidUrl(url)) {
            Log.i(TAG, "not valid url: "+url);
            return;
        }
        Log.i(TAG, " "+url);
        // A new thread and a new OkHttpClient per call, so the caller never waits on the network.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    new OkHttpClient.Builder().build().newCall(new Request.Builder().url(url).addHeader("User-Agent", userAgent).build()).execute();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();

    }

    public static void openInBrowser(String url, Context context) {
        if (url != null && !url.isEmpty() && URLUtil.isValidUrl(url)) {
            try {
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                context.startActivity(intent);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }
}
