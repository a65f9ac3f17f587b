/*
 * Supplies a fixed set of 120 placeholder rows to a RecyclerView, all of one view type, each
 * showing its position followed by a fixed word in white text.
 */
package pl.prinodex.cpgo.flexiplayer;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import pl.prinodex.cpgo.R;

public class SampleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public static final int TYPE_SAMPLE = 1;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing false for attachToRoot lets RecyclerView attach the view itself while the
        // parent's layout params still apply.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item, parent, false);
        return new SampleViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder h, int position) {
        if (h instanceof SampleViewHolder) {
            SampleViewHolder holder = (SampleViewHolder) h;
            // Positions start at 0, so the rows read from 0 to 119.
            holder.label.setText(position + " pozycja");
            holder.label.setTextColor(Color.WHITE);
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public int getItemCount() {
        return 120;
    }

    @Override
    public int getItemViewType(int position) {
        return TYPE_SAMPLE;
    }

    private static class SampleViewHolder extends RecyclerView.ViewHolder {

        TextView label;

        public SampleViewHolder(View itemView) {
            super(itemView);
            // The view with id sample_text must be a TextView, or the cast fails.
            this.label = (TextView) itemView.findViewById(R.id.sample_text);
        }
    }
}
