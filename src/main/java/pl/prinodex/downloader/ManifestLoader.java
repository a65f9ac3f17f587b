/*
 * Downloads and parses one DASH manifest with ExoPlayer's Loader and DashManifestParser, passing
 * the result or the error to a ManifestCallback. load() starts a ParsingLoadable on the calling
 * thread's looper, and the Loader delivers its callbacks to that thread. If a load is already
 * running, load() cancels it and sets cancelRequested; onLoadCanceled sees the flag and calls
 * load() again, so a new request replaces the running one.
 */
package pl.prinodex.downloader;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import com.google.android.exoplayer2.upstream.Loader;
import com.google.android.exoplayer2.upstream.ParsingLoadable;

import java.io.IOException;

public class ManifestLoader {

    /**
     * Passed to startLoading as the minimum retry count for the loadable.
     */
    private static final int LOAD_RETRY_COUNT = 3;
    /**
     * Static, so every instance shares one bandwidth meter, used by both the HTTP factory and the
     * wrapping data source factory.
     */
    private static final com.google.android.exoplayer2.upstream.DefaultBandwidthMeter BANDWIDTH_METER = new com.google.android.exoplayer2.upstream.DefaultBandwidthMeter();

    private final Context context;
    private final String url;
    private final com.google.android.exoplayer2.upstream.DataSource dataSource;
    private final com.google.android.exoplayer2.upstream.DataSource.Factory dataSourceFactory;
    private final com.google.android.exoplayer2.source.dash.manifest.DashManifestParser manifestParser;
    private final ManifestCallback callback;
    private Loader loader;

    private boolean cancelRequested = false;

    public ManifestLoader(Context context, String userAgent, final String url, ManifestCallback callback) {
        this.context = context;

        this.dataSourceFactory = new com.google.android.exoplayer2.upstream.DefaultDataSourceFactory(context, BANDWIDTH_METER, new com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory(userAgent, BANDWIDTH_METER));
        this.dataSource = dataSourceFactory.createDataSource();
        this.manifestParser = new com.google.android.exoplayer2.source.dash.manifest.DashManifestParser();

        this.url = url;
        this.callback = callback;

        loader = new Loader("Loader:DashMediaSource");
    }

    public void load() {
        // a running load is cancelled first; the load restarts once the cancel is reported
        if (loader != null && loader.isLoading()) {
            cancelRequested = true;
            loader.cancelLoading();
            return;
        }

        ParsingLoadable loadable = new ParsingLoadable<com.google.android.exoplayer2.source.dash.manifest.DashManifest>(dataSource, Uri.parse(url), 4, manifestParser);
        LoaderCallback callback = new LoaderCallback();

        if (loader != null) {
            try {
                // Loader needs a looper on the calling thread to deliver its callbacks; one is
                // prepared here if absent, though this method never calls Looper.loop.
                if (Looper.myLooper() == null) Looper.prepare();
                loader.startLoading(loadable, callback, LOAD_RETRY_COUNT);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    private final class LoaderCallback
            implements Loader.Callback<ParsingLoadable<com.google.android.exoplayer2.source.dash.manifest.DashManifest>> {

        @Override
        public void onLoadCompleted(ParsingLoadable<com.google.android.exoplayer2.source.dash.manifest.DashManifest> loadable, long elapsedRealtimeMs,
                                    long loadDurationMs) {

            if (callback != null) {
                callback.onManifestParsed(loadable.getResult());
            }
        }

        @Override
        public void onLoadCanceled(
                ParsingLoadable<com.google.android.exoplayer2.source.dash.manifest.DashManifest> loadable,
                long elapsedRealtimeMs,
                long loadDurationMs,
                boolean released) {

            // Only cancels requested by load() trigger a restart; any other cancel is ignored, and
            // the flag is cleared first so the restart is done once.
            if (cancelRequested) {
                cancelRequested = false;
                load();
            }
        }

        @Override
        public int onLoadError(ParsingLoadable<com.google.android.exoplayer2.source.dash.manifest.DashManifest> loadable, long elapsedRealtimeMs,
                               long loadDurationMs, IOException error) {
            // The callback hears of each error the Loader reports, before the Loader acts on the
            // returned code.
            if (callback != null) {
                callback.onManifestError(error);
            }

            return 0;
        }

    }

    interface ManifestCallback {
        void onManifestParsed(com.google.android.exoplayer2.source.dash.manifest.DashManifest manifest);
        void onManifestError(IOException e);
    }
}
