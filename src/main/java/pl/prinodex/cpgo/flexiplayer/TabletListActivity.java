/*
 * Tablet screen pairing a small player with a vertical list of day items cached for the media id
 * and with the user's subscribed channels. onCreate sets the same window flags and RuntimeState
 * session as FlexiPlayerActivity, links a PlayerPresenter to a LIVE_MINI GuiFragment in
 * player_holder, and fills playerRecycler from the channel cache. Three layouts share the same
 * views: list for portrait, split for landscape, and a fullscreen player. The fullscreen flag
 * decides what configuration changes and Back do. The channel adapter loads asynchronously and
 * moves between the horizontal channelRecycler and the left grid channelLeftRecycler as the layout
 * changes.
 */
package pl.prinodex.cpgo.flexiplayer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.DimenRes;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import pl.prinodex.cpgo.Common.AppContext;
import pl.prinodex.cpgo.Common.MediaListLoader;
import pl.prinodex.cpgo.Common.cache.HttpClientProvider;
import pl.prinodex.cpgo.GUI.Components.ListViews.PagingScrollListener;
import pl.prinodex.cpgo.GUI.Fragments.ChannelsFragments.adapters.ChannelGridAdapter;
import pl.prinodex.cpgo.Media.ChannelItem;
import pl.prinodex.cpgo.Media.Filter;
import pl.prinodex.cpgo.Media.MediaDef;
import pl.prinodex.cpgo.R;
import pl.prinodex.cpgo.Utils.Errors.RpcException;
import pl.prinodex.cpgo.Utils.helpers.DateUtils;
import pl.prinodex.cpgo.flexiplayer.presenter.PlayerPresenter;
import pl.prinodex.cpgogui.GuiFragment;
import pl.prinodex.flexigui.PlayerController;
import pl.prinodex.flexigui.utils.DisplayUtils;
import pl.prinodex.flexigui.utils.ScreenUtils;
import pl.prinodex.gmapi.RuntimeState;

public class TabletListActivity extends AppCompatActivity {

	/**
	 * Same key strings as FlexiPlayerActivity, so a caller can start either screen with identical
	 * extras.
	 */
	private static final String MEDIA_ID_KEY = "mediaId";
	private static final String CPID_KEY = "cpid";
	private static final String DESC_KEY = "desc";


	PlayerPresenter playerPresenter;

	RecyclerView playerRecycler;
	RecyclerView channelRecycler;
	RecyclerView channelLeftRecycler;
	FrameLayout playerHolder;
	LinearLayout leftLayout, closeLayout, underPlayerLayout;
	Button fullButton;
	NestedScrollView nestedScrollView;

	LinearLayout playerHeader;

	GuiFragment playerView;

	/**
	 * Day key chosen by findDefaultDay: either the first cached date or the localized "today"
	 * string.
	 */
	String selectedDay;
	String mediaId;

	/**
	 * True from showFullscreenPlayer until the next showListLayout or showSplitLayout;
	 * onConfigurationChanged and onBackPressed branch on it.
	 */
	boolean fullscreen;

	/**
	 * Stays null until the first subscription load succeeds on the main thread; a layout method
	 * that runs earlier passes null to setAdapter, which leaves that list empty.
	 */
	ChannelGridAdapter channelsAdapter;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		RuntimeState.getInstance().setEnabled(true);
		// lets the app prepare each outgoing HTTP connection
		RuntimeState.getInstance().setSession(new com.thetransactioncompany.jsonrpc2.client.ConnectionConfigurator() {
			@Override
			public void configure(HttpURLConnection connection) {
				HttpClientProvider.configureConnection(connection);
			}
		});
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		this.getWindow().setFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN,
				android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.tablet_list_activity);

		// setupLists, called just below, starts the asynchronous subscription load, so its
		// callbacks can arrive at any point after onCreate.
		playerPresenter = new PlayerPresenter(this);
		findViews();
		setupLists();

		// Must exist before the layout call below, because showListLayout and showSplitLayout both
		// call resizePlayer on it.
		playerView = GuiFragment.newInstance(GuiFragment.GuiType.LIVE_MINI, null);

		// Picks the first layout from the current orientation, the same choice
		// onConfigurationChanged makes later.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			showListLayout();
		} else {
			showSplitLayout();
		}

		// Hides the horizontal channel row even in portrait, where showListLayout has just shown
		// it; only a later showListLayout shows it again.
		channelRecycler.setVisibility(View.GONE);

		mediaId = getIntent().getStringExtra(MEDIA_ID_KEY);
		String description = getIntent().getStringExtra(DESC_KEY);
		// A missing cpid defaults to 0 here, while FlexiPlayerActivity defaults to 1.
		int cpid = getIntent().getIntExtra(CPID_KEY, 0);
		playerPresenter.setLanguage(description);

		playerPresenter.setView(new PlayerPresenter.PlayerView() {
			@Override
			public void attachPlayer() {
				getSupportFragmentManager().beginTransaction().add(R.id.player_holder, playerView, "playerFragment").commitAllowingStateLoss();
			}

			@Override
			public PlayerController getPlayerController() {
				return playerView;
			}

			@Override
			public View.OnClickListener getBackClickListener() {
				return new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onBackPressed();
					}
				};
			}

			@Override
			public View.OnClickListener getFullscreenClickListener() {
				return new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showFullscreenPlayer();
					}
				};
			}

			@Override
			public View.OnClickListener getSecondaryClickListener() {
				return null;
			}

			@Override
			public void showProgress() {
				// The presenter calls this for the next-material promo of FlexiPlayerActivity only.
			}
		});
		// The presenter gets the mini fragment and adds it to player_holder through attachPlayer.
		playerPresenter.start4(playerView, mediaId, cpid);

		// The adapter is set only when the cache has items for the chosen day; otherwise
		// playerRecycler stays empty.
		List<ChannelItem> channels = getChannels();
		if (channels != null) {
			ChannelItemAdapter adapter = new ChannelItemAdapter(channels, this);
			playerRecycler.setAdapter(adapter);
		}

	}

	/**
	 * Reads the cached day-to-items map for mediaId, picks a day and keeps only items after the
	 * current server time. Returns null when there is no map or no entry for that day, for example
	 * when findDefaultDay falls back to the "today" string and the map has no such key.
	 */
	private List<ChannelItem> getChannels() {
		HashMap<String, List<ChannelItem>> channelList =
				AppContext.getInstance().getChannelCache().getCachedChannels(mediaId);
		if (channelList != null) {
			selectedDay = findDefaultDay(channelList);

			if (channelList.get(selectedDay) != null) {
				List<ChannelItem> channelItems = channelList.get(selectedDay);
				return AppContext.getInstance().getChannelCache().filterAfter(DateUtils.getServerTimeWarsaw().getTime(), channelItems);
			}
		}
		return null;
	}

	/**
	 * Sorts the cached map's keys as dates and tries only the first one. It returns that day if it
	 * still has items after the current server time, and the "today" string otherwise or when no
	 * keys exist. Example: sorted keys [d1, d2] where every d1 item is past gives "today", not d2.
	 */
	private String findDefaultDay(HashMap<String, List<ChannelItem>> channelList) {
		List<String> keyList = AppContext.getInstance().getChannelCache().sortedDates(
				AppContext.getInstance().getChannelCache().getCachedChannels(mediaId));
		if (keyList != null && keyList.size() > 0) {
			String firstDay = keyList.get(0);
			List<ChannelItem> channels = channelList.get(firstDay);

			List<ChannelItem> allChannelsForDefaultDay =
					AppContext.getInstance().getChannelCache().filterAfter(DateUtils.getServerTimeWarsaw().getTime(), channels);
			if (allChannelsForDefaultDay.size() > 0) {
				return firstDay;
			} else {
				return getString(R.string.today);
			}
		} else {
			return getString(R.string.today);
		}
	}

	/**
	 * channelRecycler is not looked up here but in loadChannelList, which setupLists calls right
	 * after, so all views are bound before any layout method runs.
	 */
	private void findViews() {
		playerRecycler = (RecyclerView) findViewById(R.id.player_recycler);
		playerHolder = (FrameLayout) findViewById(R.id.player_holder);
		playerHeader = (LinearLayout) findViewById(R.id.player_header_container);
		leftLayout = (LinearLayout) findViewById(R.id.layout_left);
		closeLayout = (LinearLayout) findViewById(R.id.flexi_list_close_layout);
		channelLeftRecycler = (RecyclerView) findViewById(R.id.channel_left_recycler);
		underPlayerLayout = (LinearLayout) findViewById(R.id.under_player_layout);
		fullButton = (Button) findViewById(R.id.full);
		fullButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showFullscreenPlayer();
			}
		});
		nestedScrollView = (NestedScrollView) findViewById(R.id.nested);
	}

	private void setupLists() {
		playerRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
		loadChannelList();
	}

	void loadChannelList() {

		channelRecycler = (RecyclerView) findViewById(R.id.channel_recycler);
		channelRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));

		// The first request asks for every subscription already counted, or one page when the
		// count is 0. Example: count 0 asks for PAGE_SIZE items, count 37 asks for 37. The last
		// argument is true only when the subscriptions hold no items yet.
		int count = AppContext.getInstance().getSubscriptions().getCount();
		int limit = count == 0 ? MediaListLoader.PAGE_SIZE : count;
		AppContext.getInstance().getSubscriptions().loadItems(limit, null, new MediaListLoader.Listener() {
			@Override
			public void onReady(final List<MediaDef> items, List<Filter> list1, boolean b) {
				// All listener results are posted to the main looper because Android requires
				// adapter and view changes on the UI thread.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						showChannels(items);
					}
				});
			}

			private void showChannels(final List<MediaDef> items) {
				try {
					// Builds the adapter from a copy of the items in HORIZONTAL mode, attaches it
					// to a three-column grid, then switches it to LEFT_GRID. Any Throwable is only
					// printed, and channelsAdapter may then stay null.
					channelsAdapter = new ChannelGridAdapter(new ArrayList<MediaDef>(items), ChannelGridAdapter.DisplayMode.HORIZONTAL, TabletListActivity.this, null);
					// The margin is the margin_xxsmall dimension converted to pixels.
					channelLeftRecycler.addItemDecoration(new MarginItemDecoration(TabletListActivity.this, R.dimen.margin_xxsmall));
					LinearLayoutManager linearLayoutManager = new LinearLayoutManager(TabletListActivity.this, LinearLayoutManager.HORIZONTAL, false);
					GridLayoutManager gridLayoutManager = new GridLayoutManager(TabletListActivity.this, 3);
					channelLeftRecycler.setLayoutManager(gridLayoutManager);
					channelLeftRecycler.setAdapter(channelsAdapter);
					channelsAdapter.setFooterVisible(false);

					channelsAdapter.setDisplayMode(ChannelGridAdapter.DisplayMode.LEFT_GRID);
					channelsAdapter.notifyDataSetChanged();

				} catch (Throwable t) {
					t.printStackTrace();
				}
			}

			@Override
			public void onEmpty() {
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						if (channelsAdapter != null) {
							channelsAdapter.setFooterVisible(false);
						}
					}
				});
			}

			@Override
			public void onNull() {
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						if (channelsAdapter != null) {
							channelsAdapter.setFooterVisible(false);
						}
					}
				});
			}

			@Override
			public void onError(RpcException e) {
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						if (channelsAdapter != null) {
							channelsAdapter.setFooterVisible(false);
						}
					}
				});
			}

		}, !AppContext.getInstance().getSubscriptions().hasItems());
	}

	/**
	 * Shows the loading footer, then asks for the current last position plus one page and appends
	 * only the items beyond what is shown. Example: with lastPosition 20 and a page of 20, the
	 * limit is 40; if 35 items come back, subList(20, 35) adds 15 items, notified from position
	 * 21.
	 */
	private PagingScrollListener loadMoreListener = new PagingScrollListener() {
		@Override
		public void onLoadMore() {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					// Dereferences channelsAdapter without a null check, so it requires a first
					// load that has already built the adapter.
					channelsAdapter.setFooterVisible(true);
				}
			});

			// Captured before the request, so the slice taken in onReady starts at the position
			// shown when loading began.
			final int lastPosition = channelsAdapter.getLastPosition();
			int limit = channelsAdapter.getLastPosition() + MediaListLoader.PAGE_SIZE;

			if (!TabletListActivity.this.isLastPage()) {
				AppContext.getInstance().getSubscriptions().loadItems(limit, null, new MediaListLoader.Listener() {
					@Override
					public void onReady(final List<MediaDef> items, List<Filter> filters, boolean b) {
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							@Override
							public void run() {
								List<MediaDef> result = new ArrayList<>();
								// If fewer items than lastPosition come back, result stays empty
								// and no rows are inserted.
								if (lastPosition <= items.size()) {
									result = items.subList(lastPosition, items.size());
								}

								channelsAdapter.addItems(result);
								channelsAdapter.notifyItemRangeInserted(lastPosition + 1, result.size());
							}
						});
					}

					@Override
					public void onEmpty() {
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							@Override
							public void run() {
								channelsAdapter.setFooterVisible(false);
							}
						});
					}

					@Override
					public void onNull() {
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							@Override
							public void run() {
								channelsAdapter.setFooterVisible(false);
							}
						});
					}

					@Override
					public void onError(RpcException e) {
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							@Override
							public void run() {
								channelsAdapter.setFooterVisible(false);
							}
						});
					}
				}, true);
			} else {
				// On the last page, no request is made and the footer is only hidden.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						channelsAdapter.setFooterVisible(false);
					}
				});
			}
		}
	};

	/**
	 * Counts as the last page when the adapter's last position equals the subscriptions' default
	 * limit exactly.
	 */
	private boolean isLastPage() {
		return AppContext.getInstance().getSubscriptions().getDefaultLimit() == channelsAdapter.getLastPosition();
	}

	@Override
	protected void onResume() {
		super.onResume();
		playerPresenter.resume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		playerPresenter.pause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		playerPresenter.release();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Android calls this only for changes the activity declares it handles; otherwise it is
		// recreated and onCreate picks the layout. Fullscreen is reapplied to fit the new
		// dimensions, landscape gives split, anything else gives list.
		if (fullscreen) {
			showFullscreenPlayer();
		} else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			showSplitLayout();
		} else {
			showListLayout();
		}
	}

	void resizePlayer(int w, int h) {
		playerView.setSize(w, h);
	}

	/**
	 * Header width is 63% of the screen and its height is 16:9 plus 50dp; the player holder gets
	 * the header size minus those 50dp. Example: width 2000 gives 1260, and 1260 / 16 * 9 = 702 px
	 * of player (integer division). The channel grid moves to channelLeftRecycler.
	 */
	void showSplitLayout() {
		fullscreen = false;
		channelRecycler.setAdapter(null);
		LinearLayout.LayoutParams headerLayoutParams = (LinearLayout.LayoutParams) playerHeader.getLayoutParams();
		headerLayoutParams.width = (int) (ScreenUtils.getScreenWidth() * 0.63);
		headerLayoutParams.height = ((headerLayoutParams.width / 16) * 9) + DisplayUtils.dpToPx(50);
		LinearLayout.LayoutParams playerLayoutParams = new LinearLayout.LayoutParams(headerLayoutParams.width, headerLayoutParams.height - DisplayUtils.dpToPx(50));
		playerHolder.setLayoutParams(playerLayoutParams);
		resizePlayer(headerLayoutParams.width, headerLayoutParams.height - DisplayUtils.dpToPx(50));
		LinearLayout.LayoutParams leftLayoutParams = (LinearLayout.LayoutParams) leftLayout.getLayoutParams();
		leftLayoutParams.weight = (float) 3.7;
		channelRecycler.setVisibility(View.GONE);
		leftLayout.setVisibility(View.VISIBLE);
		closeLayout.setVisibility(View.VISIBLE);
		playerRecycler.setVisibility(View.VISIBLE);
		channelLeftRecycler.setVisibility(View.VISIBLE);
		underPlayerLayout.setVisibility(View.VISIBLE);
		channelLeftRecycler.setAdapter(channelsAdapter);
	}

	/**
	 * Portrait gives full width at 16:9, landscape the whole screen. Example: a 1600 px wide
	 * portrait screen gives 1600 / 16 * 9 = 900 px of height. The left panel gets new params with
	 * zero width and zero weight, and the header is stretched to the whole screen.
	 */
	void showFullscreenPlayer() {
		fullscreen = true;
		underPlayerLayout.setVisibility(View.GONE);
		playerRecycler.setVisibility(View.GONE);
		channelRecycler.setVisibility(View.GONE);
		closeLayout.setVisibility(View.GONE);

		ScreenUtils.getScreenWidth();
		int widthSixteenth = ScreenUtils.getScreenWidth() / 16;
		int screenWidth = ScreenUtils.getScreenWidth();
		int screenHeight = ScreenUtils.getScreenHeight();
		int width;
		int height;

		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			width = ScreenUtils.getScreenWidth();
			height = ScreenUtils.getScreenWidth() / 16 * 9;
		} else {
			width = screenWidth;
			height = screenHeight;
		}
		LinearLayout.LayoutParams playerLayoutParams = new LinearLayout.LayoutParams(width, height);
		playerHolder.setLayoutParams(playerLayoutParams);
		resizePlayer(width, height);
		LinearLayout.LayoutParams layoutLeftParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0.0f);
		leftLayout.setLayoutParams(layoutLeftParams);
		LinearLayout.LayoutParams layoutNestedParams = (LinearLayout.LayoutParams) nestedScrollView.getLayoutParams();
		layoutNestedParams.weight = 10;
		playerHeader.setGravity(Gravity.CENTER_VERTICAL);

		LinearLayout.LayoutParams layoutHeaderParams = (LinearLayout.LayoutParams) playerHeader.getLayoutParams();
		layoutHeaderParams.width = screenWidth;
		layoutHeaderParams.height = screenHeight;
		playerHeader.setLayoutParams(layoutHeaderParams);
	}

	/**
	 * The player spans the screen width at 16:9, and the header adds dp(86) and dp(50) below it.
	 * Example: width 1200 gives a 675 px player. The channel adapter moves from the left grid to
	 * the horizontal row, and the left panel's weight drops to 0.
	 */
	void showListLayout() {
		fullscreen = false;
		underPlayerLayout.setVisibility(View.VISIBLE);
		playerRecycler.setVisibility(View.VISIBLE);
		channelRecycler.setVisibility(View.VISIBLE);
		closeLayout.setVisibility(View.VISIBLE);
		channelLeftRecycler.setAdapter(null);
		channelRecycler.setAdapter(channelsAdapter);
		LinearLayout.LayoutParams leftLayoutParams = (LinearLayout.LayoutParams) leftLayout.getLayoutParams();
		leftLayoutParams.weight = 0;
		LinearLayout.LayoutParams layoutNestedParams = (LinearLayout.LayoutParams) nestedScrollView.getLayoutParams();
		layoutNestedParams.weight = 10;
		LinearLayout.LayoutParams headerLayoutParams = (LinearLayout.LayoutParams) playerHeader.getLayoutParams();
		headerLayoutParams.width = ScreenUtils.getScreenWidth();
		headerLayoutParams.height = ScreenUtils.getScreenWidth() / 16 * 9 + DisplayUtils.dpToPx(80 + 6) + DisplayUtils.dpToPx(50);
		LinearLayout.LayoutParams playerLayoutParams = new LinearLayout.LayoutParams(ScreenUtils.getScreenWidth(), ScreenUtils.getScreenWidth() / 16 * 9);
		playerHolder.setLayoutParams(playerLayoutParams);
		resizePlayer(ScreenUtils.getScreenWidth(), ScreenUtils.getScreenWidth() / 16 * 9);
	}

	/**
	 * Uses plain startActivity, so unlike FlexiPlayerActivity.launch no result comes back.
	 */
	public static void launch(String mediaId, int cpId, String description, Activity activity) {
		Intent intent = new Intent(activity, TabletListActivity.class);
		intent.putExtra(MEDIA_ID_KEY, mediaId);
		intent.putExtra(CPID_KEY, cpId);
		intent.putExtra(DESC_KEY, description);
		activity.startActivity(intent);
	}

	@Override
	public void onBackPressed() {
		// Back in fullscreen restores the layout for the current orientation instead of leaving;
		// outside fullscreen the default behaviour finishes the activity.
		if (fullscreen) {
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				showListLayout();
			} else {
				showSplitLayout();
			}
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Sets each item's left and right offsets to minus margin pixels and its top and bottom to 0,
	 * replacing whatever the super call wrote. The int constructor takes pixels; the Context
	 * constructor resolves a dimension resource into pixels.
	 */
	public static class MarginItemDecoration extends RecyclerView.ItemDecoration {
		private int margin;

		public MarginItemDecoration(int margin) {
			this.margin = margin;
		}

		public MarginItemDecoration(@NonNull Context context, @DimenRes int marginId) {
			this(context.getResources().getDimensionPixelSize(marginId));
		}

		@Override
		public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
			super.getItemOffsets(outRect, view, parent, state);
			outRect.set(-margin, 0, -margin, 0);
		}
	}
}
