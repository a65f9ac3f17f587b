/*
 * Holds the views of one media grid cell so that a RecyclerView adapter can fill them without
 * repeated lookups. Every field is public and is set once in the constructor, except label, which
 * is left for callers to set.
 */
package pl.prinodex.cpgo.GUI.Components;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import pl.prinodex.cpgo.R;

public class MediaGridViewHolder extends RecyclerView.ViewHolder {
    public String label;
    public ViewGroup container;
    public LinearLayout textLayout;
    public SimpleDraweeView image;
    public ImageView transparentImageSeparator;
    public TextView titleText;
    public ImageView separatorLine;
    public TextView categoryText;
    public ImageView transparentSeparator;
    public LinearLayout iconsLayout;
    /**
     * Custom IconBox view at media_grid_icons_progress; any other view type there makes this cast
     * fail.
     */
    public IconBox progressIcons;
    public CheckBox removeCheckBox;
    public View shadow;

    public MediaGridViewHolder(View itemView) {
        super(itemView);
        container = (ViewGroup) itemView.findViewById(R.id.media_grid_element_container);
        textLayout = (LinearLayout) itemView.findViewById(R.id.media_grid_element_text_layout);
        image = (SimpleDraweeView) itemView.findViewById(R.id.media_grid_element_image);
        transparentImageSeparator = (ImageView) itemView.findViewById(R.id.media_grid_element_transparent_image_separator);
        // The title and category texts are looked up inside textLayout, so the layout must contain
        // media_grid_element_text_layout or this line throws. The other views are searched in the
        // whole item and are null when absent.
        titleText = (TextView) textLayout.findViewById(R.id.media_grid_element_title_text);
        separatorLine = (ImageView) itemView.findViewById(R.id.media_grid_element_separator_line);
        transparentSeparator = (ImageView) itemView.findViewById(R.id.media_grid_element_transparent_separator);
        categoryText = (TextView) textLayout.findViewById(R.id.media_grid_element_category_text);
        removeCheckBox = (CheckBox) itemView.findViewById(R.id.media_grid_icons_remove);
        progressIcons = (IconBox) itemView.findViewById(R.id.media_grid_icons_progress);
        shadow = itemView.findViewById(R.id.media_grid_element_shadow);
        iconsLayout = (LinearLayout) itemView.findViewById(R.id.media_grid_element_icons);
    }
}
