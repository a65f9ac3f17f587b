/*
 * Shows a channel's programme schedule as a RecyclerView list: each ChannelItem is bound to a row
 * with a start hour, title, optional category and description, and its record and VOD controls
 * always hidden. The row position is stored as a tag on the title view, and a row click reads it
 * back to find the ChannelItem and open its detail card through the hosting BaseChannelActivity.
 * The first row counts as the current programme: its title gets a span when it starts today, and
 * clicking it sets the item's live flag before the detail opens.
 */
package pl.prinodex.cpgo.GUI.Fragments.ChannelsFragments.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Date;
import java.util.List;

import pl.prinodex.cpgo.GUI.Fragments.Misc.ProgramCardFragment;
import pl.prinodex.cpgo.Media.ChannelItem;
import pl.prinodex.cpgo.R;
import pl.prinodex.cpgo.Utils.helpers.DateUtils;
import pl.prinodex.cpgo.Utils.helpers.ScreenUtils;
import pl.prinodex.cpgo.Utils.helpers.TextSpanUtils;
import pl.prinodex.cpgo.flexiplayer.BaseChannelActivity;

public class ChannelProgramAdapter extends RecyclerView.Adapter
{
    private List<ChannelItem> channels;
    private String sourceName;
    /**
     * Used both for display and as the BaseChannelActivity that opens programme details, so it
     * must be that activity for clicks to work.
     */
    Context context;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ProgramViewHolder viewHolder = (ProgramViewHolder) holder;
        bindProgramItem(viewHolder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        return  createProgramViewHolder(parent, viewType);
    }

    public ProgramViewHolder createProgramViewHolder(ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from(parent.getContext()).
                inflate(R.layout.channel_program_list_item, parent, false);

        return new ProgramViewHolder(view);
    }

    public ChannelProgramAdapter(List<ChannelItem> channels, String sourceName, Context context)
    {
        this.channels = channels;
        this.sourceName = sourceName;
        this.context = context;
    }

    public void bindProgramItem (ProgramViewHolder holder, int position)
    {
        // The title text comes from the item's image field, the category from id and the
        // description from name.
        String title = getChannel(position).image;
        String category = getChannel(position).id;
        String description = getChannel(position).name;
        Boolean live = getChannel(position).live;

        // The tag is the only link from a clicked row back to its position, read in
        // ProgramViewHolder.onClick.
        holder.titleView.setTag(position);
        // The start date is parsed with a literal Z pattern and shown as hours and minutes, so a
        // start of T14:30:00Z reads 14:30.
        holder.hourView.setText(DateUtils.convertDateFormat(getChannel(position).startDate, "yyyy-MM-dd'T'HH:mm:ss'Z'", "HH:mm"));

        // Record and VOD buttons are always hidden
        holder.buttonsLayout.setVisibility(View.GONE);
        holder.recordButton.setVisibility(View.GONE);
        holder.vodButton.setVisibility(View.GONE);

        // Null or empty texts hide their view, so a recycled row never keeps text from an earlier
        // item.
        if(category != null && !category.isEmpty())
        {
            holder.categoryView.setText(getChannel(position).id);
            holder.categoryView.setVisibility(View.VISIBLE);
        }
        else
        {
            holder.categoryView.setVisibility(View.GONE);
        }

        if(description != null && !description.isEmpty())
        {
            holder.descriptionView.setText(getChannel(position).name);
            holder.descriptionView.setVisibility(View.VISIBLE);
        }
        else
        {
            holder.descriptionView.setVisibility(View.GONE);
        }

        // Set as plain text first; the span below replaces it only for a first row starting today.
        holder.titleView.setText(title);

        //dodaw adnotacje JEST TERAZ
        if(position == 0)
        {
            Date startDate = DateUtils.parseDate(channels.get(position).startDate, "yyyy-MM-dd'T'HH:mm:ss'Z'");
            if(DateUtils.isToday(startDate))
            {
                // Tablets use a 0.7 scale for the span and phones 0.8.
                if(ScreenUtils.isTablet())
                {
                    holder.titleView.setText(TextSpanUtils.createTrwaSpan(title, 0.7));
                }
                else
                {
                    holder.titleView.setText(TextSpanUtils.createTrwaSpan(title, 0.8));
                }
            }
        }
    }

    @Override
    public int getItemCount(){
        // The list must not be null when the RecyclerView asks for the count.
        return channels.size();
    }

    public void setChannels(List<ChannelItem> items) {
        // Replaces the list and redraws every row.
        this.channels = items;
        notifyDataSetChanged();
    }

    private ChannelItem getChannel(int position) {
        return channels.get(position);
    }

    class ProgramViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {
        TextView hourView;
        TextView titleView;
        TextView categoryView;
        TextView descriptionView;
        Button recordButton;
        Button vodButton;
        LinearLayout buttonsLayout;

        public ProgramViewHolder(View view) {
            super(view);
            view.setOnClickListener(this);
            hourView = (TextView)view.findViewById(R.id.channel_program_list_item_hour);
            titleView = (TextView)view.findViewById(R.id.channel_program_list_item_title);
            categoryView = (TextView)view.findViewById(R.id.channel_program_list_item_category);
            descriptionView = (TextView)view.findViewById(R.id.channel_program_list_item_description);
            recordButton = (Button)view.findViewById(R.id.channel_program_list_item_record_button);
            vodButton = (Button)view.findViewById(R.id.channel_program_list_item_vod_button);
            buttonsLayout = (LinearLayout)view.findViewById(R.id.channel_program_list_item_buttons_layout);
        }

        @Override
        public void onClick(View v)
        {
            // The position comes from the title view's tag; a missing tag leaves -1 and the click
            // is ignored.
            final View titleView = v.findViewById(R.id.channel_program_list_item_title);
            int pos = -1;
            if (titleView != null && titleView.getTag() != null) {
                pos = (int) titleView.getTag();
            }
            if (pos < 0) return;

            ChannelItem program = getChannel(pos);
            // The first program is marked as live
            if (pos == 0) {
                // Marks the stored item itself, so the flag stays set on that ChannelItem after
                // the click.
                program.live = true;
            }
            ((BaseChannelActivity)context).showProgramDetail(program, sourceName, ProgramCardFragment.OpenedFrom.CHANNEL_PROGRAM.ordinal());
        }
    }
}
