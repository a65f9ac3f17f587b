/*
 * Builds a media grid inside a given RelativeLayout and drives its loading. The grid is a
 * RecyclerView, drawn alongside a loading wheel and an inflated empty-state view, and optionally
 * wrapped in a SwipeRefreshLayout. The load methods (category, related, packet, id lists) each
 * cancel the running MediaGridElementsLoader and start a new one wired to the shared
 * contentCallback. They store their request in fields so the empty-view retry, the endless-scroll
 * pager and reloadContent can repeat or continue it. contentCallback replaces or appends adapter
 * items, sets footerCount, which drives the span lookup, and switches which view is visible.
 * setMediaGridAdapter must create the adapter before packet loads or grid/list switches, which use
 * it directly.
 */
package pl.prinodex.cpgo.GUI.Components.MediaGrid;

import android.content.Context;
import android.graphics.Rect;
import android.support.annotation.DrawableRes;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.transitionseverywhere.Explode;
import com.transitionseverywhere.Transition;
import com.transitionseverywhere.TransitionManager;

import java.util.ArrayList;
import java.util.List;

import pl.prinodex.cpgo.Common.AppLog;
import pl.prinodex.cpgo.GUI.Components.CustomizedScrollRecyclerView;
import pl.prinodex.cpgo.GUI.Components.SuperScrollView;
import pl.prinodex.cpgo.GUI.Components.Listeners.LifecycleCallbacks;
import pl.prinodex.cpgo.GUI.Components.Listeners.TabChangeListener;
import pl.prinodex.cpgo.GUI.CustomViews.LoadingWheel;
import pl.prinodex.cpgo.Media.Collection;
import pl.prinodex.cpgo.Media.Filter;
import pl.prinodex.cpgo.Media.Navigation;
import pl.prinodex.cpgo.R;
import pl.prinodex.cpgo.Utils.AppUtils;
import pl.prinodex.cpgo.Utils.Errors.RpcException;
import pl.prinodex.cpgo.Utils.helpers.ScreenUtils;

public class MediaGrid {

	private static final String TAG = "MediaGrid";

	public static final int TYPE_CATEGORY = 0;
	public static final int TYPE_PACKET = 1;
	public static final int TYPE_RELATED = 2;

	/**
	 * Values held in layoutMode. In grid mode each item takes one span; in list mode every
	 * position takes columnCount spans, so items fill the whole width.
	 */
	public static final int LOAD_MODE_GRID = 0;
	public static final int LOAD_MODE_LIST = 1;

	public static final int PAGE_LIMIT = 1000;

	/**
	 * Chosen in setStateListener(ViewState) to decide which view shows. OFFLINE shows the list
	 * like CONTENT but leaves the swipe-refresh spinner untouched.
	 */
	public enum ViewState {
		EMPTY,
		LOADING,
		CONTENT,
		OFFLINE
	}

	/**
	 * Passed on to the adapter on every successful first-page load.
	 */
	public enum SourceType {
		FAVORITES,
		DOWNLOADS,
		RECENT
	}

	/**
	 * Used when the grid is built with scrolling enabled. Links the grid to an outer ScrollView:
	 * downward scrolls go to the outer view first until it reaches its bottom, and scrolledOffset
	 * tracks how far the grid itself has moved.
	 */
	public class GridLayoutSuperManager extends GridLayoutManager {

		private ScrollView scrollView;
		/**
		 * Estimated pixels the grid has scrolled. It is kept non-negative in scrollVerticallyBy
		 * and re-estimated after scrollToPosition.
		 */
		private int scrolledOffset = 0;

		public GridLayoutSuperManager(Context context, int spanCount) {
			super(context, spanCount);
		}

		public GridLayoutSuperManager(Context context, int spanCount, int orientation, boolean reverseLayout) {
			super(context, spanCount, orientation, reverseLayout);
		}

		public GridLayoutSuperManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
			super(context, attrs, defStyleAttr, defStyleRes);
		}

		/**
		 * If the outer view is a SuperScrollView, the grid's RecyclerView is registered with it.
		 */
		public void setScrollView(ScrollView scrollView) {
			this.scrollView = scrollView;
			if (this.scrollView != null && this.scrollView instanceof SuperScrollView) {
				((SuperScrollView)this.scrollView).setRecyclerView(MediaGrid.this.getRecyclerView());
			}
		}

		/**
		 * A jump does not pass through scrollVerticallyBy pixel by pixel, so scrolledOffset is
		 * recomputed from the first scroll callback after the jump.
		 */
		@Override
		public void scrollToPosition(int position) {
			super.scrollToPosition(position);

			MediaGrid.this.getRecyclerView().addOnScrollListener(new RecyclerView.OnScrollListener() {
				@Override
				public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
					// Removes itself so the recomputation runs only once per jump.
					MediaGrid.this.getRecyclerView().removeOnScrollListener(this);
					super.onScrolled(recyclerView, dx, dy);

					int fVisItem = findFirstCompletelyVisibleItemPosition();
					// Row 0, or no fully visible item (-1), leaves the previous offset as it was.
					if (fVisItem > 0) {
						View v = MediaGrid.this.recyclerView.getChildAt(0);
						// Row pitch is estimated as the first child's height plus twice its top.
						// Example: a child at y 10 with height 200 gives 220. If item 7 is first
						// fully visible in 3 columns, that is row 2, so the offset is 440.
						int viewTop = (int) (v.getY() * 2 + v.getHeight());
						int rowId = fVisItem / columnCount;
						scrolledOffset = rowId * viewTop;
					}
				}
			});
		}

		@Override
		public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {

			if (scrollView != null) {

				// Room left for the outer view to scroll down: content height minus viewport
				// height minus current scrollY. Example: 3000 - 1000 - 1800 = 200.
				int maxScroll = scrollView.getChildAt(0).getHeight() - scrollView.getHeight() - scrollView.getScrollY();

				// For a downward drag with room left, the outer view moves by the whole dy. If dy
				// fits, the grid consumes nothing and returns 0.
				if (maxScroll > 0 && dy > 0) {

					scrollView.smoothScrollBy(0, dy);
					if (scrollView instanceof SuperScrollView)
						((SuperScrollView)scrollView).setScrolledByChild(true);
					int scrollRest = maxScroll - dy;
					if (scrollRest >= 0)
						return 0;
					else
						dy = dy + scrollRest;
				}

				scrolledOffset += dy;
				if (scrolledOffset < 0)
					scrolledOffset = 0;

				// After the clamp this holds when an upward dy exceeds the tracked offset.
				// Example: offset 50, dy -80 gives -30, clamped to 0, and 0 - 80 < 0, so the outer
				// view also scrolls up by 80 while the grid scrolls too.
				if (scrollView != null && scrolledOffset + dy < 0) {
					scrollView.smoothScrollBy(0, dy);
					if (scrollView instanceof SuperScrollView)
						((SuperScrollView)scrollView).setScrolledByChild(true);
					return super.scrollVerticallyBy(dy, recycler, state);
				}
			}

			return super.scrollVerticallyBy(dy, recycler, state);
		}
	}

	/**
	 * Told onComplete after a first page is shown, and onError after any failure or empty result.
	 */
	private LoadCallback listener;
	/**
	 * Gets onResumeState when a further page is requested. It gets onPauseState when a page
	 * arrives, when nothing more is left, or on onStart. onShow and onHide follow scroll
	 * direction.
	 */
	private LifecycleCallbacks loadMoreListener;
	private RecyclerView recyclerView;
	private MediaGridAdapter adapter;
	private LoadingWheel loadingWheel;
	private View headerView;
	private LinearLayout emptyListView;
	private TextView emptyListText;
	private ImageView emptyListImage;
	/**
	 * Replaced on every refreshLayoutManager. Its span lookup is replaced on every
	 * updateFooterCount.
	 */
	private GridLayoutManager layoutManager;
	private Context context;

	/**
	 * Span count of the layout manager. Also the full-width span size, and the divisor for the row
	 * estimate in GridLayoutSuperManager.
	 */
	private int columnCount;
	private int layoutMode = LOAD_MODE_GRID;
	private int itemLayoutId;

	private SourceType sourceType;

	//Video on Demand category specific
	private List<String> vodIds;
	/**
	 * Set by both id-list loaders. It makes the default empty-view retry call loadVodListContent
	 * when neither packet nor related mode is set.
	 */
	private boolean isVodListMode;

	/**
	 * The next page offset is pageNumber * 60. reloadContent resets it to 1, and each loadMore
	 * overwrites it with the page reported by EndlessScrollListener.
	 */
	private int pageNumber = 1;
	private int categoryId;
	private String packetId;
	private int relatedId;
	private String relatedMediaId;
	/**
	 * Zero or below (default -1) means no cap. A positive value stops category requests at that
	 * many items and removes the footer once reached.
	 */
	private int maxItems = -1;
	private String query;

	//Informations downloaded along with category elements
	private int totalCount = 0;
	private List<Navigation.FilterList> filterLists;
	private List<Collection> collections;
	private ArrayList<Filter> filters;
	/**
	 * Current collection. It is replaced by the default collection from the first successful
	 * response.
	 */
	private Collection collection;

	/**
	 * When non-null, results are filtered through MediaGenresUtils.filterByGenres. A result left
	 * empty is handled as an error.
	 */
	private List<String> allowedIds;
	private boolean useCustomScroll = false;
	private boolean hasNoAccess;
	private boolean hasInitialized = false;
	private boolean hasFadeIn;
	private boolean hasRetry;
	private boolean refreshEnabled;
	/**
	 * Set only by loadRelatedContent. While true, showError keeps the list visible instead of
	 * showing the empty view.
	 */
	private boolean hasRequestedContent;
	private boolean hasLoadAll;
	/**
	 * This and isRelatedMode are only ever set to true here. Retry and load-more test packet, then
	 * related, before falling back to category.
	 */
	private boolean isPacketMode;
	private boolean isRelatedMode;
	/**
	 * Adapter position of the footer row, which spans all columns; 0 means no footer.
	 */
	private int footerCount;

	private View.OnClickListener emptyClickListener;
	private SwipeRefreshLayout.OnRefreshListener refreshListener = null;
	private SwipeRefreshLayout swipeRefreshLayout = null;

	private String noAccessMessage;

	/**
	 * Each load cancels this before replacing it with a new loader.
	 */
	private MediaGridElementsLoader loadTask;

	private View.OnClickListener itemClickListener = null;

    /**
     * Handed to every loader created after setForceRefreshFlag.
     */
    private boolean forceRefresh = false;

	public MediaGrid(Context context, RelativeLayout rootLayout, int columns, boolean isScrollEnabled) {
		setUp(context, rootLayout, columns, isScrollEnabled);
	}

	/**
	 * refreshListener must be stored before setUp, which decides from it whether to wrap the
	 * RecyclerView in a SwipeRefreshLayout.
	 */
	public MediaGrid(Context context, RelativeLayout rootLayout, int columns, boolean isScrollEnabled, SwipeRefreshLayout.OnRefreshListener refreshListener) {
		this.refreshListener = refreshListener;
		setUp(context, rootLayout, columns, isScrollEnabled);
	}

	/**
	 * headerView is stored before setUp so createLoadingWheel pins the wheel to the bottom centre
	 * instead of the middle.
	 */
	public MediaGrid(View headerView, Context context, RelativeLayout rootLayout, int columns, boolean isScrollEnabled) {
		this.headerView = headerView;
		setUp(context, rootLayout, columns, isScrollEnabled);
	}

	/**
	 * useCustomScroll must be set before createRecyclerView picks the view class. The views must
	 * exist before refreshLayoutManager, which returns early without a RecyclerView. Children
	 * added later draw above earlier ones in a RelativeLayout, so the grid draws over the wheel
	 * and empty view.
	 */
	public void setUp(Context context, RelativeLayout rootLayout, int columns, boolean isScrollEnabled) {
		this.context = context;
		this.columnCount = columns;
		this.useCustomScroll = isScrollEnabled;

		createRecyclerView(context);
		createLoadingWheel(context);
		createEmptyView(context);

		refreshLayoutManager();

		rootLayout.addView(emptyListView);
		rootLayout.addView(loadingWheel);

		if (refreshListener == null) {
			rootLayout.addView(recyclerView);
		} else {
			swipeRefreshLayout = new SwipeRefreshLayout(context);
			swipeRefreshLayout.addView(recyclerView);
			rootLayout.addView(swipeRefreshLayout);
			swipeRefreshLayout.setColorSchemeResources(R.color.cpgo_btn_orange,
					R.color.cpgo_green);
			swipeRefreshLayout.setProgressBackgroundColorSchemeResource(R.color.white);
			swipeRefreshLayout.setOnRefreshListener(refreshListener);
		}
	}

	/**
	 * Space in pixels above the first row, inside the scrolling list (e.g. under a bar drawn over
	 * the grid).
	 */
	public void setTopOffset(int topOffset) {
		if (recyclerView != null) {
			recyclerView.setPadding(recyclerView.getPaddingLeft(), topOffset, recyclerView.getPaddingRight(), recyclerView.getPaddingBottom());
			recyclerView.setClipToPadding(false);
		}
	}

	/**
	 * Replaces the default retry listener installed by createEmptyView.
	 */
	public void setEmptyClickListener(View.OnClickListener listener) {
		this.emptyClickListener = listener;
		if (emptyListView != null)
			emptyListView.setOnClickListener(emptyClickListener);
	}

	public void setAllowedIds(List<String> allowedIds) {
		this.allowedIds = allowedIds;
	}

	public void setQuery(String query) {
		this.query = query;
	}

	public String getQuery() {
		return this.query;
	}

	/**
	 * The span lookup reads headerView only when configureSpanSizeLookup next runs.
	 */
	public void setHeaderView(View header) {
		this.headerView = header;
		if (adapter != null)
			adapter.setHeaderView(headerView);
	}

	private void createRecyclerView(Context context) {
		AppLog.verbose(TAG, "Set recycler view");

		if (useCustomScroll)
			recyclerView = new CustomizedScrollRecyclerView(context);
		else
			recyclerView = new RecyclerView(context);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		// setMargins takes pixels; single-column grids get no side margins.
		if (columnCount > 1)
			params.setMargins(7, 0, 7, 0);
		recyclerView.setLayoutParams(params);

		recyclerView.setOverScrollMode(RecyclerView.OVER_SCROLL_NEVER);
	}

	private void createLoadingWheel(Context context) {
        loadingWheel = new LoadingWheel(context);
        loadingWheel.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) loadingWheel.getLayoutParams();
        if (headerView != null) {
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        }
        else {
            params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        }
        loadingWheel.setLayoutParams(params);
	}

	private void createEmptyView(Context context) {
		// Inflated without a parent, so layout params are built and set by hand below.
		emptyListView = (LinearLayout)LayoutInflater.from(context).inflate(R.layout.category_empty_list,null, false);
		emptyListText = (TextView) emptyListView.findViewById(R.id.category_empty_list_text);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		emptyListImage = (ImageView) emptyListView.findViewById(R.id.category_empty_list_image);


		params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		emptyListView.setLayoutParams(params);
		emptyListView.setVisibility(View.GONE);

		// When this runs from the constructors, emptyClickListener is still null, so the default
		// retry is installed. It reloads the first page (offset 0, limit 60) of the last request
		// kind, tested in the order packet, related, id list, category.
		View.OnClickListener clickListener = emptyClickListener != null ? emptyClickListener : new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(isPacketMode)
					loadPacketContent(packetId, filters, 0, 60);
				else if(isRelatedMode)
					loadRelatedContent(relatedId, relatedMediaId, 0, 60);
				else if(isVodListMode)
					loadVodListContent(vodIds, true, false);
				else
					loadCategoryContent(categoryId, filters, collection, 0, 60);
			}
		};

		emptyListView.setOnClickListener(clickListener);

	}

	/**
	 * Null leaves the current text; an empty string restores the default message.
	 */
	public void setEmptyText(String text) {
		if (text != null) {
			if (text != null && text.length() > 0)
				emptyListText.setText(text);
			else
				emptyListText.setText(R.string.media_grid_empty_list);
		}
	}

	public void setEmptyImage(@DrawableRes int resId) {
		if (emptyListImage != null) {
			// Zero or a negative id restores the default empty-list icon.
			if (resId > 0)
				emptyListImage.setImageResource(resId);
			else
				emptyListImage.setImageResource(R.drawable.empty_list4_icon);
		}
	}

	/**
	 * Shows exactly one of the empty view, wheel and list for each state. OFFLINE shows the list
	 * like CONTENT.
	 */
	public void setStateListener(ViewState state) {

		switch(state) {

			case EMPTY:

				emptyListView.setVisibility(View.VISIBLE);
				loadingWheel.setVisibility(View.GONE);
				recyclerView.setVisibility(View.GONE);

				break;

			case LOADING:

				emptyListView.setVisibility(View.GONE);
				loadingWheel.setVisibility(View.VISIBLE);
				recyclerView.setVisibility(View.GONE);

				break;

			case CONTENT:

				emptyListView.setVisibility(View.GONE);
				loadingWheel.setVisibility(View.GONE);
				recyclerView.setVisibility(View.VISIBLE);

				if(swipeRefreshLayout != null){
					swipeRefreshLayout.setRefreshing(false);
				}

				break;

			case OFFLINE:

				emptyListView.setVisibility(View.GONE);
				loadingWheel.setVisibility(View.GONE);
				recyclerView.setVisibility(View.VISIBLE);

				break;
		}
	}

	/**
	 * filters must be an ArrayList or null, because it is cast. A new pager is installed and
	 * pageNumber reset, so later pages continue from the first page.
	 */
	public void reloadContent(List<Filter> filters, Collection collection, boolean forceRefresh) {

		// Skip reloading when neither the filters nor the collection changed
		if (!forceRefresh && MediaGridUtils.isSameFilterList((ArrayList<Filter>) filters, this.filters) && MediaGridUtils.isSameCollection(collection, this.collection)) {
			return;
		}

		pageNumber = 1;
		setupPagination();

		loadCategoryContent(this.categoryId, (ArrayList<Filter>) filters, collection, 0, 60);
	}

	private void setupPagination() {
		AppLog.verbose(TAG, "Set media grid pagination");

		// Bound to the current layout manager, so refreshLayoutManager reinstalls it after each
		// manager swap.
		recyclerView.setOnScrollListener(new EndlessScrollListener(getLayoutManager()) {
			@Override
			public void loadMore(int page) {
				// More pages are requested only while the adapter holds fewer items than the
				// server's totalCount.
				boolean loadMore = (adapter != null && adapter.getDataSize() < totalCount);
                if (loadMoreListener != null) {
                    loadMoreListener.onResumeState();
                }
				AppLog.verbose(TAG, "Load more, load next page " + loadMore + ", current page number " + page);
				if(loadMore){
					// pageNumber is read before it is updated below. With pageNumber 1 the request
					// is offset 60, limit 60.
					if(isPacketMode)
						loadPacketContent(packetId, filters, pageNumber * 60, 60);
					else if(isRelatedMode)
						loadRelatedContent(relatedId, relatedMediaId, pageNumber * 60, 60);
					else
						loadCategoryContent(categoryId, filters, collection, pageNumber * 60, 60);
				} else {
					updateFooterCount(0);
                    if (loadMoreListener != null) {
                        loadMoreListener.onPauseState();
                    }
				}
				pageNumber = page;
			}

			@Override
			public void onScrolledUp() {
                if (loadMoreListener != null) {
                    loadMoreListener.onShow();
                }
			}

			@Override
			public void onScrolledDown() {
                if (loadMoreListener != null) {
                    loadMoreListener.onHide();
                }
			}
		});
	}

	public void setLoadMoreListener(LifecycleCallbacks listener) {
		this.loadMoreListener = listener;
	}

	/**
	 * Shared by every loader. onDataLoaded handles a first page, and onItemsLoaded appends later
	 * pages.
	 */
	MediaGridCallback contentCallback = new MediaGridCallback() {
		@Override
		public void onDataLoaded(ArrayList<MediaGridItem> items, int totalElementsCount, List<Navigation.FilterList> filterLists, List<Collection> collections) {
			AppLog.verbose(TAG, "Load success!");


			if (allowedIds != null) {
				items = MediaGenresUtils.filterByGenres(allowedIds, items);
			}

			if (items == null || items.isEmpty()) {
                AppLog.wtf(TAG, "No accepted elements from downloaded elements");
				// onError(null) shows the empty view. In no-access mode it shows noAccessMessage
				// instead of the default text.
				onError(null);
				return;
			}

			totalCount = totalElementsCount;
			// Filter lists and collections are kept from the first response that brings them,
			// unless set through the setters first.
			if (MediaGrid.this.filterLists == null)
				MediaGrid.this.filterLists = filterLists;

			if (MediaGrid.this.collections == null)
				MediaGrid.this.collections = collections;

			if (!hasInitialized) {
				MediaGrid.this.collection = MediaGridUtils.findDefaultCollection(MediaGrid.this.collections);
				hasInitialized = true;
			}

			if (stateListener != null) {
				stateListener.onTabChanged();
			}
			// Example: 60 items, total 200, no cap: more can load. With maxItems 60 and 60 items,
			// the cap is reached and no footer is shown.
			boolean itemLimitNotReached = maxItems <= 0 || items.size() < maxItems;
			boolean loadMore = (items.size() < totalCount && itemLimitNotReached);

			// The footer sits just after the last item. That is position 60 for 60 items, or 61
			// when a header occupies position 0.
			int footer = loadMore ? headerView != null ? items.size() + 1 : items.size() : 0;

			if(swipeRefreshLayout != null){
				swipeRefreshLayout.setRefreshing(false);
			}

			updateFooterCount(footer);

			if (adapter != null) {
				adapter.updateItems(items, columnCount);
				adapter.setSourceType(sourceType);
			}
			if (recyclerView != null && recyclerView.getChildCount() > 0) {
				adapter.notifyDataSetChanged();
			}

			showContent();
			playFadeIn();

			if(listener != null) {
				listener.onComplete();
			}
		}

		@Override
		public void onItemsLoaded(ArrayList<MediaGridItem> items) {
			AppLog.verbose(TAG, "Load more success!");

			if(items != null && items.size() > 0 && adapter != null) {
				int previousSize = adapter.getItemCount();
				adapter.addItems(items);
				adapter.notifyItemRangeInserted(previousSize, adapter.getItemCount() - previousSize);

				// Once the cap is reached the footer is removed; otherwise it moves to the last
				// adapter position.
				if (maxItems > 0 && adapter.getItemCount() >= maxItems) {
					updateFooterCount(0);
				} else {
					updateFooterCount(adapter.getItemCount() - 1);
				}
			}
            if (loadMoreListener != null) {
                loadMoreListener.onPauseState();
            }
		}

		@Override
		public void onError(RpcException e) {
			AppLog.info(TAG, "Load fail!");

			// A null exception here comes from an empty or fully filtered result.
			if(e == null && hasNoAccess && noAccessMessage != null) {
				setEmptyText(noAccessMessage);
			}

			showError();

			if (listener != null) {
				listener.onError(e);
			}
		}

		// Removes the footer, rebinds all items and pauses the load-more listener.
		@Override
		public void onStart() {
			AppLog.info(TAG, "Load more fail!");
			if(adapter != null) {
				updateFooterCount(0);
				adapter.notifyDataSetChanged();
			}
            if (loadMoreListener != null) {
                loadMoreListener.onPauseState();
            }
		}
	};

	public void setLoadCallback(LoadCallback listener) {
		this.listener = listener;
	}

	/**
	 * Does not rebuild the layout; updateColumns does that.
	 */
	public void setColumnCount(int columnCount) {
		this.columnCount = columnCount;
	}

	public void setItemLayoutId(int layoutId) {
		this.itemLayoutId = layoutId;
	}

	public void setAnimateOnLoad() {
		this.hasFadeIn = true;
	}

	public void enableFirstPageLoad() {
		this.hasLoadAll = true;
	}

	/**
	 * The next setMediaGridAdapter call then builds a fresh adapter.
	 */
	public void clearAdapter() {
		this.adapter = null;
	}

	/**
	 * A new manager is created on each call, its span lookup is set from layoutMode and
	 * footerCount, and pagination is rebound to it.
	 */
	public void refreshLayoutManager() {
		if(recyclerView == null) {
			return;
		}
		recyclerView.setHasFixedSize(false);
		GridLayoutManager gridLoyoutManager = null;
		if(useCustomScroll)
			gridLoyoutManager = new GridLayoutSuperManager(context, columnCount);
		else
			gridLoyoutManager = new GridLayoutManager(context, columnCount);
		configureSpanSizeLookup(gridLoyoutManager);
		layoutManager = gridLoyoutManager;
		recyclerView.setLayoutManager(layoutManager);
		setupPagination();
	}

	/**
	 * In grid mode with a header, position 0 and footerCount span all columns. Example: 3 columns,
	 * footerCount 61, so positions 0 and 61 take 3 spans. Without a header only the footer is
	 * wide, if present. In list mode every position is wide.
	 */
	private void configureSpanSizeLookup(GridLayoutManager layoutManager) {

		if (layoutManager == null)
			return;

		if (layoutMode == LOAD_MODE_GRID) {
			if (headerView != null) {
				layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
					@Override
					public int getSpanSize(int position) {
						return (position == 0 || position == footerCount) ? columnCount : 1;
					}
				});
			} else if (footerCount > 0) {
				layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
					@Override
					public int getSpanSize(int position) {
						return (position == footerCount) ? columnCount : 1;
					}
				});
			} else {
				layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
					@Override
					public int getSpanSize(int position) {
						return 1;
					}
				});
			}
		} else {
			layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
				@Override
				public int getSpanSize(int position) {
					return columnCount;
				}
			});
		}
	}

	/**
	 * The message depends on ScreenUtils.isTablet. It is shown when a load ends empty in this
	 * mode.
	 */
	public void setNoAccessMode() {
		hasNoAccess = true;
		if(context != null) {
			if (ScreenUtils.isTablet())
				noAccessMessage = context.getString(R.string.media_grid_empty_text_no_access_tablet);
			else
				noAccessMessage = context.getString(R.string.media_grid_empty_text_no_access);
		}
	}

	/**
	 * With an existing adapter, this only hides the wheel and reattaches it when a header is set.
	 * A new adapter reads itemLayoutId, itemClickListener, hasLoadAll and columnCount now, so
	 * those setters must run first. Without a header the list stays hidden until data arrives.
	 * Exceptions are logged, not thrown.
	 */
	public void setMediaGridAdapter() {
		try {
			final boolean isHeaderPresent = headerView != null;

			if(adapter != null) {
				if (loadingWheel != null)
					loadingWheel.setVisibility(View.GONE);
				if (isHeaderPresent) {
					adapter.setHeaderView(headerView);
					recyclerView.setAdapter(adapter);
				}
			} else {

				if(recyclerView != null && !isHeaderPresent)
					recyclerView.setVisibility(View.GONE);

				if (isHeaderPresent)
					adapter = new MediaGridAdapter(headerView, null, columnCount, context, itemClickListener);
				else
					adapter = new MediaGridAdapter(null, columnCount, context, itemClickListener);

				if(hasLoadAll)
					adapter.enableWideThumbs();

				adapter.setLabelMode(itemLayoutId);

				if(recyclerView != null)
					recyclerView.setAdapter(adapter);
			}
		}
		catch(Exception e) {
			AppUtils.logError("MediaGrid::setMediaGridAdapter()", e);
		}
	}

	public void setFilterLists(List<Navigation.FilterList> lists) {
		this.filterLists = lists;
	}

	public void setCollections(List<Collection> collections) {
		this.collections = collections;
	}

	/**
	 * Clears the adapter inside a one-second Explode transition centred on the view's on-screen
	 * rectangle, so items animate outward from it.
	 */
	public void scrollToView(View view) {
		final Rect myRect = new Rect();
		view.getGlobalVisibleRect(myRect);

		Transition transition = new Explode().setEpicenterCallback(new Transition.EpicenterCallback() {

			@Override
			public Rect onGetEpicenter(Transition source) {
				return myRect;
			}
		});
		transition.setDuration(1000L);
		TransitionManager.beginDelayedTransition(recyclerView, transition);
		adapter.clearItems();
	}

	/**
	 * Example with maxItems 100: offset 60, limit 60 becomes limit 40, and offset 120 returns at
	 * once. A first page shows the wheel, hides the list and trims the limit to the cap. Filters,
	 * collection and category are stored on every call.
	 */
	public void loadCategoryContent(int categoryId, ArrayList<Filter> filters, Collection collection, int offset, int limit) {

		AppLog.verbose(TAG, "Load category content, cat id " + categoryId + ", offset " + offset + ", limit " + limit +
				", collection "+(collection == null ? "none" : collection.type));

		if(maxItems > 0 && offset >= maxItems)
			return;

        this.filters = filters;
		this.collection = collection;
        this.categoryId = categoryId;
		
		if(offset == 0){
			if (loadingWheel != null) {
				loadingWheel.setVisibility(View.VISIBLE);
			}
			if (recyclerView != null) {
				recyclerView.setVisibility(View.GONE);
			}
			if (maxItems > 0 && limit > maxItems)
				limit = maxItems;
		} else if(maxItems > 0 && (offset + limit) > maxItems){
			limit = maxItems - offset;
		}

        if(this.emptyListView != null && this.emptyListView.getVisibility() == View.VISIBLE){
            this.emptyListView.setVisibility(View.GONE);
        }

		// Cancels the running loader before replacing it.
		if(loadTask != null){
			loadTask.cancel(true);
		}

        loadTask = new MediaGridElementsLoader(categoryId, filters, collection, offset, limit, columnCount, contentCallback);

        if(hasLoadAll) {
			loadTask.enableLoadAll();
		}

        if(hasNoAccess) {
			loadTask.enableNoAccessMode();
		}

		if(hasRetry){
			loadTask.enableRetry();
		}

		// refreshEnabled reaches only category loads.
		if(refreshEnabled){
			loadTask.enableRefresh();
		}

        loadTask.setForceRefresh(forceRefresh);

		loadTask.execute();
	}

	/**
	 * The int argument is stored as relatedId and the string as relatedMediaId, but only at offset
	 * 0. Every page is built from the stored values. No maxItems cap applies here.
	 */
	public void loadRelatedContent(int categoryId, String relatedId, int offset, int limit){

		AppLog.verbose(TAG, "Load related content, media id " + relatedId + ", offset " + offset + ", limit " + limit);

		if(offset == 0){
			this.relatedId = categoryId;
			this.relatedMediaId = relatedId;
			this.isRelatedMode = true;
			this.hasRequestedContent = true;
			if (loadingWheel != null) {
				loadingWheel.setVisibility(View.VISIBLE);
			}
		}

        if(emptyListView != null && emptyListView.getVisibility() == View.VISIBLE){
			emptyListView.setVisibility(View.GONE);
		}

		if(loadTask != null){
			loadTask.cancel(true);
		}

		loadTask = new MediaGridElementsLoader(this.relatedId, this.relatedMediaId, offset, limit, columnCount, contentCallback);
		if(hasLoadAll) {
			loadTask.enableLoadAll();
		}

		if(hasRetry){
			loadTask.enableRetry();
		}

		if(hasNoAccess){
			loadTask.enableNoAccessMode();
		}

        loadTask.setForceRefresh(forceRefresh);

		loadTask.execute();
	}

	/**
	 * Packet id and filters are stored only at offset 0. The loader always uses the arguments
	 * passed in, and no-access mode is not passed on.
	 */
	public void loadPacketContent(String packetId, ArrayList<Filter> filters, int offset, int limit){

		AppLog.verbose(TAG, "Load packet content, pack id " + packetId + ", offset " + offset + ", limit " + limit);

		if(offset == 0){
			this.packetId = packetId;
			this.isPacketMode = true;
			this.filters = filters;
			if (loadingWheel != null) {
				loadingWheel.setVisibility(View.VISIBLE);
			}
		}

        // The adapter is used without a null check, so setMediaGridAdapter must have run before a
        // packet load.
        adapter.setFullDetails(isPacketMode);

        if(emptyListView != null && emptyListView.getVisibility() == View.VISIBLE){
			emptyListView.setVisibility(View.GONE);
		}

		if(loadTask != null){
			loadTask.cancel(true);
		}

		loadTask = new MediaGridElementsLoader(packetId, filters, offset, limit, columnCount, contentCallback);
		if(hasLoadAll) {
			loadTask.enableLoadAll();
		}

		if(hasRetry){
			loadTask.enableRetry();
		}

        loadTask.setForceRefresh(forceRefresh);

		loadTask.execute();
	}

	/**
	 * Mode and ids are recorded before the empty check, so even an empty list switches the default
	 * retry to this method. Results come unpaginated in one response.
	 */
	public void loadVodListContent(List<String> stringIds, boolean showLoading, boolean infoFooter){

		AppLog.verbose(TAG, "Load vod list content");
		this.isVodListMode = true;
		this.vodIds = stringIds;

		if(vodIds == null || vodIds.size() <= 0)
			return;

		if(loadingWheel != null && showLoading) {
			loadingWheel.setVisibility(View.VISIBLE);
		}

        if(emptyListView != null && emptyListView.getVisibility() == View.VISIBLE){
			emptyListView.setVisibility(View.GONE);
		}

		if(loadTask != null){
			loadTask.cancel(true);
		}

		loadTask = new MediaGridElementsLoader(stringIds, null, columnCount, contentCallback);
		loadTask.setPaginated(false);
		loadTask.setInfoFooter(infoFooter);

		if(hasLoadAll) {
			loadTask.enableLoadAll();
		}

		if(hasRetry ) {
			loadTask.enableRetry();
		}

		if(hasNoAccess) {
			loadTask.enableNoAccessMode();
		}

        loadTask.setForceRefresh(forceRefresh);
		loadTask.execute();
	}

	public void setSourceType(SourceType sourceType) {
		this.sourceType = sourceType;
	}

	/**
	 * Ids go in the loader's second argument here, not the first as in loadVodListContent. The
	 * default retry still calls loadVodListContent with these ids.
	 */
	public void loadCategoriesListContent(List<String> stringIds, boolean showLoading) {
		AppLog.verbose(TAG, "Load categories list content");
		this.isVodListMode = true;
		this.vodIds = stringIds;

		if(vodIds == null || vodIds.size() <= 0)
			return;

		if(loadingWheel != null && showLoading) {
			loadingWheel.setVisibility(View.VISIBLE);
		}

		if(emptyListView != null && emptyListView.getVisibility() == View.VISIBLE){
			emptyListView.setVisibility(View.GONE);
		}

		if(loadTask != null){
			loadTask.cancel(true);
		}

		loadTask = new MediaGridElementsLoader(null, stringIds, columnCount, contentCallback);
		loadTask.setPaginated(false);

		if(hasLoadAll) {
			loadTask.enableLoadAll();
		}

		if(hasRetry ) {
			loadTask.enableRetry();
		}

		if(hasNoAccess) {
			loadTask.enableNoAccessMode();
		}

		loadTask.setForceRefresh(forceRefresh);
		loadTask.execute();
	}

	public void setMaxItems(int maxItems) {
		this.maxItems = maxItems;
	}

	public int getMaxItems() {
		return this.maxItems;
	}

	/**
	 * Zero hides the footer. Any other value is the footer position used by the rebuilt span
	 * lookup.
	 */
	public void updateFooterCount(int footerCount) {
		this.footerCount = footerCount;

		boolean hasFooter = footerCount != 0;

		configureSpanSizeLookup(layoutManager);

		if (adapter != null)
			adapter.setFooterVisible(hasFooter);

		if (recyclerView != null)
			recyclerView.setLayoutManager(this.layoutManager);
	}

	public void showContent() {
		if (loadingWheel != null) {
			loadingWheel.setVisibility(View.GONE);
		}
		if (recyclerView != null) {
			recyclerView.setVisibility(View.VISIBLE);
		}
		if (emptyListView != null) {
			emptyListView.setVisibility(View.GONE);
		}
	}

	/**
	 * Stops the refresh spinner and hides the wheel. Unless related content was requested, it also
	 * swaps the list for the empty view.
	 */
	public void showError() {
		if(swipeRefreshLayout != null){
			swipeRefreshLayout.setRefreshing(false);
		}

		if (loadingWheel != null) {
			loadingWheel.setVisibility(View.GONE);
		}
		if (recyclerView != null && !hasRequestedContent) {
			recyclerView.setVisibility(View.GONE);
		}
		if (emptyListView != null && !hasRequestedContent) {
			emptyListView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Fades the list from transparent to opaque over 1000 ms, only after setAnimateOnLoad.
	 */
	private void playFadeIn() {
		if(hasFadeIn) {
			AlphaAnimation animation = new AlphaAnimation(0, 1);
			animation.setDuration(1000);

			if(recyclerView != null)
				recyclerView.startAnimation(animation);
		}
	}

	/**
	 * layoutMode must change before refreshLayoutManager, whose span lookup reads it.
	 */
	public void switchToGridMode() {

		if(layoutMode == LOAD_MODE_GRID)
			return;

		layoutMode = LOAD_MODE_GRID;

		refreshLayoutManager();
		adapter.setGridMode();
		adapter.notifyDataSetChanged();
	}

	public boolean isListMode(){

		if(layoutMode == LOAD_MODE_LIST)
			return true;

		return false;
	}

	/**
	 * infoFooter true forces a rebuild even when already in list mode.
	 */
	public void switchToListMode(boolean infoFooter) {

		if(layoutMode == LOAD_MODE_LIST && !infoFooter)
			return;

		layoutMode = LOAD_MODE_LIST;
		refreshLayoutManager();
		adapter.setListMode();
		adapter.notifyDataSetChanged();
	}

	public int getLayoutMode() {
		return layoutMode;
	}

	public void enableRefresh() {
		this.refreshEnabled = true;
	}

	public void enableRetry() {
		this.hasRetry = true;
	}

	public MediaGridAdapter getAdapter() {
		return adapter;
	}

	public void updateColumns(int columnCount, boolean completelyVisible) {

		if (recyclerView == null)
			return;

		// The position is read from the old manager before refreshLayoutManager replaces it, then
		// restored on the new one.
		int previousItemPosition = getFirstVisiblePosition(completelyVisible);
		setColumnCount(columnCount);
		refreshLayoutManager();

		if (getAdapter() != null) {
			getRecyclerView().scrollToPosition(previousItemPosition);
			getAdapter().setColumns(columnCount);
		}
	}

	public boolean hasFilterLists(){
		return filterLists != null && !filterLists.isEmpty();
	}

	public boolean hasCollections(){
		return collections != null && !collections.isEmpty();
	}

	public List<Navigation.FilterList> getFilterLists() {
		return filterLists;
	}

	public List<Filter> getFilters(){
		return filters;
	}

	public List<Collection> getCollections(){
		return collections;
	}

	public Collection getCollection() {
		return collection;
	}

    /**
     * Returns 0 without a layout manager. The manager itself returns -1 when nothing is visible.
     */
    public int getFirstVisiblePosition(boolean completelyVisible) {
        if (getLayoutManager() != null) {
            return completelyVisible ? getLayoutManager().findFirstCompletelyVisibleItemPosition() : getLayoutManager().findFirstVisibleItemPosition();
        }
        return 0;
    }

    public void scrollToPosition(int position) {

        if (getRecyclerView() != null) {
            getRecyclerView().scrollToPosition(position);
        }
    }

	public RecyclerView getRecyclerView() {
		return recyclerView;
	}

    /**
     * onTabChanged is called on each successful first-page load.
     */
    public void setStateListener(TabChangeListener listener) {
        this.stateListener = listener;
    }

    private TabChangeListener stateListener;

    /**
     * Drops the three view references. Null-checked paths then skip them, while the adapter,
     * layout manager and SwipeRefreshLayout are kept.
     */
    public void destroyLayout() {

		AppLog.verbose(TAG, "Destroy layout");

		recyclerView = null;
		loadingWheel = null;
		emptyListView = null;
	}

	public GridLayoutManager getLayoutManager() {
		return this.layoutManager;
	}

	public void setItemClickListener(View.OnClickListener itemClickListener) {
		this.itemClickListener = itemClickListener;
	}

	/**
	 * Switches only when the mode differs. List mode is entered without the info footer, and
	 * unknown types are ignored.
	 */
	public static void setMode(MediaGrid grid, int type){

		switch (type){
			case LOAD_MODE_GRID:
				if(grid.getLayoutMode() != type)
					grid.switchToGridMode();
				break;
			case LOAD_MODE_LIST:
				if(grid.getLayoutMode() != type)
					grid.switchToListMode(false);
				break;
			default:
				break;
		}
	}

    /**
     * Affects only loaders created after this call.
     */
    public void setForceRefreshFlag(boolean refreshFlag) {
        forceRefresh = refreshFlag;
    }
}
