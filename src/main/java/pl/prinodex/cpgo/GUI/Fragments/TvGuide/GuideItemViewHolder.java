/*
 * Caches the subviews of one TV guide row, found once when the holder is created, so GuideAdapter
 * can rebind them through these fields without searching the view tree again.
 */
package pl.prinodex.cpgo.GUI.Fragments.TvGuide;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import pl.prinodex.cpgo.R;

public class GuideItemViewHolder extends RecyclerView.ViewHolder {

    /**
     * Clickable part of the row; GuideAdapter puts the item tag and the click listener on this
     * view rather than on itemView.
     */
    public View contentView;

    public TextView timeView;

    public TextView nameView;

    public TextView categoryView;

    public TextView continuesView;

    public TextView repeatView;

    /**
     * GuideAdapter makes this visible only for the row at position 0.
     */
    public View topSpacer;

    public GuideItemViewHolder(View itemView) {
        super(itemView);

        contentView = itemView.findViewById(R.id.tv_guide_audition_item_content);
        timeView = (TextView) itemView.findViewById(R.id.tv_guide_audition_item_time);
        nameView = (TextView) itemView.findViewById(R.id.tv_guide_audition_item_name);
        categoryView = (TextView) itemView.findViewById(R.id.tv_guide_audition_item_category);
        continuesView = (TextView) itemView.findViewById(R.id.tv_guide_audition_item_continues);
        repeatView = (TextView) itemView.findViewById(R.id.tv_guide_audition_item_repeat);
        topSpacer = itemView.findViewById(R.id.tv_guide_audition_item_top_spacer);
    }

}
