/*
 * Feeds a RecyclerView with ChannelItem2 rows drawn as TV-guide rows, grid tiles or a trailing
 * loading spinner, choosing the layout from each item's type. The adapter keeps and changes the
 * list it is handed: removeSpinner drops a trailing spinner item, and updateItems, on the main
 * thread, either appends new channels after a spinner or replaces the list, then reports only the
 * affected range when the titles line up. Tapping a row or tile opens the channel, shows a
 * no-access dialog, or shows an offline dialog.
 */
package pl.prinodex.cpgo.GUI.Fragments.ChannelsFragments.list;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.List;

import pl.prinodex.cpgo.GUI.Activities.MainActivity;
import pl.prinodex.cpgo.GUI.Fragments.ChannelsFragments.adapters.ChannelGridAdapter;
import pl.prinodex.cpgo.R;
import pl.prinodex.cpgo.Utils.AppUtils;
import pl.prinodex.cpgo.Utils.Network.NetworkUtils;
import pl.prinodex.cpgo.Utils.helpers.ImageUtils;
import pl.prinodex.cpgo.Utils.helpers.ScreenUtils;
import pl.prinodex.cpgo.flexiplayer.BaseChannelActivity;
import pl.prinodex.report.StatsManager;

public class ChannelListAdapter  extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    /**
     * View-type ids returned by getItemViewType and switched on in onCreateViewHolder and
     * onBindViewHolder.
     */
    public static final int TYPE_TV_GUIDE = 1;

    public static final int TYPE_SPINNER = 2;

    public static final int TYPE_GRID = 3;

    private static final int TYPE_LIST = 0x1;

    protected FragmentActivity activity;

    protected List<ChannelItem2> items;

    /**
     * Bound to the main looper, so list changes and notifications posted from any thread run on
     * the UI thread.
     */
    protected Handler mainHandler = new Handler(Looper.getMainLooper());

    private Intent intent;

    public Intent getIntent()
    {
        return intent;
    }

    /**
     * Shared by all rows and tiles; the clicked view's tag holds its ChannelItem2, set during
     * binding, and views without a tag or media are ignored.
     */
    protected View.OnClickListener clickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            ChannelItem2 item = (ChannelItem2) view.getTag();
            if (item != null && item.getMedia() != null)
            {
                // Offline, nothing is opened and the current channel is left as it was.
                if (!NetworkUtils.isConnected())
                {
                    AppUtils.showLoadingDialog((Context) activity, "NoInternetDialog");
                }
                else
                {
                    if (item.getMedia().hasAccess())
                    {
                        // Reached only for a channel with access; the StatsManager settings are
                        // applied before openChannel is called.
                        StatsManager.getInstance().setMaxRetries(2);
                        StatsManager.getInstance().setLimit(-1);
                        BaseChannelActivity.openChannel(item.getMedia().getMediaId(), item.getMedia().getMediaCpid(), activity);
                    }
                    else
                    {
                        ChannelGridAdapter.showNoAccessDialog(item.getMedia().getTitle(), MainActivity.getInstance());
                    }
                    // Runs whether or not access was granted, so a denied channel still becomes
                    // the current one.
                    ChannelGridAdapter.setCurrentChannel(item.getMedia());
                }
            }
        }
    };

    public ChannelListAdapter(FragmentActivity activity, List<ChannelItem2> items)
    {
        this.activity = activity;
        this.items = items;
    }

    // Compares titles of all entries except the trailing one of newResultsList
    public static boolean sameChannelIds(List<ChannelItem2> todayList, List<ChannelItem2> newResultsList)
    {
        // Null on either side counts as a mismatch. E.g. todayList of 5 and newResultsList of 6
        // compare indices 0 to 4; a shorter todayList fails at once, and an empty newResultsList
        // gives true since nothing is compared.
        if ((todayList == null) || (newResultsList == null))
            return false;

        if (todayList.size() < (newResultsList.size() - 1))
            return false;

        for (int i = 0; i < (newResultsList.size() - 1); i++)
        {
            if (!todayList.get(i).getTitle().equals(newResultsList.get(i).getTitle()))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Switches every non-spinner item between list and grid layouts, leaving the spinner row its
     * own type, then redraws the whole list.
     */
    public void setItemsType(ChannelItem2.ItemType type)
    {
        for (ChannelItem2 item : items)
        {
            if (!item.getType().equals(ChannelItem2.ItemType.SPINNER))
            {
                item.setType(type);
            }
        }

        postNotifyChanged();
    }

    /**
     * The given list becomes items or is merged into it, so the adapter may keep and modify it
     * afterwards. Nothing happens when the activity is gone or finishing.
     */
    public void updateItems(final List<ChannelItem2> newItems)
    {
        if (activity != null && !activity.isFinishing())
        {
            mainHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Taken before the spinner is removed, so it is the spinner's old position,
                    // where appended rows start. E.g. 20 channels plus spinner give lastIndex 20;
                    // after removal and 10 new channels are appended, rows 20 to 29 are reported
                    // inserted.
                    int lastIndex = items.size() - 1;
                    // Arguments go as (new, current): the titles of all current items but the
                    // last, often the spinner, must match the new list at the same positions.
                    boolean isEqual = sameChannelIds(newItems, items);
                    boolean isSpinnerShown = false;
                    if (hasSpinner())
                    {
                        isSpinnerShown = true;
                        removeSpinner(false);
                    }

                    // while loading more, new entries are appended instead of replacing the list
                    if (isSpinnerShown)
                    {
                        // Only channels not already present by mediaId are appended, keeping
                        // earlier rows in place.
                        addMissingItems(items, newItems);
                    }
                    else
                    {
                        items = newItems;
                    }

                    // On equal prefixes only the range from lastIndex on is refreshed, as rows
                    // added after the removed spinner or as changed rows; anything else forces a
                    // full refresh.
                    if (isEqual)
                    {
                        try
                        {
                            if (isSpinnerShown)
                            {
                                notifyItemRangeInserted(lastIndex, items.size() - lastIndex);
                            }
                            else
                            {
                                notifyItemRangeChanged(lastIndex, items.size() - lastIndex);
                            }
                        }
                        catch (Throwable e)
                        {
                            // If the range notification throws, the whole list is redrawn instead.
                            e.printStackTrace();
                            postNotifyChanged();
                        }
                    }
                    else
                    {
                        postNotifyChanged();
                    }
                }
            });
        }
    }

    /**
     * Posts notifyDataSetChanged to the main thread instead of calling it directly; exceptions
     * from posting or notifying are printed, not thrown.
     */
    private void postNotifyChanged()
    {
        if (activity != null && !activity.isFinishing())
        {
            try
            {
                mainHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            notifyDataSetChanged();
                        }
                        catch (Throwable e)
                        {
                            e.printStackTrace();
                        }
                    }
                });
            }
            catch (Throwable e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only the last item is checked and removed when its type is SPINNER, and just that one row is
     * reported removed; on failure the whole list is redrawn.
     */
    public void removeSpinner(boolean notifyNow)
    {
        if (items != null && items.size() > 0)
        {
            int posToRemove = items.size() - 1;
            ChannelItem2 item = items.get(posToRemove);
            if (ChannelItem2.ItemType.SPINNER.equals(item.getType()) && activity != null && !activity.isFinishing())
            {
                try
                {
                    items.remove(posToRemove);
                    notifyItemRemoved(posToRemove);
                }
                catch (Throwable e)
                {
                    e.printStackTrace();
                    postNotifyChanged();
                }
            }
        }
    }

    /**
     * Returns null for a viewType other than the three constants.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        RecyclerView.ViewHolder result = null;
        switch (viewType)
        {
            case TYPE_TV_GUIDE:
                View tvGuideItem = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.channels_tv_guide_item, parent, false);
                result = new ChannelTvGuideViewHolder(tvGuideItem);
                break;

            case TYPE_GRID:
                View gridItem = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.channels_grid_item, parent, false);
                result = new ChannelGridViewHolder(gridItem);

                ChannelGridViewHolder vh = (ChannelGridViewHolder) result;

                ViewGroup.LayoutParams params = vh.icon.getLayoutParams();
                // Square tiles, one screen width divided by the number of columns that
                // getGridColumnCount returns, e.g. 1080 / 3 = 360 px.
                params.width = ScreenUtils.getScreenWidth() / ScreenUtils.getGridColumnCount();
                params.height = params.width;
                vh.icon.setLayoutParams(params);
                break;
            case TYPE_SPINNER:
                View spinnerItem = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.player_tvguide_item_spinner, parent, false);
                result = new SpinnerViewHolder(spinnerItem);
                break;
        }
        return result;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        ChannelItem2 item = items.get(position);
        switch (holder.getItemViewType())
        {
            case TYPE_TV_GUIDE:

                ChannelTvGuideViewHolder h = (ChannelTvGuideViewHolder) holder;

                h.content.setTag(item);
                h.content.setOnClickListener(clickListener);
                // Numbers rows from 1 by position, so the number follows list order, not the
                // channel's id.
                h.number.setText(String.valueOf(position + 1));
                // INVISIBLE keeps the space of time, subtitle and progress so titles line up with
                // timed rows; progress is read only here, so untimed items may leave it null.
                if (item.hasTimes())
                {
                    h.timeText.setText(item.getTime());
                    h.subtitleText.setText(item.getSubtitle());
                    setProgressWeights(h, item.getProgress().getElapsed(), item.getProgress().getRemaining());
                    h.timeText.setVisibility(View.VISIBLE);
                    h.subtitleText.setVisibility(View.VISIBLE);
                    h.progressContainer.setVisibility(View.VISIBLE);
                }
                else
                {
                    h.timeText.setVisibility(View.INVISIBLE);
                    h.subtitleText.setVisibility(View.INVISIBLE);
                    h.progressContainer.setVisibility(View.INVISIBLE);
                }

                h.title.setText(item.getTitle());
                // Logos show only on tablets; a channel without access gets a semitransparent
                // shadow over its logo.
                if (ScreenUtils.isTablet())
                {
                    h.logoContainer.setVisibility(View.VISIBLE);
                    if (item.getMedia().hasAccess())
                    {
                        h.logoShadow.setBackgroundResource(R.color.transparent);
                    }
                    else
                    {
                        h.logoShadow.setBackgroundResource(R.color.semitransparent);
                    }
                    // getDimension gives pixels, truncated to int for the image request.
                    int logoSize = (int) activity.getResources().getDimension(R.dimen.channels_tv_guide_logo_size);
                    ImageUtils.loadImage(activity, h.logo, item.getLogo(), logoSize, !ScreenUtils.isXLargeTablet());
                }
                else
                {
                    h.logoContainer.setVisibility(View.GONE);
                }
                break;
            case TYPE_GRID:
                // Grid items need non-null media here, since access is read without a null check.
                boolean hasAccess = item.getMedia().hasAccess();
                ChannelGridViewHolder gh = (ChannelGridViewHolder) holder;
                // Tiles show no title and the shadow takes no clicks; the icon carries the
                // listener and the item tag.
                gh.titleLayout.setVisibility(View.GONE);
                gh.shadow.setClickable(false);

                gh.icon.setOnClickListener(clickListener);
                gh.icon.setTag(item);

                if (hasAccess)
                {
                    gh.shadow.setActivated(true);
                }
                else
                {
                    gh.shadow.setActivated(false);
                }

                // Same per-column width as in onCreateViewHolder, e.g. 360 px for 1080 px over
                // three columns, used as the requested image size.
                int width = ScreenUtils.getScreenWidth() / ScreenUtils.getGridColumnCount();
                ImageUtils.loadImage(activity, gh.icon, item.getMedia().getThumbnails(), width, true);
                break;
            default:
                break;
        }
    }

    @Override
    public int getItemCount()
    {
        // A null list reports zero rows.
        if (items != null && items.size() > 0)
        {
            return items.size();
        }
        return 0;
    }

    @Override
    public int getItemViewType(int position)
    {
        // Only the shared SPINNER_ITEM instance, compared by identity, maps to the spinner type;
        // LIST items map to TV-guide rows and every other type to grid tiles.
        if (items.get(position) == SpinnerViewHolder.SPINNER_ITEM)
        {
            return TYPE_SPINNER;
        }

        if (items.get(position).getType().equals(ChannelItem2.ItemType.LIST))
        {
            return TYPE_TV_GUIDE;
        }
        else
        {
            return TYPE_GRID;
        }
    }

    /**
     * True when the last item is the spinner, by getItemViewType's identity check.
     */
    public boolean hasSpinner()
    {
        if (items == null || items.size() == 0)
        {
            return false;
        }
        else
        {
            return (getItemViewType(items.size() - 1) == TYPE_SPINNER);
        }
    }

    /**
     * Negative values are clamped to zero before weighting, e.g. elapsed 30 and remaining 90 give
     * weight sum 120, so the left bar fills a quarter of the container.
     */
    protected void setProgressWeights(ChannelTvGuideViewHolder h, int elapsed, int remaining)
    {
        if (elapsed < 0)
            elapsed = 0;

        if (remaining < 0)
            remaining = 0;

        int sum = elapsed + remaining;
        h.progressContainer.setWeightSum(sum);
        ((LinearLayout.LayoutParams) h.progressLeft.getLayoutParams()).weight = elapsed;
        ((LinearLayout.LayoutParams) h.progressRight.getLayoutParams()).weight = remaining;
    }

    public List<ChannelItem2> getItems()
    {
        return items;
    }

    /**
     * Appends, in order, each item of itemsToAdd not already present by equals, which matches
     * mediaIds ignoring case; repeats within itemsToAdd are dropped too, since the first copy is
     * already added.
     */
    private void addMissingItems(List<ChannelItem2> outputItems, List<ChannelItem2> itemsToAdd)
    {
        for (ChannelItem2 channel : itemsToAdd)
        {
            if (!outputItems.contains(channel))
            {
                outputItems.add(channel);
            }
        }
    }
}
