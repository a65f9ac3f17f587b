package pl.lordevia.parser;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import pl.b.parser.UrlResolver;

/**
 * Makes a subtitle file readable from a local path. An http or https URL is loaded (after its
 * redirects) into a file in the temporary directory, and the callback gets that file's path; any
 * other value is taken as a local path already and passed on as it is. The callback runs on the
 * main thread.
 */
public class UrlLoader {

    private static final int CONNECT_TIMEOUT_MS = 11 * 1000;
    private static final int READ_TIMEOUT_MS = 15 * 1000;

    public interface Callback {
        void onSuccess(String path);

        /**
         * Gets the value the loader was made with.
         */
        void onFailure(String url);
    }

    private final String url;
    private Callback callback;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public UrlLoader(String url) {
        this.url = url;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void load() {
        if (url == null) {
            deliver(null);
        } else if (!url.startsWith("http://") && !url.startsWith("https://")) {
            deliver(url);
        } else {
            UrlResolver resolver = new UrlResolver(url);
            resolver.setListener(new UrlResolver.RedirectListener() {
                @Override
                public void onResolved(String resolvedUrl) {
                    // Runs on the resolver's worker thread, so the file is loaded there too.
                    deliver(download(resolvedUrl));
                }

                @Override
                public void onFailed(String failedUrl) {
                    deliver(null);
                }
            });
            resolver.start();
        }
    }

    /**
     * Returns the path of the loaded file, or null if the request failed or did not answer 200.
     * The same URL always lands in the same file, so repeated loads do not pile up files.
     */
    private String download(String source) {
        HttpURLConnection connection = null;
        File part = null;
        try {
            connection = (HttpURLConnection) new URL(source).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }

            File dir = new File(System.getProperty("java.io.tmpdir"));
            File target = new File(dir, "subtitles-" + Integer.toHexString(url.hashCode()));
            part = File.createTempFile("subtitles-", ".part", dir);
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } finally {
                out.close();
                in.close();
            }
            if (!part.renameTo(target)) {
                return null;
            }
            part = null;
            return target.getAbsolutePath();
        } catch (Exception e) {
            return null;
        } finally {
            if (part != null) {
                part.delete();
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void deliver(final String path) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (callback == null) {
                    return;
                }
                if (path != null) {
                    callback.onSuccess(path);
                } else {
                    callback.onFailure(url);
                }
            }
        });
    }
}
