/*
 * Lays out one row of a tablet TV guide grid in which each column belongs to one key and shows
 * that key's guide items. The item data is a list of ItemListMap, one per row position.
 * fillColumns reads the map at the given position and walks the keys in order, so key c fills
 * holder column c. It adds a divider and inflated item views where the key has items, and a "no
 * auditions" label on row 0 for columns flagged as empty. Every item view shares one click
 * listener and carries its GuideItem as the view tag.
 */
package pl.prinodex.cpgo.GUI.Fragments.guide.audition;

import android.app.Activity;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

import pl.prinodex.cpgo.GUI.Fragments.TvGuide.GuideItem;
import pl.prinodex.cpgo.GUI.Fragments.TvGuide.GuideItemViewHolder;
import pl.prinodex.cpgo.R;

public class AuditionAdapter {
    /**
     * One ItemListMap per row position; fillColumns reads the entry at its position argument.
     */
    protected List<ItemListMap> items;
    protected View.OnClickListener clickListener;
    /**
     * Key order sets column order: keys[c] fills holder.columns[c], so there can be at most as
     * many keys as the holder has columns.
     */
    protected String[] keys;
    protected Activity activity;

    public AuditionAdapter(Activity activity, String[] keys, List<ItemListMap> items, View.OnClickListener clickListener) {
        this.activity = activity;
        this.items = items;
        this.keys = keys;
        this.clickListener = clickListener;
    }

    /**
     * Replaces both arrays together so keys and rows stay in step for the next fillColumns calls.
     */
    public void setData(String[] keys, List<ItemListMap> items) {
        this.keys = keys;
        this.items = items;
    }

    public View fillColumns(LayoutInflater inflater, AuditionViewHolder holder, int position, HashMap<Integer, String> noAuditionsColumns) {
        // A position past the data, or no data at all, returns the holder's content with its
        // columns left as they are.
        if (items == null || position >= items.size())
            return holder.content;
        ItemListMap itemsMap = items.get(position);

        for (int c=0; c<keys.length; c++) {
            LinearLayout column = holder.columns[c];
            // This local shadows the field of the same name: from here on, items means this key's
            // list in this row, and it may be null.
            List<GuideItem> items = itemsMap.getItems(keys[c]);
            if (items != null && items.size()>0) {
                // Row 0 gets no divider, so dividers only separate one row's items from the row
                // above.
                if (position > 0) {
                    View divider = new View(activity);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, 1);
                    params.setMargins(10, 10, 10, 0);
                    divider.setLayoutParams(params);
                    divider.setBackgroundResource(R.color.tv_guide_divider);
                    column.addView(divider);
                }

                for (int i=0; i<items.size(); i++) {
                    GuideItem item = items.get(i);
                    column.addView(createItemView(inflater, item));
                }
            } else { // no items
                // The label shows only on the first row and only for column indexes present as
                // keys in the map; the map's string values are not read here.
                if (position == 0 && noAuditionsColumns.containsKey(c)) {
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    params.setMargins(10, 10, 10, 10);
                    params.gravity = Gravity.CENTER_HORIZONTAL;
                    TextView noAuditsView = new TextView(activity);
                    noAuditsView.setText(R.string.tv_guide_tablet_no_audiotions_for_channel);
                    noAuditsView.setTextColor(activity.getResources().getColor(R.color.tv_guide_category_text_color));
                    noAuditsView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                    noAuditsView.setLayoutParams(params);
                    column.addView(noAuditsView);
                }
            }
        }
        return holder.content;
    }

    public View createItemView(LayoutInflater inflater, GuideItem item) {
        View view = inflater.inflate(R.layout.tv_guide_audition_item_tablet_version, null, false);
        GuideItemViewHolder holder = new GuideItemViewHolder(view);
        bindItemView(holder, item);
        return view;
    }

    public void bindItemView(GuideItemViewHolder holder, GuideItem item) {
        // The tag lets the shared click listener get the clicked item back from the view it
        // receives.
        holder.contentView.setTag(item);
        holder.contentView.setOnClickListener(clickListener);
        holder.timeView.setText(item.getTime());
        holder.nameView.setText(item.getTitle());
        String category = item.getCategory();

        // A null or empty category hides the view with GONE, so it takes no space in the layout.
        if (category != null && category.length() > 0) {
            holder.categoryView.setVisibility(View.VISIBLE);
            holder.categoryView.setText(item.getCategory());
        } else {
            holder.categoryView.setVisibility(View.GONE);
        }

        holder.continuesView.setVisibility(item.isContinues() ? View.VISIBLE : View.GONE);
        holder.repeatView.setVisibility(item.isRepeat() ? View.VISIBLE : View.GONE);
    }

    public int getItemCount() {
        // Returns 0 when there is no list.
        return items != null && items.size() > 0 ? items.size() : 0;
    }

    public List<ItemListMap> getItems() {
        return items;
    }

}
