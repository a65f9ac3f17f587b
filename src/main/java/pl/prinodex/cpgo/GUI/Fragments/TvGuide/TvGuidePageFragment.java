/*
 * Shows one channel's programme list as a page of the TV guide, with a fading channel-logo header,
 * pull-to-refresh and tap-to-retry. A TV_CHANNEL request fetches programmes through the channel
 * loader for the index held by AuditionSelection. The result is filtered against current server
 * time and put into the adapter on the main thread. A SPINNER request instead shows the progress
 * wheel and subscribes to TvGuideNotifier, whose first result replaces the request and reloads the
 * page. showState switches between the loading, content, spinner and empty views, and loader
 * failures keep any rows the adapter already holds.
 */
package pl.prinodex.cpgo.GUI.Fragments.TvGuide;

import android.content.Intent;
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import pl.prinodex.cpgo.Common.AppContext;
import pl.prinodex.cpgo.Common.ChannelLoader.ProgramsCallback;
import pl.prinodex.cpgo.GUI.Activities.MainActivity;
import pl.prinodex.cpgo.GUI.Activities.MediaCardActivity;
import pl.prinodex.cpgo.GUI.CustomViews.LoadingWheel;
import pl.prinodex.cpgo.GUI.Fragments.TvGuide.TvGuideNotifier.ResultListener;
import pl.prinodex.cpgo.GUI.Fragments.TvGuide.TvGuideRequest.RequestType;
import pl.prinodex.cpgo.GUI.Fragments.guide.selection.AuditionSelection;
import pl.prinodex.cpgo.GUI.Fragments.guide.selection.SelectionListener;
import pl.prinodex.cpgo.Media.ChannelItem;
import pl.prinodex.cpgo.Media.MediaDef;
import pl.prinodex.cpgo.R;
import pl.prinodex.cpgo.Utils.Errors.RpcException;
import pl.prinodex.cpgo.Utils.AppUtils;
import pl.prinodex.cpgo.Utils.helpers.DateUtils;
import pl.prinodex.cpgo.Utils.helpers.FeedbackUtils;
import pl.prinodex.cpgo.Utils.helpers.ImageUtils;
import pl.prinodex.cpgo.Utils.helpers.ScreenUtils;

public class TvGuidePageFragment extends Fragment
{
    protected static final String TAG = "TvGuidePageFragment";
    protected static final boolean DEBUG = false;

    protected RecyclerView recyclerView;
    protected View logoContainer;
    protected SimpleDraweeView logoImageView;
    protected SwipeRefreshLayout swipeLayout;
    protected LoadingWheel progressBar;
    protected View errorLayout;
    protected View errorLayoutContainer;
    protected View rootView;

    protected TvGuideRequest request;
    protected GuideAdapter adapter;
    protected View.OnClickListener logoClickListener;
    /**
     * Main-thread handler; loader and notifier callbacks post through it so that view changes run
     * on the UI thread.
     */
    protected Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Index read from AuditionSelection and passed to loadChannels; index 0 also marks the first
     * row as continuing.
     */
    protected int selectedIndex = 0;
    protected boolean loaded = false;

    /**
     * Receives the notifier's answer for a SPINNER page and expects a non-empty list. Its first
     * element becomes this page's request, and loadContent then runs on the main thread, so a
     * TV_CHANNEL request loads its logo and guide.
     */
    protected ResultListener listLoadedListener = new ResultListener()
    {
        @Override
        public void onResult(final List<TvGuideRequest> list) {
            request = list.get(0);

            handler.post(new Runnable()
            {
                @Override
                public void run() {
                    loadContent();
                }
            });
        }
    };

    /**
     * Called by AuditionSelection when the selected index changes for this channel; it stores the
     * index and refetches with the full loading view.
     */
    protected SelectionListener indexListener = new SelectionListener()
    {
        @Override
        public void onChanged(int index) {
            selectedIndex = index;
            fetchTvGuide(true);
        }
    };


    protected OnClickListener retryClickListener = new OnClickListener()
    {
        @Override
        public void onClick(View view) {
            fetchTvGuide(true);
        }
    };

    /**
     * Rows carry their GuideItem as the view tag. An item marked as continuing (the first row when
     * the index is 0) gets its channel item flagged live before the media card opens.
     */
    protected OnClickListener itemClickListener = new OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            if (v != null && v.getTag() != null && v.getTag() instanceof GuideItem)
            {
                GuideItem item = (GuideItem) v.getTag();
                if (item.isContinues())
                {
                    item.getChannel().live = true;
                }
                openMediaCard(request.getMediaDef(), item.getChannel());
            }
        }
    };

    /**
     * Pull-to-refresh refetches without switching to LOADING, so the list stays visible while the
     * swipe indicator spins; a later CONTENT or EMPTY state stops the indicator.
     */
    protected SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener()
    {
        @Override
        public void onRefresh() {
            fetchTvGuide(false);
        }
    };

    /**
     * Running sum of vertical scroll deltas, compared against the logo height in
     * animateLogoHeader.
     */
    public int scrollOffset = 0;
    public float logoAlpha = 1;
    public int scrollState = RecyclerView.SCROLL_STATE_IDLE;
    protected RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener()
    {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState)
        {
            super.onScrollStateChanged(recyclerView, newState);
            scrollState = newState;

        }

        // Fades and slides the logo header with each scroll delta. Alpha drops by dy/200 and is
        // clamped to [0,1]; translation moves by half of dy and is clamped to [-78dp, 0]. Example:
        // scrolling down 100px from rest gives alpha 0.5 and translation -50px, and scrolling back
        // up reverses both.
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            scrollOffset += dy;
            // Starts from the view's current alpha rather than the field, so a value set by a
            // running animation is taken into account.
            logoAlpha = logoContainer.getAlpha();

            int tOffset = ScreenUtils.dpToPx(78);
            logoAlpha -= ((float) dy) / 200f;
            logoAlpha = AppUtils.clamp(logoAlpha, 0f, 1f);
            logoContainer.setAlpha(logoAlpha);
            float translation = AppUtils.clamp(logoContainer.getTranslationY() - (float) dy/2f, -1f * (float) tOffset, 0f);
            logoContainer.setTranslationY(translation);
        }
    };


    /**
     * Sets the request and the logo listener directly on the new instance instead of through an
     * arguments bundle.
     */
    public static Fragment newInstance(TvGuideRequest request, OnClickListener logoClickListener ) {
        TvGuidePageFragment fragment = new TvGuidePageFragment();
        fragment.setRequest(request);
        fragment.setLogoClickListener(logoClickListener);
        return fragment;
    }

    public void setRequest(TvGuideRequest request) {
        this.request = request;
    }

    public void setLogoClickListener(OnClickListener logoClickListener) {
        this.logoClickListener = logoClickListener;
    }

    @Override
    public @Nullable View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tv_guide_one_channel_item, container, false);
        // setupViews also starts loading, so requests begin as soon as the view is created.
        setupViews(view);
        return view;
    }

    @Override
    public void onDestroy() {
        // Only TV_CHANNEL pages register an index listener in fetchTvGuide, so only they remove
        // it, keyed by media id.
        if (request != null && request.getType().equals(RequestType.TV_CHANNEL)) {
            AuditionSelection.getInstance().removeListener(request.getMediaDef().getMediaId());
        }
        super.onDestroy();
    }

    // Private methods:

    private void setupViews(View view) {
        // The order matters: views must be bound before listeners and the adapter are attached,
        // and the adapter must exist before loadContent can fill it.
        bindViews(view);
        setListeners();
        setupRecycler();
        loadContent();
    }

    private void bindViews(View view) {
        recyclerView = (RecyclerView) view.findViewById(R.id.fragment_tv_guide_page_recycleview);
        logoImageView = (SimpleDraweeView) view.findViewById(R.id.fragment_tv_guide_page_logo_imageview);
        swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.fragment_tv_guide_page_swipe_layout);
        progressBar = (LoadingWheel) view.findViewById(R.id.fragment_tv_guide_page_progress_bar);
        errorLayout = view.findViewById(R.id.fragment_tv_guide_page_error_layout);
        errorLayoutContainer = view.findViewById(R.id.fragment_tv_guide_page_error_layout_container);
        logoContainer = view.findViewById(R.id.fragment_tv_guide_page_logo_container);
        rootView = view;
    }

    private void setListeners() {
        errorLayout.setOnClickListener(retryClickListener);
        swipeLayout.setOnRefreshListener(refreshListener);
        logoImageView.setOnClickListener(logoClickListener);

        // Tags the logo with the MediaDef so that the shared click listener can read it through
        // getTag.
        if (request != null && request.getMediaDef() != null) {
            logoImageView.setTag(request.getMediaDef());
        }
    }

    private void setupRecycler() {
        // Picks up the current selected index before the first fetch.
        selectedIndex = AuditionSelection.getInstance().getIndex();
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new GuideAdapter(getActivity(), new ArrayList<GuideItem>(), itemClickListener);
        recyclerView.setAdapter(adapter);
        swipeLayout.setColorSchemeResources(R.color.cpgo_btn_orange, R.color.cpgo_green);
        swipeLayout.setProgressBackgroundColorSchemeResource(R.color.white);
        // The refresh indicator starts at 45dp and is pulled down to 100dp.
        swipeLayout.setProgressViewOffset(false, ScreenUtils.dpToPx(45), ScreenUtils.dpToPx(100));
        recyclerView.setOnScrollListener(scrollListener);
    }




    private void animateLogoHeader() {
        // Visible height of the header, which is its height plus its negative translation.
        // Example: a 200px header translated by -120px has 80px showing.
        final int ammountOfHiddenPix = Math.round(logoContainer.getHeight() + logoContainer.getTranslationY());

        // Does nothing when the header is already fully hidden.
        if (ammountOfHiddenPix > 0)
        {
            // Shows the header when more than 38% of it is visible or the list has scrolled less
            // than one header height; otherwise it finishes hiding it. Example: with 80 of 200px
            // visible (40%, above 76px) it snaps back open.
            if (ammountOfHiddenPix > logoContainer.getHeight() * 0.38f
                    || scrollOffset < logoContainer.getHeight())
            {
                // animacja pokazania
                logoContainer.animate()
                        .translationY(0)
                        .alpha(1);

            }
            else
            {
                // animacja schowania
                logoContainer.animate()
                        .translationY(-1f * logoContainer.getHeight())
                        .alpha(0);
            }
        }
    }

    private void showItems(final List<ChannelItem> list) {
        // Converts each ChannelItem using this page's media id. When selectedIndex is 0, only the
        // first item is marked as continuing, and the item click listener turns that mark into a
        // live flag.
        ArrayList<GuideItem> items = new ArrayList<GuideItem>(list.size());

        for (int i = 0 ; i < list.size() ; i++) {
            GuideItem item = GuideItem.fromChannelItem(list.get(i), request.getMediaDef().getMediaId());
            if (i == 0 && selectedIndex == 0) {
                item.setContinues(true);
            }
            items.add(item);
        }

        adapter.setItems(items);
        showState(ViewState.CONTENT);
    }

    private void loadLogo() {
        // Loads the logo only when thumbnails exist, at the common thumbnail width.
        if (request.getMediaDef() != null && request.getMediaDef().getThumbnails() != null) {
            int width = ImageUtils.getThumbnailWidth();
            ImageUtils.loadImage(getActivity(), logoImageView, request.getMediaDef().getThumbnails(), width, true);
        }
    }

    private void loadContent() {
        // A null request leaves the view untouched; any exception while dispatching is printed and
        // swallowed so that view setup still completes.
        if (request != null) {
            try {
                switch (request.getType()) {
                    case SPINNER:
                        showState(ViewState.SPINNER);
                        // subscribe fires the notifier's ready listener at once; the answer
                        // arrives later in listLoadedListener.
                        TvGuideNotifier.getInstance().subscribe(listLoadedListener);
                        break;
                    case TV_CHANNEL:
                        logoImageView.setTag(request.getMediaDef());
                        loadLogo();
                        fetchTvGuide(true);
                        break;
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    private void showState(ViewState state) {
        // LOADING and SPINNER differ only in that SPINNER also hides the logo. LOADING and EMPTY
        // leave the logo as it is, and only CONTENT and EMPTY stop the refresh indicator.
        switch (state) {
            case CONTENT:
                progressBar.setVisibility(View.GONE);
                swipeLayout.setVisibility(View.VISIBLE);
                errorLayout.setVisibility(View.GONE);
                errorLayoutContainer.setVisibility(View.GONE);
                swipeLayout.setRefreshing(false);
                logoContainer.setVisibility(View.VISIBLE);

                break;
            case LOADING:
                progressBar.setVisibility(View.VISIBLE);
                swipeLayout.setVisibility(View.GONE);
                errorLayout.setVisibility(View.GONE);
                errorLayoutContainer.setVisibility(View.GONE);
                break;
            case SPINNER:
                progressBar.setVisibility(View.VISIBLE);
                swipeLayout.setVisibility(View.GONE);
                errorLayout.setVisibility(View.GONE);
                errorLayoutContainer.setVisibility(View.GONE);
                logoContainer.setVisibility(View.GONE);
                break;

            case EMPTY:
                progressBar.setVisibility(View.GONE);
                swipeLayout.setVisibility(View.GONE);
                errorLayout.setVisibility(View.VISIBLE);
                errorLayoutContainer.setVisibility(View.VISIBLE);
                swipeLayout.setRefreshing(false);
                break;

        }
    }

    private void fetchTvGuide(boolean s) {
        // The flag chooses whether the full-screen LOADING state is shown; pull-to-refresh passes
        // false.
        if (s) {
            showState(ViewState.LOADING);
        }
        // Registers the index listener for this channel on every fetch, keyed by media id;
        // onDestroy removes it.
        AuditionSelection.getInstance().addListener(request.getMediaDef().getMediaId(), indexListener);
        final ProgramsCallback callback= new ProgramsCallback() {
            @Override
            public void onLoaded (HashMap<String, List<ChannelItem>> map){
                // Picks this channel's list out of the map by media id and filters it by time
                // before switching to the main thread.
                final List<ChannelItem> items = filterByTime(map.get(request.getMediaDef().getMediaId()));
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A non-empty list replaces the adapter contents; an empty one shows the
                        // error view even if rows were shown before.
                        if (items.size() > 0) {
                            showItems(items);
                        } else {
                            showState(ViewState.EMPTY);
                        }
                    }
                });
            }

            @Override
            public void onNetworkFailure ()
            {
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // A failure keeps rows already in the adapter and shows CONTENT; only an
                        // empty adapter falls back to the error view.
                        if (adapter.getItemCount() <= 0)
                        {
                            showState(ViewState.EMPTY);
                        }
                        else
                        {
                            showState(ViewState.CONTENT);
                        }
                    }
                });
            }

            @Override
            public void onEmpty ()
            {
                if (adapter.getItemCount() <= 0)
                {
                    showState(ViewState.EMPTY);
                }
                else
                {
                    showState(ViewState.CONTENT);
                }
            }

            @Override
            public void onError (final RpcException e)
            {
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // The error dialog carries the RpcException for feedback, and then the
                        // same fallback as for a network failure applies.
                        AppUtils.showGenericErrorDialog(getActivity(), new FeedbackUtils.ErrorEmailListener(e));

                        if (adapter.getItemCount() <= 0)
                        {
                            showState(ViewState.EMPTY);
                        }
                        else
                        {
                            showState(ViewState.CONTENT);
                        }
                    }
                });
            }
        };

        // Loads programmes for this channel and the selected index; results come back through the
        // callback above.
        AppContext.getInstance().getChannelLoader().loadChannels(request.getMediaDef().getMediaId(), selectedIndex, callback);


    }

    // Protected methods ------------------------

    protected List<ChannelItem> filterByTime(List<ChannelItem> list) {
        // Passes the current Warsaw server time to the channel cache as the cutoff for
        // filterAfter.
        return AppContext.getInstance().getChannelCache().filterAfter(DateUtils.getServerTimeWarsaw().getTime(), list);
    }

    protected enum ViewState {
        LOADING,
        CONTENT,
        EMPTY,
        SPINNER,
    }

    /**
     * Starts MediaCardActivity through the MainActivity instance rather than this fragment's
     * context. It passes media type 2, the media id and the chosen ChannelItem as extras.
     */
    public static void openMediaCard( MediaDef md, ChannelItem ci )
    {
        Intent intent = new Intent();
        intent.putExtra("Media_type", 2);
        intent.putExtra("keyMediaId", md.getMediaId());
        intent.putExtra("keyChannelItem", ci);

        intent.setClass(  MainActivity.getInstance(), MediaCardActivity.class );
        MainActivity.getInstance().startActivity(intent);
    }

}
