/*
 * Lists choice items as rows with a title and a check image. Each row shows whether its item is
 * selected, and tapping a row reports that item and its position to the shared selection listener.
 * Every entry in items is cast to ChoiceItem.
 */
package pl.prinodex.cpgogui;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import pl.prinodex.cpgogui.dialogs.ChoiceItem;

public class CheckItemAdapter extends BaseItemAdapter {

    @Override
    RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_check, parent, false);
        return new CheckViewHolder(v);
    }

    /**
     * The instanceof guard skips binding for any holder this adapter did not create.
     */
    @Override
    void bindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
        if(holder instanceof CheckViewHolder) {
            CheckViewHolder imageHolder = (CheckViewHolder) holder;
            // Selection is shown through the image's activated state, not a checked state, so the
            // layout's drawable must react to activation.
            imageHolder.checkBox.setActivated(((ChoiceItem)items.get(position)).isSelected());
            imageHolder.titleView.setText(((ChoiceItem)items.get(position)).getTitle());
        }
    }

    private class CheckViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView titleView;
        ImageView checkBox;

        CheckViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView)itemView.findViewById(R.id.item_check_text);
            checkBox = (ImageView)itemView.findViewById(R.id.item_check_checkbox);
            itemView.setOnClickListener(this);
        }

        /**
         * The adapter position is read when the tap happens, so it reflects any changes to the
         * list made after binding.
         */
        @Override
        public void onClick(View v) {
            itemListener.onItemSelected(items.get(getAdapterPosition()), getAdapterPosition());
        }
    }
}
