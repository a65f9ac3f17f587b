/*
 * Tile for the upcoming item: a rounded thumbnail whose aspect ratio comes from the item, plus a
 * 10-second countdown label. When the countdown ends or the tile is tapped, it reports autoplay
 * finished through the listener given to setClose. The countdown starts at most once per instance,
 * and the timer is created on the main looper.
 */
package pl.prinodex.fmcmodule;

import android.content.Context;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;

import pl.prinodex.adapter.advert.model.PlaybackState;

public class NextMaterial extends RelativeLayout implements View.OnClickListener {
    private SimpleDraweeView thumbnail;
    private PlaybackState item;
    private FmcLayout.FmcListener closeListener;
    private TextView counterText;

    CountDownTimer countDownTimer;
    boolean timerStarted;

    /**
     * With a null item nothing is inflated and the tile stays empty, because setViews reads the
     * item's fields.
     */
    public NextMaterial(Context context, PlaybackState item) {
        super(context);
        this.item = item;
        if (item != null){
            initView();
        }
    }

    public NextMaterial(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public NextMaterial(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        View v = LayoutInflater.from(getContext()).inflate(R2.LayoutIds.next_material, this, false);
        setViews(v);
        addView(v);
        // The whole tile is clickable, not just the image.
        setOnClickListener(this);
    }

    private void setViews(View v) {
        thumbnail = v.findViewById(R2.ViewIds.autoplay_image);
        counterText = v.findViewById(R2.ViewIds.autoplay_counter);
        // Duration divided by position gives the ratio, e.g. 1600 / 1000 = 1.6. A zero position
        // falls back to 1.67 and avoids a division by zero.
        float ratio = item.getPosition() != 0 ? item.getDuration() * 1.0f / item.getPosition() : 1.67f;
        thumbnail.setAspectRatio(ratio);
        // The item's service name is used as the image URI.
        thumbnail.setImageURI(item.getServiceName());

        // Rounds the corners with a 20-pixel radius.
        GenericDraweeHierarchy hierarchy = new GenericDraweeHierarchyBuilder(getResources())
                .setRoundingParams(RoundingParams
                        .fromCornersRadius(20.0f))
                .build();

        thumbnail.setHierarchy(hierarchy);
    }

    void startCountdown() {
        // The flag is set on the calling thread before posting, so a second call made before the
        // post runs cannot create a second timer. Nothing clears it, so each instance counts down
        // at most once.
        if (timerStarted) return;
        timerStarted = true;
        Handler mainHandler = new Handler(Looper.getMainLooper());
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                // Runs for 10 s and ticks every 500 ms. The label shows whole seconds rounded
                // down, e.g. 9600 ms shows "9s".
                countDownTimer = new CountDownTimer(10000, 500) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        if (counterText != null) {
                            counterText.setText(String.valueOf(millisUntilFinished / 1000) + "s");
                        }
                    }

                    @Override
                    public void onFinish() {
                        // Hides the counter and drops the timer before notifying the listener.
                        stopCountdown();
                        if (closeListener != null) {
                            closeListener.onAutoplayFinished();
                        }
                    }
                };
                countDownTimer.start();
            }
        };
        mainHandler.post(myRunnable);
    }

    @Override
    public void onClick(View v) {
        if (closeListener != null) {
            closeListener.onAutoplayFinished();
        }
    }

    public void stopCountdown() {
        // Acts only while both the label and the timer exist. Clearing the timer makes a second
        // call a no-op, and the counter stays gone.
        if (counterText != null && countDownTimer != null) {
            counterText.setVisibility(GONE);
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }

    public void setClose(FmcLayout.FmcListener listener) {
        closeListener = listener;
    }
}
