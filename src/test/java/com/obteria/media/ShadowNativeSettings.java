/*
 * Robolectric shadow for NativeSettings. It replaces library loading and forwards the natives to
 * one shared NativeBridge. loadNativeLibrary still tries the real loader through a reflector, then
 * marks NativeSettings as loaded whatever the outcome. Most shadowed methods pass their arguments
 * to a bridge method and return its result. Along the way they drop those the bridge does not
 * take, such as error observers, write callbacks, offsets, lengths and iteration counts. A few
 * build their result directly instead.
 */
package com.obteria.media;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Routes NativeSettings' loader and binds its native methods to the native library stand-in; see
 * NativeBridge. Each native goes to the NativeBridge method its NativeSettings wrapper stands for;
 * the few without one (g(long), i(long), j(), k(...), aj, al, am) keep Robolectric's default.
 */
@Implements(className = "com.obteria.media.NativeSettings")
public class ShadowNativeSettings {
    /**
     * One static bridge serves every NativeSettings instance, so any state it keeps is shared
     * between them.
     */
    private static final NativeBridge bridge = new NativeBridge();

    @ForType(className = "com.obteria.media.NativeSettings")
    interface NativeSettingsReflector {
        @Static
        @Direct
        void loadNativeLibrary(Context context);
    }

    /** Tries ReLinker first; when no library is found the stand-in serves the natives. */
    @Implementation
    protected static void loadNativeLibrary(Context context) {
        // Both runtime exceptions and linkage errors such as UnsatisfiedLinkError from the real
        // loader are swallowed.
        try {
            reflector(NativeSettingsReflector.class).loadNativeLibrary(context);
        } catch (RuntimeException | LinkageError e) {
            // No library and no APK to unpack one from.
        }
        // Set on both paths, whether or not the real loader succeeded.
        NativeSettings.loaded = true;
    }

    @Implementation protected void A() throws PlayerException { bridge.stopNative(); }
    /**
     * Only path, callback, read callback, id and sid reach the bridge; host and port are dropped.
     * The handle returned is a new SessionHandle, not anything the bridge gives back.
     */
    @Implementation protected SessionHandle a(String path, CallbackInvoker callback, Object errorObserver, ReadCallbackBase read,
            Object write, String id, String host, int port, String sid) throws PlayerException {
        bridge.openSession(path, callback, read, id, sid);
        return new SessionHandle();
    }
    /**
     * The error observer and write callback are dropped, and data goes to queue as its last
     * argument.
     */
    @Implementation protected void a(String url, CallbackInvoker callback, Object errorObserver, ReadCallbackBase read, Object write,
            String data) throws PlayerException { bridge.queue(url, callback, read, data); }
    /**
     * With a null context, initWithContext gets NativeSettings.getAppContext() and dataPath and
     * integrity go unused. Otherwise initWithTelemetry gets the given context, callback and
     * listener.
     */
    @Implementation protected void a(String dataPath, String integrity, CallbackInvoker callback, String listener, Context context)
            throws PlayerException, IOException {
        if (context == null) {
            bridge.initWithContext(NativeSettings.getAppContext());
        } else {
            bridge.initWithTelemetry(context, callback, listener);
        }
    }
    @Implementation protected int ac(String token) throws PlayerException { return bridge.validateHandle(token); }
    /**
     * The error callback is dropped; only the read callback is registered.
     */
    @Implementation protected void ad(ReadCallbackBase callback, Object errorCallback) throws PlayerException { bridge.addListener(callback); }
    @Implementation protected LicenseInfo ae(String name, int flags) throws PlayerException { return bridge.openResource(name, flags); }
    @Implementation protected void af() throws PlayerException { bridge.startNative(); }
    @Implementation protected IntHolder ag(String key, EventSink listener) throws PlayerException { return bridge.startEngine(key, listener); }
    @Implementation protected void ah(int mode) throws PlayerException { bridge.setMode(mode); }
    /** Records cannot be verified without the library's keys. */
    @Implementation protected boolean ai(int version, String id, long offset, String checksum, long size, String signature) { return false; }
    @Implementation protected void ak(int level) throws PlayerException { bridge.setLevel(level); }
    @Implementation protected void an(long handle, String value) throws PlayerException { bridge.setHandleString(handle, value); }
    @Implementation protected String ao(long handle) throws PlayerException { return bridge.getHandleString(handle); }
    @Implementation protected List ap(long handle) throws PlayerException { return bridge.getListByHandle(handle); }
    /**
     * The overloads of b go to unrelated bridge methods, so the parameter types decide where a
     * call lands. For example, b(5L, 0L) reaches getActiveTracks, while b(5, 0L) reaches
     * setLongByIndex.
     */
    @Implementation protected List b(long handle, long position) throws PlayerException { return bridge.getActiveTracks(handle, position); }
    @Implementation protected void b(int index, long value) throws PlayerException { bridge.setLongByIndex(index, value); }
    @Implementation protected void b(String contentId, long position, long duration, int handle) throws PlayerException {
        bridge.writeBookmark(contentId, position, duration, handle);
    }
    /**
     * This uses the same queue as the six-argument a overload, with id in the data slot, so the
     * bridge cannot tell which of the two was called.
     */
    @Implementation protected void b(String url, CallbackInvoker callback, Object errorObserver, ReadCallbackBase read, Object write,
            String id) throws PlayerException { bridge.queue(url, callback, read, id); }
    @Implementation protected void b(String url, String directory, String fileName, long bitrate, List audio, List subtitles,
            ArrayList audioOut, ArrayList segmentsOut) throws PlayerException {
        bridge.queueStreams(url, directory, fileName, bitrate, audio, subtitles, audioOut, segmentsOut);
    }
    @Implementation protected void b(String device, String model, String os, boolean phone) { bridge.setDeviceInfo(device, model, os, phone); }
    /**
     * c(long), m(int) and s(long) all end in releaseHandle, so releasing through any of them has
     * the same effect here.
     */
    @Implementation protected void c(long handle) throws PlayerException { bridge.releaseHandle(handle); }
    @Implementation protected void c(long handle, String name) throws PlayerException { bridge.setHandleSubtitle(handle, name); }
    @Implementation protected void d(String url, CallbackInvoker callback, Object errorObserver, ReadCallbackBase read, Object write,
            String id) throws PlayerException { bridge.queueWithCallbacks(url, callback, read, id); }
    /**
     * e() and z() both end in bridge.shutdown().
     */
    @Implementation protected void e() throws PlayerException { bridge.shutdown(); }
    @Implementation protected String f() { return bridge.getStatusText(); }
    @Implementation protected String g(String key, int index) throws PlayerException { return bridge.getStringByIndex(key, index); }
    @Implementation protected void h() throws PlayerException { bridge.clearNative(); }
    @Implementation protected void h(String key, int value) throws PlayerException { bridge.setOptionValue(key, value); }
    @Implementation protected String i(String key, int index) throws PlayerException { return bridge.getStringForKey(key, index); }
    @Implementation protected DownloadRecord j(String name, int version) throws PlayerException { return bridge.getDownloadRecord(name, version); }
    @Implementation protected void j(String name) throws PlayerException { bridge.deleteContent(name); }
    @Implementation protected int l(String name) throws PlayerException { return bridge.getIntByName(name); }
    @Implementation protected String l(int handle) throws PlayerException { return bridge.getErrorText(handle); }
    @Implementation protected void l() throws PlayerException { bridge.resetNative(); }
    /**
     * Built here without the bridge, from the given provider id and the fixed name "HMAC-SHA256".
     */
    @Implementation protected DefaultRequestSigner m(String providerId) { return new DefaultRequestSigner(providerId, "HMAC-SHA256"); }
    @Implementation protected void m(int handle) throws PlayerException { bridge.releaseHandle(handle); }
    /**
     * The callback, offset and length are dropped, so the bridge receives the full array rather
     * than the slice from offset to offset + length.
     */
    @Implementation protected void m(long handle, Object callback, String header, String url, byte[] data, int offset, int length)
            throws PlayerException { bridge.sendNative(handle, header, url, data); }
    /**
     * The n overloads also split by type: n(3) reaches isFlagSet, while n(3L) reaches
     * isHandleOpen.
     */
    @Implementation protected int n(String url) throws PlayerException { return bridge.getBoolFlagCount(url); }
    @Implementation protected boolean n(int index) throws PlayerException { return bridge.isFlagSet(index); }
    @Implementation protected boolean n(long handle) { return bridge.isHandleOpen(handle); }
    @Implementation protected long o(String name) throws PlayerException { return bridge.getSizeByName(name); }
    /**
     * o(String) returns a size and o(long) a StreamInfo; the argument type alone chooses between
     * them.
     */
    @Implementation protected StreamInfo o(long handle) throws PlayerException { return bridge.getStreamInfo(handle); }
    @Implementation protected DownloadInfo p(String path) throws PlayerException { return bridge.openStream(path); }
    @Implementation protected void p(boolean enabled) throws PlayerException { bridge.setSkeNative(enabled); }
    @Implementation protected void q(int key, int value) throws PlayerException { bridge.setFlag(key, value); }
    @Implementation protected void qq(int index, long value) throws PlayerException { bridge.configureLong(index, value); }
    @Implementation protected void r(String url, String licenseUrl, String licenseData, CallbackInvoker callback, Object write,
            ReadCallbackBase read, Object cache, String id) throws PlayerException {
        // The write callback and cache are dropped; the licence URL and licence data go to the
        // bridge unchanged.
        bridge.queueWithUrls(url, licenseUrl, licenseData, callback, read, id);
    }
    @Implementation protected void s(long handle) throws PlayerException { bridge.releaseHandle(handle); }
    @Implementation protected String t(long handle) throws PlayerException { return bridge.getHandleSubtitle(handle); }
    @Implementation protected String t(SessionCommand command, CommandArguments arguments) throws PlayerException {
        return bridge.queryDeviceId(command, arguments);
    }
    @Implementation protected List u(long handle) throws PlayerException { return bridge.getListForHandle(handle); }
    /**
     * The handle is narrowed to int, so values beyond int range wrap: 4294967297L becomes 1.
     * length and iterations are dropped.
     */
    @Implementation protected void u(long handle, byte[] data, int length, int iterations) throws PlayerException {
        bridge.processNative((int) handle, data);
    }
    @Implementation protected String v() { return bridge.getVersionText(); }
    @Implementation protected String[] v(long handle) throws PlayerException { return bridge.getLicenseInfo(handle); }
    @Implementation protected int w(int index) throws PlayerException { return bridge.getWordByIndex(index); }
    @Implementation protected long ww(int index) throws PlayerException { return bridge.getLongByIndex(index); }
    @Implementation protected String x() { return bridge.getLastError(); }
    @Implementation protected String y() { return bridge.getVersionName(); }
    /**
     * length and iterations are dropped, so the bridge gets the whole buffer.
     */
    @Implementation protected void y(byte[] buffer, int length, int iterations) throws PlayerException { bridge.loadData(buffer); }
    @Implementation protected void z() throws PlayerException { bridge.shutdown(); }
}
