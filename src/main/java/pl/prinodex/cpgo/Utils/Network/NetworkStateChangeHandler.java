/*
 * Receives connectivity broadcasts, checks the state through NetworkUtils.isConnected and notifies
 * the NetworkUtils listener only when that state differs from the last one reported.
 * NetworkUtils.registerListener can seed the last state through setLastState after an initial
 * check, so the first broadcast does not repeat what the listener already knows. Any failure
 * during a check is swallowed in onReceive.
 */
package pl.prinodex.cpgo.Utils.Network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

public class NetworkStateChangeHandler extends BroadcastReceiver {
    public static final IntentFilter CONNECTIVITY_FILTER = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
    public static final int STATE_OFFLINE = 0;
    public static final int STATE_ONLINE = 1;
    private static final int UNKNOWN_STATE = -1;
    private static final boolean DEBUG_ENABLED = false;
    /**
     * Static, so every instance shares it; while it is -1 the first check always notifies.
     */
    private static int lastState = UNKNOWN_STATE;

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            checkConnectivity();
        } catch (Throwable e) {
        }
    }

    public void setLastState(int state) {
        NetworkStateChangeHandler.lastState = state;
    }

    private void checkConnectivity() {
        int currentState = NetworkUtils.isConnected() ? STATE_ONLINE : STATE_OFFLINE;

        if (lastState != currentState) {
            lastState = currentState;
            NetworkUtils.getListener().onNetworkStateChanged(NetworkUtils.isConnected());
        }
    }
}
