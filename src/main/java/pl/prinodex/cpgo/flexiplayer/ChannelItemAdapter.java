package pl.prinodex.cpgo.flexiplayer;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import pl.prinodex.cpgo.Media.ChannelItem;
import pl.prinodex.cpgo.Utils.helpers.DateUtils;

/**
 * The channel's programme under the tablet player: one row per programme, its start hour and its
 * title (a programme's title travels in its image field, as in ChannelProgramAdapter).
 */
public class ChannelItemAdapter extends RecyclerView.Adapter<ChannelItemAdapter.ProgramViewHolder> {

	private List<ChannelItem> programs;
	private TabletListActivity activity;

	public ChannelItemAdapter(List<ChannelItem> programs, TabletListActivity activity) {
		// The list is kept as given, not copied, so later changes to it show only after a notify
		// call.
		this.programs = programs;
		this.activity = activity;
	}

	@Override
	public ProgramViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Each row is a bare TextView built in code, with no layout inflated.
		return new ProgramViewHolder(new TextView(activity));
	}

	@Override
	public void onBindViewHolder(ProgramViewHolder holder, int position) {
		ChannelItem program = programs.get(position);
		// Start dates are UTC ISO strings, e.g. "2020-01-01T18:30:00Z", shown as "18:30".
		holder.text.setText(DateUtils.convertDateFormat(program.startDate, "yyyy-MM-dd'T'HH:mm:ss'Z'", "HH:mm") + " " + program.image);
	}

	@Override
	public int getItemCount() {
		return programs.size();
	}

	static class ProgramViewHolder extends RecyclerView.ViewHolder {
		TextView text;

		ProgramViewHolder(TextView itemView) {
			super(itemView);
			text = itemView;
		}
	}
}
