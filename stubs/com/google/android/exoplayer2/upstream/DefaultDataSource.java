/*
 * Stand-in for the ExoPlayer 2.7 fork (a player/renderer this machine lacks): DefaultDataSource.
 * Reads file, asset and content URIs itself and hands every other URI (http, https) to the base source.
 */
package com.google.android.exoplayer2.upstream;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer2.C;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class DefaultDataSource implements DataSource {

    private static final String ASSET_PREFIX = "/android_asset/";

    private final Context context;
    private final DataSource baseDataSource;

    private DataSource openedBase;
    private InputStream localStream;
    private Uri localUri;
    private long bytesRemaining;

    /**
     * The transfer listener is ignored here. ExoPlayer's DefaultDataSource passes it to the
     * sources it creates, so they report their transfers.
     */
    public DefaultDataSource(Context context, TransferListener<? super DataSource> listener, DataSource baseDataSource) {
        this.context = context;
        this.baseDataSource = baseDataSource;
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        Uri uri = dataSpec.uri;
        String scheme = uri.getScheme();
        if (scheme != null && !"file".equals(scheme) && !"asset".equals(scheme) && !"content".equals(scheme)) {
            openedBase = baseDataSource;
            return baseDataSource.open(dataSpec);
        }
        String path = uri.getPath();
        // Only plain files report a length in this stub, and asset and content URIs give
        // C.LENGTH_UNSET. ExoPlayer's asset and content sources report a length too when the
        // stream or descriptor gives one.
        long available = C.LENGTH_UNSET;
        if ("content".equals(scheme)) {
            localStream = context.getContentResolver().openInputStream(uri);
        } else if ("asset".equals(scheme) || (path != null && path.startsWith(ASSET_PREFIX))) {
            String asset = path.startsWith(ASSET_PREFIX) ? path.substring(ASSET_PREFIX.length()) : path.substring(1);
            localStream = context.getAssets().open(asset);
        } else {
            File file = new File(path);
            localStream = new FileInputStream(file);
            available = file.length() - dataSpec.position;
        }
        if (localStream == null) {
            throw new IOException("Cannot open " + uri);
        }
        localUri = uri;
        long toSkip = dataSpec.position;
        while (toSkip > 0) {
            long skipped = localStream.skip(toSkip);
            if (skipped <= 0) {
                throw new EOFException();
            }
            toSkip -= skipped;
        }
        bytesRemaining = dataSpec.length != C.LENGTH_UNSET ? dataSpec.length : available;
        return bytesRemaining;
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
        if (openedBase != null) {
            return openedBase.read(buffer, offset, readLength);
        }
        if (readLength == 0) {
            return 0;
        }
        if (bytesRemaining == 0) {
            return C.RESULT_END_OF_INPUT;
        }
        if (bytesRemaining != C.LENGTH_UNSET) {
            readLength = (int) Math.min(readLength, bytesRemaining);
        }
        int read = localStream.read(buffer, offset, readLength);
        if (read == -1) {
            return C.RESULT_END_OF_INPUT;
        }
        if (bytesRemaining != C.LENGTH_UNSET) {
            bytesRemaining -= read;
        }
        return read;
    }

    @Override
    public Uri getUri() {
        return openedBase != null ? openedBase.getUri() : localUri;
    }

    @Override
    public void close() throws IOException {
        try {
            if (openedBase != null) {
                openedBase.close();
            } else if (localStream != null) {
                localStream.close();
            }
        } finally {
            openedBase = null;
            localStream = null;
            localUri = null;
        }
    }
}
