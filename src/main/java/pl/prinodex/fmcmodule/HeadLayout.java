/*
 * Advert-side overlay view. It inflates its layout, aligns it to the parent's right edge and
 * places its top 30 dp above the video's vertical middle, using the height from the SizeProvider.
 * A tap reports the marker's length to the time listener. The margin is recomputed on
 * configuration changes and before each attach.
 */
package pl.prinodex.fmcmodule;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import pl.prinodex.adapter.advert.BreakMarker;
import pl.prinodex.config.PlayerControls;

public class HeadLayout extends RelativeLayout implements FmcController.PlayerView {

    private FmcController.SizeProvider sizeProvider;
    PlayerControls.TimeListener listener;

    public HeadLayout(Context context, FmcController.SizeProvider sizeProvider, final BreakMarker marker) {
        super(context);
        this.sizeProvider = sizeProvider;
        View v = LayoutInflater.from(context).inflate(R2.LayoutIds.head_layout, this, false);
        addView(v);
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Example: a height of 1080 at density 2 gives 540 - 60 = 480 px. Before setSize is called
        // the height is 0, so the margin becomes -60 px.
        params.topMargin = sizeProvider.getSize()[1] / 2 - dpToPx(30);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);

        v.setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            // Sends the marker's length value as the new time; nothing happens
                            // until a time listener is attached.
                            listener.onTimeChanged(marker.length);
                        }
                    }
                }
        );

        setLayoutParams(params);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateTopMargin();
    }

    @Override
    public void updateTopMargin() {
        if (sizeProvider != null) {
            LayoutParams params = (LayoutParams) getLayoutParams();
            params.topMargin = sizeProvider.getSize()[1] / 2 - dpToPx(30);
        }
    }

    @Override
    public void setListener(PlayerControls.PlayerListener playerCallback) {

    }

    @Override
    public void setTimeListener(PlayerControls.TimeListener listener) {
        this.listener = listener;
    }

    @Override
    public void setItemListener(ItemListener itemListener) {

    }

    /**
     * Uses the system display density and truncates: 30 dp at 2.75 gives 82.5, stored as 82.
     */
    public static int dpToPx(int dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

}
