/*
 * Holds a position, a length and a DataSource callback, and passes open, shutdown and close on to
 * native methods. The static initializer calls native_initIDs once when the class loads, so it
 * runs before any instance can reach the native calls.
 */
package com.obteria.media;

import java.util.Map;

public final class MediaXDataSource {
    private DataSource callback;
    private long position = 0L;
    private long length = 0L;

    public long getPosition() {
        return position;
    }

    public void setCallback(DataSource dataSource) {
        callback = dataSource;
    }

    /**
     * Only uri and headers reach native_open; PlayerException is declared for callers to handle.
     */
    public void open(String uri, String headers, Map xHeaders) throws PlayerException {
        native_open(uri, headers);
    }

    public void shutdown() {
        native_shutdown();
    }

    public void close() {
        native_close();
    }

    private native void native_open(String uri, String headers);

    private native void native_shutdown();

    private native void native_close();

    private static native void native_initIDs();

    static {
        native_initIDs();
    }

}
