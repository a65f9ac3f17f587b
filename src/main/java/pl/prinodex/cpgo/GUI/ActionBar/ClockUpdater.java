package pl.prinodex.cpgo.GUI.ActionBar;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateFormat;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.Date;

/**
 * Keeps a clock text view showing the current time (hours and minutes in the device's 12/24-hour
 * format), refreshed at each full minute. It stops by itself once the view is gone.
 */
public class ClockUpdater {

    private static final long MINUTE = 60 * 1000L;

    private final Context context;
    /**
     * Weak, so a pending tick does not keep the view alive. Once the view is collected, the tick
     * stops rescheduling.
     */
    private final WeakReference<TextView> clockView;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            TextView view = clockView.get();
            if (view == null) {
                return;
            }
            long now = System.currentTimeMillis();
            view.setText(DateFormat.getTimeFormat(context).format(new Date(now)));
            // Waits until the next full minute; for example, at 12:00:45.500 the delay is 14,500
            // ms.
            handler.postDelayed(this, MINUTE - now % MINUTE);
        }
    };

    public ClockUpdater(Context context, TextView clockView) {
        // Keeps the application context when there is one, so no activity is held.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.clockView = new WeakReference<>(clockView);
    }

    public void start() {
        // Removes a pending tick first, so repeated start() calls never run two loops.
        handler.removeCallbacks(tick);
        tick.run();
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
