/*
 * Downloads a URL into a file in two steps. A RedirectResolver first finds the final location, and
 * its listener then copies that location's stream into the file on a new thread. download returns
 * at once and errors are only printed. A resolver error does nothing, so callers get no signal of
 * completion or failure.
 */
package pl.prinodex.downloader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

import pl.prinodex.downloader.storage.RedirectResolver;

/**
 * Downloads a file after resolving redirects of its url
 */
public class FileDownloader {
    public static void download(String url, final File file) {

        RedirectResolver r = new RedirectResolver(url);

        r.setListener(new RedirectResolver.RedirectListener() {
            @Override
            public void onRedirected(final String redirect) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {

                            // A redirect starting with "/" is treated as a local path and opened
                            // through a file URL; anything else is opened as a URL unchanged.
                            if (redirect.startsWith("/")) {
                                URL url = new URL("file://" + redirect);

                                InputStream i = url.openStream();
                                copyStream(i, file);

                            } else {

                                URL url = new URL(redirect);
                                InputStream i = url.openStream();
                                copyStream(i, file);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }

            @Override
            public void onError(String error) {

            }
        });

        r.start();
    }

    /**
     * Copies in 1 KB reads until the end of the stream, overwriting the file. Returns the file on
     * success and null on failure. Both the output and the given input stream are closed in every
     * case.
     */
    private static File copyStream(InputStream stream, File file) {

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);

            byte[] buffer = new byte[1024];
            int length = 0;
            while ((length = stream.read(buffer)) != -1) {
                fos.write(buffer, 0, length);
            }
            return file;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            try {
                stream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return null;
    }
}
