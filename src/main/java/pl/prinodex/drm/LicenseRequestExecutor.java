/*
 * Performs one blocking HTTP request through an ExoPlayer HttpDataSource and returns the whole
 * response body as bytes.
 */
package pl.prinodex.drm;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DataSourceInputStream;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Util;

import java.io.IOException;
import java.util.Map;

class LicenseRequestExecutor {

    static byte[] fetchBytes(final HttpDataSource.Factory dataSourceFactory, String url, byte[] body, Map<String, String> headers) throws IOException {
        final HttpDataSource dataSource = dataSourceFactory.createDataSource();
        // Headers are set before the source is opened; a null map sends none.
        if(headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                dataSource.setRequestProperty(entry.getKey(), entry.getValue());
            }
        }
        // body becomes the request's post body; reading starts at position 0 with unknown length,
        // no cache key, and gzip allowed.
        final DataSpec dataSpec = new DataSpec(
                Uri.parse(url),
                body,
                0,
                0,
                C.LENGTH_UNSET,
                null,
                DataSpec.FLAG_ALLOW_GZIP);

        final DataSourceInputStream dataSourceInputStream = new DataSourceInputStream(dataSource, dataSpec);
        try {
            // Reads to end of stream; an IOException from opening or reading propagates, while
            // closeQuietly closes the stream and its source without throwing.
            return Util.toByteArray(dataSourceInputStream);
        } finally {
            Util.closeQuietly(dataSourceInputStream);
        }
    }
}
