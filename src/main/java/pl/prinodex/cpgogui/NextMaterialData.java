/*
 * Holds the image URL, title and click listener that NextMaterial reads when it builds and handles
 * its tile.
 */
package pl.prinodex.cpgogui;

import android.view.View;

public class NextMaterialData {
    String imageUrl;

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    String title;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public View.OnClickListener getClickListener() {
        return clickListener;
    }

    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    View.OnClickListener clickListener;

}
