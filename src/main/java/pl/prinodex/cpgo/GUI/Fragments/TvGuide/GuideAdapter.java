/*
 * Backs a RecyclerView of TV guide entries with one row type, binding each GuideItem to a
 * GuideItemViewHolder. setItems can be called from any thread because it posts the swap to the
 * activity's UI thread. Each row's content view carries its GuideItem as a tag, so one shared
 * click listener can tell which entry was tapped.
 */
package pl.prinodex.cpgo.GUI.Fragments.TvGuide;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import pl.prinodex.cpgo.R;

public class GuideAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * getItemViewType returns this for every position, so unless a subclass overrides it,
     * onCreateViewHolder always takes this case.
     */
    public static final int ITEM_VIEW_TYPE = 1;

    protected Activity activity;

    protected List<GuideItem> items;

    protected View.OnClickListener itemClickListener;

    public GuideAdapter(Activity activity, List<GuideItem> items, View.OnClickListener itemClickListener) {
        this.activity = activity;
        this.items = items;
        this.itemClickListener = itemClickListener;
    }

    /**
     * Replaces and notifies on the UI thread so it can be called from a background thread; with no activity, or
     * a finishing one, the list is replaced but not refreshed.
     */
    public void setItems(final List<GuideItem> items) {
        if (activity != null && !activity.isFinishing()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    GuideAdapter.this.items = items;
                    GuideAdapter.this.notifyDataSetChanged();
                }
            });
        } else {
            this.items = items;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {

            case ITEM_VIEW_TYPE:
                return new GuideItemViewHolder(
                        LayoutInflater.from(parent.getContext())
                                .inflate(R.layout.tv_guide_audition_item, parent, false));
        }
        return null;
    }

    @Override
    public int getItemViewType(int position) {
        return ITEM_VIEW_TYPE;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // items is read here only when getItemCount is above 0, which requires a non-null list.
        GuideItem item = items.get(position);

        switch (holder.getItemViewType()) {

            case ITEM_VIEW_TYPE:
                GuideItemViewHolder vh = (GuideItemViewHolder) holder;

                // Only the first row shows the top spacer; the else branch is needed because
                // holders are reused for other positions.
                if (position == 0)
                    vh.topSpacer.setVisibility(View.VISIBLE);
                else
                    vh.topSpacer.setVisibility(View.GONE);

                // Storing the item as the tag lets the click listener read it from the clicked
                // view.
                vh.contentView.setTag(item);
                vh.contentView.setOnClickListener(itemClickListener);
                vh.timeView.setText(item.getTime());
                vh.nameView.setText(item.getTitle());

                String category = item.getCategory();
                // A null or empty category hides the label instead of leaving a blank line.
                if (category != null && category.length() > 0) {
                    vh.categoryView.setVisibility(View.VISIBLE);
                    vh.categoryView.setText(item.getCategory());
                } else {
                    vh.categoryView.setVisibility(View.GONE);
                }

                vh.continuesView.setVisibility(item.isContinues() ? View.VISIBLE : View.GONE);
                vh.repeatView.setVisibility(item.isRepeat() ? View.VISIBLE : View.GONE);
                break;
        }
    }

    public List<GuideItem> getItems() {
        return items;
    }

    @Override
    public int getItemCount() {
        // A null list and an empty list both report 0 rows.
        if (items != null && items.size() > 0)
            return items.size();

        return 0;
    }
}
