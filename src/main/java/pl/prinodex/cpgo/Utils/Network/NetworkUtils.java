package pl.prinodex.cpgo.Utils.Network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import pl.prinodex.cpgo.General.CpGoProcess;

public class NetworkUtils {

	/**
	 * Logging tag for this class.
	 */
	private static final String LOG_TAG = "NetworkUtils";

    /**
     * Time between network activity checking using ConnectivityManager.
     */
	private static final int CACHE_TTL_MS = 200;
	
	
	// ---------------------------------------------------------------------
    // Private fields
    //

    private static ConnectivityManager connectivityManager;

    /**
     * Cached network type, -1 until the first check.
     */
	private static int cachedType = -1;

    /**
     * Timer used to measure cache TTL.
     */
	private static long lastCheckTime = 0;

    /**
     * Broadcast receiver for getting connectivity status informations.
     */
	private static NetworkStateChangeHandler changeReceiver;

    /**
     * Helper field for storing listener for network state changes.
     */
	private static NetworkStateListener stateListener;

    // ---------------------------------------------------------------------
    // Public methods
    //

    public static boolean isWifiConnected(Context context){
        // Uncached, unlike getConnectionType; reads the active network directly from the given
        // context each call.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected() && activeNetwork.getType() == android.net.ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Gets current network connection type. If the cached value is older than CACHE_TTL_MS it
     * triggers ConnectivityManager check. This prevents unnecessary getNetworkInfo calls.
     *
     * Valid return values: 0 when offline, 1 for Wi-Fi or Ethernet, 2 for any other connection.
     *
     * @return network connection type.
     */
	public static int getConnectionType() {
        return getConnectionType(false);
	}

    /**
     * Quick access to isConnected, basing on getConnectionType.
     *
     * @return true only if connected using any internet connection.
     */
    public static boolean isConnected() {
        // Types 1 and 2 both count as connected, so only 0 means offline.
        return getConnectionType() != 0;
    }

    /**
     * Gets current network connection type.
     *
     * Valid return values: 0 when offline, 1 for Wi-Fi or Ethernet, 2 for any other connection.
     *
     * @param trigger Pass true to trigger ConnectivityManager check and ignore cahced value.
     *
     * @return network connection type.
     */
    public static int getConnectionType(boolean trigger) {

        // check elapsed time between checks to throttle consecutive calls
        if (!trigger &&
                (cachedType != -1) &&
                (SystemClock.elapsedRealtime() - lastCheckTime < CACHE_TTL_MS)) {
            // Cached value is reused for up to 200 ms; a cachedType of -1 always forces a real
            // check.
            return cachedType;
        }
        try {
            if (connectivityManager == null) {
                // Created lazily from the application context and kept for all later calls.
                connectivityManager = (ConnectivityManager) CpGoProcess.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            }
            NetworkInfo activeInfo = connectivityManager.getActiveNetworkInfo();
            if (activeInfo != null && activeInfo.isConnected()) {
                if (((activeInfo.getType() == ConnectivityManager.TYPE_WIFI) ||
                        (activeInfo.getType() == ConnectivityManager.TYPE_ETHERNET))) {
                    cachedType = 1;
                } else {
                    cachedType = 2;
                }
            } else {
                cachedType = 0;
            }
        } catch (Throwable e) {
            // assume a connection when the check fails
            cachedType = 1;
        }
        // Timestamp is taken after the check, including the failure path, so a failing check is
        // also cached for 200 ms.
        lastCheckTime = SystemClock.elapsedRealtime();
        return cachedType;
    }

    /**
     * Returns 21, 22 or 23 for the listed mobile subtypes and 0 when there is no context, no
     * active network or the subtype is not listed.
     */
    public static int getMobileGeneration() {
        if (connectivityManager == null) {
        	if(CpGoProcess.getAppContext() == null) {
        		return 0;
        	}
        	connectivityManager = (ConnectivityManager) CpGoProcess.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        NetworkInfo activeInfo = connectivityManager.getActiveNetworkInfo();
        // Subtype is read without checking the network type, so a non-mobile active network falls
        // through to 0 unless its subtype matches a listed value.
        if(activeInfo == null)
            return 0;
        switch (activeInfo.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return 21;
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_UMTS:
                return 22;
            case TelephonyManager.NETWORK_TYPE_LTE:
                return 23;
            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
            default:
                break;
        }

        // If we get here don't know type
        return 0;
    }

    /**
     * Starts connectivity events listening.
     *
     * @param listener listener to invoke when connection state changes.
     */
    public static void registerListener(NetworkStateListener listener) {
        registerListener(listener, false);
    }

    /**
     * Starts connectivity events listening.
     *
     * @param listener listener to invoke when connection state changes.
     * @param initialCheck Should initial check of connectivity status be performed?
     */
    public static void registerListener(NetworkStateListener listener, boolean initialCheck) {
        // One receiver instance is reused across registrations until unregisterListener clears it.
        if (changeReceiver == null) {
            changeReceiver = new NetworkStateChangeHandler();
        }
        CpGoProcess.getAppContext().registerReceiver(changeReceiver, NetworkStateChangeHandler.CONNECTIVITY_FILTER);
        // Only one listener is kept; registering again replaces the previous one.
        setListener(listener);
        if (initialCheck) {
            if (!isConnected()) {
                // Offline is reported immediately because the receiver will not report it again
                // for a matching first broadcast.
                changeReceiver.setLastState(NetworkStateChangeHandler.STATE_OFFLINE);
                listener.onNetworkStateChanged(false);
            } else {
                // Online is only recorded, not reported, so the listener hears nothing until the
                // state changes.
                changeReceiver.setLastState(NetworkStateChangeHandler.STATE_ONLINE);
            }
        }
    }

    public static void unregisterListener() {
    	try{
    		// Field is cleared only when unregistering succeeds; on failure the old receiver is
    		// kept.
    		CpGoProcess.getAppContext().unregisterReceiver(changeReceiver);
    		changeReceiver = null;
    	} catch (IllegalStateException ise) {
    	} catch (RuntimeException re) {
    		re.printStackTrace();
		}
    }

    private static void setListener(NetworkStateListener listener) {
        NetworkUtils.stateListener = listener;
    }

    public static NetworkStateListener getListener() {
        return stateListener;
    }

}
