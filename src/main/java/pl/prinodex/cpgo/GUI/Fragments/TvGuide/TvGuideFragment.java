package pl.prinodex.cpgo.GUI.Fragments.TvGuide;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import pl.prinodex.cpgo.Common.AppContext;
import pl.prinodex.cpgo.Common.MediaListLoader;
import pl.prinodex.cpgo.GUI.Components.BaseFragment;
import pl.prinodex.cpgo.GUI.Fragments.TvGuide.TvGuideRequest.RequestType;
import pl.prinodex.cpgo.GUI.Fragments.guide.selection.AuditionSelection;
import pl.prinodex.cpgo.Media.Filter;
import pl.prinodex.cpgo.Media.MediaDef;
import pl.prinodex.cpgo.R;
import pl.prinodex.cpgo.Utils.Errors.RpcException;
import pl.prinodex.cpgo.Utils.helpers.DateUtils;
import pl.prinodex.cpgo.Utils.helpers.ScreenUtils;

/**
 * The TV guide section (drawer page 9): a row of days over a pager of channel pages. Phones show
 * one channel per page, tablets four (see GuidePagerAdapter). Written from its callers:
 * GuidePagerAdapter reads mediaClickListener, the tablet page calls setChannelPosition and the
 * fragment navigator creates it with the no-argument constructor.
 *
 * The chosen day is kept in AuditionSelection, which every page listens to; until the channel
 * list is loaded the pager holds one spinner page that TvGuideNotifier later fills.
 */
public class TvGuideFragment extends BaseFragment {

    public static final int FRAGMENT_ID = 9;
    public static final int DAY_COUNT = 7;

    protected static final String SELECTION_KEY = "tv_guide";

    protected ViewPager viewPager;
    protected LinearLayout daysLayout;
    protected GuidePagerAdapter pagerAdapter;
    protected List<TvGuideRequest> requests = new ArrayList<TvGuideRequest>();
    /**
     * The loader may answer off the UI thread, so onReady posts the pager update here.
     */
    protected Handler handler = new Handler(Looper.getMainLooper());
    protected int channelPosition = 0;

    /**
     * Tapping a channel logo (its tag is the channel's media definition) opens the channel card.
     */
    public View.OnClickListener mediaClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Only views tagged with a media definition open a card. Other taps, or a null view,
            // do nothing.
            if (view != null && view.getTag() instanceof MediaDef) {
                TvGuideNavigator.openMediaCard((MediaDef) view.getTag(), null);
            }
        }
    };

    protected View.OnClickListener dayClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The tag is the day's position set in buildDays, 0 being today. Only day labels may
            // use this listener, or the cast fails.
            selectDay((Integer) view.getTag());
        }
    };

    protected MediaListLoader.Listener channelsListener = new MediaListLoader.Listener() {
        @Override
        public void onReady(final List<MediaDef> items, List<Filter> filters, boolean cached) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    showChannels(items);
                }
            });
        }

        @Override
        public void onError(RpcException exception) {
            showNoChannels();
        }

        @Override
        public void onEmpty() {
            showNoChannels();
        }

        @Override
        public void onNull() {
            showNoChannels();
        }
    };

    public TvGuideFragment() {
    }

    @Override
    public int getFragmentId() {
        return FRAGMENT_ID;
    }

    @Override
    public String getTitle() {
        return getString(R.string.program_tv);
    }

    @Override
    public @Nullable View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(getActivity());
        root.setOrientation(LinearLayout.VERTICAL);

        HorizontalScrollView daysScroll = new HorizontalScrollView(getActivity());
        daysLayout = new LinearLayout(getActivity());
        daysLayout.setOrientation(LinearLayout.HORIZONTAL);
        daysScroll.addView(daysLayout);
        root.addView(daysScroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        viewPager = new ViewPager(getActivity());
        // A pager of fragment pages needs a view id to host them, and a generated one cannot clash
        // with other views in the layout.
        viewPager.setId(View.generateViewId());
        root.addView(viewPager, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        buildDays();

        // One spinner page stands until the channels arrive; the notifier then hands it the first
        // channel(s).
        requests = new ArrayList<TvGuideRequest>();
        // The list starts with exactly one spinner page, so hasChannels is false until channels
        // replace it.
        requests.add(new TvGuideRequest(null, RequestType.SPINNER));
        // The pages are nested in this fragment, so they belong to its child manager.
        pagerAdapter = new GuidePagerAdapter(getChildFragmentManager());
        pagerAdapter.setSettings(this);
        pagerAdapter.setItems(requests);
        viewPager.setAdapter(pagerAdapter);

        TvGuideNotifier.getInstance().setReadyListener(new TvGuideNotifier.ReadyListener() {
            @Override
            public void onReady() {
                // A spinner page subscribed: channels already loaded are delivered at once.
                if (hasChannels()) {
                    // requests holds at least one channel here, so notifyPages always sends at
                    // least one.
                    notifyPages();
                }
            }
        });
        loadChannels();
        return root;
    }

    /**
     * Remembers the channel the tablet page opened its dialog for.
     */
    public void setChannelPosition(int position) {
        this.channelPosition = position;
    }

    public int getChannelPosition() {
        return channelPosition;
    }

    /**
     * Selects a day (0 = today) for every page; pages listening to AuditionSelection reload.
     */
    public void selectDay(int index) {
        AuditionSelection.getInstance().setSelection(index, SELECTION_KEY, true);
        markDay(index);
    }

    public ViewPager getViewPager() {
        return viewPager;
    }

    public List<TvGuideRequest> getRequests() {
        return requests;
    }

    // --------------------------> private

    protected void buildDays() {
        List<String> labels = DateUtils.getDayLabels(getActivity(), true, DAY_COUNT);
        daysLayout.removeAllViews();
        for (int i = 0; i < labels.size(); i++) {
            TextView day = new TextView(getActivity());
            day.setText(labels.get(i));
            day.setTag(i);
            day.setGravity(Gravity.CENTER);
            int padding = ScreenUtils.dpToPx(12);
            day.setPadding(padding, padding, padding, padding);
            day.setOnClickListener(dayClickListener);
            daysLayout.addView(day);
        }
        // The day highlight comes from the shared selection, so a recreated view shows the day
        // already chosen.
        markDay(AuditionSelection.getInstance().getIndex());
    }

    protected void markDay(int index) {
        for (int i = 0; i < daysLayout.getChildCount(); i++) {
            daysLayout.getChildAt(i).setSelected(i == index);
        }
    }

    protected void loadChannels() {
        MediaListLoader loader = AppContext.getInstance().getSubscriptions();
        // Subscriptions that are already loaded are shown at once on this thread. Otherwise the
        // answer arrives later through channelsListener.
        if (loader.hasItems()) {
            showChannels(loader.getItems((List<Filter>) null));
        } else {
            loader.loadItems(MediaListLoader.PAGE_SIZE, null, channelsListener, true);
        }
    }

    protected boolean hasChannels() {
        // Channels count as loaded once the spinner list has been replaced, because page 0 is then
        // a channel request.
        return requests.size() > 0 && requests.get(0).getType() == RequestType.TV_CHANNEL;
    }

    protected void showChannels(List<MediaDef> channels) {
        // The answer may come after the fragment has left the screen. A null list is dropped just
        // like a late answer.
        if (!isAdded() || getActivity() == null || channels == null) {
            return;
        }
        List<TvGuideRequest> list = new ArrayList<TvGuideRequest>(channels.size());
        for (MediaDef channel : channels) {
            list.add(new TvGuideRequest(channel, RequestType.TV_CHANNEL));
        }
        // With no channels the spinner page stays, rather than leaving an empty pager.
        if (list.isEmpty()) {
            showNoChannels();
            return;
        }
        // This replaces the list object, so a list taken earlier from getRequests still holds the
        // spinner page.
        requests = list;
        pagerAdapter.setItems(requests);
        pagerAdapter.notifyDataSetChanged();
        notifyPages();
    }

    /**
     * The spinner page keeps its place as page 0 and receives the requests of that page.
     */
    protected void notifyPages() {
        // A tablet sends up to four channels: with 10 channels it sends 4, with 2 it sends 2. A
        // phone always sends 1. Callers ensure requests is not empty, so subList(0, count) is in
        // range.
        int count = ScreenUtils.isTablet() ? Math.min(4, requests.size()) : 1;
        // The copy detaches the sent list from requests, since subList is a view backed by it.
        TvGuideNotifier.getInstance().notifyResult(new ArrayList<TvGuideRequest>(requests.subList(0, count)));
    }

    protected void showNoChannels() {
    }
}
