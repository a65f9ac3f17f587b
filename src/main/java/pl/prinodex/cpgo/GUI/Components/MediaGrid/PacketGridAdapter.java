/*
 * Shows a list of Product packets in a RecyclerView, inflating a grid or a line item layout
 * according to the mode fixed in the constructor. onCreateViewHolder stores the parent's Context,
 * which onBindViewHolder then uses for resources. Binding sets per-position padding in grid mode,
 * or the title and subtitle text in linear mode. In both modes it then sizes and loads the
 * thumbnail and configures the price box. Touches scale the item up on press and back on release,
 * while clicks report the position and name to the listener from setListener, which must be set
 * before the first click because it is called without a null check.
 */
package pl.prinodex.cpgo.GUI.Components.MediaGrid;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

import pl.prinodex.cpgo.GUI.Activities.MainActivity;
import pl.prinodex.cpgo.GUI.Components.IconBox;
import pl.prinodex.cpgo.Media.Payments.Product;
import pl.prinodex.cpgo.R;
import pl.prinodex.cpgo.Utils.helpers.ImageUtils;
import pl.prinodex.cpgo.Utils.helpers.ScreenUtils;

/**
 * Adapter used for displaying packets in a grid or linear layout. 
 */
public class PacketGridAdapter extends RecyclerView.Adapter<PacketGridAdapter.PacketViewHolder> {
    public static enum PacketLayoutMode {LINEAR, GRID}
    
    private Context context;
    private PacketLayoutMode mode;

    private List<Product> packets;
    private OnPacketClickListener listener;

    /**
     * The list is held by reference, so getItemCount and binding always see its current contents.
     */
    public PacketGridAdapter(PacketLayoutMode modeGridLinear, List<Product> packets) {
        this.mode = modeGridLinear;
        this.packets = packets;
    }

    @Override
    public PacketViewHolder onCreateViewHolder(ViewGroup parent, int ignored) {
        context = parent.getContext();
        View v = mode == PacketLayoutMode.GRID ? LayoutInflater.from(context).inflate(R.layout.packet_grid_item, parent, false) : LayoutInflater.from(context).inflate(R.layout.packet_line_item, parent, false);
        return new PacketViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final PacketViewHolder holder, final int position) {
    	if (mode == PacketLayoutMode.GRID) {
    		// Even positions get zero left padding and odd positions zero right padding, with the
    		// small margin on the other sides; for example, position 4 gets padding (0, m, m, m).
    		if (position % 2 == 0) {
    			holder.container.setPadding(0, context.getResources().getDimensionPixelSize(R.dimen.margin_xxxsmall), context.getResources().getDimensionPixelSize(R.dimen.margin_xxxsmall), context.getResources().getDimensionPixelSize(R.dimen.margin_xxxsmall));
    		} else {
    			holder.container.setPadding(context.getResources().getDimensionPixelSize(R.dimen.margin_xxxsmall), context.getResources().getDimensionPixelSize(R.dimen.margin_xxxsmall), 0, context.getResources().getDimensionPixelSize(R.dimen.margin_xxxsmall));
    		}
    	} else {
    		Product product = packets.get(position);
    		holder.mainTitle.setText(product.getName());
    		// A product with no price (minPrice is Integer.MAX_VALUE) that also reports isExpired
    		// shows the activated text, plus the valid-to text and date when a date exists; every
    		// other product shows its description.
    		holder.subTitle.setText(product.getMinPrice() == Integer.MAX_VALUE && product.isExpired() ? MainActivity.getInstance().getString(R.string.packet_activated) + (product.getExpirationDate() == null ? "" : MainActivity.getInstance().getString(R.string.packet_activated_access_valid_to) + " " + product.getExpirationDate()) : product.getDescription());
    		// Checks every 50 ms until the TextView has laid out its text and reports a line
    		// count, then trims it; the check keeps reposting itself for as long as the count
    		// stays 0.
    		holder.subTitle.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (holder.subTitle.getLineCount() == 0) {
						holder.subTitle.postDelayed(this, 50);
					} else {
						ellipsize(holder);
					}
				}
			}, 50);
    	}
    	
        final Product product = packets.get(position);

        ViewGroup.LayoutParams lp = holder.image.getLayoutParams();
        // The height is derived from the screen width, and the same value is passed as the target
        // size when loading the thumbnails.
        lp.height = calculateItemHeight();
        holder.image.setLayoutParams(lp);

        ImageUtils.loadImage(context, holder.image, product.getThumbnails(), calculateItemHeight(), true);

        // Integer.MAX_VALUE marks a product with no price; such a product shows a check icon if
        // isExpired is true, and otherwise the box is hidden.
        if(product.getMinPrice() != Integer.MAX_VALUE) {
        	holder.priceBox.setPrice(product.getMinPrice(), context.getString(R.string.payments_zl), false);
        } else if(product.isExpired()){
        	holder.priceBox.showCheckedIcon();
        }else {
        	holder.priceBox.hidePriceBox();
        }

        holder.container.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    enlarge(holder);
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    shrink(holder);
                }
                // Returning false leaves the event unconsumed, so the click listener below still
                // fires after the scale animation starts.
                return false;
            }
        });

        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	 String productName = product != null ? product.getName() : null;
                listener.onPacketClick(position, productName);
            }
        });
    }
    
    /**
     * Keeps only the first three lines; unless the third line ends in a newline, it drops 3
     * characters, cuts back to after the last space and appends "...". For example, "lorem ipsum
     * dolor sit" becomes "lorem ipsum dolor ...".
     */
    private void ellipsize(final PacketViewHolder holder) {
    	if (holder.subTitle.getLineCount() > 3) {
			int endOfLastLine = holder.subTitle.getLayout().getLineEnd(2);
			char lastChar = holder.subTitle.getText().charAt(endOfLastLine - 1);
			String newString = holder.subTitle.getText().subSequence(0, endOfLastLine).toString();

			if (lastChar != '\n') {
				newString = newString.substring(0, newString.length() - 3);
				int lastSpace = newString.lastIndexOf(" ");
				if (lastSpace > 0) {
					newString = newString.substring(0, lastSpace + 1);
				}
				newString = newString + "...";
			}
			
			holder.subTitle.setText(newString);
		}
    }

    public void setListener(OnPacketClickListener listener) {
        this.listener = listener;
    }

    /**
     * In linear mode only the image grows to 110%; in grid mode the whole container grows to 102%.
     * Both animations run for 200 ms, and shrink returns the same view to 100%.
     */
    private void enlarge(PacketViewHolder holder) {
        if (mode == PacketLayoutMode.LINEAR)
            holder.image.animate().scaleX(1.1f).scaleY(1.1f).setDuration(200).start();
        else {
            holder.container.animate().scaleX(1.02f).scaleY(1.02f).setDuration(200).start();
        }
    }

    private void shrink(PacketViewHolder holder) {
        if (mode == PacketLayoutMode.LINEAR)
            holder.image.animate().scaleX(1f).scaleY(1f).setDuration(200).start();
        else {
            holder.container.animate().scaleX(1f).scaleY(1f).setDuration(200).start();
        }
    }

    @Override
    public int getItemCount() {
        return packets.size();
    }

    /**
     * The height is a fraction of screen width: 0.16 on tablets in landscape, 0.22 on tablets in
     * portrait and 0.5 on phones, so a 1080 px phone gets 540 px.
     */
    private int calculateItemHeight() {
        if (ScreenUtils.isTablet()) {
            if (ScreenUtils.isLandscape()) {
                return (int) (ScreenUtils.getScreenWidth() * 0.16);
            } else {
                return (int) (ScreenUtils.getScreenWidth() * 0.22);
            }
        } else {
            return (int) (ScreenUtils.getScreenWidth() * 0.5);
        }

    }

    public static interface OnPacketClickListener {
        /**
         * Callback click listener.
         * @param position number of packet
         * @param name packet name
         */
        public void onPacketClick(int position, String name);
    }

    public static class PacketViewHolder extends RecyclerView.ViewHolder {
        public SimpleDraweeView image;
        public IconBox priceBox;
        public RelativeLayout container;

        public TextView mainTitle;
        public TextView subTitle;

        public PacketViewHolder(View v) {
            super(v);
            // The same view ids are looked up whichever layout was inflated.
            container = (RelativeLayout) v.findViewById(R.id.packets_grid_item_layout);
            image = (SimpleDraweeView) v.findViewById(R.id.packets_grid_item_image);
            priceBox = (IconBox) v.findViewById(R.id.packets_grid_price_box);
            mainTitle = (TextView) v.findViewById(R.id.packets_grid_main_title);
            subTitle = (TextView) v.findViewById(R.id.packets_grid_sub_title);
        }
    }
}
