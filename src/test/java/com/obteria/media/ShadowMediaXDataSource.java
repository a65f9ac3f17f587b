/*
 * Robolectric shadow for MediaXDataSource's natives. open hands the real data source, its URI and
 * its headers to NativeBridge. Shutdown and close both ask NativeBridge to close that same source.
 */
package com.obteria.media;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/** Binds MediaXDataSource's native methods to the native library stand-in; see NativeBridge. */
@Implements(MediaXDataSource.class)
public class ShadowMediaXDataSource {
    @RealObject
    private MediaXDataSource source;

    /**
     * Nothing needs caching, so the static ID setup does nothing.
     */
    @Implementation
    protected static void native_initIDs() {
    }

    @Implementation
    protected void native_open(String uri, String headers) {
        NativeBridge.openDataSource(source, uri, headers);
    }

    @Implementation
    protected void native_shutdown() {
        NativeBridge.closeDataSource(source);
    }

    @Implementation
    protected void native_close() {
        NativeBridge.closeDataSource(source);
    }
}
