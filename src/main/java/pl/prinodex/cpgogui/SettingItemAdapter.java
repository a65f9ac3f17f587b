/*
 * Lists setting items as rows with a setting's title and its selected value. Tapping a row reports
 * that item and its position to the shared selection listener. Every entry in items is cast to
 * SettingItem, and both texts come from the item it wraps.
 */
package pl.prinodex.cpgogui;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import pl.prinodex.cpgogui.dialogs.SettingItem;

public class SettingItemAdapter extends BaseItemAdapter {

    @Override
    RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_setting, parent, false);
        return new SettingViewHolder(v);
    }

    /**
     * The instanceof guard skips binding for any holder this adapter did not create.
     */
    @Override
    void bindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
        if(holder instanceof SettingViewHolder) {
            SettingViewHolder textHolder = (SettingViewHolder) holder;
                textHolder.titleView.setText(((SettingItem)items.get(position)).getItem().getTitle());
            textHolder.selectedView.setText(((SettingItem)items.get(position)).getItem().getSelected());
        }
    }

    private class SettingViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView titleView;
        TextView selectedView;

        /**
         * The whole row is the click target, not only its text views.
         */
        SettingViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView)itemView.findViewById(R.id.item_setting_text);
            selectedView = (TextView)itemView.findViewById(R.id.item_setting_selected);
            itemView.setOnClickListener(this);
        }

        /**
         * The adapter position is read when the tap happens, so it matches the current list rather
         * than the position at bind time.
         */
        @Override
        public void onClick(View v) {
            itemListener.onItemSelected(items.get(getAdapterPosition()), getAdapterPosition());
        }
    }

}
