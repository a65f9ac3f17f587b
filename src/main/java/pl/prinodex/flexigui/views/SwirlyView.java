/*
 * Shows either caller-supplied content or a single ad image in a vertical LinearLayout, and runs
 * the ad for a fixed time. setAd replaces every child with a 100 dp square image loaded from the
 * ad's URL and makes the whole view clickable. startAd then marks the ad on air, notifies the
 * AdListener, reports an impression and starts a countdown; when the countdown ends it marks the
 * ad shown and notifies the listener again. startAd does nothing until a non-null ad has been set.
 */
package pl.prinodex.flexigui.views;

import android.content.Context;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;

import pl.prinodex.ads.breaks.Ad;
import pl.prinodex.ads.breaks.UrlUtils;
import pl.prinodex.flexigui.utils.DisplayUtils;

public class SwirlyView extends LinearLayout implements View.OnClickListener {

    private View contentView;

    private Ad ad;

    private AdListener adListener;

    public SwirlyView(Context context)
    {
        super(context);
    }

    public SwirlyView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public SwirlyView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    public void setContent(View contentView)
    {
        this.contentView = contentView;
        // Content is appended centered at wrap-content size, and earlier children stay, whereas
        // setAd removes all of them.
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        this.contentView.setLayoutParams(params);
        addView(this.contentView);
        this.setOrientation(VERTICAL);
    }

    public void setAd(Ad ad)
    {
        if (ad == null) return;
        this.ad = ad;
        // Clears any content or previous ad image so that the view holds only the new ad.
        this.removeAllViews();
        SimpleDraweeView adView = new SimpleDraweeView(getContext());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                DisplayUtils.dpToPx(100),
                DisplayUtils.dpToPx(100)
        );
        adView.setLayoutParams(params);

        // Animated images start playing as soon as they load.
        adView.setController(Fresco.newDraweeControllerBuilder().setUri(this.ad.getUrl()).setAutoPlayAnimations(true).build());
        addView(adView);
        // The click handler is attached only here, after ad is set, so onClick always has an ad to
        // read.
        setOnClickListener(this);
        this.setOrientation(VERTICAL);
    }

    public void startAd(AdListener adListener)
    {
        if (ad == null) return;
        this.ad.setState(Ad.AdState.ON_AIR);
        this.adListener = adListener;
        // adListener must be non-null, because it is called directly here, unlike in onFinish.
        adListener.onAdStarted();
        reportImpression();
        createTimer().start();
    }

    private CountDownTimer createTimer()
    {
        int duration = ad.getDuration();
        // The duration is in seconds: 15 gives a 15000 ms countdown with a tick every second. The
        // ticks are ignored; only onFinish acts.
        return new CountDownTimer(duration * 1000, 1000) {
            @Override
            public void onTick(long l)
            {

            }

            @Override
            public void onFinish()
            {
                ad.setState(Ad.AdState.SHOWN);
                if (adListener != null) adListener.onAdFinished();
            }
        };
    }

    private void reportImpression()
    {
        UrlUtils.openInBackground(ad.getImageUrl());
    }

    @Override
    public void onClick(View view) {
        // A click sends a background request for the click URL and opens the tracking URL in a
        // browser.
        UrlUtils.openInBackground(ad.getClickUrl());
        UrlUtils.openInBrowser(ad.getTrackingUrl(), getContext());
    }

    public interface AdListener
    {
        public void onAdStarted();
        public void onAdFinished();
    }
}
