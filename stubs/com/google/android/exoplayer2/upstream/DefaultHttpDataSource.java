/*
 * Stand-in for the ExoPlayer 2.7 fork (a player/renderer this machine lacks): DefaultHttpDataSource.
 * Does the real work over HttpURLConnection: request properties, user agent, POST body, byte range,
 * gzip only when the DataSpec allows it.
 */
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import com.google.android.exoplayer2.C;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class DefaultHttpDataSource implements HttpDataSource {

    public static final int DEFAULT_CONNECT_TIMEOUT_MILLIS = 8 * 1000;
    public static final int DEFAULT_READ_TIMEOUT_MILLIS = 8 * 1000;

    private final String userAgent;
    private final Map<String, String> requestProperties = new HashMap<>();

    private HttpURLConnection connection;
    private InputStream inputStream;
    private long bytesToRead;
    private long bytesRead;

    public DefaultHttpDataSource(String userAgent) {
        this.userAgent = userAgent;
    }

    @Override
    public void setRequestProperty(String name, String value) {
        synchronized (requestProperties) {
            requestProperties.put(name, value);
        }
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        bytesRead = 0;
        // Failures in open and read reach the caller here as plain IOException. ExoPlayer's
        // DefaultHttpDataSource wraps them in HttpDataSourceException, carrying the DataSpec and
        // whether the failure came on open or on read.
        HttpURLConnection c = (HttpURLConnection) new URL(dataSpec.uri.toString()).openConnection();
        connection = c;
        c.setConnectTimeout(DEFAULT_CONNECT_TIMEOUT_MILLIS);
        c.setReadTimeout(DEFAULT_READ_TIMEOUT_MILLIS);
        synchronized (requestProperties) {
            for (Map.Entry<String, String> property : requestProperties.entrySet()) {
                c.setRequestProperty(property.getKey(), property.getValue());
            }
        }
        if (dataSpec.position != 0 || dataSpec.length != C.LENGTH_UNSET) {
            String range = "bytes=" + dataSpec.position + "-";
            if (dataSpec.length != C.LENGTH_UNSET) {
                range += (dataSpec.position + dataSpec.length - 1);
            }
            c.setRequestProperty("Range", range);
        }
        if (userAgent != null) {
            c.setRequestProperty("User-Agent", userAgent);
        }
        if (!dataSpec.isFlagSet(DataSpec.FLAG_ALLOW_GZIP)) {
            c.setRequestProperty("Accept-Encoding", "identity");
        }
        c.setInstanceFollowRedirects(true);
        byte[] postBody = dataSpec.postBody;
        c.setDoOutput(postBody != null);
        if (postBody != null) {
            c.setRequestMethod("POST");
            c.setFixedLengthStreamingMode(postBody.length);
            c.connect();
            if (postBody.length != 0) {
                OutputStream os = c.getOutputStream();
                os.write(postBody);
                os.close();
            }
        } else {
            c.connect();
        }

        int responseCode = c.getResponseCode();
        if (responseCode < 200 || responseCode > 299) {
            closeConnectionQuietly();
            throw new InvalidResponseCodeException(responseCode, dataSpec);
        }

        // A server that ignores the Range header answers 200 with the whole body: skip to the position.
        long bytesToSkip = responseCode == 200 && dataSpec.position != 0 ? dataSpec.position : 0;
        if (dataSpec.length != C.LENGTH_UNSET) {
            bytesToRead = dataSpec.length;
        } else {
            // The length comes only from the Content-Length header here. ExoPlayer's source also
            // parses a Content-Range header and takes the larger of the two when they disagree.
            long contentLength = "gzip".equalsIgnoreCase(c.getContentEncoding()) ? -1 : c.getContentLengthLong();
            bytesToRead = contentLength != -1 ? contentLength - bytesToSkip : C.LENGTH_UNSET;
        }
        try {
            inputStream = c.getInputStream();
            // The skip to the position happens while opening in this stub. ExoPlayer's source
            // defers that skip to the first read.
            while (bytesToSkip > 0) {
                long skipped = inputStream.skip(bytesToSkip);
                if (skipped <= 0) {
                    if (inputStream.read() == -1) {
                        throw new EOFException();
                    }
                    skipped = 1;
                }
                bytesToSkip -= skipped;
            }
        } catch (IOException e) {
            closeConnectionQuietly();
            throw e;
        }
        return bytesToRead;
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
        if (readLength == 0) {
            return 0;
        }
        if (bytesToRead != C.LENGTH_UNSET) {
            long bytesRemaining = bytesToRead - bytesRead;
            if (bytesRemaining == 0) {
                return C.RESULT_END_OF_INPUT;
            }
            readLength = (int) Math.min(readLength, bytesRemaining);
        }
        int read = inputStream.read(buffer, offset, readLength);
        if (read == -1) {
            if (bytesToRead != C.LENGTH_UNSET) {
                throw new EOFException();
            }
            return C.RESULT_END_OF_INPUT;
        }
        bytesRead += read;
        return read;
    }

    @Override
    public Uri getUri() {
        return connection == null ? null : Uri.parse(connection.getURL().toString());
    }

    @Override
    public void close() throws IOException {
        try {
            if (inputStream != null) {
                inputStream.close();
            }
        } finally {
            inputStream = null;
            closeConnectionQuietly();
        }
    }

    private void closeConnectionQuietly() {
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }
    }
}
