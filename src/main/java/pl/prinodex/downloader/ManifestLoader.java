package pl.prinodex.downloader;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import com.google.android.exoplayer2.i.x;
import com.google.android.exoplayer2.i.z;

import java.io.IOException;

/**
 * Loads and parses the DASH manifest once per load() call on a dedicated loader thread, reporting
 * through ManifestCallback.
 */
public class ManifestLoader {

    private static final int LOAD_RETRY_COUNT = 3;
    private static final com.google.android.exoplayer2.i.o BANDWIDTH_METER = new com.google.android.exoplayer2.i.o();

    private final Context context;
    private final String url;
    private final com.google.android.exoplayer2.i.j dataSource;
    private final com.google.android.exoplayer2.i.j.a_2 dataSourceFactory;
    private final com.google.android.exoplayer2.source.dash.manifest.c_2 manifestParser;
    private final ManifestCallback callback;
    private x loader;

    /**
     * Set while a running load is being cancelled so the cancel callback knows to start a fresh
     * load.
     */
    private boolean cancelRequested = false;

    public ManifestLoader(Context context, String userAgent, final String url, ManifestCallback callback) {
        this.context = context;

        this.dataSourceFactory = new com.google.android.exoplayer2.i.q(context, BANDWIDTH_METER, new com.google.android.exoplayer2.i.s(userAgent, BANDWIDTH_METER));
        this.dataSource = dataSourceFactory.a();
        this.manifestParser = new com.google.android.exoplayer2.source.dash.manifest.c_2();

        this.url = url;
        this.callback = callback;

        loader = new x("Loader:DashMediaSource");
    }

    public void load() {
        // a running load is cancelled first; the load restarts once the cancel is reported
        if (loader != null && loader.b()) {
            cancelRequested = true;
            loader.c();
            return;
        }

        z loadable = new z<com.google.android.exoplayer2.source.dash.manifest.b_2>(dataSource, Uri.parse(url), 4, manifestParser);
        LoaderCallback callback = new LoaderCallback();

        if (loader != null) {
            try {
                // The loader needs a looper on the calling thread to deliver its callbacks, so one
                // is prepared when absent.
                if (Looper.myLooper() == null) Looper.prepare();
                loader.a(loadable, callback, LOAD_RETRY_COUNT);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    private final class LoaderCallback
            implements x.a_2<z<com.google.android.exoplayer2.source.dash.manifest.b_2>> {

        @Override
        public void a(z<com.google.android.exoplayer2.source.dash.manifest.b_2> loadable, long elapsedRealtimeMs,
                                    long loadDurationMs) {

            if (callback != null) {
                callback.onManifestParsed(loadable.d());
            }
        }

        @Override
        public void a(
                z<com.google.android.exoplayer2.source.dash.manifest.b_2> loadable,
                long elapsedRealtimeMs,
                long loadDurationMs,
                boolean released) {

            // Only a cancel requested by load() restarts loading; any other cancellation ends here
            // with no callback.
            if (cancelRequested) {
                cancelRequested = false;
                load();
            }
        }

        @Override
        public int a(z<com.google.android.exoplayer2.source.dash.manifest.b_2> loadable, long elapsedRealtimeMs,
                               long loadDurationMs, IOException error) {
            if (callback != null) {
                callback.onManifestError(error);
            }

            // Returning 0 stops retrying after the first error, so the error is reported once.
            return 0;
        }

    }

    interface ManifestCallback {
        void onManifestParsed(com.google.android.exoplayer2.source.dash.manifest.b_2 manifest);
        void onManifestError(IOException e);
    }
}
