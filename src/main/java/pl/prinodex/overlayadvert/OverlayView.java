/*
 * Displays one advert image with a close button as an overlay and counts down the advert's
 * duration. init inflates the layout, binds and sizes the views from the player size the listener
 * reports, loads the image, then starts a one-second countdown on the main thread. Closing by
 * button or by timeout marks the advert SHOWN and calls the listener's onClose, which lets the
 * controller detach the view and later drop the advert.
 */
package pl.prinodex.overlayadvert;

import android.content.Context;
import android.content.res.Configuration;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;

import pl.prinodex.ads.breaks.Ad;
import pl.prinodex.ads.breaks.UrlUtils;

public class OverlayView extends LinearLayout {
    private Ad advert;
    private Listener listener;
    private Button closeButton;
    private float ratio;
    private CountDownTimer timer;
    private SimpleDraweeView imageView;

    /**
     * Tapping the image opens the tracking URL in a browser and requests the click URL in the
     * background.
     */
    private View.OnClickListener imageClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            UrlUtils.openInBrowser(advert.getTrackingUrl(), getContext());
            UrlUtils.openInBackground(advert.getClickUrl());
        }
    };

    /**
     * A manual close notifies the listener first, then marks the advert SHOWN and stops the
     * countdown so onFinish cannot close it again.
     */
    private View.OnClickListener closeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (listener != null) {
                listener.onClose();
            }
            advert.setState(Ad.AdState.SHOWN);
            cancelTimer();
        }
    };

    public OverlayView(Context context, Ad advert, float ratio, Listener listener) {
        super(context);
        this.advert = advert;
        this.listener = listener;
        this.ratio = ratio;
        init();
    }

    public OverlayView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public OverlayView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        View root = LayoutInflater.from(getContext()).inflate(R.layout.overlay,
                this, false);
        addView(root);
        bindViews();
        loadImage();
        // The countdown is created inside a Runnable posted to the main looper, so its callbacks
        // run on the UI thread whichever thread builds the view.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                timer = createTimer();
                timer.start();
            }
        });
    }

    private void bindViews() {
        imageView = (SimpleDraweeView) findViewById(R.id.overlay);
        closeButton = (Button) findViewById(R.id.player_OverlayCloseButton);
        updateLayoutSize();
        imageView.setOnClickListener(imageClickListener);
        closeButton.setOnClickListener(closeClickListener);
    }

    // a non-zero ratio is the percentage of the player width, the height keeps the advert's aspect ratio
    void updateLayoutSize() {
        LayoutParams params;
        if (ratio != 0.0f) {
            // Example: player width 1920 and ratio 25 give w = 480; a 600 by 100 advert has
            // adRatio 6.0, so h = 80. With ratio 0 the advert's own pixel size is used.
            int w = (int) ((float) listener.getPosition()[0] * (ratio / 100.0f));
            float adRatio = (float) advert.getWidth() / (float) advert.getHeight();
            int h = (int) (w / adRatio);

            params = new LayoutParams(w, h);
        } else
            params = new LayoutParams(advert.getWidth(), advert.getHeight());

        imageView.setLayoutParams(params);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Recomputed here so the size follows the player width the listener reports at that
        // moment.
        updateLayoutSize();
    }

    public void trackImpression() {
        // Reports the impression by requesting the advert's image URL in the background.
        UrlUtils.openInBackground(advert.getImageUrl());
    }

    private void loadImage() {
        String url = advert.getUrl();

        // The extension checks are case-sensitive. jpg and png load directly, gif gets an
        // auto-playing animated controller, and any other ending leaves the image empty.
        if (url.endsWith("jpg") || url.endsWith("png")) {
            imageView.setImageURI(url);
        }
        else if (url.endsWith("gif")) {
            DraweeController controller = Fresco.newDraweeControllerBuilder()
                    .setUri(url)
                    .setAutoPlayAnimations(true)
                    .build();
            imageView.setController(controller);
        }
    }

    private CountDownTimer createTimer() {
        final int duration = advert.getDuration();

        // Duration is in seconds, so the timer runs duration * 1000 ms and ticks every second.
        return new CountDownTimer(duration * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // durationExpired works out to the remaining whole seconds: duration 10 with 7400
                // ms left gives remaining 7 and spent 3, so 7 is written back to the advert.
                int remaining = (int) (millisUntilFinished / 1000);
                int spent = duration - remaining;
                int durationExpired = duration - spent;
                if (advert != null) {
                    advert.setDuration(durationExpired);
                }
            }

            @Override
            public void onFinish() {
                // A timeout closes the same way as the button, minus cancelling the timer.
                advert.setState(Ad.AdState.SHOWN);
                if (listener != null) {
                    listener.onClose();
                }
            }
        };
    }

    public void cancelTimer() {
        if (timer != null) {
            timer.cancel();
        }
        timer = null;
    }

    public interface Listener {
        void onClose();

        int[] getPosition();
    }
}
