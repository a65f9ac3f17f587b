/*
 * Receives the sections built by CollectionsLoader, or an error whose exception is null when
 * loading failed without an RPC error.
 */
package pl.prinodex.cpgo.GUI.Components.MediaGrid;

import android.support.v4.app.Fragment;

import java.util.List;

import pl.prinodex.cpgo.Utils.Errors.RpcException;

public interface SectionsCallback {
    void onSectionsLoaded(List<android.support.v4.util.Pair<String, Fragment>> sectionCollections);

    void onError(RpcException exception);
}
