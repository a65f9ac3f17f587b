/*
 * An Ad with no media URL and -1 offset, duration and size, so isPlayable is false; it maps option
 * indexes to URLs and keeps a click listener and a result callback. Choosing an option fires a
 * background GET to that option's URL through UrlUtils.
 */
package pl.prinodex.ads.breaks;

import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class InteractiveAd extends Ad {

    private List<Integer> indexes = new ArrayList<>();
    private Map<Integer, String> labels;
    private View.OnClickListener clickListener;
    private Callback callback;

    public InteractiveAd(String trackingUrl, String imageUrl, String clickUrl, Map<Integer, String> labels, View.OnClickListener clickListener, Callback callback) {
        super(null, -1, -1, imageUrl, clickUrl, trackingUrl, -1, -1);
        this.labels = labels;
        // The labels map must be non-null; its keys become the indexes, which AdGroup may adopt as
        // its own.
        indexes.addAll(labels.keySet());
        this.clickListener = clickListener;
        this.callback = callback;
    }

    public void onOptionSelected(int index) {
        String url = null;
        if (labels != null && labels.containsKey(index)) {
            url = labels.get(index);
        }
        UrlUtils.openInBackground(url);
    }

    public List<Integer> getIndexes() {
        return indexes;
    }

    public void onSkip() {
        UrlUtils.openInBackground(imageUrl);
    }

    public View.OnClickListener getClickListener() {
        return clickListener;
    }

    public Callback getCallback() {
        return callback;
    }
}
