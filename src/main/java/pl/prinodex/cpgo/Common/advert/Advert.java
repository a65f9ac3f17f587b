/*
 * Holds one advertisement's timing, tracking URLs, media sources and progress hits. These are
 * filled in by AdvertParser or by the built-in default and fallback presets. Playback code can ask
 * hasPlayableContent before using an advert, call fireEmitted when it is shown and handleClick on
 * a tap; both send HTTP GET beacons through the shared client from HttpClientProvider and ignore
 * the reply. Image bytes are attached with setData and decoded with getBitmap, and readiness is a
 * plain flag. dispose drops the strings and empties and nulls the files and hits vectors, so the
 * advert cannot be used after it.
 */
package pl.prinodex.cpgo.Common.advert;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.util.UUID;
import java.util.Vector;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import pl.prinodex.cpgo.Common.AppLog;
import pl.prinodex.cpgo.Common.cache.HttpClientProvider;
import pl.prinodex.cpgo.Common.cache.UserAgent;
import pl.prinodex.cpgo.GUI.Activities.MainActivity;

public class Advert {
    private static final String TAG = "Advert";
    private final static boolean DEBUG = false;

    /**
     * Set by the parser when the offset attribute held a percent sign; setFallbackAd clears it.
     */
    public boolean pending;

    /** Address of the built-in default/fallback advert video; the "advert.default.url" system property overrides it. */
    static final String DEFAULT_AD_URL = System.getProperty("advert.default.url", "http://redirector.redefine.pl/movies/562039b4816f5b7fd53c9f01ce0a4147.mp4");

    /**
     * In the numeric fields -1 marks an attribute the response did not carry, because the parser
     * overwrites only attributes that are present.
     */
    public int offset = -1;
    public int duration = -1;
    public String description = null;
    public String onEmittedUrl = null;
    public String onClickedUrl = null;
    public String url = null;
    public String src = null;
    public int block = -1;
    /**
     * Defaults kept when the response lacks prejingle, postjingle or vipexcl.
     */
    public int preJingle = 2;
    public int postJingle = 2;
    public int vipExclusion = 1;
    public int preTimeWindow = -1;
    public int postTimeWindow = -1;
    /**
     * Media sources in response order; the parser adds one per srcreq element, and each preset
     * call adds one.
     */
    public Vector<AdvertMediaSource> files = new Vector<AdvertMediaSource>();
    public Vector<AdvertProgressHit> hits = new Vector<AdvertProgressHit>();
    public String campaign = null;
    public int width;
    public int height;

    /**
     * Guards fireEmitted so the emission beacon goes out at most once per instance.
     */
    private boolean sent;

    private byte[] data;

    private boolean ready = false;
    /**
     * Short random id made in the constructor.
     */
    private String id = null;

    public boolean active = false;

    public Advert() {
        id = createId();
    }

    /**
     * Preset for an advert with duration 30 at offset 0 in block 0, with the single built-in
     * source; each call appends another source, so call it once on a fresh advert.
     */
    public void setDefaultAd() {
        duration = 30;
        offset = 0;
        block = 0;

        AdvertMediaSource myAdvertMediaSource = new AdvertMediaSource();
        myAdvertMediaSource.url = DEFAULT_AD_URL;
        myAdvertMediaSource.bitrate = 318;
        myAdvertMediaSource.format = 6;
        myAdvertMediaSource.quality = 1;
        myAdvertMediaSource.type = 1;
        this.files.add(myAdvertMediaSource);
    }

    /**
     * Same source as setDefaultAd, but at offset 120 and block 2, with pending cleared.
     */
    public void setFallbackAd() {
        duration = 30;
        offset = 120;
        pending = false;
        block = 2;

        AdvertMediaSource myAdvertMediaSource = new AdvertMediaSource();
        myAdvertMediaSource.url = DEFAULT_AD_URL;
        myAdvertMediaSource.bitrate = 318;
        myAdvertMediaSource.format = 6;
        myAdvertMediaSource.quality = 1;
        myAdvertMediaSource.type = 1;
        this.files.add(myAdvertMediaSource);
    }

    /**
     * Playable when any media source passes isValid, or failing that when src is set; an empty
     * files vector with a null src is not playable. Needs files to be non-null, so it cannot be
     * called after dispose.
     */
    public boolean hasPlayableContent() {
        boolean playable = false;
        for (int i = 0; i < files.size(); ++i) {
            AdvertMediaSource adSrc = files.get(i);
            if (adSrc.isValid()) {
                playable = true;
                break;
            }
        }

        // A direct src counts even when no file source is valid, which is how banner and swirly
        // adverts without srcreq children pass.
        playable = playable || src != null;

        return playable;
    }

    public String getId() {
        return id;
    }

    /**
     * Takes the first three characters of a random UUID string, which are hex digits, so only 4096
     * values exist and two adverts can share an id.
     */
    private String createId() {
        return UUID.randomUUID().toString().substring(0, 3);
    }


    /**
     * Equality rests on offset, duration and the emission URL only; adverts that differ in
     * sources, click URL or block still compare equal.
     */
    @Override
    public boolean equals(Object o) {
        if (o.getClass() != this.getClass()) {
            return false;
        }

        Advert ad = (Advert)o;
        // A null emission URL matches only another null emission URL.
        return (offset == ad.offset &&
                duration == ad.duration &&
                (onEmittedUrl == null ? ad.onEmittedUrl == null : onEmittedUrl.equals(ad.onEmittedUrl)));
    }

    /**
     * Sends the click beacon first, then opens url with an ACTION_VIEW intent from the running
     * MainActivity. A null or empty value skips its step, and any failure in starting the activity
     * is ignored.
     */
    public void handleClick() {
        if (onClickedUrl != null && onClickedUrl.length() > 0) {
            sendBeacon(onClickedUrl);
        }

        if (url != null && url.length() > 0) {
            try {
                Uri uri = Uri.parse(url);
                Intent i = new Intent(Intent.ACTION_VIEW, uri);
                MainActivity main = MainActivity.getInstance();
                main.startActivity(i);
            } catch (Throwable ex) {
            }
        }
    }

    public boolean hasClickUrl() {
        return (url != null && url.length() > 0);
    }

    /**
     * Only the first call sends onEmittedUrl. Later calls do nothing, even if that first send
     * failed, because sent is set before the request.
     */
    public void fireEmitted() {
        if (!sent) {
            sent = true;
            sendBeacon(onEmittedUrl);
        }
    }

    /**
     * Uses three separate try blocks so a failure in one step still lets the later ones run;
     * afterwards files and hits are null.
     */
    public void dispose() {
        description = null;
        onClickedUrl = null;
        onEmittedUrl = null;
        url = null;
        src = null;

        try {
            for (int i = 0; i < files.size(); ++i) {
                AdvertMediaSource adSrc = files.get(i);
                adSrc.dispose();
            }
        } catch (Exception ex) {
            AppLog.error(TAG, "Advert::dispose", ex);
        }

        try {
            files.clear();
            files = null;
        } catch (Exception ex) {
            AppLog.error(TAG, "Advert::dispose", ex);
        }

        try {
            hits.clear();
            hits = null;
        } catch (Exception ex) {
            AppLog.error(TAG, "Advert::dispose", ex);
        }
    }

    public byte[] getData() {
        return data;
    }

    /**
     * Decodes the bytes given to setData, so data must be set first; the result is whatever
     * BitmapFactory returns for those bytes.
     */
    public Bitmap getBitmap() {
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public boolean isReady() {
        return ready;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    /**
     * Makes a blocking GET on the calling thread with the device user agent. The response is not
     * read and every error is swallowed.
     */
    private void sendBeacon(String url) {
        try {
            DefaultHttpClient httpClient = HttpClientProvider.getHttpClient();
            HttpGet get = new HttpGet(url);
            get.setHeader("User-Agent", UserAgent.getDeviceInfo());
            httpClient.execute(get);
        } catch (Throwable ex) {
        }
    }
}
