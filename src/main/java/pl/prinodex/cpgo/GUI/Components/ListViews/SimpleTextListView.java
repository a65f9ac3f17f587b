/*
 * ListView that shows a list of items as tappable buttons in one of three modes chosen by
 * setItems. In MODE_OPTIONS each item is an OptionItem: its name is shown and its own click
 * listener runs on tap. In the two text modes each item is a CharSequence, and taps go to the
 * list's item click listener. All constructors install the same inner adapter, which reads the
 * outer list's items and mode directly, so setItems only swaps them and notifies.
 */
package pl.prinodex.cpgo.GUI.Components.ListViews;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;

import java.util.List;

import pl.prinodex.cpgo.Media.OptionItem;
import pl.prinodex.cpgo.R;
import pl.prinodex.cpgo.Utils.Network.NetworkUtils;
import pl.prinodex.cpgo.Utils.helpers.ScreenUtils;

public class SimpleTextListView extends ListView {

    public static final int MODE_OPTIONS = 1;
    public static final int MODE_TEXT_TOP_DIVIDER = 2;
    public static final int MODE_TEXT_PLAIN = 3;

    /**
     * Element type depends on mode, because getView casts to match: OptionItem for MODE_OPTIONS,
     * CharSequence for the text modes.
     */
    private List<?> items;
    private int mode;
    private ItemAdapter adapter;

    private static class ItemHolder {
        Button button;
    }

    public SimpleTextListView(Context context) {
        super(context);
        setupAdapter();
    }

    public SimpleTextListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupAdapter();
    }

    public SimpleTextListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupAdapter();
    }

    /**
     * Also picks the divider drawable by mode, with a fixed divider height of 1 dp.
     */
    public void setItems(List<?> items, int mode){
        this.items = items;
        this.mode = mode;
        adapter.notifyDataSetChanged();
        if (mode == MODE_OPTIONS) {
            setDivider(getResources().getDrawable(R.drawable.material_card_options_divider));
        } else {
            setDivider(getResources().getDrawable(R.drawable.selector_list_item_divider));
        }
        setDividerHeight(ScreenUtils.dpToPx(1));
    }

    /**
     * Requires setItems to have been called first with a list that supports clear.
     */
    public void clear(){
        items.clear();
        adapter.notifyDataSetChanged();
    }

    private void setupAdapter(){
        // Single choice mode lets the list track one checked position.
        setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        adapter = new ItemAdapter();
        setAdapter(adapter);
    }

    public class ItemAdapter extends BaseAdapter {

        ItemAdapter() {}

        @Override
        public int getCount() {
            if (items != null) {
                return items.size();
            } else {
                return 0;
            }
        }

        public List<?> getItems() {
            return items;
        }

        @Override
        public Object getItem(int position) {
            if (items != null) {
                return items.get(position);
            } else {
                return null;
            }
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; item clicks pass the button's view id instead.
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ItemHolder holder;

            // Rows are recycled: a new row inflates the layout and caches its button in the view
            // tag, and a reused row reads the button back from the tag.
            if (convertView == null){
                holder = new ItemHolder();
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.material_card_options_item, parent, false);
                holder.button = (Button) convertView.findViewById(R.id.material_card_menu_option_item);
                holder.button.setBackgroundColor(getResources().getColor(R.color.transparent));
                holder.button.setTextColor(getResources().getColorStateList(R.color.selector_colors_white_orange_pressed_color));
                convertView.setTag(holder);
            } else {
                holder = (ItemHolder) convertView.getTag();
            }

            // options that need the network are greyed out while offline
            if (items.get(position) instanceof OptionItem) {
                // The normal colour is set again in the other branch because a recycled row may
                // still carry the grey of an earlier item.
                if (!((OptionItem) items.get(position)).isInternetRequired() || NetworkUtils.isConnected()) {
                    holder.button.setTextColor(getResources().getColorStateList(R.color.selector_colors_white_orange_pressed_color));
                } else {
                    holder.button.setTextColor(Color.GRAY);
                }
            }

            switch (mode){
                case MODE_OPTIONS:
                    holder.button.setText(((OptionItem) items.get(position)).getName());
                    break;
                case MODE_TEXT_TOP_DIVIDER:
                    holder.button.setText((CharSequence) items.get(position));
                    // Only the first row shows the top divider, giving a line above the first
                    // entry; the else branch resets recycled rows.
                    if (position == 0){
                        convertView.findViewById(R.id.list_divider_top).setVisibility(View.VISIBLE);
                    } else {
                        convertView.findViewById(R.id.list_divider_top).setVisibility(View.GONE);
                    }
                    break;
                case MODE_TEXT_PLAIN:
                    holder.button.setText((CharSequence) items.get(position));
                    convertView.findViewById(R.id.list_divider_top).setVisibility(View.GONE);
                    break;
            }

            // A fresh listener is set on each bind so that it captures this row's position.
            holder.button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mode != MODE_OPTIONS) {
                        // Text modes forward the tap to the list's item click listener, which must
                        // be set, passing the button as the view and its id as the id.
                        getOnItemClickListener().onItemClick(SimpleTextListView.this, view, position, view.getId());
                    } else {
                        // Option taps run the item's own listener, if it has one, instead of the
                        // list's listener.
                        OptionItem optionItem = (OptionItem) items.get(position);
                        if (optionItem.getOnClickListener() != null){
                            optionItem.getOnClickListener().onClick(view);
                        }
                    }
                }
            });

            return convertView;
        }
    }

}
