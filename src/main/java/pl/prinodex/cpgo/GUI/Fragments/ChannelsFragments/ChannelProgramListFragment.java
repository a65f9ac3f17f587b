/*
 * Shows one day's programs for one channel as a vertical list with dividers. It reads the day
 * label and channel id from its arguments, takes that day's list from the channel cache, passes it
 * through filterAfter with the current server time, and hands the result to ChannelProgramAdapter.
 * It uses only data already in the cache; if the channel has no cached entry, no adapter is set.
 */
package pl.prinodex.cpgo.GUI.Fragments.ChannelsFragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import pl.prinodex.cpgo.Common.AppContext;
import pl.prinodex.cpgo.GUI.Fragments.ChannelsFragments.adapters.ChannelProgramAdapter;
import pl.prinodex.cpgo.GUI.Fragments.ChannelsFragments.adapters.DividerDecoration;
import pl.prinodex.cpgo.Media.ChannelItem;
import pl.prinodex.cpgo.R;
import pl.prinodex.cpgo.Utils.AppUtils;
import pl.prinodex.cpgo.Utils.helpers.DateUtils;

public class ChannelProgramListFragment extends Fragment {

    private final String logTag = getClass().getSimpleName();

    /**
     * Used as the key into the cached map of day to program list; it is set from the arguments.
     */
    private String programDay;
    private String mediaId;
    private RecyclerView recyclerView;
    private ChannelProgramAdapter adapter;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_channel_program_list, container, false);

        loadArguments();
        bindViews(rootView);
        loadPrograms();

        return rootView;
    }

    private void bindViews(View view) {
        recyclerView = (RecyclerView)view.findViewById(R.id.channel_program_list_recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.addItemDecoration(new DividerDecoration(getResources()));
    }

    public void onDaySelected(String day) {
        // Intentionally empty.
    }

    private void loadArguments() {

        if (getArguments() != null) {
            programDay = getArguments().getString("keyProgramDay");
            mediaId = getArguments().getString("keyMediaId");
        }
    }

    private void loadPrograms() {
        try {
            // Skips loading when there is no channel id or when the activity is missing or
            // finishing, since the adapter needs the activity.
            if (mediaId != null && mediaId.length() > 0 && getActivity() != null && !getActivity().isFinishing()) {
                if (AppContext.getInstance().getChannelCache().getCachedChannels(mediaId) != null) {
                    // Items are read with the day label exactly as it was passed in.
                    List<ChannelItem> items = AppContext.getInstance().getChannelCache().getCachedChannels(mediaId).get(programDay);

                    //day title translation to special key

                    if (programDay.equalsIgnoreCase(getString(R.string.today))) {
                        AppContext.getInstance().getChannelCache().getCachedChannels(mediaId);
                        // When the label equals the localized "today" string, programDay is set to
                        // the first entry of sortedDates for this channel.
                        programDay = AppContext.getInstance().getChannelCache().sortedDates(AppContext.getInstance().getChannelCache().getCachedChannels(mediaId)).get(0);
                    }

                    // The list that filterAfter returns for the current server time from DateUtils
                    // is what the adapter receives.
                    items = AppContext.getInstance().getChannelCache().filterAfter(DateUtils.getServerTimeWarsaw().getTime(), items);

                    adapter = new ChannelProgramAdapter(items, mediaId, getActivity());
                    recyclerView.setAdapter(adapter);
                }
            }
        }
        catch (Throwable t) {
            // Any failure, for example a null programDay reaching equalsIgnoreCase, is printed and
            // logged through AppUtils, and the fragment keeps an empty list instead of crashing.
            t.printStackTrace();
            AppUtils.logError("ChannelProgramListFragment setContent", t);
        }
    }
}
