/*
 * Stand-in for the ExoPlayer 2.7 fork (a player/renderer this machine lacks): HttpDataSource.
 */
package com.google.android.exoplayer2.upstream;

import java.io.IOException;

public interface HttpDataSource extends DataSource {

    interface Factory extends DataSource.Factory {
        @Override
        HttpDataSource createDataSource();
    }

    /** Thrown when the server answers with a status outside 2xx. */
    final class InvalidResponseCodeException extends IOException {

        public final int responseCode;
        public final DataSpec dataSpec;

        /**
         * Extends IOException here; ExoPlayer's extends HttpDataSourceException, carrying headers.
         */
        public InvalidResponseCodeException(int responseCode, DataSpec dataSpec) {
            super("Response code: " + responseCode);
            this.responseCode = responseCode;
            this.dataSpec = dataSpec;
        }
    }

    void setRequestProperty(String name, String value);
}
