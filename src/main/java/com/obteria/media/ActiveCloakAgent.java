package com.obteria.media;

import android.app.Activity;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import com.ir.app.NativeLoader;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

/**
 * This is the main ActiveCloak class. It provides access to the native
 * ActiveCloak library.
 */
public class ActiveCloakAgent {
    /**
     * Selects the content vendor.
     */
    public enum Vendor {
        /**
         * The built-in vendor.
         */
        OBTERIA,
        /**
         * A third-party vendor.
         */
        THIRD_PARTY
    };

    /** Log tag. */
    private static final String cloakTag = "ActiveCloak";
    /** Marker in the version string that shows the pass stub is in use. */
    private static final String passStubTag = "PASS STUB";
    /** Maximum number of content URLs the pass stub allows. */
    private static final int maxContentUrls = 10;
    /** Number of content URLs processed so far. */
    private static int contentUrlCount = 0;
    /** Whether the native agent was initialized with telemetry. */
    private static boolean telemetryEnabled = false;
    /**
     * Whether the native agent is initialized. Only the first agent
     * initializes it.
     */
    private static boolean initialized = false;

    /** Context for this agent. */
    private Context context;
    /** Listener passed to the device ID query. */
    private PairCallback listener;

    /** One-time runtime initializer shared by all agents. */
    private static NativeLoader nativeLib = null;

    /** The key indicating the version of ActiveCloak on the system. */
    static final String versionKey = "ActiveCloakVersion";
    /** The key indicating the device manufacturer. */
    static final String manufacturerKey = "Manufacturer";
    /** The key indicating the friendly device name. */
    static final String deviceNameKey = "DeviceName";
    /** The key indicating the model name of the device. */
    static final String modelNameKey = "ModelName";
    /** The key indicating the device's serial number. */
    static final String serialNumberKey = "SerialNumber";
    /** The key indicating the name of the device's CPU. */
    static final String cpuKey = "CPU";
    /** The key indicating the name of the operating system. */
    static final String osKey = "OS";
    /** The key indicating the operating system's version. */
    static final String osVersionKey = "OSVersion";
    /** The key indicating the device's DRM capabilities. */
    static final String drmCapabilityKey = "DRMCapability";
    /** The key indicating the unique device identifier. */
    static final String deviceIdKey = "DeviceID";
    /** The key indicating the kernel version. */
    static final String kernelVersionKey = "KernelVersion";
    /** The key indicating how much physical RAM the device has. */
    static final String physicalRamKey = "PhysicalRAM";
    /** The key indicating how much physical disk space the device has. */
    static final String physicalDiskKey = "PhysicalDisk";
    /** The key indicating the build fingerprint. */
    static final String fingerPrintKey = "FingerPrint";
    /** The key indicating the current amount of available RAM. */
    static final String availableRamKey = "AvailableRAM";
    /** The key indicating the current amount of available disk storage. */
    static final String availableDiskKey = "AvailableDisk";
    /** The key indicating the current CPU utilization. */
    static final String cpuUtilizationKey = "CPUUtilization";
    /** The key indicating the current IP address. */
    static final String ipAddressKey = "IPAddress";
    /** The key indicating the Ethernet MAC address. */
    static final String ethernetMacKey = "EthernetMacAddress";
    /** The key indicating the WiFi MAC address. */
    static final String wifiMacKey = "WifiMacAddress";
    /** The key indicating the Bluetooth MAC address. */
    static final String bluetoothMacKey = "BluetoothMacAddress";
    /** The key indicating the screen density. */
    static final String screenDensityKey = "ScreenDensity";
    /** The key indicating the screen width in pixels. */
    static final String screenWidthKey = "ScreenWidth";
    /** The key indicating the screen height in pixels. */
    static final String screenHeightKey = "ScreenHeight";
    /** The key indicating the name of the current physical network link. */
    static final String physicalLinkKey = "PhysicalLink";
    /** The key indicating the WiFi link speed. */
    static final String linkSpeedKey = "LinkSpeed";
    /** The key indicating the Received Signal Strength. */
    static final String rssiKey = "RSSI";
    /** The key indicating whether the device is rooted. */
    static final String rootedKey = "Rooted";

    /** Common warning text for when the pass stub is in use. */
    static final CharSequence warningText = "WARNING: A development library is being used in this application. It should not be used in a Production environment.";

    /** Binding to the native library. */
    static NativeBridge nativeBridge = new NativeBridge();

    /**
     * Cache of the device properties that do not change. Network related
     * properties are refreshed on every query.
     */
    private static Map propertyCache = new HashMap();

    /**
     * Creates a new ActiveCloak agent without telemetry.
     * 
     * @param context Android application Context
     * @param listener listener passed to the device ID query
     * @throws PlayerException Native code was unable to initialize agent.
     */
    public ActiveCloakAgent(Context context, PairCallback listener) throws PlayerException {
        // Fields are set before checkVersion so a version mismatch still leaves the agent with its
        // context.
        this.context = context;
        this.listener = listener;
        checkVersion();
        // The loader is static and created once per process; later agents reuse it.
        if (nativeLib == null) {
            try {
                nativeLib = new NativeLoader("DALVIKVM", context.getApplicationContext(), null);
            }
            catch (Exception e) {
                throw new PlayerException(e.getMessage());
            }
        }
        // The native agent is initialized only by the first agent in the process. Later agents
        // skip this block whatever their arguments.
        if (initialized == false) {
            try {
                nativeBridge.initWithContext(context);
    			reportDeviceInfo(context);
            }
            catch (IOException e) {
                throw new PlayerException(e.getMessage());
            }
            initialized = true;
            // Records that the shared native state was set up without telemetry, so a later
            // telemetry agent can be refused.
            telemetryEnabled = false;
        }
        showWarning(context);
        return;
    }

    /**
     * Constructs a new agent with telemetry. Throws if an earlier agent
     * already initialized the native agent without telemetry.
     * 
     * @param context Android application Context
     * @param listener listener passed to the device ID query
     * @param callback callback which can handle telemetry requests
     * @param configData data which sets up the telemetry feature
     * @throws PlayerException Native code was unable to initialize agent.
     */
    public ActiveCloakAgent(Context context, PairCallback listener, LicenseRequestCallback callback, String configData) throws PlayerException {
        // Same setup order as the plain constructor, with a telemetry-enabled native init.
        this.context = context;
        this.listener = listener;
        checkVersion();
        if (nativeLib == null) {
            try {
                nativeLib = new NativeLoader("DALVIKVM", context.getApplicationContext(), null);
            }
            catch (Exception e) {
                throw new PlayerException(e.getMessage());
            }
        }
        // If this is the first agent, native init happens here with a forwarder wrapping the
        // supplied callback.
        if (initialized == false) {
            try {
                nativeBridge.initWithTelemetry(context, new TelemetryForwarder(this, callback), configData);
                reportDeviceInfo(context);
            }
            catch (IOException e) {
                throw new PlayerException(e.getMessage());
            }
            initialized = true;
            telemetryEnabled = true;
        } else if (telemetryEnabled == false) {
            throw new PlayerException("Attempt to construct agent with telemetry after agent has already been initialized without it");
        }
        showWarning(context);
        return;
    }

    /**
     * Converts an IP address from a 4-byte number to a dotted-quad string.
     * 
     * @param ip IP address (4-byte number)
     * @return A String of the dotted-quad formatted IP address
     */
    private static String ipToString(int ip) {
        return (ip & 0x0ff) + "." + ((ip >> 8) & 0x0ff) + "." + ((ip >> 16) & 0x0ff) + "." + ((ip >> 24) & 0x0ff);
    }

    /**
     * Sets the content vendor.
     * 
     * @param config
     *            must be "Vendor.OBTERIA" or "Vendor.THIRD_PARTY"
     * @throws PlayerException
     *             If the native call fails.
     */
    public static void setVendor(Vendor config) throws PlayerException {
        // Native flag 30 holds the vendor: 1 for OBTERIA, 0 for any other value.
        nativeBridge.setFlag(30, config == Vendor.OBTERIA ? 1 : 0);
        return;
    }

    /**
     * Enables or disables the Secure Key Exchange (SKE) feature.
     * 
     * @param ske
     *            true to enable SKE, false to disable it
     * @throws PlayerException
     *             If the native call fails.
     */
    public static void setSkeEnabled(boolean ske) throws PlayerException {
        // Native flag 28 holds the SKE setting as 1 or 0.
        nativeBridge.setFlag(28, ske ? 1 : 0);
        return;
    }

    /**
     * Passes the application context to the native library.
     * 
     * @param context Android application context
     */
    public static void initialize(Context context) {
        nativeBridge.initializeNative(context);
        return;
    }

    /**
     * Returns the available RAM.
     * 
     * @param context Android application context
     * @return the available RAM in MB, or 0 on failure
     */
    private static long getAvailableRam(Context context) {
        try {
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            activityManager.getMemoryInfo(memoryInfo);
            // Bytes converted to whole MB with truncation, e.g. 3221225472 bytes gives 3072.
            return memoryInfo.availMem / (1024 * 1024);
        } catch (Exception e) {
            // Any failure, including a null context, is reported as 0 rather than thrown.
            return 0;
        }
    }

    /**
     * This method computes the total RAM on a device.
     * 
     * @param context Android application context
     * @return the total RAM on the device in MB, or 0 on failure
     */
    private static long getTotalRam(Context context) {
        try {
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            activityManager.getMemoryInfo(memoryInfo);
            // Same MB truncation as getAvailableRam; failures give 0.
            return memoryInfo.totalMem / (1024 * 1024);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Returns the version string, a combination of the Java library version
     * and the native library's status text.
     * 
     * @return the version string
     * @throws PlayerException
     */
    public static String getVersion() throws PlayerException {
        return "Jar: " + SdkInfo.VERSION + " -- " + nativeBridge.getStatusText();
    }

    /**
     * This method computes the network's IP and MAC addresses
     * 
     * @param context Android app context
     * @return the addresses as a tuple (index 0 is IP address, index 1 is MAC address)
     */
    private static String[] getNetworkAddresses(Context context) {
        // These defaults are returned when no non-loopback address is found or enumeration throws.
        String addresses[] = { "0.0.0.0", "FF:FF:FF:FF:FF:FF" };
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                NetworkInterface iface = interfaces.nextElement();
                Enumeration<InetAddress> inet_addresses = iface.getInetAddresses();
                while (inet_addresses.hasMoreElements()) {
                    InetAddress addr = inet_addresses.nextElement();
                    // Later interfaces overwrite earlier ones, so the result comes from the last
                    // interface with a non-loopback address.
                    if (addr.isLoopbackAddress() == false) {
                        addresses[0] = addr.getHostAddress().toUpperCase();
                        byte[] macs = iface.getHardwareAddress();
                        if (macs != null) {
                            StringBuilder sb = new StringBuilder();
                            for (int i = 0; i < macs.length; i++)
                                sb.append(String.format("%02X:", macs[i]));
                            // An empty hardware address keeps the default MAC.
                            if (sb.length() > 0) {
                                sb.deleteCharAt(sb.length() - 1);
                                addresses[1] = sb.toString();
                            }
                        }
                        // Use only the first non-loopback address of this interface.
                        break;
                    }
                }
            }
        } catch (Exception ignore) {
        }
        return addresses;
    }

    /**
     * This method computes the total size of the system partition.
     * 
     * @return the size in MB.
     */
    private static long getTotalDisk() {
        // Measures the system root partition, not app storage.
        StatFs stat = new StatFs(Environment.getRootDirectory().getAbsolutePath());
        long blockSize = stat.getBlockSize();
        long count = stat.getBlockCount();
        // Both values are long, so the product cannot overflow int. E.g. 4096-byte blocks times
        // 262144 blocks is 1073741824 bytes, or 1024 MB.
        return (blockSize * count) / (1024 * 1024);
    }

    /**
     * This method computes the free space on the system partition.
     * 
     * @return the free space in MB.
     */
    private static long getAvailableDisk() {
        StatFs stat = new StatFs(Environment.getRootDirectory().getAbsolutePath());
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        // Counts only blocks available to the app, converted to MB as in getTotalDisk.
        return (availableBlocks * blockSize) / (1024 * 1024);
    }

    /**
     * This method returns the name of the active network on the device.
     * 
     * @return the network type name, or "NONE"
     */
    private String getConnectionType() {
        // A non-Activity context gives null here; the resulting exception is caught and the result
        // is "NONE".
        Activity context = getActivity();
        String networkType = "NONE";
        try {
            ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo wifi = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo mobile = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            connectivity.getNetworkInfo(ConnectivityManager.TYPE_BLUETOOTH);
            // WiFi is checked first, so it wins when both WiFi and mobile are up.
            if (wifi.getState() == NetworkInfo.State.CONNECTED || wifi.getState() == NetworkInfo.State.CONNECTING) {
                networkType = "TYPE_WIFI";
            } else if (mobile.getState() == NetworkInfo.State.CONNECTING || mobile.getState() == NetworkInfo.State.CONNECTED) {
                networkType = "TYPE_MOBILE";
                TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                // Unlisted mobile network types keep the plain "TYPE_MOBILE" name.
                switch (telephonyManager.getNetworkType()) {
                case TelephonyManager.NETWORK_TYPE_EDGE:
                    networkType = "TYPE_MOBILE_EDGE";
                    break;
                case TelephonyManager.NETWORK_TYPE_GPRS:
                    networkType = "TYPE_MOBILE_GPRS";
                    break;
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                    networkType = "TYPE_MOBILE_HSDPA";
                    break;
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                    networkType = "TYPE_MOBILE_HSPAP";
                    break;
                }
            } else {
                // Bluetooth counts as the link only when the adapter is on or turning on.
                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                if (bluetoothAdapter != null) {
                    int state = bluetoothAdapter.getState();
                    if (state == BluetoothAdapter.STATE_ON || state == BluetoothAdapter.STATE_TURNING_ON)
                        networkType = "TYPE_BLUETOOTH";
                }
            }
        } catch (Exception e) {
            networkType = "NONE";
        }
        return networkType;
    }

    /**
     * Checks that the Java library and the native library versions match.
     * 
     * @throws PlayerException
     *             Thrown if the versions do not match.
     */
    private void checkVersion() throws PlayerException {
        String javaVersion = SdkInfo.VERSION;
        String nativeVersion = nativeBridge.getStatusText();
        // Takes the text after "CWS:". If the marker is absent, indexOf is -1 and the cut starts
        // at index 3.
        String availableVersion = nativeVersion.substring(nativeVersion.indexOf("CWS:") + "CWS:".length());
        // Compares only as many characters as the Java version has; a shorter native text throws
        // StringIndexOutOfBoundsException.
        availableVersion = availableVersion.substring(0, javaVersion.length());
        if (javaVersion.equals(availableVersion) == false)
            throw new PlayerException("Java library's version does not match native library's version!");
        return;
    }

    /**
     * Returns the agent's context if it is an Activity.
     * 
     * @return the Activity, or null if the context is not an Activity.
     */
    protected Activity getActivity() {
        // Only an Activity context is returned; an application context yields null.
        if (context instanceof Activity)
            return (Activity) context;
        return null;
    }

    /**
     * Reports the device brand, model, OS release and whether it is a phone
     * to the native agent.
     *
     * @param context Android application context
     */
    void reportDeviceInfo(Context context) {
    	String deviceString = Build.BRAND;
    	String modelString = Build.MANUFACTURER + " " + Build.MODEL;
    	String osString = Build.VERSION.RELEASE;
        TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        // A device with any phone radio is reported as a phone.
        boolean phone = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    	nativeBridge.setDeviceInfo(deviceString, modelString, osString, phone);
        return;
    }

    /**
     * Passes user data to the native agent.
     * 
     * @param userData
     *            A String of the configuration specified.
     * @throws PlayerException
     *             If the native call fails.
     */
    public void setUserData(String userData) throws PlayerException {
        nativeBridge.setUserData(userData);
        return;
    }

    /**
     * Passes binary configuration data to the native agent.
     * 
     * @param systemData Byte array containing configuration data for processing.
     * @throws PlayerException
     */
    public void loadData(byte[] systemData) throws PlayerException {
        nativeBridge.loadData(systemData);
        return;
    }

    /**
     * Sends a message through the native agent.
     * 
     * @param requestType the type of the request
     * @param messageHeader The HTTP header of the message
     * @param messageUrl The URL for the message
     * @param messageBody The message body
     * @return true when the message was handed to the native agent.
     * @throws PlayerException
     */
    public boolean sendRequest(RequestType requestType, String messageHeader, 
            String messageUrl, byte[] messageBody) throws PlayerException {
        try {
            // Handle 0 is used for requests not tied to a native callback. The request type is not
            // passed on.
            nativeBridge.sendNative(0, messageHeader, messageUrl, messageBody);
            return true;
        } catch (PlayerException e) {
            throw e;
        }
    }

    /**
     * Returns the native agent's status string.
     * 
     * @return A String with the status.
     * @throws PlayerException
     *             If the native call fails.
     */
    public String getStatus() throws PlayerException {
        return nativeBridge.getVersionText();
    }

    /**
     * This method releases locally-stored license data
     * 
     * @param contentId names the content to delete from the local license store
     * @throws PlayerException
     */
    public void deleteContent(String contentId) throws PlayerException {
        nativeBridge.deleteContent(contentId);
        return;
    }

    /**
     * This method allows you to process binary data through ActiveCloak.
     * 
     * @param mediaData Binary data to process
     * @throws PlayerException
     */
    public void process(byte[] mediaData) throws PlayerException {
        try {
            // Handle 0, as in sendRequest.
            nativeBridge.processNative(0, mediaData);
        } catch (PlayerException e) {
            throw e;
        }
        return;
    }

    /**
     * Returns a version related string from the native library.
     * 
     * @return A String from the native library
     * @throws PlayerException
     */
    public String getVersionInfo() throws PlayerException {
        return nativeBridge.getLastError();
    }

    /**
     * Displays and logs a warning if the pass stub is being used.
     * 
     * @param ctx Android application context, or a specific Activity, to display the warning in
     * @throws PlayerException
     */
    protected void showWarning(Context ctx) throws PlayerException {
        // Only a pass-stub build shows and logs the warning.
        if (isPassStub() == true) {
            try {
                // A toast from an Activity is posted to its UI thread; other contexts show it
                // directly.
                if (ctx instanceof Activity) {
                    Activity activity = (Activity) ctx;
                    activity.runOnUiThread(new WarningToastRunnable(this, activity));
                } else {
                    Toast tst = Toast.makeText(ctx, warningText, Toast.LENGTH_LONG);
                    tst.show();
                }
            } catch (Exception e) {
                // A failed toast must not stop processing.
            }
            // Logged even when the toast fails.
            logWarning();
        }
    }

    /**
     * Shuts down the native agent.
     * 
     * @throws PlayerException
     */
    public void flush() throws PlayerException {
        nativeBridge.shutdown();
        return;
    }

    /**
     * This method sends a synchronous deviceId query to the agent.
     * 
     * @return the device ID.
     * @throws PlayerException
     */
    public String getDeviceId() throws PlayerException {
        PairCallback responder = listener;
        // Each query wraps the stored listener in a fresh notifier that passes the reply back to
        // it.
        return nativeBridge.queryDeviceId(new ExpiryNotifier(this, responder), null);
    }

    /**
     * Logs the pass stub warning. Can be overridden by agents which require
     * different messaging.
     * 
     * @throws PlayerException
     */
    protected void logWarning() throws PlayerException {
        Log.w(cloakTag, (String) warningText);
        return;
    }

    /**
     * Detects the presence of a pass stub from the agent version.
     * 
     * @return whether this version is a pass stub or not.
     * @throws PlayerException
     */
    protected boolean isPassStub() throws PlayerException {
        String version = getVersion();
        // A null or empty version is an error rather than "not a stub".
        if (version == null || version.length() == 0)
            throw new PlayerException("Version String not found.");
        // The check ignores case.
        return (version.toLowerCase().contains(passStubTag.toLowerCase()));
    }

    /**
     * Increases the count of content URLs processed so far.
     * 
     * @throws PlayerException
     *             If the maximum number of URLs have already been processed.
     */
    protected void countUrl() throws PlayerException {
        // Post-increment means calls 1 to 10 pass and the 11th throws. The count is static, so it
        // spans all agents until the process restarts.
        if (contentUrlCount++ >= maxContentUrls)
            throw new PlayerException("The pass stub allows a maximum of " + maxContentUrls + " content URLs per invocation. Restart your application to reset the counter.");
        return;
    }

    /**
     * Clears the native agent's state.
     * 
     * @throws PlayerException
     */
    public void start() throws PlayerException {
        nativeBridge.clearNative();
        return;
    }

    /**
     * Stops the native agent.
     * 
     * @throws PlayerException
     *             If a native error occurs.
     */
    public void stop() throws PlayerException {
        nativeBridge.stopNative();
        return;
    }

    /**
     * Returns the build string of the native library.
     * 
     * @return the build string for ActiveCloak's native library.
     * @throws PlayerException
     */
    public String getDebugInfo() throws PlayerException {
        return nativeBridge.getVersionName();
    }

    /**
     * Returns whether the device is rooted, as reported by the native library.
     * 
     * @return whether or not this device is rooted.
     * @throws PlayerException
     */
    public boolean isRooted() throws PlayerException {
        return nativeBridge.isReady();
    }

    /**
     * Queries native capability flag 1.
     * 
     * @return whether the capability is present.
     * @throws PlayerException
     */
    public boolean isCapable() throws PlayerException {
        return nativeBridge.isFlagSet(1);
    }

    /**
     * Clears the loaded data.
     */
    public void clear() throws PlayerException {
        // A null array is passed to the native side, unlike reset, which passes an empty one.
        nativeBridge.loadData((byte[]) null);
    }

    /**
     * This resets the agent so that it is now in a clean, fresh state.
     */
    public void reset() throws PlayerException {
        // Loads empty data and then re-initializes without telemetry, whatever the original agent
        // used.
        nativeBridge.loadData(new byte[0]);
        try {
            nativeBridge.initWithContext(context);
        } catch (IOException e) {
            throw new PlayerException(e.getMessage());
        }
    }

    /**
     * This enables SKE at a global level.
     * 
     * @throws PlayerException
     */
    public void enableSke() throws PlayerException {
        nativeBridge.setSkeNative(true);
        return;
    }

    /**
     * This disables SKE at a global level.
     * 
     * @throws PlayerException
     */
    public void disableSke() throws PlayerException {
        nativeBridge.setSkeNative(false);
        return;
    }

    /**
     * Returns a map of device properties. Static properties are cached; the
     * rooted state, free memory, free disk and network properties are
     * refreshed on every call.
     * 
     * @return A Map of properties using the defined property names as keys.
     * @throws PlayerException
     *             If there is no context or a native call fails.
     */
    public Map getDeviceProperties() throws PlayerException {
        // Checked first because every property below needs the context.
        if (context == null)
            throw new PlayerException(4124);
        // Static properties are gathered only while the shared cache is empty, so the first agent
        // to call fills it for all.
        if (propertyCache.size() <= 0) {
            String agentVersion = getVersion();
            if (agentVersion != null)
                propertyCache.put(versionKey, agentVersion);
            String drmNatives = "";
            // Word 28 and word 35 each add one capability name; neither gives an empty string.
            if (nativeBridge.getWordByIndex(28) == 1)
                drmNatives += "SKE1.5 ";
            if (nativeBridge.getWordByIndex(35) == 1)
                drmNatives += "playready2.0";
            propertyCache.put(drmCapabilityKey, drmNatives);
            String deviceId = getDeviceId();
            if (deviceId != null)
                propertyCache.put(deviceIdKey, deviceId);
            propertyCache.put(manufacturerKey, Build.MANUFACTURER);
            propertyCache.put(deviceNameKey, Build.BRAND + "," + Build.MANUFACTURER + "," + Build.MODEL);
            propertyCache.put(modelNameKey, Build.MODEL);
            propertyCache.put(serialNumberKey, Build.SERIAL);
            propertyCache.put(cpuKey, Build.CPU_ABI2 + "," + Build.CPU_ABI);
            TelephonyManager mgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            boolean phone = (mgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
            propertyCache.put(osKey, phone ? "Android Phone" : "Android Tablet");
            propertyCache.put(osVersionKey, Build.VERSION.RELEASE);
            String kernelVersion = System.getProperty("os.version");
            propertyCache.put(kernelVersionKey, kernelVersion);
            // With a non-Activity context this passes null, and getTotalRam reports 0.
            long physicalRam = getTotalRam(getActivity());
            propertyCache.put(physicalRamKey, physicalRam);
            long physicalDisk = getTotalDisk();
            propertyCache.put(physicalDiskKey, physicalDisk);
            propertyCache.put(fingerPrintKey, Build.FINGERPRINT);
            String btMac = "";
            BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
            if (btAdapter != null)
                btMac = btAdapter.getAddress();
            propertyCache.put(bluetoothMacKey, btMac);
            // Without an Activity the WiFi MAC falls back to the Bluetooth MAC, and the screen
            // values stay 0.
            String wifiMac = btMac;
            float screenDensity = 0.0f;
            int screenWidth = 0;
            int screenHeight = 0;
            Activity activity = getActivity();
            if (activity != null) {
                WifiManager wifi = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInfo = wifi.getConnectionInfo();
                wifiMac = wifiInfo.getMacAddress();
                DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
                screenDensity = metrics.density;
                screenWidth = metrics.widthPixels;
                screenHeight = metrics.heightPixels;
            }
            propertyCache.put(wifiMacKey, wifiMac);
            propertyCache.put(screenDensityKey, screenDensity);
            propertyCache.put(screenWidthKey, screenWidth);
            propertyCache.put(screenHeightKey, screenHeight);
        }
        // Reported as rooted unless the native check succeeds.
        boolean rooted = true;
        try {
            // The device is recorded as not rooted only if this call returns without throwing.
            nativeBridge.resetNative();
            rooted = false;
        } catch (Exception e) {
            // Nothing to do here
        }
        propertyCache.put(rootedKey, rooted);
        long freeRam = getAvailableRam(getActivity());
        propertyCache.put(availableRamKey, freeRam);
        long freeDisk = getAvailableDisk();
        propertyCache.put(availableDiskKey, freeDisk);
        // These defaults stay for Bluetooth and "NONE" links.
        String ipAddr = "0.0.0.0", macAddress = "FF:FF:FF:FF:FF:FF";
        String connectionName = getConnectionType();
        propertyCache.put(physicalLinkKey, connectionName);
        int linkSpeedNum = 0, rssi = 0;
        // Link speed and RSSI are filled only for WiFi, and only while WiFi is enabled.
        if (connectionName.equals("TYPE_WIFI")) {
            // "TYPE_WIFI" is produced only when getActivity was non-null, so this call has an
            // Activity.
            WifiManager wifi = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifi.getConnectionInfo();
            if (wifi.isWifiEnabled()) {
                ipAddr = ipToString(info.getIpAddress());
                linkSpeedNum = info.getLinkSpeed();
                rssi = info.getRssi();
            }
        } else if (connectionName.equals("TYPE_MOBILE") || connectionName.equals("TYPE_MOBILE_HSPAP") || connectionName.equals("TYPE_MOBILE_HSDPA") || connectionName.equals("TYPE_MOBILE_GPRS") || connectionName.equals("TYPE_MOBILE_EDGE")) {
            String[] addresses = getNetworkAddresses(getActivity());
            ipAddr = addresses[0];
            macAddress = addresses[1];
        }
        propertyCache.put(ipAddressKey, ipAddr);
        propertyCache.put(linkSpeedKey, linkSpeedNum);
        propertyCache.put(rssiKey, rssi);
        propertyCache.put(ethernetMacKey, macAddress);
        // The shared static map itself is returned, so callers see later refreshes from any agent.
        return propertyCache;
    }
}
