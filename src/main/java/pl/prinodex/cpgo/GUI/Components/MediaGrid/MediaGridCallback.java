/*
 * Receives progress of a media grid load: its start, the first result with items, total count,
 * filter lists and collections, later pages of items, or an RPC failure.
 */
package pl.prinodex.cpgo.GUI.Components.MediaGrid;

import java.util.ArrayList;
import java.util.List;

import pl.prinodex.cpgo.Media.Collection;
import pl.prinodex.cpgo.Media.Navigation;
import pl.prinodex.cpgo.Utils.Errors.RpcException;

public interface MediaGridCallback {
    void onStart();

    void onDataLoaded(ArrayList<MediaGridItem> items, int totalCount, List<Navigation.FilterList> filters, List<Collection> collections);

    void onItemsLoaded(ArrayList<MediaGridItem> items);

    void onError(RpcException exception);
}
