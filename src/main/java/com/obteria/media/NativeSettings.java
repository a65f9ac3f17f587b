/*
 * Loads a JNI library by trying names built from the CPU description in /proc/cpuinfo and the
 * Android release, and exposes wrappers that forward to private native methods. Some wrappers fill
 * in null, stored or derived arguments. The two native initialisers, reached through initialize
 * and initWithContext, first copy the bundled "data" assets into the app's files directory. That
 * copy is guarded by a stamp file holding a header and a device fingerprint. Shared static state
 * is the loaded flag and appContext. copyAssets needs appContext to be set first, and openSession
 * uses the host and port stored by setEndpoint.
 */
package com.obteria.media;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;
import android.util.Log;

import com.getkeepsafe.relinker.MissingLibraryException;
import com.getkeepsafe.relinker.ReLinker;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * <p>Loads the native library, prepares its data files and forwards calls to it.</p>
 */
final class NativeSettings {

    /**
     * Set to true by loadNativeLibrary once any candidate name loads. Nothing shown here sets it
     * back to false.
     */
    static boolean loaded;
    private static String assetDirectory = "data";
    private static String stampFileName = "ac_version.$$$";
    /**
     * These four bytes start the stamp file. A stamp whose first four bytes differ forces every
     * asset to be copied again.
     */
    private static byte[] storeHeader = new byte[]{2, 0, 0, 0};
    /**
     * Set by the first call to initialize or initWithContext, and replaced on each call to
     * ensureLoaded. copyAssets reads it.
     */
    private static Context appContext = null;
    // Store header (4 bytes) followed by the device fingerprint (15 bytes)
    private static int minStampLength = 19;

    static {
        // The first load attempt runs at class initialisation without a context. If it fails,
        // ensureLoaded retries later with one.
        loadNativeLibrary(null);
    }

    /**
     * The native methods are overloaded by parameter type. Each wrapper below picks its overload
     * through the static types of the arguments it passes.
     */
    private native void A();

    /**
     * Reached only through openSession, which supplies the host and port that setEndpoint stored.
     */
    private native SessionHandle a(
        String cachePath,
        CallbackInvoker callbackInvoker,
        Object errorObserver,
        ReadCallbackBase readCallback,
        Object writeCallback,
        String idAttribute,
        String host,
        int port,
        String idProperty) throws PlayerException;

    /**
     * Maps the Android release to the code used in the library names.
     */
    static String getReleaseCode() {
        // parseVersion returns null when the release string does not start with a digit, and that
        // case is mapped to "kk".
        final int[] releaseNumbers = parseVersion(Build.VERSION.RELEASE.toLowerCase());
        String releaseCode = "";

        if (releaseNumbers == null) {
            releaseCode = "kk";
        } else if (releaseNumbers[0] == 2) {
            releaseCode = "fr";
        } else if (releaseNumbers[0] == 3) {
            releaseCode = "hc";
        } else if (releaseNumbers[0] == 4) {
            // For example, release "4.4.2" parses to [4, 4, 2]; the minor number 4 is above 3, so
            // the code is "kk". "4.2" gives "jb".
            if (0 == releaseNumbers[1]) {
                releaseCode = "is";
            } else if (1 <= releaseNumbers[1] && releaseNumbers[1] <= 3) {
                releaseCode = "jb";
            } else {
                releaseCode = "kk";
            }
        } else if (releaseNumbers[0] == 5) {
            releaseCode = "kk";
        }

        // Any other major number, such as 6 or higher, keeps the empty code. The library names
        // built from it then hold two underscores in a row.
        return releaseCode;
    }

    /**
     * Matches a field only when a newline comes before it, so a field on the very first line of
     * the text is never found. The tab-colon form is tried before the plain colon form. The value
     * runs up to the next newline. For example, "\nFeatures\t: swp neon\n" gives "swp neon".
     * Returns null when either argument is null or the field is absent.
     */
    private static String extractCpuField(String cpuInfo, String field) {
        String fieldValue = null;

        if (cpuInfo != null && field != null) {
            String prefix = new StringBuilder(256).append('\n').append(field).append("\t: ").toString();
            int index = cpuInfo.indexOf(prefix);
            if (index < 0) {
                prefix = new StringBuilder(256).append('\n').append(field).append(": ").toString();
                index = cpuInfo.indexOf(prefix);
            }
            if (index >= 0) {
                // readCpuInfo ends every line with "\n", so a field found in its output always has
                // a closing newline.
                int indexEnd = cpuInfo.indexOf("\n", index + prefix.length());
                fieldValue = cpuInfo.substring(index + prefix.length(), indexEnd);
            }
        }

        return fieldValue;
    }

/**
 * Attempts to load the native library.
 */
 static void loadNativeLibrary(Context context) {
     // The order of this list is the load priority: names for each CPU ABI come first, then the
     // generic names.
     List<String> libsToTry = new ArrayList<>();
     String[] cpuAbis = getCpuAbis();
     String shortVersion;
     // The short version is the part of SdkInfo.VERSION before the first dash. For example,
     // "3.2.1-beta" becomes "3.2.1", and a version with no dash is used whole.
     final int versionDashIndex = SdkInfo.VERSION.indexOf('-');

     if (versionDashIndex == -1) {
         shortVersion = SdkInfo.VERSION;
     } else {
         shortVersion = SdkInfo.VERSION.substring(0, versionDashIndex);
     }

     if (cpuAbis != null && cpuAbis.length > 0) {
         for (String abi : cpuAbis) {
             // x86 entries add no names, so on an x86 device only the four generic names are
             // tried.
             if (!abi.contains("x86")) {
                 // For example, release code "kk", ABI "armv7" and version "3.2.1" give
                 // "cws_ps_kk_armv7_3.2.1".
                 String libName1 = new StringBuilder(256).
                         append("cws_ps_").
                         append(getReleaseCode()).
                         append("_").
                         append(abi).
                         append("_").
                         append(shortVersion).toString();
                 Log.d("ACMP_PlayerActivity", "adding " + libName1);
                 libsToTry.add(libName1);
             }
         }
     }

     // API levels below 16 get the 4_0_3 variant and all others get 4_1.
     libsToTry.add(Build.VERSION.SDK_INT < 16 ? "cws_ps_4_0_3_" + shortVersion : "cws_ps_4_1_" + shortVersion);
     libsToTry.add("cws_ps_" + shortVersion);

     // This second pass repeats the ABI names with the plain "cws_" prefix. Every "cws_ps_"
     // candidate is therefore tried before any "cws_" one.
     if (cpuAbis != null && cpuAbis.length > 0) {
         for (String abi : cpuAbis) {
             if (!abi.contains("x86")) {
                 String libName1 = new StringBuilder(256).
                         append("cws_").
                         append(getReleaseCode()).
                         append("_").
                         append(abi).
                         append("_").
                         append(shortVersion).toString();
                 Log.d("ACMP_PlayerActivity", "adding " + libName1);
                 libsToTry.add(libName1);
             }
         }
     }

     libsToTry.add(Build.VERSION.SDK_INT < 16 ? "cws_4_0_3_" + shortVersion : "cws_4_1_" + shortVersion);
     libsToTry.add("cws_" + shortVersion);

     // Stops at the first name that loads. UnsatisfiedLinkError and MissingLibraryException are
     // swallowed so the next name is tried, while any other throwable ends the loop.
     for (String libName : libsToTry) {
         try {
             Log.d("ACMP_PlayerActivity", "to load " + libName + "\n");
             ReLinker.log(new AcmpLogger()).loadLibrary(context, libName);
             loaded = true;
             break;
         } catch (UnsatisfiedLinkError | MissingLibraryException unused) {
         }
     }

     // Only logs. Callers must check loaded; ensureLoaded throws when it is still false.
     if (!loaded) {
         Log.e("ACMP", "do not find the JNI library\n");
     }
 }

    private native void a(
        String url,
        CallbackInvoker callbackInvoker,
        Object errorObserver,
        ReadCallbackBase readCallback,
        Object writeCallback,
        String dataCallback) throws PlayerException;

    private native void a(
        String dataPath,
        String storeIntegrity,
        CallbackInvoker callbackInvoker,
        String errorListener,
        Context applicationContext) throws PlayerException;

    /**
     * Throws on null. Returns null unless the text begins with digits, optionally in dot-separated
     * groups. Every character that is not a digit or a dot becomes '#', and only the text before
     * the first '#' is split on dots. For example, "4.4w" becomes "4.4#" and then [4, 4], and
     * "5.1.1" becomes [5, 1, 1].
     */
    static int[] parseVersion(String version) {
        if (version == null) {
            throw new IllegalArgumentException("Version can not be null");
        }
        if (!version.matches("[0-9]+(\\.[0-9]+)*(.)*")) {
            return null;
        }
        String[] numberSplits = version.replaceAll("[^0-9.]", "#").split("#")[0].split("\\.");
        int[] versionNumbers = new int[numberSplits.length];

        // Each piece is made only of digits here, so parseInt does not hit a non-numeric string. A
        // very long digit run can still exceed the int range and throw.
        for (int i = 0; i < numberSplits.length; i++) {
            versionNumbers[i] = Integer.parseInt(numberSplits[i]);
        }

        return versionNumbers;
    }

    private native int ac(String token) throws PlayerException;

    private native void ad(ReadCallbackBase callbackClass, Object errorCallback) throws PlayerException;

    private native LicenseInfo ae(String name, int flags) throws PlayerException;

    private native void af() throws PlayerException;

    private native IntHolder ag(String key, EventSink listener) throws PlayerException;

    private native void ah(int mode) throws PlayerException;

    private native boolean ai(
        int recordVersion,
        String recordId,
        long offset,
        String checksum,
        long size,
        String signature) throws PlayerException;

    private native void aj(int slot, String text) throws PlayerException;

    private native void ak(int level) throws PlayerException;

    private native void al(int key, String value) throws PlayerException;

    private native void am(int index, String value) throws PlayerException;

    private native void an(long playerHandle, String value) throws PlayerException;

    private native String ao(long sessionHandle) throws PlayerException;

    private native List ap(long sessionHandle) throws PlayerException;

    private native List b(long name, long indexHeader) throws PlayerException;

    private native void b(int index, long value);

    private native void b(String column, long offset, long start, int flag) throws PlayerException;

    private native void b(
        String hostname,
        CallbackInvoker callbackInvoker,
        Object errorObserver,
        ReadCallbackBase readCallbackClass,
        Object writeCallbackClass,
        String idCallback) throws PlayerException;

    private native void b(
        String databaseDir,
        String playerFolder,
        String contentName,
        long contentSize,
        List audioLangs,
        List subLangs,
        ArrayList keyList,
        ArrayList customProps) throws PlayerException;

    private native void b(String filename, String bufferSize, String redirectUrl, boolean flag);

    private native void c(long sessionHandle) throws PlayerException;

    private native void c(long sessionHandle, String name) throws PlayerException;

    private native void d(String column, CallbackInvoker callbackInvoker, Object errorObserver, ReadCallbackBase readCallbackClass, Object writeCallbackClass, String idCallback) throws PlayerException;

    private native void e() throws PlayerException;

    private native String f() throws PlayerException;

    private native int g(long sessionHandle) throws PlayerException;

    private native String g(String key, int index) throws PlayerException;

    private native void h();

    private native void h(String type, int flag) throws PlayerException;

    private native long i(long handle) throws PlayerException;

    private native String i(String key, int index) throws PlayerException;

    private native DownloadRecord j(String name, int version) throws PlayerException;

    private native void j() throws PlayerException;

    private native void j(String jsonFilename) throws PlayerException;

    private native long k(long key) throws PlayerException;

    private native void k(int index) throws PlayerException;

    private native void k(String name) throws PlayerException;

    private native int l(String name) throws PlayerException;

    private native String l(int errorCode) throws PlayerException;

    private native void l() throws PlayerException;

    private native DefaultRequestSigner m(String providerId) throws PlayerException;

    private native void m(int index) throws PlayerException;

    private native void m(
        long handle,
        Object callbackCallbackObject,
        String idAttribute,
        String listenerName,
        byte[] data,
        int offset,
        int length) throws PlayerException;

    private native int n(String column) throws PlayerException;

    private native boolean n(int index) throws PlayerException;

    private native boolean n(long index) throws PlayerException;

    private native long o(String name) throws PlayerException;

    private native StreamInfo o(long streamId) throws PlayerException;

    private native DownloadInfo p(String methodName) throws PlayerException;

    private native void p(boolean enabled) throws PlayerException;

    private native void q(int key, int value) throws PlayerException;

    private native void qq(int index, long value) throws PlayerException;

    private native void r(
        String deviceManager,
        String keysPath,
        String token,
        CallbackInvoker errorManager,
        Object writeCallback,
        ReadCallbackBase callbackClass,
        Object cacheDb,
        String idCallback) throws PlayerException;

    private native void s(long sessionHandle);

    private native String t(long sessionHandle) throws PlayerException;

    private native String t(SessionCommand command, CommandArguments arguments) throws PlayerException;

    private native List u(long handle) throws PlayerException;

    private native void u(long handle, byte[] data, int length, int iterations) throws PlayerException;

    private native String v() throws PlayerException;

    private native String[] v(long handle) throws PlayerException;

    private native int w(int index) throws PlayerException;

    private native long ww(int index) throws PlayerException;

    private native String x() throws PlayerException;

    private native String y() throws PlayerException;

    private native void y(byte[] buffer, int length, int iterations) throws PlayerException;

    private native void z() throws PlayerException;

    IntHolder getIntHolder(String nodeName, EventSink path) throws PlayerException {
        return ag(nodeName, path);
    }

    SessionHandle openSession(String path, CallbackInvoker callback, ReadCallbackBase readCallbackClass,
                              String port, String sid) throws PlayerException {
        // The port argument goes into the id slot, while the host and port stored by setEndpoint
        // fill their own slots. Those default to "" and 0 if setEndpoint was never called. The
        // error observer and write callback are passed as null.
        return a(path, callback, null, readCallbackClass, null, port, host, this.port, sid);
    }

    String getSessionString(SessionCommand command, CommandArguments arguments) throws PlayerException {
        return t(command, arguments);
    }

    /**
     * Forwards to the b(long, long) overload, which returns a List.
     */
    List getRangeList(long bitRate, long position) throws PlayerException {
        return b(bitRate, position);
    }

    public void setIndex(int i) throws PlayerException {
        k(i);
    }

    void setPair(int key, int value) throws PlayerException {
        q(key, value);
    }

    /**
     * Forwards to qq, which takes a long; setPair instead uses q with two ints.
     */
    void setIntLong(int key, long type) throws PlayerException {
        qq(key, type);
    }

    void setStringValue(int i, String description) throws PlayerException {
        aj(i, description);
    }

    void closeHandle(long sessionHandle) throws PlayerException {
        c(sessionHandle);
    }

    void setHandleString(long handle, String asString) throws PlayerException {
        an(handle, asString);
    }

    void write(long handle, String callbackCallbackObject, String idAttribute,
               byte[] data) throws PlayerException {
        // data must not be null because its length is read. The callback object slot is passed as
        // null.
        m(handle, null, callbackCallbackObject, idAttribute, data,
                data.length, data.length);
    }

    void writeBytes(long handle, byte[] data) throws PlayerException {
        // Accepts null data and passes 0 for both counts in that case.
        u(handle, data, data == null ? 0 : data.length, data == null ? 0 : data.length);
    }

    void initialize(Context context, CallbackInvoker callback,
                    String integrityListenerName) throws PlayerException, IOException {

        // appContext must be set before copyAssets, which reads it. Only the first context is kept
        // unless ensureLoaded replaces it.
        if (appContext == null) {
            appContext = context.getApplicationContext();
        }

        // An IOException from copying propagates before the native initialiser runs.
        copyAssets(0);

        String deviceFingerPrint = getDeviceFingerprint();

        // Passes the same fingerprint that copyAssets writes to the stamp file, together with the
        // absolute path of the files directory.
        a(appContext.getFilesDir().getAbsolutePath(), deviceFingerPrint, callback,
                integrityListenerName, appContext);
    }

    void setReadCallback(ReadCallbackBase readCallbackClass) throws PlayerException {
        ad(readCallbackClass, null);
    }

    public void setEndpoint(String endPointURL, int callbackBufferSize) throws PlayerException, IOException {
        // Only stores the values, with no check and no native call. openSession reads them later
        // as host and port.
        this.host = endPointURL;
        this.port = callbackBufferSize;
    }

    /**
     * Defaults used by openSession when setEndpoint was never called.
     */
    private String host = "";
    private int port = 0;

    public void setRange(String key, long index, long bnLen, int index1) throws PlayerException {
        b(key, index, bnLen, index1);
    }

    public void run(String absoluteCachePath,
                    CallbackInvoker callbackInvoker, ReadCallbackBase readCallbackClass, String idAttribute) throws PlayerException {
        d(absoluteCachePath, callbackInvoker, null, readCallbackClass, null, idAttribute);
    }

    void configure(String arn, String databaseDir, String playerFolder, long contentSize,
                   List audioLangs, List subLangs, ArrayList keyList,
                   ArrayList customProps) throws PlayerException {
        b(arn, databaseDir, playerFolder, contentSize, audioLangs, subLangs, keyList,
                customProps);
    }

    public void startSession(String absoluteCachePath, String tss, String token,
                             CallbackInvoker callback,
                             ReadCallbackBase readCallbackClass, String idAttribute) throws PlayerException {
        // The write callback and the cache slot are passed as null.
        r(absoluteCachePath, tss, token, callback, null, readCallbackClass, null,
                idAttribute);
    }

    void setFlag(String hostname, String port, String path, boolean availability) {
        // Forwards to the b overload that takes three Strings and a boolean and declares no
        // PlayerException.
        b(hostname, port, path, availability);
    }

    void setEnabled(boolean blCanceledLogin) throws PlayerException {
        p(blCanceledLogin);
    }

    void writeBuffer(byte[] buffer) throws PlayerException {
        // Accepts null and passes 0 for both counts, just as writeBytes does.
        y(buffer, buffer != null ? buffer.length : 0, buffer != null ? buffer.length : 0);
    }

    boolean validateRecord(int leMin, String cityVillage, long n2, String lesAlbanais, long now,
                           String url) throws PlayerException {
        return ai(leMin, cityVillage, n2, lesAlbanais, now, url);
    }

    public String getLastError() throws PlayerException {
        String lastErrorCode = x();
        return lastErrorCode;
    }

    public String getErrorText(int number) throws PlayerException {
        return l(number);
    }

    public String getStringByIndex(String bimDir, int userToCheck) throws PlayerException {
        return g(bimDir, userToCheck);
    }

    void setNamedString(int param, String sess) throws PlayerException {
        al(param, sess);
    }

    void freeHandle(long handle) {
        s(handle);
    }

    void setHandleName(long sessionHandle, String asString) throws PlayerException {
        c(sessionHandle, asString);
    }

    void ensureLoaded(Context appContext2) {
        // Retries loading with a context only when the first attempt failed. An Exception raised
        // while loading is printed and swallowed.
        if (!loaded) {
            try {
                NativeSettings.loadNativeLibrary(appContext2);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (!loaded) {
            // Still unloaded after the retry, so callers get an UnsatisfiedLinkError with no
            // message.
            throw new java.lang.UnsatisfiedLinkError();
        }
        // Overwrites appContext on every successful call with the context given, not its
        // application context, even if initialize already set one.
        NativeSettings.appContext = appContext2;
    }

    public void remove(String jsonFileName) throws PlayerException {
        j(jsonFileName);
    }

    public void sendWithCallback(String hostname, CallbackInvoker callbackInvoker, ReadCallbackBase readCallbackClass, String idCallback) throws PlayerException {
        a(hostname, callbackInvoker, null, readCallbackClass, null, idCallback);
    }

    public String getVersionName() throws PlayerException {
        String versionName = y();
        return versionName;
    }

    public void releaseIndex(int descriptorId) throws PlayerException {
        m(descriptorId);
    }

    void setLong(int descriptorId, long p2) {
        // Calls the b(int, long) overload, which declares no PlayerException.
        b(descriptorId, p2);

    }

    void setIndexedString(int key, String value) throws PlayerException {
        am(key, value);
    }

    void initWithContext(Context applicationContext) throws PlayerException, IOException {

        if (appContext == null) {
            appContext = applicationContext.getApplicationContext();
        }

        // Copies assets and writes the stamp just as initialize does, so it has the same need for
        // appContext.
        copyAssets(0);

        String deviceFingerPrint = getDeviceFingerprint();

        // Unlike initialize, this passes null for the callback, the listener name and the context.
        a(appContext.getFilesDir().getAbsolutePath(), deviceFingerPrint, null, null, null);
    }

    public void clearNamed(String asInstance) throws PlayerException {
        k(asInstance);
    }

    public void setOption(String cachePath, int staffId) throws PlayerException {
        h(cachePath, staffId);
    }

    public void startWithCallback(String cachebaseName, CallbackInvoker callback, ReadCallbackBase readCallbackClass,
                                  String idAttribute) throws PlayerException {
        b(cachebaseName, callback, null, readCallbackClass, null, idAttribute);
    }

    int getIntByHandle(long arg2) throws PlayerException {
        return g(arg2);
    }

    public int getIntByName(String jsonFileName) throws PlayerException {
        return l(jsonFileName);
    }

    String getStringForKey(String key, int i) throws PlayerException {
        return i(key, i);

    }

    public void shutdown() throws PlayerException {
        z();
    }


    long getLongByHandle(long arg2) throws PlayerException {
        return i(arg2);
    }

    DownloadRecord openRecord(String absPath, int flags) throws PlayerException {
        return this.j(absPath, flags);
    }

    public DefaultRequestSigner getSigner(String contentId) throws PlayerException {
        return m(contentId);
    }


    int validateHandle(String path) throws PlayerException {
        return ac(path);
    }

    long getLongField(long arg2) throws PlayerException {
        return k(arg2);
    }

    LicenseInfo openResource(String key, int minRtf) throws PlayerException {
        return ae(key, minRtf);
    }

    /**
     * The int argument selects n(int). isHandleValid passes a long and so reaches n(long).
     */
    boolean isFlagSet(int flag) throws PlayerException {
        return n(flag);
    }

    int getWordByIndex(int arg2) throws PlayerException {
		return w(arg2);
	}

    /**
     * The String argument selects n(String), which returns an int.
     */
    int getBoolFlagCount(String column) throws PlayerException  {
		return n(column);
	}
    long getLongByIndex(int arg2) throws PlayerException {
		return ww(arg2);
	}
    long getSizeByName(String jsonFileName) throws PlayerException {
		return o(jsonFileName);
	}
    boolean isHandleValid(long arg2) throws PlayerException {
		return n(arg2);
	}

    DownloadInfo openStream(String path) throws PlayerException {
    	return p(path);
    }

    void setMode(int mode) throws PlayerException {
    	ah(mode);
    }
    StreamInfo getStreamInfo(long arg2) throws PlayerException {
    	return o(arg2);
    }
    void setLevel(int arg4) throws PlayerException {
    	ak(arg4);
    }
    String getHandleString(long arg2) throws PlayerException {
		return ao(arg2);
	}
    List getListByHandle(long arg2) throws PlayerException {
		return ap(arg2);
	}
    void releaseAll() throws PlayerException {
		e();
	}
    String getStatusText() throws PlayerException {
		return f();
	}
    void clearNative() {
		h();
	}
    void stopNative() {
		A();
	}
    String getStringByHandle(long arg0) throws PlayerException {
		return t(arg0);
	}
    List getListForHandle(long arg2) throws PlayerException {
		return u(arg2);
	}
    void flushNative() throws PlayerException {
		j();
	}
    void resetNative() throws PlayerException  {
		l();
	}
    String[] getStringArrayByHandle(long handle) throws PlayerException {
		return v(handle);
	}

    String getVersionText() throws PlayerException {
        String toReturn = v();
        return toReturn;
    }

	boolean isReady()throws PlayerException {
		// The literal 0 is an int, so this calls n(int) and not n(long).
		return n(0);
	}

    void startNative() throws PlayerException {
		af();
	}

    static String[] getCpuAbis() {
            // Each field is taken from the same cpuinfo text. When the file is missing the text is
            // "", and every field comes back null.
            String cpuInfo = readCpuInfo();
            String cpuArchitecture = extractCpuField(cpuInfo, "CPU architecture");
            String features = extractCpuField(cpuInfo, "Features");
            String customVendorId = extractCpuField(cpuInfo, "vendor_id");
            String[] abis = null;
            final String firstAbi = Build.CPU_ABI;
            final String secondAbi = Build.CPU_ABI2;
            boolean foundX86Architecture = false;

            // x86 is chosen only when vendor_id is "GenuineIntel" and one of the two Build ABIs is
            // "x86". The ARM checks below then do not run.
            if (customVendorId != null
                    && (firstAbi.equals("x86") || secondAbi.equals("x86"))
                    && customVendorId.equals("GenuineIntel")) {
                abis = new String[] {"x86"};
                foundX86Architecture = true;
            }

            if (foundX86Architecture == false) {
                // For example, "CPU architecture: 7" with "neon" in Features gives armv7, armv6
                // and armv5. Without neon it gives armv6 and armv5. Architecture 6 gives armv6 and
                // armv5, and 5 gives armv5 alone.
                if (cpuArchitecture != null
                        && (cpuArchitecture.startsWith("7") || cpuArchitecture.startsWith("8"))) {
                    if (features != null && features.contains("neon")) {
                        abis = new String[] {"armv7", "armv6", "armv5"};
                    } else {
                        abis = new String[] {"armv6", "armv5"};
                    }
                } else if (cpuArchitecture != null && cpuArchitecture.startsWith("6")) {
                    abis = new String[] {"armv6", "armv5"};
                } else if (cpuArchitecture != null && cpuArchitecture.startsWith("5")) {
                    abis = new String[] {"armv5"};
                }
            }

            // Null when no rule matched, for example on x86 without the GenuineIntel vendor.
            // loadNativeLibrary then tries only the generic names.
            return abis;
        }

    private static String readCpuInfo() {
            // Returns "" when the file is absent. If reading fails part way, the lines read so far
            // are returned.
            String result = "";

            try {
                if ((new File("/proc/cpuinfo")).exists()) {
                    BufferedReader br =
                            new BufferedReader(new FileReader(new File("/proc/cpuinfo")));
                    String line = "";

                    while ((line = br.readLine()) != null) {
                        // Each line is followed by "\n", which extractCpuField relies on to find
                        // where a value ends.
                        result = result + line + "\n";
                    }

                    br.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return result;
        }

        static String getDeviceFingerprint() {
            // Builds "IR" plus thirteen digits, 15 characters in all, and each digit is the length
            // of a Build string mod 10. For example, a MODEL of "Pixel 3" has length 7 and
            // contributes '7'. Encoded as ISO-8859-1 this is 15 bytes, matching the 15-byte stamp
            // read in copyAssets.
            final StringBuilder devicefingerPrint = new StringBuilder(256);
            devicefingerPrint.append("IR");
            devicefingerPrint.append(Build.BOARD.length() % 10);
            devicefingerPrint.append(Build.BRAND.length() % 10);
            devicefingerPrint.append(Build.CPU_ABI.length() % 10);
            devicefingerPrint.append(Build.DEVICE.length() % 10);
            devicefingerPrint.append(Build.DISPLAY.length() % 10);
            devicefingerPrint.append(Build.HOST.length() % 10);
            devicefingerPrint.append(Build.ID.length() % 10);
            devicefingerPrint.append(Build.MANUFACTURER.length() % 10);
            devicefingerPrint.append(Build.MODEL.length() % 10);
            devicefingerPrint.append(Build.PRODUCT.length() % 10);
            devicefingerPrint.append(Build.TAGS.length() % 10);
            devicefingerPrint.append(Build.TYPE.length() % 10);
            devicefingerPrint.append(Build.USER.length() % 10);
            return devicefingerPrint.toString();
        }

        protected static Context getAppContext() {
            return appContext;
        }

        /**
         * Returns 0 on success and -1 when copyAssets throws an IOException. Other exceptions
         * propagate.
         */
        static int copyAssetsSafely(int cacheParm) {
            int result;
            try {
                NativeSettings.copyAssets(cacheParm);
                result = 0;
            } catch (IOException e) {
                result = -1;
            }
            return result;
        }

        /**
         * Copies the bundled data files into the application's private storage.
         */
        static void copyAssets(int logLevelParm) throws IOException {

            // appContext must already be set by initialize, initWithContext or ensureLoaded.
            final AssetManager assetManager = appContext.getAssets();

            final List<String> files =
                    new ArrayList<String>(Arrays.asList(assetManager.list(assetDirectory)));
            File appFilesDir = appContext.getFilesDir();
            final byte[] deviceFingerPrint = getDeviceFingerprint().getBytes("ISO-8859-1");
            boolean needToUpateStamp = true;
            final File stampFile = new File(appFilesDir, stampFileName);

            // The stamp counts as current only if it has at least 19 bytes, its first 4 bytes
            // equal storeHeader and the next 15 equal the fingerprint.
            if (stampFile.exists() && stampFile.length() >= minStampLength) {
                FileInputStream stampFileInputStream = new FileInputStream(stampFile);
                byte[] currentHeader = new byte[4];
                byte[] currentStamp = new byte[15];
                stampFileInputStream.read(currentHeader);
                stampFileInputStream.read(currentStamp);
                if (Arrays.equals(currentHeader, storeHeader)
                        && Arrays.equals(currentStamp, deviceFingerPrint)) {
                    needToUpateStamp = false;
                }
                stampFileInputStream.close();
            }
            // A missing, short or mismatched stamp is rewritten, and the flag also forces every
            // asset below to be copied again.
            if (needToUpateStamp) {
                FileOutputStream stampOutputStream = new FileOutputStream(stampFile);
                stampOutputStream.write(storeHeader);
                stampOutputStream.write(deviceFingerPrint);
                stampOutputStream.flush();
                stampOutputStream.close();

                // Delete the device store file after store version is updated.
                File deviceStoreFile = new File(appFilesDir, "devicestore.hds");
                if (deviceStoreFile.exists()) {
                    deviceStoreFile.delete();
                }
            }

            // copy jac_store.dat
            files.add("jac_store.dat");
            for (String filename : files) {
                File destFile = new File(appFilesDir, filename);
                // An existing file is kept only when the stamp was current and its name contains
                // none of "acv", "jac_store" or "irss3.dat". Files with those names are copied on
                // every call. For example, with a current stamp an existing "foo.dat" is skipped,
                // while an existing "irss3.dat" is overwritten.
                if (destFile.exists() && !needToUpateStamp && !filename.contains("acv")
                        && !filename.contains("jac_store") && !filename.contains("irss3.dat")) {
                    continue;
                }

                InputStream in;
                // jac_store.dat is optional and lies outside the data folder
                if (filename.contains("jac_store")) {
                    // jac_store.dat is opened from the asset root. If it is not there, it is
                    // skipped without an error.
                    try {
                        in = assetManager.open(filename);
                    } catch (IOException e) {
                        continue;
                    }
                } else {
                    in = assetManager.open(assetDirectory + "/" + filename);
                }
                // Copies in 1024-byte chunks. The loop ends when read returns 0 or -1.
                byte[] buffer = new byte[1024];
                int read;
                // Opening the output stream truncates any existing file before the copy.
                FileOutputStream out = new FileOutputStream(destFile);
                do {
                    read = in.read(buffer, 0, 1024);
                    if (read > 0) {
                        out.write(buffer, 0, read);
                    }
                } while (read > 0);
                in.close();
                out.flush();
                out.close();
            }
        }
}
