/*
 * Finds the row's content view and its four column layouts once, so AuditionAdapter.fillColumns
 * can reach column c by index.
 */
package pl.prinodex.cpgo.GUI.Fragments.guide.audition;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;

import pl.prinodex.cpgo.R;

public class AuditionViewHolder extends RecyclerView.ViewHolder {
    public View content;
    /**
     * Fixed at four slots, so at most four keys can be laid out in a row.
     */
    public LinearLayout[] columns = new LinearLayout[4];

    public AuditionViewHolder(View itemView) {
        super(itemView);

        content = itemView.findViewById(R.id.tv_guide_tablet_audition_item_content);
        columns[0] = (LinearLayout)itemView.findViewById(R.id.tv_guide_tablet_audition_item_column_1);
        columns[1] = (LinearLayout)itemView.findViewById(R.id.tv_guide_tablet_audition_item_column_2);
        columns[2] = (LinearLayout)itemView.findViewById(R.id.tv_guide_tablet_audition_item_column_3);
        columns[3] = (LinearLayout)itemView.findViewById(R.id.tv_guide_tablet_audition_item_column_4);
    }
}
