/*
 * Shows a list of subscribed channels, each with its current programme, start time, time offset
 * and progress bar. Loading has two stages: loadGuide requests a media list, whose onReady stores
 * mediaDefs and calls loadEpg to request channel items for those ids, and onEpgLoaded turns the
 * result into TvGuideItems. The adapter's trailing loading row doubles as an in-progress flag.
 * Reaching the end of the list appends it before a longer list is requested, and swipe refresh is
 * refused while it is present. Empty, null and error callbacks remove it, or show the error view
 * when nothing is listed.
 */
package pl.prinodex.cpgo.GUI.PlayerUI.overlay;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import pl.prinodex.cpgo.Common.AppContext;
import pl.prinodex.cpgo.Common.ChannelLoader;
import pl.prinodex.cpgo.Common.MediaListLoader;
import pl.prinodex.cpgo.Common.MediaListLoader2;
import pl.prinodex.cpgo.GUI.Components.ListViews.LinearLoadMoreListener;
import pl.prinodex.cpgo.GUI.Fragments.ChannelsFragments.list.TimeDiffUtils;
import pl.prinodex.cpgo.Media.ChannelItem;
import pl.prinodex.cpgo.Media.Filter;
import pl.prinodex.cpgo.Media.MediaDef;
import pl.prinodex.cpgo.R;
import pl.prinodex.cpgo.Utils.AppUtils;
import pl.prinodex.cpgo.Utils.Errors.RpcException;
import pl.prinodex.cpgo.Utils.helpers.DateUtils;
import pl.prinodex.cpgo.Utils.helpers.FeedbackUtils;

public class TvGuideFragment extends Fragment 
{
    // -------------------------------------------------------
    // region Private constants
    // -------------------------------------------------------

    private static final String TAG = "PlayerTvGuideFragment";
    private static final boolean DEBUG = false;
    private static final int PAGE_SIZE = 20;

    // -------------------------------------------------------
    // endregion
    // -------------------------------------------------------

    // -------------------------------------------------------
    // region Enums
    // -------------------------------------------------------

	private enum ViewState
    {
	    LOADING,
        TV_GUIDE,
        ERROR
    }

    // -------------------------------------------------------
    // endregion
    // -------------------------------------------------------
	 	 
    // -------------------------------------------------------
    // region Data
    // -------------------------------------------------------
    
    // Views
    private View rootView;
    private RecyclerView recyclerView;
    private View contentView;
    private View progressView;
    private TextView errorText;
    private SwipeRefreshLayout swipeRefresh;
    private TextView sendToTvButton;
    private View closeButton;

    // Data
    private TvGuideAdapter adapter;
    /**
     * Media list from the last successful list load, replaced whole on each onReady; it stays null
     * until then, and loadEpg uses that to run a list load first.
     */
    private List<MediaDef> mediaDefs;
    private int currentPage = 1;

    // Handler
    private Handler handler = new Handler(Looper.getMainLooper());

    // -------------------------------------------------------
    // endregion
    // -------------------------------------------------------
	
    // -------------------------------------------------------
    // region Setup
    // -------------------------------------------------------
    
    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
        // read bundle arguments
        readArguments();

        // inflate layout
        rootView = inflater.inflate(R.layout.fragment_player_tv_guide, container, false);

        // setup
        setup();
        
        // return inflated view
        return rootView;
    }
    
    /**
     * Order matters: views must be found before listeners and the adapter are attached, and
     * loadGuide runs last because its callbacks use the adapter and the state views.
     */
    private void setup() 
    {
        // find views
        findViews();

        // bind listeners
        bindListeners();

        // setup recycler view
        setupRecyclerView();

        // read data
        loadGuide(false, false);
    }

    private void readArguments()
    {
        Bundle bundle = getArguments();
    }

    private void findViews()
    {
        recyclerView = (RecyclerView) rootView.findViewById(R.id.Player_Tv_Guide_RecyclerView);
        contentView = rootView.findViewById(R.id.Player_Tv_Guide_Main_Content);
        progressView = rootView.findViewById(R.id.Player_Tv_Guide_ProgressBar);
        errorText = (TextView) rootView.findViewById(R.id.Player_Tv_Guide_Error_Text);
        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.Player_Tv_Guide_Swipe_container);
        sendToTvButton = (TextView) rootView.findViewById(R.id.Player_Tv_Guide_Send_To_Tv);
        closeButton = rootView.findViewById(R.id.Player_Tv_Guide_Close);

        // hide send to tv button
        sendToTvButton.setVisibility(View.GONE);
    }

    /**
     * The error text doubles as a retry button, reloading through loadEpg with the progress view
     * shown.
     */
    private void bindListeners()
    {
        errorText.setOnClickListener(retryClickListener);
        swipeRefresh.setOnRefreshListener(refreshListener);
        sendToTvButton.setOnClickListener(sendToTvClickListener);
        closeButton.setOnClickListener(closeClickListener);
    }

    /**
     * The adapter starts with an empty mutable list, so the scroll listener can append the loading
     * row to it; the same layout manager is also handed to the load-more listener.
     */
    private void setupRecyclerView()
    {
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager manager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(manager);

        adapter = new TvGuideAdapter(getActivity(), new ArrayList<TvGuideItem>());
        recyclerView.setAdapter(adapter);

        swipeRefresh.setColorSchemeResources(R.color.cpgo_btn_orange, R.color.cpgo_green);
        swipeRefresh.setProgressBackgroundColorSchemeResource(R.color.white);

        endlessScrollListener.setLayoutManager(manager);
        recyclerView.setOnScrollListener(endlessScrollListener);
    }

    // -------------------------------------------------------
    // endregion
    // -------------------------------------------------------

    // -------------------------------------------------------
    // region UI state
    // -------------------------------------------------------

    private void showState(final ViewState state)
    {
        // Views are switched inside a runOnUiThread task, so this may be called from any thread;
        // nothing happens once the activity is gone or finishing. Only the TV_GUIDE state stops
        // the swipe-refresh animation, which is how a finished refresh ends.
        if (getActivity() != null && !getActivity().isFinishing())
        {
            getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    switch (state)
                    {
                        case LOADING:
                            // show progress
                            progressView.setVisibility(View.VISIBLE);
                            swipeRefresh.setVisibility(View.GONE);
                            errorText.setVisibility(View.GONE);
                            break;

                        case TV_GUIDE:
                            // show content
                            progressView.setVisibility(View.GONE);
                            swipeRefresh.setVisibility(View.VISIBLE);
                            errorText.setVisibility(View.GONE);

                            swipeRefresh.setRefreshing(false);
                            break;

                        case ERROR:
                            // show error
                            progressView.setVisibility(View.GONE);
                            swipeRefresh.setVisibility(View.GONE);
                            errorText.setVisibility(View.VISIBLE);
                            break;
                    }
                }
            });
        }
    }

    // -------------------------------------------------------
    // endregion
    // -------------------------------------------------------

    // -------------------------------------------------------
    // region Load guide
    // -------------------------------------------------------

    private void loadGuide(final boolean isEndlessScroll, final boolean isRefresh)
    {
        // load list of channels or content
        MediaListLoader.Listener mediaLoadListener = new MediaListLoader.Listener()
        {
            // mediaDefs is replaced by a copy of the returned list rather than extended, so later
            // steps always work on the loader's full result; the channel request then runs without
            // switching to the progress view.
            @Override
            public void onReady(List<MediaDef> mediaItems, List<Filter> filters, boolean fromLocalCache)
            {
                // store items
                mediaDefs = new ArrayList<MediaDef>(mediaItems);

                // load their epgs
                loadEpg(false);

            }

            // Posted to the main handler so adapter and view changes run on the UI thread; with no
            // rows yet the error view appears, otherwise the loading row is removed and the
            // existing list stays.
            @Override
            public void onEmpty()
            {
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (adapter.getItemCount() <= 0)
                        {
                            // display error
                            showState(ViewState.ERROR);
                        }
                        else
                        {
                            // remove loading-indicator
                            adapter.removeSpinner(true);

                            // display result
                            showState(ViewState.TV_GUIDE);
                        }
                    }
                });
            }

            // Handled exactly like onEmpty.
            @Override
            public void onNull()
            {
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (adapter.getItemCount() <= 0)
                        {
                            // display error
                            showState(ViewState.ERROR);
                        }
                        else
                        {
                            // remove loading-indicator
                            adapter.removeSpinner(true);

                            // display result
                            showState(ViewState.TV_GUIDE);
                        }
                    }
                });

            }

            // Shows the generic error dialog, passing the exception to its listener, then settles
            // the loading row the same way onEmpty does.
            @Override
            public void onError(final RpcException error)
            {
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // show dialog
                        AppUtils.showGenericErrorDialog(getActivity(), new FeedbackUtils.ErrorEmailListener(error));

                        if (adapter.getItemCount() <= 0)
                        {
                            // display error
                            showState(ViewState.ERROR);
                        }
                        else
                        {
                            // remove loading-indicator
                            adapter.removeSpinner(true);

                            // display result
                            showState(ViewState.TV_GUIDE);
                        }
                    }
                });

            }
        };


        // Picks how many items to request. A refresh asks for as many as the subscription list
        // holds now, e.g. 40 loaded means 40 again. A first load asks for one page. An
        // endless-scroll load asks for the current mediaDefs size plus one page, e.g. 20 loaded
        // with a page size of 20 requests 40. All three pass the same listener and a null filter.
        if (isRefresh)
        {
            int mediaListSize = AppContext.getInstance().getSubscriptions().getItems((List<Filter>) null).size();
            AppContext.getInstance().getSubscriptions().loadItems(mediaListSize, null, mediaLoadListener, true);
        }
        else if (!isEndlessScroll)
        {
            AppContext.getInstance().getSubscriptions().loadItems(MediaListLoader.PAGE_SIZE, null, mediaLoadListener, true);
        }
        else
        {
            // Requires mediaDefs to be set; the scroll listener reaches this only after
            // canLoadMore, which reads it as well.
            int appendSize = mediaDefs.size() + MediaListLoader.PAGE_SIZE;
            AppContext.getInstance().getSubscriptions().loadItems(appendSize, null, mediaLoadListener, true);
        }
    }

    // -------------------------------------------------------
    // endregion
    // -------------------------------------------------------

    // -------------------------------------------------------
    // region Loading epg
    // -------------------------------------------------------

    private void loadEpg(boolean showProgress)
    {
        // With showProgress the progress view appears first, as the retry button needs; the
        // channel request passes channelsCallback, whose handlers finish the load.
        if (showProgress) showState(ViewState.LOADING);

        // Until the media list has loaded at least once, it is loaded first.
        if (mediaDefs == null)
        {
            // The list load's onReady calls back into loadEpg, so the channel request still
            // follows.
            loadGuide(false, false);
            return;
        }

        List<MediaDef> defs = mediaDefs;

        // prepare input data
        String[] ids = new String[defs.size()];
        // One id per media entry, in list order; onEpgLoaded later looks up the results by these
        // ids.
        for (int i = 0; i < defs.size(); i++)
        {
            ids[i] = defs.get(i).getMediaId();
        }

        // Results arrive through channelsCallback, whose onLoaded hands the map to onEpgLoaded.
        AppContext.getInstance().getChannelCache().loadChannelItems(ids, channelsCallback);

    }

    /**
     * More can be loaded while the subscriptions' limit is greater than the number of entries
     * held, e.g. a limit of 55 with 40 held gives true and with 55 held gives false; mediaDefs
     * must already be set.
     */
    private boolean canLoadMore()
    {
        int itemsCount = mediaDefs.size();
        int listSize = AppContext.getInstance().getSubscriptions().getLimit((List<Filter>) null);
        return listSize > itemsCount;
    }

    /**
     * Builds exactly one row per mediaDefs entry, in that order, whatever data contains. A channel
     * gets a progress row only when at least two channel items exist for its id. The first item
     * gives the programme and its start, and the second item's start serves as the stop. The
     * minutesBetween results from start to now and from now to stop become the bar weights. Fewer
     * than two items give a row with only a title and logo.
     */
    public void onEpgLoaded(HashMap<String, List<ChannelItem>> data)
    {
        Date now = DateUtils.getServerTimeWarsaw();

        // transform to model part
        List<TvGuideItem> items = new ArrayList<TvGuideItem>(data.size());
        for (MediaDef mediaDef : mediaDefs)
        {
            // The map is queried several times for each id; a missing key and a list of one item
            // both fall to the else branch.
            if (data.get(mediaDef.getMediaId()) != null && data.get(mediaDef.getMediaId()).size() > 1)
            {
                ChannelItem item = data.get(mediaDef.getMediaId()).get(0);
                ChannelItem nextItem = data.get(mediaDef.getMediaId()).get(1);

                Date start = DateUtils.parseDate(item.startDate, "yyyy-MM-dd'T'HH:mm:ss'Z'");
                Date stop = DateUtils.parseDate(nextItem.startDate, "yyyy-MM-dd'T'HH:mm:ss'Z'");

                int elapsedTime = TimeDiffUtils.minutesBetween(start, now);
                int remainingTime = TimeDiffUtils.minutesBetween(now, stop);

                String startTime = DateUtils.formatHourMinute(start);

                // The row's duration text is the formatOffset result from the server's now to the
                // programme's stop.
                String timeOffset = TimeDiffUtils.formatOffset(now, stop);

                TvGuideItem tvGuideItem = new TvGuideItem(
                        mediaDef.title,
                        startTime,
                        item.image,
                        timeOffset,
                        mediaDef.getThumbnails(),
                        new ProgressSplit(elapsedTime, remainingTime),
                        mediaDef
                );

                // add item
                items.add(tvGuideItem);
            }
            else
            {
                TvGuideItem tvGuideItem = new TvGuideItem(
                        mediaDef.title,
                        mediaDef.getThumbnails(),
                        mediaDef
                );

                // add item
                items.add(tvGuideItem);
            }
        }

        // notify some data loaded or refreshed
        if (adapter.isSpinnerShown())
        {
            // A pending loading row means this was an endless-scroll load, so the new rows are
            // merged and the loading row dropped; otherwise the whole list is replaced.
            adapter.appendItems(items);
        }
        else
        {
            adapter.setItems(items);
        }

        // show content
        showState(ViewState.TV_GUIDE);
    }

    // -------------------------------------------------------
    // endregion
    // -------------------------------------------------------

    // -------------------------------------------------------
    // region Listeners
    // -------------------------------------------------------

    private View.OnClickListener retryClickListener = new View.OnClickListener()
    {
        // Goes through loadEpg, which reloads the media list first if none has loaded yet.
        @Override
        public void onClick(View v)
        {
            // reload content
            loadEpg(true);
        }
    };

    /**
     * The action is delegated to whatever listener was registered on TvGuideManager; with none,
     * the tap does nothing.
     */
    private View.OnClickListener sendToTvClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            TvGuideManager.getInstance().dispatchSendToTvClick(v);
        }
    };

    private SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener()
    {
        @Override
        public void onRefresh()
        {
            // While a page load is pending the pull is cancelled at once; otherwise the reload
            // ends in showState with TV_GUIDE, which stops the refresh animation.
            if (!adapter.isSpinnerShown())
            {
                loadGuide(false, true);
            }
            else
            {
                // don't allow to load new data in context of loading indicator
                swipeRefresh.setRefreshing(false);
            }
        }
    };

    /**
     * Closes through the manager with CLOSE_ALL, which also notifies its TvGuideListener.
     */
    private View.OnClickListener closeClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            TvGuideManager.getInstance().closeAll(getActivity());
        }
    };

    /**
     * onLoaded passes the map on to onEpgLoaded; the other three handlers settle the loading row
     * the way the list listener does, but directly rather than through the handler.
     */
    MediaListLoader2.ChannelItemsCallback channelsCallback = new MediaListLoader2.ChannelItemsCallback()
    {
        @Override
        public void onLoaded(final HashMap<String, List<ChannelItem>> data)
        {
            onEpgLoaded(data);
        }

        @Override
        public void onEmpty()
        {
            // notify loaded state
            // when adapter was empty -> show error
            // when adapter content exists -> remove loading indicator
            // display result

            if (adapter.getItemCount() <= 0)
            {
                // display error
                showState(ViewState.ERROR);
            }
            else
            {
                // remove loading-indicator
                adapter.removeSpinner(true);

                // display result
                showState(ViewState.TV_GUIDE);
            }
        }

        @Override
        public void onFailure()
        {
            // notify loaded state
            // when adapter was empty -> show error
            // when adapter content exists -> remove loading indicator
            // display result

            if (adapter.getItemCount() <= 0)
            {
                // display error
                showState(ViewState.ERROR);
            }
            else
            {
                // remove loading-indicator
                adapter.removeSpinner(true);

                // display result
                showState(ViewState.TV_GUIDE);
            }
        }

        // Also shows the generic error dialog before settling the loading row.
        @Override
        public void onError(final RpcException error)
        {
            // show dialog and update error state
            AppUtils.showGenericErrorDialog(getActivity(), new FeedbackUtils.ErrorEmailListener(error));

            if (adapter.getItemCount() <= 0)
            {
                // display error
                showState(ViewState.ERROR);
            }
            else
            {
                // remove loading-indicator
                adapter.removeSpinner(true);

                // display result
                showState(ViewState.TV_GUIDE);
            }
        }
    };

    private LinearLoadMoreListener endlessScrollListener = new LinearLoadMoreListener()
    {
        @Override
        public void onLoadMore()
        {
            // The loading row is appended before the request starts, so a second end-of-list event
            // or a swipe refresh is refused until a callback removes it or onEpgLoaded merges the
            // new rows; the list scrolls to it so it is visible.
            if (!adapter.isSpinnerShown() && canLoadMore())
            {
                // add spinner to list
                adapter.getItems().add(SpinnerViewHolder.SPINNER_ITEM);
                recyclerView.scrollToPosition(adapter.getItems().size() - 1);
                adapter.notifyDataSetChanged();

                // start load more
                loadGuide(true, false);
            }
        };
    };

    // -------------------------------------------------------
    // endregion
    // -------------------------------------------------------
    
}
