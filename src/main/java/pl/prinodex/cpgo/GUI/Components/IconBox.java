/*
 * A box that shows one of three children at a time: a price box, an icon image and a circular
 * download progress box. initViews adds all three, and each show method first hides every child
 * through hideChildren, then reveals the one it needs. Progress has two parts. The number in
 * progress drives the percentage text and the ring, while progressState sets the colors, the pause
 * icon and whether the text is shown. State changes reapply a saved value so the ring and the text
 * stay in step.
 */
package pl.prinodex.cpgo.GUI.Components;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.UiThread;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import pl.prinodex.cpgo.GUI.CustomViews.DownloadViews.DonutProgress;
import pl.prinodex.cpgo.R;
import pl.prinodex.cpgo.Utils.helpers.TextSpanUtils;

public class IconBox extends LinearLayout {

    public enum ProgressState {
        PROGRESS,
        PAUSED,
        ERROR
    }

    private View priceBox;
    private RelativeLayout fromBox;
    private TextView firstPart;
    private TextView secondPart;
    private TextView currencyView;
    private ImageView iconView;
    private View progressBox;
    private DonutProgress donutProgress;
    private ProgressState progressState = ProgressState.PROGRESS;
    /**
     * The last value given to setProgress or setPausedProgress, reused when the state changes.
     */
    private int progress = 0;

    public IconBox(Context context) {
        super(context);
        initViews();
    }

    public IconBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public IconBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    protected void initViews() {
        // Inflated without a parent and added as a plain child, so each part can be hidden on its
        // own.
        priceBox = inflate(getContext(), R.layout.component_price_box, null);
        firstPart = (TextView) priceBox.findViewById(R.id.price_box_first_part);
        secondPart = (TextView) priceBox.findViewById(R.id.price_box_second_part);
        fromBox = (RelativeLayout) priceBox.findViewById(R.id.price_box_from);

        currencyView = (TextView) priceBox.findViewById(R.id.price_box_currency);
        addView(priceBox);

        iconView = new ImageView(getContext());
        iconView.setImageResource(R.drawable.on_icon_checked_big);
        addView(iconView);

        progressBox = inflate(getContext(), R.layout.component_progress_box, null);
        donutProgress = (DonutProgress) progressBox.findViewById(R.id.donut_progress);
        donutProgress.setProgress(0);
        // The box starts at zero, with the text already showing "0%".
        setProgressText(0);
        addView(progressBox);
    }

    @UiThread
    public void setPrice(int price, String currency, boolean showFrom) {
        // Nothing changes unless formatPriceParts gives exactly two parts; otherwise whatever was
        // shown stays.
        String[] parts = TextSpanUtils.formatPriceParts(price);
        if (parts.length == 2) {
            hideChildren();
            firstPart.setText(parts[0]);
            secondPart.setText(parts[1]);
            currencyView.setText(currency);
            fromBox.setVisibility(showFrom ? View.VISIBLE : View.GONE);
            priceBox.setVisibility(VISIBLE);
        }
    }

    @UiThread
    public void hidePriceBox() {
        priceBox.setVisibility(GONE);
        iconView.setVisibility(GONE);
    }

    @UiThread
    public void showCheckedIcon() {
        hideChildren();
        iconView.setImageResource(R.drawable.on_icon_checked_big);
        iconView.setVisibility(VISIBLE);
    }

    @UiThread
    public void showDownloadIcon() {
        hideChildren();
        iconView.setImageResource(R.drawable.download_video);
        iconView.setVisibility(VISIBLE);
    }

    @UiThread
    public void setProgress(int value) {
        progress = value;
        showProgressBox();
        setProgressText(value);
        donutProgress.setProgress(value);
    }

    /**
     * Keeps the value in the text but empties the ring. For example, 42 shows "42%" over a ring at
     * 0.
     */
    @UiThread
    public void setPausedProgress(int value) {
        progress = value;
        showProgressBox();
        setProgressText(value);
        donutProgress.setProgress(0);
    }

    @UiThread
    public void setProgressState(ProgressState newProgressState) {
        showProgressBox();
        if (newProgressState != progressState) {
            progressState = newProgressState;
            switch (progressState) {
                case ERROR:
                    donutProgress.setShowText(false);
                    donutProgress.setBackgroundResource(R.drawable.progress_pause);
                    donutProgress.setLeftDrawableId(0);
                    progressBox.setBackgroundResource(R.color.cpgo_red);
                    // The ring's value, rounded. It is reapplied only when above zero, which also
                    // refreshes the text.
                    int lastProgress = Math.round(donutProgress.getProgress());
                    if (lastProgress > 0) {
                        setProgress(lastProgress);
                    }
                    break;
                case PAUSED:
                    donutProgress.setShowText(true);
                    // With a stored progress of 42, the text reads "42%" while the ring stays at 0
                    // and the pause icon sits beside it.
                    setPausedProgress(Math.round(progress));
                    donutProgress.setProgress(0);
                    donutProgress.setLeftDrawableId(R.drawable.ic_pause_white_18dp);
                    progressBox.setBackgroundResource(R.color.cpgo_green);
                    break;
                case PROGRESS:
                    donutProgress.setShowText(true);
                    donutProgress.setBackgroundColor(Color.TRANSPARENT);
                    donutProgress.setLeftDrawableId(0);
                    progressBox.setBackgroundResource(R.color.cpgo_green);
                    donutProgress.setLeftDrawableId(0);
                    // Restores the ring from the stored value, so resuming from PAUSED at 42 fills
                    // it back to 42. A value of zero leaves the ring as it is.
                    int firstProgress = Math.round(progress);
                    if (firstProgress > 0) {
                        setProgress(firstProgress);
                    }

                    break;
                default:
                    break;
            }
        }
    }

    public ProgressState getCurrentProgressState() {
        return progressState;
    }

    private void setProgressText(int value) {
        // For example, 7 becomes "7%".
        donutProgress.setText(String.valueOf(value) + "%");
    }

    private void hideChildren() {
        for (int n = 0; n < getChildCount(); n++) {
            View child = getChildAt(n);
            child.setVisibility(View.GONE);
        }
    }

    /**
     * Hides siblings only when switching to it or while a sibling is still shown, so repeated
     * progress updates cost nothing more.
     */
    private void showProgressBox() {
        if (progressBox.getVisibility() != View.VISIBLE
                || priceBox.getVisibility() == View.VISIBLE
                || iconView.getVisibility() == View.VISIBLE) {
            hideChildren();
            progressBox.setVisibility(VISIBLE);
        }
    }

    /**
     * Returns the width from the layout params rather than a measured size, so a match or wrap
     * setting gives the negative constant.
     */
    public int getDonutWidth() {
        return donutProgress.getLayoutParams().width;

    }
}
