/*
 * A tablet TV guide page that shows a set of channels as columns of programs laid out in hourly
 * rows. The view is bound when onCreateView runs, and loading starts right away. If the page
 * already holds TV_CHANNEL requests, it loads logos and asks the channel loader for the selected
 * day. Otherwise it shows a spinner and waits for TvGuideNotifier to deliver the channels. The
 * loader result is filtered in applyRights and grouped by buildProgramRows into hourly rows, and
 * the new row views are swapped in on the main thread. Day changes from AuditionSelection reload
 * the page, and vertical scrolling fades and slides the logo header.
 */
package pl.prinodex.cpgo.GUI.Fragments.TvGuide.tablet;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.NestedScrollView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pl.prinodex.cpgo.Common.AppContext;
import pl.prinodex.cpgo.Common.ChannelLoader.ProgramsCallback;
import pl.prinodex.cpgo.GUI.CustomViews.LoadingWheel;
import pl.prinodex.cpgo.GUI.Fragments.TvGuide.GuideItem;
import pl.prinodex.cpgo.GUI.Fragments.TvGuide.TvGuideFragment;
import pl.prinodex.cpgo.GUI.Fragments.TvGuide.TvGuideNavigator;
import pl.prinodex.cpgo.GUI.Fragments.TvGuide.TvGuideNotifier;
import pl.prinodex.cpgo.GUI.Fragments.TvGuide.TvGuideRequest;
import pl.prinodex.cpgo.GUI.Fragments.guide.audition.AuditionAdapter;
import pl.prinodex.cpgo.GUI.Fragments.guide.audition.AuditionViewHolder;
import pl.prinodex.cpgo.GUI.Fragments.guide.audition.ItemListMap;
import pl.prinodex.cpgo.GUI.Fragments.guide.selection.AuditionSelection;
import pl.prinodex.cpgo.GUI.Fragments.guide.selection.SelectionListener;
import pl.prinodex.cpgo.Media.ChannelItem;
import pl.prinodex.cpgo.Media.MediaDef;
import pl.prinodex.cpgo.R;
import pl.prinodex.cpgo.Utils.AppUtils;
import pl.prinodex.cpgo.Utils.Errors.RpcException;
import pl.prinodex.cpgo.Utils.helpers.DateUtils;
import pl.prinodex.cpgo.Utils.helpers.FeedbackUtils;
import pl.prinodex.cpgo.Utils.helpers.ImageUtils;
import pl.prinodex.cpgo.Utils.helpers.ScreenUtils;

public class TvGuidePageFragment extends Fragment {
// --------------------------> Variables

    protected static final String TAG = "TvGuidePageFragment";
    protected static final boolean DEBUG = false;

    /**
     * View references found once in bindViews. They stay null until onCreateView has run, so
     * setState, the listeners and the dialog methods must not be used before that.
     */
    protected SwipeRefreshLayout swipeLayout;
    protected LoadingWheel progressBar;
    protected View errorLayout;
    protected View logoContainer;
    protected LinearLayout channelsLayout;
    protected NestedScrollView scrollView;
    protected View columnsBackground;
    protected LinearLayout channelDialogContainer;

    /**
     * Created in setupAdapter with four empty header slots and no rows. buildProgramRows gives it
     * data through setData, and its item count decides between CONTENT and EMPTY when a load
     * fails.
     */
    protected AuditionAdapter adapter;
    /**
     * Column requests in display order. Index i matches logoViews[i], the media id order sent to
     * the loader, and the column order of each row.
     */
    protected List<TvGuideRequest> channels;

    /**
     * Loader and notifier callbacks post their view changes through this handler, so the view tree
     * is only changed on the main looper.
     */
    protected Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Day passed to the channel loader. buildProgramRows treats 0 as the current day.
     */
    protected int dayIndex = 0;
    /**
     * Column whose channel dialog is open, or -1 when no dialog is open.
     */
    protected int selectedPosition = -1;
    protected boolean isRefreshing = false;

    /**
     * Set by showChannelDialog and cleared by hideChannelDialog. The scroll listener reads it to
     * close the dialog on any scroll.
     */
    protected boolean dialogShown = false;

    /**
     * Attached to every logo view. Each logo's tag carries its channel's MediaDef, so one listener
     * can tell the channels apart.
     */
    protected View.OnClickListener channelClickListener = null;

    /**
     * Running sum of vertical scroll deltas, updated on every scroll event.
     */
    public int scrollOffset = 0;

    /**
     * Last alpha applied to the logo header. It is read back from the view before each change.
     */
    public float logoAlpha = 1;

    // --------------------------> Life cycle

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View rootView = inflater.inflate(R.layout.fragment_tv_guide_four_channels_item, container, false);
        setupView(rootView);
        return rootView;
    }

    @Override
    public void onDestroy() {
        // The day listener is only registered on the TV_CHANNEL path (by fetchPrograms), so it is
        // only removed on that path. The key is rebuilt from the current channel ids and must
        // match the one used in addListener.
        if (channels != null
                && channels.size() > 0
                && channels.get(0).getType().equals(TvGuideRequest.RequestType.TV_CHANNEL)) {
            AuditionSelection.getInstance().removeListener(buildChannelKey());
        }
        super.onDestroy();
    }

    // --------------------------> Interface methods

    public static Fragment newInstance(List<TvGuideRequest> channels, View.OnClickListener listener) {
        // Values go into fields before any view exists. setupView reads them once onCreateView
        // runs.
        TvGuidePageFragment fragment = new TvGuidePageFragment();
        fragment.setChannels(channels);
        fragment.setChannelClickListener(listener);
        return fragment;
    }

    public void setChannels(List<TvGuideRequest> channels) {
        this.channels = channels;
    }

    public void setChannelClickListener(View.OnClickListener clickListener) {
        channelClickListener = clickListener;
    }

    // --------------------------> View setup

    protected SimpleDraweeView[] logoViews = new SimpleDraweeView[4];
    /**
     * Kept so isDialogVisible can look up views after setup.
     */
    protected View rootView;

    /**
     * Order matters: views must be bound before listeners are attached to them, and the adapter
     * must exist before loading, because load results are written into it.
     */
    private void setupView(View rootView) {
        this.rootView = rootView;
        bindViews(rootView);
        setupListeners();
        setupAdapter();
        loadChannels(true);
    }

    private void bindViews(View rootView) {
        logoViews[0] = (SimpleDraweeView) rootView.findViewById(R.id.fragment_tv_guide_page_logo_imageview_01);
        logoViews[1] = (SimpleDraweeView) rootView.findViewById(R.id.fragment_tv_guide_page_logo_imageview_02);
        logoViews[2] = (SimpleDraweeView) rootView.findViewById(R.id.fragment_tv_guide_page_logo_imageview_03);
        logoViews[3] = (SimpleDraweeView) rootView.findViewById(R.id.fragment_tv_guide_page_logo_imageview_04);

        swipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.fragment_tv_guide_page_swipe_layout);
        progressBar = (LoadingWheel) rootView.findViewById(R.id.fragment_tv_guide_page_progress_bar);
        errorLayout = rootView.findViewById(R.id.fragment_tv_guide_page_error_layout);
        logoContainer = rootView.findViewById(R.id.fragment_tv_guide_page_logo_container);
        channelsLayout = (LinearLayout) rootView.findViewById(R.id.fragment_tv_guide_page_linear_layout);
        scrollView = (NestedScrollView) rootView.findViewById(R.id.fragment_tv_guide_page_scrollview);
        columnsBackground = rootView.findViewById(R.id.fragment_tv_guide_columns_background);
        channelDialogContainer = (LinearLayout) rootView.findViewById(R.id.fragment_tv_guide_channel_dialog_main_container);
    }

    private void setupListeners() {
        errorLayout.setOnClickListener(retryClickListener);
        swipeLayout.setOnRefreshListener(refreshListener);
        // On the first call the channels may not have arrived yet. channelsListener calls this
        // again once they do, so the logos still get their listener and tag.
        if (channels != null && channels.size() > 0) {
            for (int i = 0; i < channels.size(); i++) {
                logoViews[i].setOnClickListener(channelClickListener);
                logoViews[i].setTag(channels.get(i).getMediaDef());
            }
        }
        this.scrollView.setOnScrollChangeListener(scrollListener);
    }

    private void setupAdapter() {
        // Starts on the day already selected in the shared AuditionSelection, so a new page
        // matches the other pages.
        dayIndex = AuditionSelection.getInstance().getIndex();
        this.adapter = new AuditionAdapter(getActivity(), new String[4], new ArrayList<ItemListMap>(), itemClickListener);
        swipeLayout.setColorSchemeResources(R.color.cpgo_btn_orange, R.color.cpgo_green);
        swipeLayout.setProgressBackgroundColorSchemeResource(R.color.white);
        // The refresh indicator starts at 45dp and ends at 100dp, converted to pixels for the
        // current screen.
        swipeLayout.setProgressViewOffset(false, ScreenUtils.dpToPx(45), ScreenUtils.dpToPx(100));
    }

    /**
     * Builds one row per hour, from the hour of the earliest first program to the hour of the
     * latest last program, both inclusive. Programs go into the row of their start hour. For
     * example, an earliest start of 18:20 and a latest last start of 21:45 give rows 18:00, 19:00,
     * 20:00 and 21:00. A program at 18:05 and one at 18:40 both land in the 18:00 row. Each
     * channel list is expected to be sorted by start time. The isAdded checks stop the work as
     * soon as the fragment is detached.
     */
    private void buildProgramRows(HashMap<String, List<ChannelItem>> channels) {
        if (!this.isAdded() || this.getActivity() == null) {
            return;
        }
        long fromTimeStamp = findEarliestStart(channels);
        fromTimeStamp = DateUtils.truncateMillisToHour(fromTimeStamp);
        long toTimeStamp = findLatestStart(channels);
        toTimeStamp = DateUtils.truncateMillisToHour(toTimeStamp);
        long currentTimestamp = fromTimeStamp;
        ArrayList<ItemListMap> items = new ArrayList<>();
        // Per media id, whether that channel's first program has already been flagged. Every id is
        // seeded with false, so the lookup below never unboxes null.
        HashMap<String, Boolean> liveChannels = new HashMap<>();
        for (TvGuideRequest request : this.channels) {
            liveChannels.put(request.getMediaDef().getMediaId(), false);
        }
        // Maps a column index to the media id of a channel with no programs. It is filled with the
        // same entries on every hour pass and handed to fillColumns.
        final HashMap<Integer, String> emptyRows = new HashMap<>(4);
        while (currentTimestamp <= toTimeStamp) {
            ItemListMap itemRow = new ItemListMap();
            int rowIndex = 0;
            for (TvGuideRequest request : this.channels) {
                // Here channels is the parameter map keyed by media id, which hides the
                // request-list field (used through this.channels).
                List<ChannelItem> channelPrograms = channels.get(request.getMediaDef().getMediaId());
                if (channelPrograms == null || channelPrograms.size() <= 0) {
                    emptyRows.put(rowIndex, request.getMediaDef().getMediaId());
                } else {
                    // Each row rescans the list from its start. The break stops at the first
                    // program in a later hour, which relies on ascending order.
                    for (ChannelItem program : channelPrograms) {
                        long start = DateUtils.truncateMillisToHour(program.getStartTimestamp());
                        if (start == currentTimestamp) {
                            GuideItem item = GuideItem.fromChannelItem(program, request.getMediaDef().getMediaId());
                            // on the current day the first program of each channel is marked as continuing
                            if (dayIndex == 0 && !liveChannels.get(request.getMediaDef().getMediaId())) {
                                item.setContinues(true);
                                liveChannels.put(request.getMediaDef().getMediaId(), true);
                            }
                            itemRow.addItem(request.getMediaDef().getMediaId(), item);
                        } else if (start > currentTimestamp) {
                            break;
                        }
                    }
                }
                if (!this.isAdded() || this.getActivity() == null) {
                    return;
                }
                rowIndex++;
            }
            items.add(itemRow);
            // Advances one hour: 1000 * 60 * 60 = 3,600,000 ms.
            currentTimestamp += 1000 * 60 * 60;
        }
        if (!this.isAdded() || this.getActivity() == null) {
            return;
        }
        // Ids are passed in request order, so they match the column indexes used for emptyRows.
        this.adapter.setData(extractMediaIds(this.channels), items);
        final LayoutInflater inflater = LayoutInflater.from(getActivity());
        final ArrayList<View> newViews = new ArrayList<>(items.size());
        for (int i = 0; i < items.size(); i++) {
            View columnView = inflater.inflate(R.layout.tv_guide_tablet_audition_item, null, false);
            AuditionViewHolder holder = new AuditionViewHolder(columnView);
            newViews.add(this.adapter.fillColumns(inflater, holder, i, emptyRows));
            if (!this.isAdded() || this.getActivity() == null) {
                return;
            }
        }
        // Attaching is posted to the main looper because this method runs inside the loader
        // callback.
        this.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!isAdded() || getActivity() == null) {
                    return;
                }
                if (channelsLayout.getChildCount() > 0) {
                    // The first child of channelsLayout is kept. Every later child, meaning the
                    // previous rows, is removed before the new rows are added.
                    channelsLayout.removeViews(1, channelsLayout.getChildCount() - 1);
                }
                for (View view : newViews) {
                    channelsLayout.addView(view);
                    if (!isAdded() || getActivity() == null) {
                        return;
                    }
                }
                newViews.clear();
                setState(PageState.CONTENT);
            }
        });
    }

    /**
     * An exception while loading one logo is printed and the loop moves on, so the other slots
     * still load. Channels without a MediaDef or thumbnails keep an empty slot.
     */
    private void loadThumbnails() {
        for (int i = 0; i < channels.size(); i++) {
            if (getActivity() == null || !isAdded()) {
                return;
            }
            try {
                if (channels.get(i).getMediaDef() != null && channels.get(i).getMediaDef().getThumbnails() != null) {
                    int thumbnailWidth = ImageUtils.getThumbnailWidth();
                    ImageUtils.loadImage(getActivity(), logoViews[i], channels.get(i).getMediaDef().getThumbnails(), thumbnailWidth, true);
                }
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }
    }

    // --------------------------> Data retrieval

    private void loadChannels(boolean reload) {
        // Only a non-empty list whose first request is TV_CHANNEL is fetched directly. Both
        // callers pass reload as true, so thumbnails are always loaded on this path.
        if (channels != null
                && channels.size() > 0
                && channels.get(0).getType().equals(TvGuideRequest.RequestType.TV_CHANNEL)) {
            if (reload) {
                loadThumbnails();
            }
            fetchPrograms(true);
        } else {
            // Any other list waits for TvGuideNotifier, whose result comes back through
            // channelsListener.
            setState(PageState.SPINNER);
            TvGuideNotifier.getInstance().subscribe(channelsListener);
        }
    }

    /**
     * LOADING and SPINNER both show the progress wheel, but only SPINNER hides the logo header.
     * CONTENT shows the logos and stops the swipe indicator. EMPTY shows errorLayout, and tapping
     * it retries the fetch.
     */
    private void setState(PageState state) {
        switch (state) {
            case LOADING:
                progressBar.setVisibility(View.VISIBLE);
                swipeLayout.setVisibility(View.GONE);
                errorLayout.setVisibility(View.GONE);
                columnsBackground.setVisibility(View.GONE);
                break;
            case CONTENT:
                progressBar.setVisibility(View.GONE);
                swipeLayout.setVisibility(View.VISIBLE);
                errorLayout.setVisibility(View.GONE);
                swipeLayout.setRefreshing(false);
                logoContainer.setVisibility(View.VISIBLE);
                columnsBackground.setVisibility(View.VISIBLE);
                break;
            case EMPTY:
                progressBar.setVisibility(View.GONE);
                swipeLayout.setVisibility(View.GONE);
                errorLayout.setVisibility(View.VISIBLE);
                swipeLayout.setRefreshing(false);
                columnsBackground.setVisibility(View.GONE);
                break;
            case SPINNER:
                progressBar.setVisibility(View.VISIBLE);
                swipeLayout.setVisibility(View.GONE);
                errorLayout.setVisibility(View.GONE);
                logoContainer.setVisibility(View.GONE);
                columnsBackground.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    private void clearState() {
    }

    private void resetState() {
    }

    /**
     * With clear false (pull to refresh), the current rows stay visible while the swipe indicator
     * spins. The day listener is registered under the channel key before every load.
     */
    private void fetchPrograms(boolean clear) {
        if (clear) {
            this.setState(PageState.LOADING);
        }
        AuditionSelection.getInstance().addListener(buildChannelKey(), dayChangeListener);
        String[] mediaIds = extractMediaIds(this.channels);
        ProgramsCallback callback = new ProgramsCallback() {
            @Override
            public void onLoaded(HashMap<String, List<ChannelItem>> channels) {
                // Programs are filtered by rights first. A result with no programs left shows the
                // empty state instead of building rows.
                HashMap<String, List<ChannelItem>> filteredChannels = applyRights(channels);
                // findEarliestStart returns Long.MAX_VALUE only when every filtered list is empty.
                // That case gets the empty state instead of a range of rows that starts at the
                // sentinel.
                if (filteredChannels.size() > 0 && findEarliestStart(filteredChannels) != Long.MAX_VALUE) {
                    buildProgramRows(filteredChannels);
                } else {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            TvGuidePageFragment.this.setState(PageState.EMPTY);
                        }
                    });
                }
            }

            @Override
            public void onNetworkFailure() {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A failed load keeps the rows already shown when the adapter has items,
                        // and falls back to the empty state otherwise.
                        if (adapter.getItemCount() > 0) {
                            setState(PageState.CONTENT);
                        } else {
                            setState(PageState.EMPTY);
                        }
                    }
                });
            }

            @Override
            public void onEmpty() {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (adapter.getItemCount() > 0) {
                            setState(PageState.CONTENT);
                        } else {
                            setState(PageState.EMPTY);
                        }
                    }
                });
            }

            @Override
            public void onError(final RpcException e) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The error dialog is shown before the state is restored, using the same
                        // rule as the other failure callbacks.
                        AppUtils.showGenericErrorDialog(getActivity(), new FeedbackUtils.ErrorEmailListener(e));
                        if (adapter.getItemCount() > 0) {
                            setState(PageState.CONTENT);
                        } else {
                            setState(PageState.EMPTY);
                        }
                    }
                });
            }
        };

        AppContext.getInstance().getChannelLoader().loadChannels(mediaIds, this.dayIndex, callback);
    }

    /**
     * Each list is passed to the channel cache's filterAfter along with the current Warsaw server
     * time, and the returned list is stored under the same media id.
     */
    protected HashMap<String, List<ChannelItem>> applyRights(HashMap<String, List<ChannelItem>> channels) {
        HashMap<String, List<ChannelItem>> filteredChannels = new HashMap<>();
        for (Map.Entry<String, List<ChannelItem>> entry : channels.entrySet()) {
            List<ChannelItem> filteredProgramList =
                    AppContext.getInstance().getChannelCache().filterAfter(DateUtils.getServerTimeWarsaw().getTime(),
                            entry.getValue());
            filteredChannels.put(entry.getKey(), filteredProgramList);
        }
        return filteredChannels;
    }

    /**
     * The returned array keeps the order of the request list.
     */
    protected String[] extractMediaIds(List<TvGuideRequest> channels) {
        String[] ids = new String[channels.size()];
        for (int i = 0; i < channels.size(); i++) {
            ids[i] = channels.get(i).getMediaDef().getMediaId();
        }
        return ids;
    }

    /**
     * Reads only the first element of each list, so it assumes the lists are sorted by start time.
     * A map that is empty or has only empty lists returns Long.MAX_VALUE.
     */
    protected long findEarliestStart(HashMap<String, List<ChannelItem>> channels) {
        // find the earliest start time to start building program rows from
        long fromTimeStamp = Long.MAX_VALUE;

        for (List<ChannelItem> list : channels.values()) {
            if (list == null || list.size() <= 0) {
                continue;
            }
            long temp = list.get(0).getStartTimestamp();
            if (temp < fromTimeStamp) {
                fromTimeStamp = temp;
            }
        }
        return fromTimeStamp;
    }

    /**
     * Reads only the last element of each list. With no non-empty list it returns Long.MIN_VALUE,
     * and the earliest-start check in onLoaded keeps that case out of buildProgramRows.
     */
    protected long findLatestStart(HashMap<String, List<ChannelItem>> channels) {
        // find the latest start time to stop creating program rows
        long toTimeStamp = Long.MIN_VALUE;

        for (List<ChannelItem> list : channels.values()) {
            if (list == null || list.size() <= 0) {
                continue;
            }
            long temp = list.get(list.size() - 1).getStartTimestamp();
            if (temp > toTimeStamp) {
                toTimeStamp = temp;
            }
        }
        return toTimeStamp;
    }

    // --------------------------> Listeners

    protected TvGuideNotifier.ResultListener channelsListener = new TvGuideNotifier.ResultListener() {
        @Override
        public void onResult(List<TvGuideRequest> channels) {
            TvGuidePageFragment.this.channels = channels;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    setupListeners();
                    loadChannels(true);
                }
            });
        }
    };

    /**
     * A new day replaces dayIndex and reloads with the full loading state.
     */
    protected SelectionListener dayChangeListener = new SelectionListener() {
        @Override
        public void onChanged(int id) {
            TvGuidePageFragment.this.dayIndex = id;
            fetchPrograms(true);
        }
    };

    /**
     * Attached to the dialog's send-to-TV button in showChannelDialog, which also sets
     * selectedPosition before any click can arrive.
     */
    protected View.OnClickListener sendToTvClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            channels.get(selectedPosition).getMediaDef();
            hideChannelDialog();
        }
    };

    protected View.OnClickListener retryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            fetchPrograms(true);
        }
    };

    /**
     * Expects the clicked view's tag to be a GuideItem. A continuing item marks its channel live
     * before the media card opens. findMediaDef returns null when no request's media id matches
     * the group id.
     */
    protected View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            GuideItem item = (GuideItem) view.getTag();
            if (item.isContinues()) {
                item.getChannel().live = true;
            }
            TvGuideNavigator.openMediaCard(findMediaDef(item.getGroupId()), item.getChannel());
        }
    };

    /**
     * Passes false so the rows already shown stay on screen during the refresh.
     */
    protected SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            fetchPrograms(false);
        }
    };

    /**
     * Both effects follow the scroll delta. Alpha drops by dY/150 and the header moves up by dY/2,
     * clamped to [-78dp, 0]. For example, scrolling down 30px from the top takes alpha from 1 to
     * 0.8 and the translation to -15px. Scrolling back up reverses both.
     */
    protected NestedScrollView.OnScrollChangeListener scrollListener = new NestedScrollView.OnScrollChangeListener() {
        @Override
        public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
            // dismiss dialog if shown
            if (dialogShown) {
                hideChannelDialog();
            }
            // calculate and save scroll offset
            int dY = scrollY - oldScrollY;
            scrollOffset += dY;
            logoAlpha = logoContainer.getAlpha();
            int heightDp = 78;
            int maxTranslate = ScreenUtils.dpToPx(heightDp);
            logoAlpha -= dY / 150f;
            logoAlpha = AppUtils.clamp(logoAlpha, 0, 1);
            logoContainer.setAlpha(logoAlpha);

            float translation = logoContainer.getTranslationY();
            translation -= dY / 2f;
            translation = AppUtils.clamp(translation, -1 * maxTranslate, 0);
            logoContainer.setTranslationY(translation);
        }
    };

    /**
     * Compares the media id with groupId without regard to case, and returns the first match.
     */
    private MediaDef findMediaDef(String groupId) {
        for (TvGuideRequest request : channels) {
            if (request.getMediaDef().getMediaId().equalsIgnoreCase(groupId)) {
                return request.getMediaDef();
            }
        }
        return null;
    }

    // --------------------------> TvGuide Dialogs

    protected void showChannelDialog(int position) {
        if (channelDialogContainer.getChildCount() > 0) {
            channelDialogContainer.removeAllViews();
        }
        if (position > 0) {
            for (int i = 0; i < position; i++) {
                View placeholder = new View(getActivity());
                placeholder.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
                channelDialogContainer.addView(placeholder);
            }
        }
        RelativeLayout dialogContainer = new RelativeLayout(getActivity());
        dialogContainer.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        View dialog = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_tv_guide_channel, dialogContainer, true);
        View sendToTvButton = dialog.findViewById(R.id.dialog_tv_guide_channel_send_to_tv);
        sendToTvButton.setOnClickListener(sendToTvClickListener);
        channelDialogContainer.addView(dialogContainer);

        channelDialogContainer.setVisibility(View.VISIBLE);
        selectedPosition = position;
        dialogShown = true;
    }

    /**
     * Looks up the dialog layout by id inside rootView. It returns false when that view is absent.
     */
    protected boolean isDialogVisible() {
        View view = this.rootView.findViewById(R.id.fragment_tv_guide_page_channel_dialog);
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    /**
     * Resets the container, the selection and the flag together, so dialogShown and
     * selectedPosition stay consistent.
     */
    protected void hideChannelDialog() {
        channelDialogContainer.removeAllViews();
        channelDialogContainer.setVisibility(View.GONE);
        selectedPosition = -1;
        dialogShown = false;
    }

    /**
     * Tapping the open column closes its dialog. Tapping another column moves the dialog there.
     * The parent fragment is told the new position whenever a dialog opens, and the cast assumes
     * the parent is a TvGuideFragment.
     */
    protected void toggleChannelDialog(int position) {
        if (channelDialogContainer.getVisibility() == View.VISIBLE) {
            if (selectedPosition == position) {
                hideChannelDialog();
            } else {
                hideChannelDialog();
                showChannelDialog(position);
                TvGuideFragment tvGuideFragment = (TvGuideFragment) getParentFragment();
                if (tvGuideFragment != null) {
                    tvGuideFragment.setChannelPosition(position);
                }
            }
        } else {
            TvGuideFragment tvGuideFragment = (TvGuideFragment) getParentFragment();
            if (tvGuideFragment != null) {
                tvGuideFragment.setChannelPosition(position);
            }
            showChannelDialog(position);
        }

    }

    /**
     * Joins the media ids with a colon after each one, so channels a and b give "a:b:". Null
     * requests and requests without a MediaDef are skipped.
     */
    private String buildChannelKey() {
        StringBuilder sb = new StringBuilder();
        for (TvGuideRequest request : channels) {
            if (request == null || request.getMediaDef() == null) {
                continue;
            }
            sb.append(request.getMediaDef().getMediaId());
            sb.append(":");
        }
        return sb.toString();
    }

    protected enum PageState {
        LOADING,
        CONTENT,
        EMPTY,
        SPINNER
    }
}
