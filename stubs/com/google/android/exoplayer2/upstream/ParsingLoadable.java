/*
 * Stand-in for the ExoPlayer 2.7 fork (a player/renderer this machine lacks): ParsingLoadable.
 * Does the real work: reads the URI through the DataSource and hands the stream to the Parser.
 */
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import com.google.android.exoplayer2.util.Util;

import java.io.IOException;
import java.io.InputStream;

public final class ParsingLoadable<T> implements Loader.Loadable {

    public interface Parser<T> {
        T parse(Uri uri, InputStream inputStream) throws IOException;
    }

    public final DataSpec dataSpec;
    public final int type;

    private final DataSource dataSource;
    private final Parser<? extends T> parser;

    private volatile T result;
    private volatile boolean isCanceled;

    public ParsingLoadable(DataSource dataSource, Uri uri, int type, Parser<? extends T> parser) {
        this.dataSource = dataSource;
        this.dataSpec = new DataSpec(uri, DataSpec.FLAG_ALLOW_GZIP);
        this.type = type;
        this.parser = parser;
    }

    /** The parsed object, or null before the load has completed. */
    public final T getResult() {
        return result;
    }

    @Override
    public final void cancelLoad() {
        isCanceled = true;
    }

    @Override
    public final void load() throws IOException {
        DataSourceInputStream inputStream = new DataSourceInputStream(dataSource, dataSpec);
        try {
            inputStream.open();
            Uri uri = dataSource.getUri() != null ? dataSource.getUri() : dataSpec.uri;
            result = parser.parse(uri, inputStream);
        } finally {
            Util.closeQuietly(inputStream);
        }
    }
}
