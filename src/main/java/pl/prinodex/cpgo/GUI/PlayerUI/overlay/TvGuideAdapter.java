/*
 * Feeds TvGuideItem rows to a RecyclerView in two view types: channel rows and a single loading
 * row, which is the shared SpinnerViewHolder.SPINNER_ITEM sitting last in the list. The fragment
 * swaps the whole list with setItems, merges a further page with appendItems, or drops the loading
 * row with removeSpinner. Each of these three posts notifyDataSetChanged to the UI thread, but
 * only while the activity is not finishing. bindItem fills a row's texts, progress weights, logo
 * and access shadow, and a tap on a row is forwarded to TvGuideManager only when its media grants
 * access.
 */
package pl.prinodex.cpgo.GUI.PlayerUI.overlay;

import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.List;

import pl.prinodex.cpgo.Media.MediaDef;
import pl.prinodex.cpgo.R;
import pl.prinodex.cpgo.Utils.helpers.ImageUtils;
import pl.prinodex.cpgo.Utils.helpers.ScreenUtils;

public class TvGuideAdapter extends RecyclerView.Adapter
{
    /**
     * View type values returned by getItemViewType and tested in createItemViewHolder.
     */
    public static final int VIEW_TYPE_ITEM = 1;
    public static final int VIEW_TYPE_SPINNER = 2;

    private static String TAG = "pl.prinodex.cpgo.GUI.PlayerUI.b.b";
    private static boolean DEBUG;

    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Host activity; when it is null or finishing, binding and list-change notifications are
     * skipped.
     */
    protected FragmentActivity activity;
    /**
     * Backing list, held by reference rather than copied; the fragment's scroll listener appends
     * the loading row to it directly through getItems, so it must be mutable.
     */
    protected List<TvGuideItem> items;

    public TvGuideAdapter(FragmentActivity activity, List<TvGuideItem> items)
    {
        this.activity = activity;
        this.items = items;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        // Both view types produce a TvGuideViewHolder, since SpinnerViewHolder extends it, so this
        // cast holds at every position.
        bindItem((TvGuideViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return createItemViewHolder(parent, viewType);
    }

    public void setItems(List<TvGuideItem> items)
    {
        this.items = items;
        // The list reference changes at once, but the RecyclerView is told only later on the UI
        // thread, and not at all once the activity is finishing.
        if (activity != null && !activity.isFinishing())
        {
            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Precondition: the last element is the loading row, because it is removed without a check;
     * the fragment calls this only when isSpinnerShown is true. Rows whose media id is already
     * listed are skipped, so existing rows keep their earlier programme data, and new rows follow
     * them in the update's order.
     */
    public void appendItems(List<TvGuideItem> items)
    {
        // remove last item from items - the spinner item
        this.items.remove(this.items.size() - 1);

        // add missing items
        addAllMissing(this.items, items);

        // ensure we refresh the content
        if (activity != null && !activity.isFinishing())
        {
            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Any view type other than VIEW_TYPE_SPINNER inflates a channel row; only those rows get the
     * click listener, so the loading row never reacts to taps.
     */
    public TvGuideViewHolder createItemViewHolder(ViewGroup parent, int viewType)
    {
        if (viewType != VIEW_TYPE_SPINNER)
        {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.player_tvguide_item, parent, false);
            TvGuideViewHolder vh = new TvGuideViewHolder(view);

            // add on click listeners
            vh.contentView.setOnClickListener(itemClickListener);

            return vh;
        }
        else
        {
            View spinnerView = LayoutInflater.from(parent.getContext()).inflate(R.layout.player_tvguide_item_spinner, parent, false);
            return new SpinnerViewHolder(spinnerView);
        }

    }

    /**
     * Fills a recycled holder from items at the given position; loading-row positions are left as
     * inflated because they have nothing to bind.
     */
    public void bindItem(TvGuideViewHolder vh, int position)
    {
        try
        {
            // do not update if activity was destroyed
            if (activity == null || activity.isFinishing())
            {
                return;
            }

            // shows standard item
            if (getItemViewType(position) == VIEW_TYPE_ITEM)
            {
                // The item is stored as the content view's tag, which is how itemClickListener
                // recovers it on tap; the number text is the 1-based position, e.g. position 0
                // shows 1.
                TvGuideItem item = items.get(position);

                // store item
                vh.contentView.setTag(item);

                // bind values
                vh.numberView.setText(String.valueOf(position + 1));
                vh.titleView.setText(item.getTitle());

                // Rows built without a current programme take the else branch; clearing every text
                // and zeroing the weights matters because holders are recycled, and a reused view
                // would otherwise keep another channel's programme.
                if (item.isProgressShown())
                {
                    vh.subtitleView.setText(item.getSubtitle());
                    vh.durationView.setText(item.getDuration());
                    vh.startTimeView.setText(item.getStartTime());

                    setProgressWeights(vh, item.getProgress().getElapsed(), item.getProgress().getRemaining());
                }
                else
                {
                    vh.subtitleView.setText("");
                    vh.durationView.setText("");
                    vh.startTimeView.setText("");

                    setProgressWeights(vh, 0, 0);
                }

                // bind logo with or without placeholders
                // depending on selected type of device
                boolean usePlaceholders = !ScreenUtils.isXLargeTablet();
                // The logo size is a dimension resource truncated to whole pixels; placeholders
                // are requested on every device except an extra-large tablet.
                int size = (int) activity.getResources().getDimension(R.dimen.player_tv_guide_logo_size);
                ImageUtils.loadImage(activity, vh.logoView, item.getThumbnails(), size, usePlaceholders);

                // remove shadow if access exists
                if (item.getMediaDef().hasAccess())
                {
                    // Both branches set the shadow explicitly, again because the holder may carry
                    // a previous row's shadow.
                    vh.logoShadow.setBackgroundResource((R.color.transparent));
                }
                else
                {
                    vh.logoShadow.setBackgroundResource((R.color.semitransparent));
                }
            }
        }
        catch (Throwable t)
        {
            // Any exception or error while binding is only printed; the row stays partly bound and
            // the list carries on.
            t.printStackTrace();
        }
    }

    /**
     * A null list counts as empty.
     */
    @Override
    public int getItemCount()
    {
        if (items != null && items.size() > 0)
        {
            return items.size();
        }
        return 0;
    }

    @Override
    public int getItemViewType(int position)
    {
        // Identity comparison: only the shared SPINNER_ITEM counts as the loading row here,
        // whereas removeSpinner tests isSpinner(); any other item, including another
        // spinner-flagged instance, is typed as a channel row.
        if (items.get(position) == SpinnerViewHolder.SPINNER_ITEM)
        {
            return VIEW_TYPE_SPINNER;
        }

        return VIEW_TYPE_ITEM;
    }

    /**
     * Only the last position is examined, so this tells whether a page load is pending at the end
     * of the list; a null or empty list gives false.
     */
    public boolean isSpinnerShown()
    {
        return items != null && items.size() != 0 && getItemViewType(items.size() - 1) == VIEW_TYPE_SPINNER;
    }

    /**
     * Splits the progress container between the two bars by layout weight, e.g. elapsed 15 and
     * remaining 45 give a weight sum of 60, so the elapsed bar takes a quarter of the width; a
     * negative input such as -5 becomes 0, and with both at zero neither bar gets a share.
     */
    protected void setProgressWeights(TvGuideViewHolder vh, int elapsed, int remaining)
    {
        if (elapsed < 0) elapsed = 0;
        if (remaining < 0) remaining = 0;

        vh.progressContainer.setWeightSum(elapsed + remaining);
        ((LinearLayout.LayoutParams) vh.elapsedBar.getLayoutParams()).weight = elapsed;
        ((LinearLayout.LayoutParams) vh.remainingBar.getLayoutParams()).weight = remaining;
    }

    /**
     * Finds the item through the tag set in bindItem; taps on media without access do nothing,
     * while the rest go to every listener registered with TvGuideManager.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            MediaDef mediaDef = ((TvGuideItem) v.getTag()).getMediaDef();

            if (mediaDef.hasAccess())
            {
                TvGuideManager.getInstance().dispatchMediaClick(mediaDef);
            }
        }
    };

    /**
     * Returns the live backing list, not a copy, so a caller that changes it must follow with a
     * notify call, as the fragment's scroll listener does.
     */
    public List<TvGuideItem> getItems()
    {
        return items;
    }

    /**
     * Appends each update entry that current does not yet contain according to TvGuideItem.equals,
     * which compares media ids ignoring case; every check scans the list, so the cost grows with
     * the product of both sizes.
     */
    private void addAllMissing(List<TvGuideItem> current, List<TvGuideItem> update)
    {
        for (TvGuideItem item : update)
        {
            if (!current.contains(item))
            {
                current.add(item);
            }
        }
    }

    /**
     * Leaves a null or empty list alone and removes the final item only when its isSpinner() is
     * true; refresh decides whether a UI-thread notify follows, and that notify is sent even when
     * nothing was removed.
     */
    public void removeSpinner(boolean refresh)
    {
        if (items == null || items.size() <= 0)
        {
            // ignore
        }
        else
        {
            // remove last element if it's a spinner
            if (items.get(items.size() - 1).isSpinner())
            {
                items.remove(items.size() - 1);
            }
        }

        if (refresh && activity != null && !activity.isFinishing())
        {
            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    notifyDataSetChanged();
                }
            });
        }
    }
}
