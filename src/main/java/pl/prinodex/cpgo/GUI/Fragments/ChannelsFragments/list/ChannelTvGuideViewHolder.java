/*
 * Looks up, once per inflated TV-guide row, the widgets ChannelListAdapter binds. The adapter
 * fills number, title, subtitleText and timeText, and sizes the two progress bars by weight inside
 * progressContainer; logoContainer with its logoShadow is shown only on tablets.
 */
package pl.prinodex.cpgo.GUI.Fragments.ChannelsFragments.list;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import pl.prinodex.cpgo.R;

public class ChannelTvGuideViewHolder extends RecyclerView.ViewHolder
{
	public View content;
	public TextView number;
	public TextView title;
	public SimpleDraweeView logo;
	public TextView subtitleText;
	public LinearLayout progressContainer;
	public ImageView progressLeft;
	public ImageView progressRight;
	public TextView timeText;
	public TextView extraText;
	public View logoContainer;
	public View logoShadow;

	public ChannelTvGuideViewHolder(View view)
	{
		super(view);

		// content receives the row's click listener and carries the ChannelItem2 as its tag.
		this.content = view.findViewById(R.id.channels_tv_guide_item_content);
		this.logo = view.findViewById(R.id.channels_tv_guide_item_logo);
		this.number = view.findViewById(R.id.channels_tv_guide_item_textview_01);
		this.title = view.findViewById(R.id.channels_tv_guide_item_textview_02);
		this.subtitleText = view.findViewById(R.id.channels_tv_guide_item_textview_03);
		this.timeText = view.findViewById(R.id.channels_tv_guide_item_textview_04);
		this.extraText = view.findViewById(R.id.channels_tv_guide_item_textview_05);

		// progressLeft and progressRight sit inside progressContainer, and their layout weights
		// split the bar between elapsed and remaining time.
		this.progressContainer = view.findViewById(R.id.channels_tv_guide_item_progress_content);
		this.progressLeft = view.findViewById(R.id.channels_tv_guide_item_progress_item_01);
		this.progressRight = view.findViewById(R.id.channels_tv_guide_item_progress_item_02);

		this.logoContainer = view.findViewById(R.id.channels_tv_guide_item_logo_container);
		this.logoShadow = view.findViewById(R.id.channels_tv_guide_item_logo_shadow);
	}

}
