/*
 * RecyclerView adapter that shows media search results as rows, each with a sized thumbnail, a
 * title with an age marker, an optional subtitle and a description, followed by an optional footer
 * row. The footer exists while hasMore is true and shows either a loading wheel or, while
 * refreshing, a refresh button. Binding the footer in its loading state is what triggers a pending
 * load: setLoadMoreState arms a flag and a listener, and the next footer bind consumes the flag
 * and calls onLoadMore once. Row taps and refresh taps both go through one ItemActionListener,
 * told apart by its boolean argument.
 */
package pl.prinodex.cpgo.GUI.Components.ListViews;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

import pl.prinodex.cpgo.Common.thumbs.ThumbnailCache;
import pl.prinodex.cpgo.Media.MediaListItem;
import pl.prinodex.cpgo.R;
import pl.prinodex.cpgo.Utils.helpers.ImageUtils;
import pl.prinodex.cpgo.Utils.helpers.ScreenUtils;
import pl.prinodex.cpgo.Utils.helpers.TextSpanUtils;

public class SearchResultAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_ITEM = 0;
    private static final int TYPE_FOOTER = 1;

    /**
     * Fractions of 90% of the screen width used as the thumbnail width: compact on landscape
     * tablets, default otherwise.
     */
    private static final double RATIO_DEFAULT = 0.25;
    private static final double RATIO_COMPACT = 0.2;

    private ItemActionListener listener;
    private List<MediaListItem> items;
    /**
     * Captured from the parent in onCreateViewHolder and reused when building title spans and
     * loading images.
     */
    private Context context;
    private LinearLoadMoreListener loadMoreListener;

    private boolean hasMore = true;
    private boolean refreshing = false;
    /**
     * Set by setLoadMoreState and cleared by the next loading-state footer bind, so one arming
     * yields at most one onLoadMore.
     */
    private boolean pendingLoadMore = false;

    public static class SearchResultHolder extends RecyclerView.ViewHolder {
        public SimpleDraweeView thumbnail;
        public TextView title;
        public TextView subtitle;
        public TextView description;
        public FrameLayout divider;
        public RelativeLayout liveBadge;

        public SearchResultHolder(View itemView) {
            super(itemView);
            thumbnail = (SimpleDraweeView) itemView.findViewById(R.id.component_search_result_thumbnail);
            title = (TextView) itemView.findViewById(R.id.component_search_result_title);
            subtitle = (TextView) itemView.findViewById(R.id.component_search_result_subtitle);
            description = (TextView) itemView.findViewById(R.id.component_search_result_description);
            divider = (FrameLayout) itemView.findViewById(R.id.component_search_result_divider);
            liveBadge = (RelativeLayout) itemView.findViewById(R.id.component_search_result_live);
        }
    }

    public static class FooterHolder extends RecyclerView.ViewHolder {
        public View loadingWheel;
        public View refreshLayout;
        public View refreshButton;

        public FooterHolder(View itemView) {
            super(itemView);
            loadingWheel = itemView.findViewById(R.id.media_adapter_footer_loading_wheel);
            refreshLayout = itemView.findViewById(R.id.media_adapter_refresh_layout);
            refreshButton = itemView.findViewById(R.id.media_adapter_refresh_button);
        }
    }

    public SearchResultAdapter(List<MediaListItem> items) {
        super();
        this.items = items;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        SearchResultHolder vh;
        FooterHolder footerH;
        // The context is stored here for later binds, so binding relies on a holder having been
        // created first.
        context = parent.getContext();
        View view;
        switch (viewType) {
            case TYPE_ITEM:
                view = LayoutInflater.from(context).inflate(R.layout.component_search_result, parent, false);
                vh = new SearchResultHolder(view);
                return vh;
            case TYPE_FOOTER:
                view = LayoutInflater.from(context).inflate(R.layout.media_adapter_footer_loading_wheel, parent, false);
                footerH = new FooterHolder(view);
                return footerH;
        }
        return null;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // Any holder that is not a result row is treated as the footer, which getItemViewType
        // places at index items.size().
        if (holder instanceof SearchResultAdapter.SearchResultHolder) {
            SearchResultHolder h = (SearchResultHolder) holder;
            String subTitle = items.get(position).getSubtitle();
            boolean hidden = items.get(position).isHidden();
            int ageLimit = items.get(position).getAgeLimit();
            ThumbnailCache thumb = items.get(position).getThumbnail();
            bindThumbnail(h.thumbnail, thumb);

            h.title.setText(items.get(position).getTitle());
            // The age span is drawn at two thirds of the title's text size (size / 1.5).
            h.title.setText(TextSpanUtils.createAgeSpan(items.get(position).getTitle(), h.title.getTextSize() / 1.5f, ageLimit, context));
            h.description.setText(items.get(position).getDescription());
            if (subTitle != null) {
                h.subtitle.setText(subTitle);
                h.subtitle.setVisibility(View.VISIBLE);
            } else {
                h.subtitle.setVisibility(View.GONE);
            }

            if (hidden) {
                h.liveBadge.setVisibility(View.VISIBLE);
            } else {
                h.liveBadge.setVisibility(View.GONE);
            }

            // When no more pages follow, the last row hides its divider because no footer comes
            // after it.
            if (!hasMore && position == items.size() - 1) {
                h.divider.setVisibility(View.GONE);
            } else {
                h.divider.setVisibility(View.VISIBLE);
            }

            h.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // position is captured at bind time; false marks a normal item tap.
                        listener.onItemAction(position, false);
                    }
                }
            });

        } else {
            final FooterHolder footerH = (FooterHolder) holder;
            // While refreshing, the footer swaps the wheel for a refresh button. Tapping it clears
            // the refreshing state and reports the footer position with isRefresh true.
            if (refreshing) {
                footerH.loadingWheel.setVisibility(View.GONE);
                footerH.refreshLayout.setVisibility(View.VISIBLE);
                footerH.refreshButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SearchResultAdapter.this.setRefreshing(false);
                        listener.onItemAction(position, true);
                    }
                });
            } else {
                footerH.loadingWheel.setVisibility(View.VISIBLE);
                footerH.refreshLayout.setVisibility(View.GONE);
                // Clearing the flag before calling out keeps a rebind of the footer from loading
                // the same page again.
                if (pendingLoadMore) {
                    pendingLoadMore = false;
                    if (loadMoreListener != null) {
                        loadMoreListener.onLoadMore();
                    }
                }
            }
        }
    }

    /**
     * Arms or disarms the pending load and also clears any stored load-more listener, so the flag
     * is consumed on the next footer bind without any call out.
     */
    public void setLoadMoreState(boolean needsRefresh) {
        setLoadMoreState(needsRefresh, null);
    }

    public void setLoadMoreState(boolean needsRefresh, LinearLoadMoreListener listener) {
        this.loadMoreListener = listener;
        pendingLoadMore = needsRefresh;
    }

    @Override
    public int getItemCount() {
        // Example: 10 results with hasMore true gives 11 positions, and position 10 is the footer.
        if (hasMore) {
            return items.size() + 1;
        } else {
            return items.size();
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The position just past the last result is the footer; every other position is a result
        // row.
        if (items.size() == position) {
            return TYPE_FOOTER;
        } else {
            return TYPE_ITEM;
        }
    }

    public void setItemActionListener(ItemActionListener listener) {
        this.listener = listener;
    }

    /**
     * Does not notify the adapter, so the change shows only on the next rebind or data
     * notification.
     */
    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
    }

    public void setRefreshing(boolean refresh) {
        refreshing = refresh;
        // Rebinds only the footer position so it switches between the wheel and the refresh
        // button.
        notifyItemChanged(items.size());
    }

    /**
     * Sizes the thumbnail view before loading the image; a null model leaves the view unchanged.
     * Example: a 1080 px wide phone screen gives 1080*0.9*0.25 = 243 px width, and with scale 1.5
     * the height is 243/1.5 = 162 px.
     */
    public void bindThumbnail(SimpleDraweeView thumbnail, ThumbnailCache model) {
        if (model != null) {
            int width = ScreenUtils.getScreenWidth();
            double ftv = model.getScale();

            int resultWidth;
            int resultHeight;
            double resultFtv;

            if (ScreenUtils.isTablet() && ScreenUtils.isLandscape()) {
                resultWidth = (int) (width * 0.9 * RATIO_COMPACT);
            } else {
                resultWidth = (int) (width * 0.9 * RATIO_DEFAULT);
            }
            resultFtv = ftv;
            // Scale is used as width divided by height, so the height follows from dividing the
            // width by it.
            resultHeight = (int) (resultWidth / resultFtv);
            ViewGroup.LayoutParams lp = thumbnail.getLayoutParams();
            lp.width = resultWidth;
            lp.height = resultHeight;
            thumbnail.setLayoutParams(lp);
            ImageUtils.loadImage(context, thumbnail, model, resultWidth, false);
        }
    }

    /**
     * Receives row taps (isRefresh false) and footer refresh taps (isRefresh true).
     */
    public interface ItemActionListener {
        void onItemAction(int position, boolean isRefresh);
    }
}
