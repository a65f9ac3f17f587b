/*
 * Runs the display of one advert. Starting it reports the emission URL on a background thread,
 * which succeeds at most once per instance, and schedules a timeout callback after the advert's
 * duration in seconds. openAdvertLink opens the click URL through a view intent. The Handler is
 * created on the constructing thread, so the timeout runs on that thread's looper. stop cancels
 * the pending timeout and clears the handler, so a new instance is needed to start again.
 */
package pl.prinodex.cpgo.Common.LoaderAdvert;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.view.View;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import pl.prinodex.cpgo.Common.AppLog;
import pl.prinodex.cpgo.Common.advert.Advert;
import pl.prinodex.cpgo.Common.cache.HttpClientProvider;
import pl.prinodex.cpgo.Common.cache.UserAgent;

public class AdvertLoaderManager {
    private boolean debugLogging = false;
    private String logTag = "LoaderManager";
    private Advert advert;
    /**
     * Set only after execute returns without throwing, so a failed report is tried again on the
     * next start.
     */
    private boolean requestSent;
    private Handler handler;
    private AdvertTimeoutListener listener;

    private Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            listener.onTimeout();
        }
    };

    public AdvertLoaderManager() {
        handler = new Handler();
    }

    public void start(Advert advert, AdvertTimeoutListener listener) {
        this.listener = listener;
        this.advert = advert;
        sendAdvertRequest();
        // Removing any earlier pending timeout first keeps one scheduled per start; for example, a
        // duration of 5 posts the callback 5000 ms later.
        handler.removeCallbacks(timeoutRunnable);
        handler.postDelayed(timeoutRunnable, advert.duration * 1000);
    }

    // Reports the advert emission once; later calls do nothing after a successful request.
    private void sendAdvertRequest() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!requestSent) {
                        DefaultHttpClient client = HttpClientProvider.getClient();

                        HttpGet httpGet = new HttpGet(advert.onEmittedUrl);
                        httpGet.setHeader("User-Agent", UserAgent.getDeviceInfo());
                        client.execute(httpGet);
                        requestSent = true;

                        AppLog.verbose(logTag, "LoaderManager::performOnEmitted");
                    }
                } catch (Throwable ex) {
                    if (debugLogging) {
                        AppLog.info(logTag, "LoaderManager::performOnEmitted ERROR", ex);
                    }
                }
            }
        }).start();
    }

    public void openAdvertLink(View view) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(advert.onClickedUrl));
        view.getContext().startActivity(intent);
    }

    public void stop() {
        handler.removeCallbacks(timeoutRunnable);
        timeoutRunnable = null;
        handler = null;
    }
}
