/*
 * Callback told of each connectivity transition that NetworkStateChangeHandler detects, with true
 * when online.
 */
package pl.prinodex.cpgo.Utils.Network;

public interface NetworkStateListener {
	void onNetworkStateChanged(boolean isConnected);
}
