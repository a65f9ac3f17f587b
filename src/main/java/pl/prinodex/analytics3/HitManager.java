/*
 * Gathers playback events into the current BeaconTracker on a dedicated Looper thread and sends or
 * stores finished hits. enqueue posts each event to that thread's Handler, which applies it to
 * currentHit and commits the hit once it reports done. A task repeating every 300000 ms commits
 * the current hit as a retry, or resends stored hits when there is no current hit. Hits whose
 * sendBeacon returns false join pendingHits and are written to EventDatabase, and the constructor
 * reloads those rows on start.
 */
package pl.prinodex.analytics3;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.Vector;
import java.util.concurrent.atomic.AtomicLong;

import pl.prinodex.report.BaseReporter;

public class HitManager extends BaseReporter {

    public EventDatabase database;
    Handler handler;
    protected Vector<BeaconTracker> pendingHits;
    public BeaconTracker currentHit;

    protected AtomicLong flushDeadline;

    public HitManager(Context context, ContentMetadata metadata) {
        super(metadata);
        // The constructor blocks until the handler exists, so enqueue can be used as soon as
        // construction returns.
        startHandlerThread();
        flushDeadline = new AtomicLong(Long.MAX_VALUE);
        currentHit = new BeaconTracker(metadata);
        database = new EventDatabase(context);
        try {
            pendingHits = database.loadHits();
        } catch (Exception e) {
            //do nothing
        }
    }

    private void startHandlerThread() {
        // A one-element array lets the anonymous Runnable report back; the loop below polls it
        // every 50 ms.
        final boolean []started = {false};
        Thread thread = new Thread(new Runnable() {
            public void run() {
                Looper.prepare();
                // Created after Looper.prepare, so this Handler is bound to the new thread and
                // handles messages one at a time in arrival order.
                handler = new Handler() {
                    public void handleMessage(Message msg) {
                        GemiusEvent ev = (GemiusEvent) msg.obj;

                        if (currentHit != null) {
                            currentHit.applySegment(ev);
                            if (currentHit.isDone()) {
                                commitCurrentHit(false);
                            }
                        }
                    }
                };
                started[0] = true;

                // Clearing first ensures only one flush task is ever queued on this handler.
                handler.removeCallbacks(flushTask);
                handler.postDelayed(flushTask, 300000);

                Looper.loop();
            }
        });
        thread.start();

        while (!started[0]) {
            try {
                Thread.sleep(50);
                logEvent("GemiusStreamHitManager", "Creating handler");
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private Runnable flushTask = new Runnable() {
        @Override
        public void run() {
            // The task reschedules itself before doing its work, which keeps the five-minute cycle
            // going.
            handler.postDelayed(flushTask, 300000);
            if (currentHit != null) {
                commitCurrentHit(true);
            } else {
                retryPendingHits();
            }
        }
    };

    protected void commitCurrentHit(boolean retry) {

        long deadline = flushDeadline.get();
        // The deadline counts only on the periodic retry, and only after midRollStart has set it
        // to a past time. Long.MAX_VALUE never passes.
        boolean deadlinePassed = retry && deadline < System.currentTimeMillis();

        if (currentHit != null) {
            // A forwarded hit is not sent again. On failure the whole pending list is saved, not
            // only the new hit.
            if (!currentHit.isForward()) {

                if (!currentHit.sendBeacon(retry)) {

                    if (pendingHits == null) {
                        pendingHits = new Vector<BeaconTracker>();
                    }

                    pendingHits.add(currentHit);

                    // Save beacon to database
                    database.saveHits(pendingHits);
                }
            }

            currentHit = currentHit.cloneWithSeek(deadlinePassed);
        }

    }

    /**
     * Sends every unforwarded pending hit, saves all of them, and deletes sent rows and forwarded
     * entries. It then replaces the list with a fresh load, so each hit's row id matches the
     * table.
     */
    protected void retryPendingHits() {
        if (pendingHits != null) {

            int count = pendingHits.size();


            for (int i = 0; i < count; i++) {
                BeaconTracker item = pendingHits.get(i);
                if (!item.isForward()) {

                    item.sendBeacon(false);
                }
            }

            // Save pending hits
            database.saveHits(pendingHits);

            // now we can purge sent hits
            database.purgeSentHits(pendingHits);

            // clear list and reload hits from database
            pendingHits.clear();
            pendingHits = null;
            pendingHits = database.loadHits();
        }
    }

    /**
     * Runs on the caller's thread; the event is handled later on the handler thread, in posting
     * order.
     */
    public void enqueue(GemiusEvent event) {
        Message msg = new Message();
        msg.obj = event;
        handler.sendMessage(msg);
    }
}
