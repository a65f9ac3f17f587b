/*
 * Routes analytics hits either into persistent storage or into an in-memory queue that is released
 * to HitSender as each hit's expiry passes. addHit starts processQueue only when the queue was
 * empty. processQueue sends due hits in order; at the first one not yet due, it arms a one-shot
 * timer whose task resumes it under the same lock. sendStoredHits later resends stored rows from a
 * timer thread and drops those whose age from daysSince is out of range.
 */
package pl.prinodex.analytics2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.client.HttpClient;

import pl.prinodex.cpgo.gemius.GemiusPrismHitDatabase;

public class HitManager {
    private GemiusPrismHitDatabase database;
    private HitSender sender;
    /**
     * Online hits, oldest first. While this list is non-empty, a timer armed by processQueue is
     * pending and will resume draining it.
     */
    LinkedList<PrismHit> pendingHits;
    private boolean debug;
    private String logTag = "GemiusPrismHitManager";
    private boolean enabled = true;
    private String referrer;

    /**
     * Uses the storage from helpers when present and otherwise opens its own database. debug is
     * read once here, so later changes to GemiusPrismClient.debug are not seen by this manager.
     */
    public HitManager(PrismHelpers helpers, Context context) {
        if (helpers != null && helpers.getHitStorage() != null) {
            this.database = helpers.getHitStorage();
        } else {
            this.database = new GemiusPrismHitDatabase(context);
        }

        this.sender = new HitSender();
        this.pendingHits = new LinkedList<PrismHit>();
        this.debug = GemiusPrismClient.debug;
    }

    public synchronized void addHit(PrismHit hit) {
        if (this.debug) Log.d(this.logTag, "manager ADD hit! "+"goal: "+hit.getGoalName()+", cat: "+hit.getCategory()+", media "+hit.getMedia());
        // Disabled hits are dropped, not stored.
        if (!this.enabled) return;

        if (hit.isOffline()) {
            this.storeHit(hit);
        } else {
            this.pendingHits.add(hit);
            // When hits are already queued, the pending timer will reach this one in order.
            if (this.pendingHits.size() == 1) this.processQueue();
        }
    }

    private void prepareHit(PrismHit hit) {

    }

    private void processQueue() {
        while (!this.pendingHits.isEmpty()) {
            PrismHit currentHit = this.pendingHits.getFirst();
            long now = System.nanoTime();
            // Expiry is on the System.nanoTime clock, and 0 means send at once. Hits behind an
            // unexpired head wait, even if their own expiry has passed.
            if (currentHit.getExpiry() == 0 || currentHit.getExpiry() <= now) {
                this.prepareHit(currentHit);
                this.sendHit(currentHit);
                this.pendingHits.removeFirst();
            } else {
                // Nanoseconds become milliseconds for Timer: a head due in 2,500,000,000 ns
                // schedules the next pass in 2500 ms.
                this.scheduleProcessing((currentHit.getExpiry() - now) / 1000000);
                break;
            }
        }
    }

    /**
     * Each delay gets its own timer thread, which cancels itself after a single run; the task
     * calls processQueue under the manager's lock.
     */
    private void scheduleProcessing(long delay) {
        Timer timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                synchronized (HitManager.this) {
                    processQueue();
                }
                timer.cancel();
            }
        };

        timer.schedule(task, delay);
    }


    private synchronized void storeHit(PrismHit hit) {
        if (this.debug) Log.d(this.logTag, "manager STORE hit! "+"goal: "+hit.getGoalName()+", cat: "+hit.getCategory());
        String hitUrl = hit.getHitUrl();
        String tag = hit.getOfflineTag();

        try {
            this.database.insertHit(hitUrl, tag);
            if (this.debug) Log.d(this.logTag, "Hit added  to database!: "+hit.getGoalName());
        } catch (Exception e) {
            if (this.debug) Log.e(this.logTag, "Exception while adding hit!: "+hit.getGoalName()+", exception: "+e);
        }
    }


    private synchronized void sendHit(PrismHit hit) {
        if (this.debug) Log.d(this.logTag, "manager SEND hit! "+"goal: "+hit.getGoalName()+", cat: "+hit.getCategory());
        if (this.sender != null && hit != null && hit.getHitUrl() != null) {
            this.sender.enqueue(hit.getHitUrl(), this.referrer);
        }
    }

    public void sendStoredHits(final int maxDays, long delay) {
        if (this.debug) Log.d(this.logTag, "manager SEND HITS FROM STORAGE!");
        Timer timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                try {
                    if (!enabled) return;
                    if (database.countHits() == 0) return;
                    List<String[]> hits = database.getHits();
                    // Rows are cleared before sending, so rows that are discarded or fail get no
                    // second attempt.
                    database.clearHits();
                    for (int i = 0; i < hits.size(); i++) {
                        String[] temp = hits.get(i);
                        // temp[0] is the hit URL and temp[1] its timestamp. A null or unparsable
                        // timestamp gives -1 and is discarded, the same as one older than maxDays.
                        int days = daysSince(temp[1]);
                        if (days > maxDays || days < 0) {
                            if (debug) Log.d(logTag, "manager too old hit discarded! date: " + temp[1]);
                            continue;
                        }
                        if (debug) Log.d(logTag, "Pseudo hit sended! Yay!");
                        if (sender != null) sender.enqueueWifiOnly(temp[0], referrer);
                    }
                    hits.clear();
                } catch (Exception e) {
                    if (debug) Log.e(logTag, "Exception while sending stored hits! " + e);
                }
                timer.cancel();
            }
        };

        timer.schedule(task, delay);
    }

    public void setEnabled(boolean enabled) {
        if (this.debug) Log.d(this.logTag, "Gemius Prism enabled = " + enabled);
        this.enabled = enabled;
    }

    void setReferrer(String referrer) {
        this.referrer = referrer;
    }

    public void initSender() {
        if (sender != null) sender.initClient();
    }

    /**
     * Hits go out through the sender's own OkHttp client; the given client only marks that
     * sending may start.
     */
    public void setHttpClient(HttpClient client) {
        initSender();
    }

    @SuppressLint("SimpleDateFormat")
    public int daysSince(String timestamp) {
        if (timestamp == null) return -1;

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd-HH:mm:ss");
        Date formatDate = new Date();
        try {
            formatDate = dateFormat.parse(timestamp);
        } catch (ParseException e) {
            return -1;
        }

        Calendar past = Calendar.getInstance();
        past.setTime(formatDate);

        Calendar current = Calendar.getInstance();
        // Division truncates toward zero: a stamp 3 days 5 hours old gives 277,200,000 /
        // 86,400,000 = 3. A stamp less than a day in the future gives 0, so it passes the range
        // check in sendStoredHits.
        return (int) ((current.getTimeInMillis() - past.getTimeInMillis()) / (1000 * 60 * 60 * 24));
    }

    public void destroy() {
        if (this.debug) Log.d(this.logTag, "manager destroy");
        // Afterwards sendHit skips hits, storeHit fails inside its try, and stored-hit runs end in
        // their catch block.
        this.database = null;
        this.sender = null;
    }
}
