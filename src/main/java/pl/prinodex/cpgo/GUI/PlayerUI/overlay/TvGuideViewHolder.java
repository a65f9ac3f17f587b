/*
 * Holds the views of one guide row, looked up once when the holder is created so binding does no
 * searching. The numbered text ids map in order to position number, title, start time, subtitle
 * and duration. The two bars inside progressContainer are the ones the adapter sizes by weight.
 * SpinnerViewHolder runs the same lookups against the loading layout.
 */
package pl.prinodex.cpgo.GUI.PlayerUI.overlay;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import pl.prinodex.cpgo.R;

public class TvGuideViewHolder extends RecyclerView.ViewHolder
{
    /**
     * The adapter tags this view with its TvGuideItem and gives it the row click listener.
     */
    public View contentView;
    public SimpleDraweeView logoView;

    public TextView numberView;
    public TextView titleView;
    public TextView startTimeView;
    public TextView subtitleView;
    public TextView durationView;

    public LinearLayout progressContainer;
    public ImageView elapsedBar;
    public ImageView remainingBar;
    /**
     * The adapter gives this a transparent background when the media grants access and a
     * semitransparent one otherwise.
     */
    public View logoShadow;

    public TvGuideViewHolder(View itemView)
    {
        super(itemView);

        contentView = itemView.findViewById(R.id.player_tv_guide_item_content);
        logoView = (SimpleDraweeView) itemView.findViewById(R.id.player_tv_guide_item_logo);

        numberView = (TextView) itemView.findViewById(R.id.player_tv_guide_item_textview_01);
        titleView = (TextView) itemView.findViewById(R.id.player_tv_guide_item_textview_02);
        startTimeView = (TextView) itemView.findViewById(R.id.player_tv_guide_item_textview_03);
        subtitleView = (TextView) itemView.findViewById(R.id.player_tv_guide_item_textview_04);
        durationView = (TextView) itemView.findViewById(R.id.player_tv_guide_item_textview_05);

        progressContainer = (LinearLayout) itemView.findViewById(R.id.player_tv_guide_item_progress_content);
        elapsedBar = (ImageView) itemView.findViewById(R.id.player_tv_guide_item_progress_item_01);
        remainingBar = (ImageView) itemView.findViewById(R.id.player_tv_guide_item_progress_item_02);
        logoShadow = itemView.findViewById(R.id.player_tv_guide_item_logo_shadow);
    }
}
