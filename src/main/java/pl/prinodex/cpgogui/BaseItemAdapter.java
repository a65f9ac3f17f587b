/*
 * Adapter base for dialog item lists that always uses a single view type. Subclasses supply the
 * view-holder creation and binding. The base keeps the item list and the selection listener that
 * subclass holders report clicks to.
 */
package pl.prinodex.cpgogui;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import java.util.List;

import pl.prinodex.cpgogui.dialogs.DialogItem;
import pl.prinodex.cpgogui.dialogs.ItemSelectionListener;

public abstract class BaseItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Held by reference, as assigned in setItems. It must be set before the RecyclerView asks for
     * the count, because getItemCount reads it directly.
     */
    protected List<DialogItem> items;

    abstract RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent);

    abstract void bindItemViewHolder(RecyclerView.ViewHolder holder, int position);

    /**
     * Package-visible so subclass view holders can report clicks to it. It must be set before any
     * row is tapped.
     */
    ItemSelectionListener itemListener;

    /**
     * viewType is ignored because every row in a given adapter shares one layout.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItemViewHolder(holder, position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setItems(List<DialogItem> items) {
        this.items = items;
    }

    public void setItemListener(ItemSelectionListener listener) {
        itemListener = listener;
    }
}
