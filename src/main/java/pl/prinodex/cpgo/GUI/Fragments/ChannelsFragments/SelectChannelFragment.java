/*
 * Shows channels in a selectable grid, either from a list passed to setChannels or from the user's
 * subscriptions, which are paged in as the user scrolls. setupGrid reads channels, scrollPosition,
 * showHeader and itemClickListener in onCreateView, so the setters must be called before the view
 * is created. In subscription mode, the item at the adapter's last position spans three columns
 * and a footer shows while more channels may load. onLoadMore asks the subscription loader for a
 * larger limit and appends only the new tail. Every loader callback posts its adapter change to
 * the main looper.
 */
package pl.prinodex.cpgo.GUI.Fragments.ChannelsFragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import pl.prinodex.cpgo.Common.AppContext;
import pl.prinodex.cpgo.Common.MediaListLoader;
import pl.prinodex.cpgo.GUI.CustomViews.LoadingWheel;
import pl.prinodex.cpgo.GUI.Components.ListViews.PagingScrollListener;
import pl.prinodex.cpgo.GUI.Fragments.ChannelsFragments.adapters.ChannelGridAdapter;
import pl.prinodex.cpgo.Media.Filter;
import pl.prinodex.cpgo.Media.MediaDef;
import pl.prinodex.cpgo.R;
import pl.prinodex.cpgo.Utils.Errors.RpcException;
import pl.prinodex.cpgo.Utils.helpers.ScreenUtils;

public class SelectChannelFragment extends Fragment {

    private final String logTag = getClass().getSimpleName();

    private RecyclerView recyclerView;
    private LoadingWheel loadingWheel;
    private ChannelGridAdapter adapter;
    private ProgramSelectListener itemClickListener;
    private View closeButton;
    private List<MediaDef> channels;
    /**
     * Handed to the adapter as setHighlightEnabled; it must be set before onCreateView to take
     * effect.
     */
    private boolean showHeader = true;
    /**
     * Used only with a given channel list, and only when it is a valid index into that list.
     */
    private int scrollPosition = 0;

    public void setChannels(List<MediaDef> models) {
        channels = models;
    }

    public void setScrollPosition(int position) {
        scrollPosition = position;
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_select_channel, container, false);

        bindViews(rootView);
        setupGrid();

        return rootView;
    }

    private void bindViews(View view) {
        recyclerView = (RecyclerView)view.findViewById(R.id.select_channel_grid);
        loadingWheel = (LoadingWheel)view.findViewById(R.id.select_channel_loading_wheel);
        closeButton = view.findViewById(R.id.channel_card_close);
    }

    private void setupGrid() {
        loadingWheel.setVisibility(View.GONE);

        // Column count comes from ScreenUtils.getGridColumnCount().
        final GridLayoutManager mLayoutManager = new GridLayoutManager(getActivity(), ScreenUtils.getGridColumnCount());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.setNestedScrollingEnabled(false);

        //use the given channels if set
        if (channels != null) {
            // A given list is shown as it is: the footer is hidden and no span lookup is set,
            // because onLoadMore does not page in this mode.
            adapter = new ChannelGridAdapter(new ArrayList<MediaDef>(channels), ChannelGridAdapter.DisplayMode.SELECT, getActivity());
            adapter.setFooterVisible(false);
        }
        else {
            // Only subscription mode gets the wide last item, matching the footer used for paging.
            setSpanSizeLookup(mLayoutManager);

            List<MediaDef> channels = AppContext.getInstance().getSubscriptions().getAllItems();
            adapter = new ChannelGridAdapter(new ArrayList<MediaDef>(channels), ChannelGridAdapter.DisplayMode.SELECT, getActivity());
        }

        recyclerView.setAdapter(adapter);

        pagingListener.configure(mLayoutManager, PagingScrollListener.ScrollMode.GRID);
        recyclerView.setOnScrollListener(pagingListener);
        adapter.setSelectListener(itemClickListener);
        closeButton.setOnClickListener(closeClickListener);
        adapter.setHighlightEnabled(showHeader);

        // Range example: with 10 channels, positions 0 to 9 scroll and 10 does not. The scroll is
        // requested now and again from the view's message queue, after the work already queued
        // there.
        if (channels != null && scrollPosition >=0 && scrollPosition <= (channels.size() -1)) {
            recyclerView.smoothScrollToPosition(scrollPosition);
            recyclerView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    recyclerView.smoothScrollToPosition(scrollPosition);
                }
            }, 0);
        }

        // Shows the footer from the start when the subscriptions hold more channels than the grid
        // has.
        if (!hasAllChannels() && channels == null) {
            adapter.setFooterVisible(true);
        }
    }

    /**
     * The item at adapter.getLastPosition() takes 3 spans and all others take 1; the position is
     * read on every call, so growth of the adapter is reflected. Example: with last position 20,
     * item 20 spans 3.
     */
    private void setSpanSizeLookup(GridLayoutManager manager) {

        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {

                int spanSize;
                if (position == adapter.getLastPosition()) {
                    spanSize = 3;
                }
                else {
                    spanSize = 1;
                }
                return spanSize;
            }
        });
    }

    private PagingScrollListener pagingListener = new PagingScrollListener() {

        @Override
        public void onLoadMore() {
            //check if limit not reached
            final int start = adapter.getLastPosition();
            // Example: start 20 and PAGE_SIZE 20 request a limit of 40. If 40 models return,
            // subList(20, 40) adds 20 items, and notifyItemRangeInserted(21, 20) is sent.
            final int newLimit = adapter.getLastPosition() + MediaListLoader.PAGE_SIZE;

            if (!hasAllChannels() && channels == null) {

                //display footer view
                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        adapter.setFooterVisible(true);
                    }
                });

                MediaListLoader listLoader = AppContext.getInstance().getSubscriptions();

                listLoader.loadItems(newLimit, null, new MediaListLoader.Listener() {
                    @Override
                    public void onReady(final List<MediaDef> models, final List<Filter> filters, final boolean disableRecordFilter) {
                        Handler mainHandler = new Handler(Looper.getMainLooper());
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                List<MediaDef> newChannels = new ArrayList<MediaDef>();
                                // subList throws when start is past the end, so a result shorter
                                // than start adds nothing.
                                if (start <= models.size()) {
                                    newChannels = models.subList(start, models.size());
                                }
                                //add new items to adapter
                                adapter.addItems(newChannels);

                                //add items to grid
                                adapter.notifyItemRangeInserted(start + 1, newChannels.size());

                                //refresh span sizes
                                setSpanSizeLookup((GridLayoutManager) recyclerView.getLayoutManager());
                            }
                        });
                    }

                    // Empty, null and error results all hide the footer, and nothing is added to
                    // the grid.
                    @Override
                    public void onEmpty() {
                        Handler mainHandler = new Handler(Looper.getMainLooper());
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                //hide footer view
                                adapter.setFooterVisible(false);
                            }
                        });
                    }

                    @Override
                    public void onNull() {
                        Handler mainHandler = new Handler(Looper.getMainLooper());
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                //hide footer view
                                adapter.setFooterVisible(false);
                            }
                        });
                    }

                    @Override
                    public void onError(final RpcException e) {
                        Handler mainHandler = new Handler(Looper.getMainLooper());
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                //hide footer view
                                adapter.setFooterVisible(false);
                            }
                        });

                    }
                }, true);
            }
            else {
                // All subscriptions are shown, or the grid is in given-list mode, so there is
                // nothing more to load and the footer is hidden.
                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        adapter.setFooterVisible(false);
                    }
                });
            }
        }
    };

    /**
     * True only when the adapter's last position equals the loader's default limit. For example, a
     * limit of 60 and last position 60 give true, while any other position, higher or lower, gives
     * false.
     */
    private boolean hasAllChannels() {
        return AppContext.getInstance().getSubscriptions().getDefaultLimit() == adapter.getLastPosition();
    }

    /**
     * Must be called before onCreateView, because setupGrid passes the listener to the adapter
     * only once.
     */
    public void setItemClickListener(ProgramSelectListener listener){
        itemClickListener = listener;
    }

    private View.OnClickListener closeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (getActivity() != null) {
                getActivity().onBackPressed();
            }
        }
    };

    public void setShowHeader(boolean value) {
        showHeader = value;
    }
}
