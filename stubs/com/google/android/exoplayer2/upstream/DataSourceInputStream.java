/*
 * Stand-in for the ExoPlayer 2.7 fork (a player/renderer this machine lacks): DataSourceInputStream,
 * an InputStream over a DataSource, opened on first read.
 */
package com.google.android.exoplayer2.upstream;

import com.google.android.exoplayer2.C;

import java.io.IOException;
import java.io.InputStream;

public final class DataSourceInputStream extends InputStream {

    private final DataSource dataSource;
    private final DataSpec dataSpec;
    private final byte[] singleByteArray = new byte[1];

    private boolean opened;
    private boolean closed;

    public DataSourceInputStream(DataSource dataSource, DataSpec dataSpec) {
        this.dataSource = dataSource;
        this.dataSpec = dataSpec;
    }

    public void open() throws IOException {
        checkOpened();
    }

    @Override
    public int read() throws IOException {
        int length = read(singleByteArray);
        return length == -1 ? -1 : (singleByteArray[0] & 0xFF);
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        return read(buffer, 0, buffer.length);
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        // A read after close throws IOException here, where ExoPlayer's DataSourceInputStream
        // fails an assertion that throws IllegalStateException.
        if (closed) {
            throw new IOException("Stream closed");
        }
        checkOpened();
        int bytesRead = dataSource.read(buffer, offset, length);
        return bytesRead == C.RESULT_END_OF_INPUT ? -1 : bytesRead;
    }

    @Override
    public void close() throws IOException {
        if (!closed) {
            dataSource.close();
            closed = true;
        }
    }

    private void checkOpened() throws IOException {
        if (!opened) {
            dataSource.open(dataSpec);
            opened = true;
        }
    }
}
