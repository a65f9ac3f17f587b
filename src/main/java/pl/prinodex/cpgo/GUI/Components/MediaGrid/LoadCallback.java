/*
 * Reports that a load either completed or failed with an RpcException.
 */
package pl.prinodex.cpgo.GUI.Components.MediaGrid;

import pl.prinodex.cpgo.Utils.Errors.RpcException;

public interface LoadCallback {
    void onComplete();

    void onError(RpcException exception);
}
