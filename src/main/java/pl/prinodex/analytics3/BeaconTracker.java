/*
 * Collects playback events into a text buffer, turns it into pixel request URLs and fires them
 * over HTTP. Events arrive through applySegment: a progress event is held in segment and is only
 * built into an entry when the next non-progress event flushes it, and every entry is passed
 * through BeaconUtils.normalizeSequence. The first sendBeacon call, while urls is still null,
 * packs tags, content key, program id, metadata, extras, offset and buffer into one '|'-separated
 * sarg string and builds one URL per id; sendUrls then requests them with cookies shared with the
 * WebView CookieManager. cloneWithSeek hands a done tracker's state on to a fresh copy.
 */
package pl.prinodex.analytics3;

import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;
import android.webkit.CookieManager;

import okhttp3.ConnectionSpec;
import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.net.HttpURLConnection;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Stack;
import java.util.concurrent.TimeUnit;

public class BeaconTracker {
    /**
     * Log tag for request failures in sendUrls.
     */
    private static final String TAG = "h";
    private static final boolean DEBUG = false;
    
    protected boolean ready;
    /**
     * Set by sendBeacon, by a first-play, complete or stop event, and once the buffer reaches 923
     * characters; cloneWithSeek only replaces a tracker that is done.
     */
    protected boolean done;    
    protected boolean initial;
    /**
     * True once takeSessionId has handed out the current session id; sendBeacon clears it and
     * draws a new id.
     */
    protected boolean firstPlay;
    /**
     * Set by a complete or stop event; while it is false, sendBeacon marks the tracker ready.
     */
    protected boolean finished = false;
    protected boolean active;
    /**
     * Set by a first-play event so that cloneWithSeek seeds the copy with a progress event at this
     * tracker's playhead time.
     */
    protected boolean restorePending;
    protected boolean forward;
    /**
     * sendBeacon only sends when this is set, by applySegment or by sendBeacon finding a held
     * segment.
     */
    boolean started = false;
    /**
     * After a build returns null, the next non-null payload is not appended; it only clears this
     * flag.
     */
    boolean lastAppendFailed = false;
    
    protected int sessionId;
    protected long rowId;
    /**
     * Millisecond timestamp that reset sets to the current time; it is passed as the time of every
     * payload build.
     */
    protected long playheadTime;
    protected long watchedTime;    
    protected long lastTime;
    /**
     * Total seconds written into sarg; updated by calculateTotalSeconds and finally by
     * BeaconUtils.parseDuration.
     */
    protected long offset;   
    protected long programId;
    
    protected String source;
    protected String extras;
    protected String baseUrl;
    
    
    private String userAgent;

    /**
     * Stays null until sendBeacon or addUrl fills it; once it is non-null, sendBeacon no longer
     * rebuilds URLs.
     */
    protected List<String> urls;
    /**
     * One URL is built per id, so duplicate tags produce a single request.
     */
    protected HashSet<String> ids; 
    protected Stack<String> tagStack;
    protected HashMap<String, String> metadata;
    /**
     * BeaconUtils reads it as '|'-separated entries, each starting with a number followed by ';'.
     */
    protected StringBuilder buffer;
    /**
     * Held progress event, replaced by newer progress events and flushed into the buffer by the
     * next other event.
     */
    protected GemiusEvent segment;
    protected CharSequence contentKey;
    
    /**
     * Time of the first sendBeacon; a copy made by cloneWithSeek starts its playhead here.
     */
    protected long sendStartTime;
    
    /**
     * Source of the numeric part placed in the path of every URL of one send.
     */
    private Random random = new Random();
    /**
     * Set on copies for live content; the next progress event moves playheadTime to that event's
     * creation time.
     */
    boolean pendingSeek = false;
    
    
    
    public BeaconTracker() {
        reset();
    }
    
    /**
     * A tracker created for a stored row is already done, so cloneWithSeek will not return it as
     * is.
     */
    public BeaconTracker(long rowId) {
        this();

        this.rowId = rowId;
        this.done = true;
        this.active = true;
    }   

    /**
     * Buffer, offset and urls are not taken over: reset gives the copy an empty buffer and null
     * urls, so its first sendBeacon builds new URLs.
     */
    public BeaconTracker(BeaconTracker copy) {
        this();

        userAgent = copy.userAgent;
        playheadTime = copy.sendStartTime;
        watchedTime = copy.watchedTime;
        lastTime = copy.lastTime;

        // buildBaseUrl makes sure the base ends with '/'.
        baseUrl = copy.buildBaseUrl();
        if (copy.segment != null) {
            // Must run after playheadTime and lastTime are set: for example, playhead 10500 and
            // lastTime 7000 add 3 seconds to watchedTime.
            updateWatchedTime();
        }

        sessionId = copy.sessionId;
        segment = copy.segment;
        extras = copy.extras;

        // Metadata, tag stack and ids are shared by reference, so addSegmentIds on either tracker
        // changes both.
        metadata = copy.metadata;        
        source = copy.source;
        contentKey = copy.contentKey;        
        tagStack = copy.tagStack;
        programId = copy.programId;
        ids = copy.ids;
    }
    
    public BeaconTracker(ContentMetadata contentMetadata) {
        this();
        userAgent = contentMetadata.getTag();
        // Built the same way as in matchesContent, which compares against it.
        contentKey = contentMetadata.getConfig().getCount() + "_" + contentMetadata.getConfig().getName();
        extras = contentMetadata.getExtras();        
        // The tags become a set, so duplicates collapse into one URL.
        ids = new HashSet<String>(contentMetadata.getTags());
        programId = contentMetadata.getTimeout();
        tagStack = contentMetadata.getTagStack();
        baseUrl = contentMetadata.getUrl();
        
        // Replaces the empty map created by reset.
        loadMetadata(contentMetadata);
    }
    
    protected void reset() {
        buffer = new StringBuilder();
        
        offset = 0;
        playheadTime = System.currentTimeMillis();
        initial = true;
        
        tagStack = new Stack<String>();
        metadata = new HashMap<String, String>();
        
        lastAppendFailed = false;
    }
    

    /**
     * Fills the keys that sendBeacon reads for the metadata field of sarg.
     */
    private void loadMetadata(ContentMetadata contentMetadata) {
        metadata = new HashMap<String, String>();
        metadata.put("TITLE", contentMetadata.getTitle());
        metadata.put("DISTRIBUTOR", contentMetadata.getLang());
        metadata.put("SERIES", contentMetadata.getSeries());
        metadata.put("TYPE", contentMetadata.getToken());
        metadata.put("GROUP", contentMetadata.getGroup());
        metadata.put("PLAYER", contentMetadata.getPlayer());
    }

    /**
     * Builds URLs only on the first call, while urls is null; later calls resend them. When
     * nothing has started it returns true without sending; otherwise it returns sendUrls' result.
     */
    public boolean sendBeacon(boolean complete) {

        StringBuilder sarg;
        boolean stopped = false;

        if (urls == null) {
            done = true;
            sendStartTime = System.currentTimeMillis();

            // A completed send with a held segment but no session id yet gets one here.
            if (complete && sessionId < 1 && segment != null) {
                sessionId = BeaconUtils.nextSessionId();
                ready = true;
            }            

            if (segment != null) {

                started = true;
                // firstPlay means the previous id has already been consumed by takeSessionId, so a
                // fresh id is drawn.
                if (firstPlay) {
                    firstPlay = false;
                    sessionId = BeaconUtils.nextSessionId();
                }

                //dont build segment if it was build
                if (!segment.isBuilt()) {
                    // takeSessionId passes the session id into only one payload; later builds get
                    // -1.
                    CharSequence append = segment.buildPayload(playheadTime, -1, initial, takeSessionId(), -1, (int) programId);
                    
                    if (append != null) {
                        if (!lastAppendFailed) {
                            buffer.append(append);
                        }
                        lastAppendFailed = false;
                    } else {
                        lastAppendFailed = true;
                    }
                    
                    offset = segment.calculateTotalSeconds(offset);                    
                    // A first-play segment makes the offset field 0 below.
                    stopped = segment.getType() == GemiusEvent.TYPE_FIRST_PLAY;
                } else {
                    // An already built segment is re-stamped with the current playhead and watched
                    // position before it is built again.
                    segment.createdAt = playheadTime;
                    segment.position = watchedTime;
                    
                    CharSequence append = segment.buildPayload(playheadTime, -1, initial, takeSessionId(), -1, (int) programId);
                    
                    if (append != null) {
                        if (!lastAppendFailed) {
                            buffer.append(append);
                        }
                        lastAppendFailed = false;
                    } else {
                        lastAppendFailed = true;
                    }                
                    offset = segment.calculateTotalSeconds(offset);
                }
                if(sessionId > 0) {
                    ready = true;
                }
            }

            if (!finished) {
                this.ready = true;
            }
            // Offset becomes 0 after a first-play segment, or 300 for a complete send with a
            // segment; parseDuration below may still replace it.
            if (stopped) {
                offset = 0;
            } else {
                if (complete && segment != null) {
                    offset = 300;
                }
            }

            // sarg fields in order: version, tags, content key, program id, metadata, extras,
            // offset, buffer, separated by '|'.
            sarg = new StringBuilder();
            sarg.append("v=" + "6");
            sarg.append("|");

            StringBuilder tagString = new StringBuilder();
            for (String tag : tagStack) {
                tagString.append(tag).append(",");
            }
            // Drops the comma left after the last tag.
            if (tagString.length() > 0 && tagString.charAt(tagString.length() - 1) == ',') {
                tagString.deleteCharAt(tagString.length() - 1);
            }
            
            // Tags are cut to 64 bytes but neither escaped nor given the trailing-digit rule.
            sarg.append(truncateField(tagString.toString(), 64, false, false));
            sarg.append("|");
            if (contentKey != null) {
                sarg.append(truncateField(contentKey.toString(), 64, true, true));
            }
            sarg.append("|");
            sarg.append(programId);
            sarg.append("|");
            
            // Values are escaped, so ';', '=' or '|' inside them become '_' and cannot split
            // fields; TYPE is added as is and GROUP is lowercased first.
            sarg.append("TITLE=" + truncateField(metadata.get("TITLE"), 64, true, true) + ";SERIES="
                    + truncateField(metadata.get("SERIES"), 64, true, true) + ";TYPE="
                    + metadata.get("TYPE") + ";DISTRIBUTOR="
                    + truncateField(metadata.get("DISTRIBUTOR"), 64, true, true)
                    + ";GROUP=" + truncateField(metadata.get("GROUP") != null ? metadata.get("GROUP").toLowerCase() : null, 64, true, true) 
                    + ";PLAYER="+ truncateField(metadata.get("PLAYER"), 64, true, true));
            
            sarg.append("|");
            
            
            if (extras != null) {
                sarg.append(extras);
            }
                
            
            sarg.append("|");
            
            // For example, a last entry "12;x;30^a" sets the offset to 42.
            buffer = BeaconUtils.normalizeSequence(buffer);
            offset = BeaconUtils.parseDuration(buffer, offset);
            sarg.append(offset);
            sarg.append("|");
            sarg.append(buffer);

            // Only the last 16 digits are kept, and all URLs of this send share them.
            String randomPart = String.valueOf(Math.abs(random.nextLong()));
            if (randomPart.length() > 16) {
                randomPart = randomPart.substring(randomPart.length() - 16);
            }

            urls = new ArrayList<String>();
            for (String url: ids) {
                // The whole sarg string is URI-encoded so it fits in one query parameter.
                url = buildBaseUrl() + "_" + randomPart + "/redot.gif?id=" + url + "&sarg=" + Uri.encode(sarg.toString());
                urls.add(url);
            }                        
        }

        return started ? sendUrls() : true;

    }    
    
    /**
     * Returns "" for null. Byte length uses String.getBytes() in the default charset. With
     * digitLimit, a run of trailing digits is kept whole: for a long title ending in "123" and a
     * 64-byte limit, the part before it is cut to 61 bytes and "123" is added back.
     */
    protected String truncateField(String str, int byteLimit, boolean digitLimit, boolean escape) {
        if (str == null) {
            return "";
        }
        if (str.getBytes().length <= byteLimit) {
            return escape ? BeaconUtils.escapeField(str) : str;
        }
        if (digitLimit) {
            int lastDigitPos = str.length() - 1;
            // The scan stops at index 0, so a string made only of digits keeps its first character
            // outside the suffix.
            while (BeaconUtils.isDigitAt(str, lastDigitPos) && lastDigitPos > 0) {
                lastDigitPos--;
            }
            if (lastDigitPos != str.length() - 1) {
                int suffixSize = str.length() - 1 - lastDigitPos;
                if (suffixSize > byteLimit) {
                    // A digit run longer than the limit keeps only the last byteLimit characters.
                    return str.substring(str.length() - byteLimit);
                } else {
                    str = BeaconUtils.truncateBytes(str, byteLimit - suffixSize).concat(str.substring(str.length() - suffixSize));
                    return escape ? BeaconUtils.escapeField(str) : str;
                }
            }
        }
        str = BeaconUtils.truncateBytes(str, byteLimit);
        return escape ? BeaconUtils.escapeField(str) : str;
    }
    
    
    OkHttpClient httpClient;
    /**
     * Bridges OkHttp with the WebView CookieManager, so beacon requests send and store the same
     * cookies as the WebView; errors are printed and the cookies processed so far are kept.
     */
    private CookieJar cookieJar = new CookieJar() {
        @Override
        public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
            try {
                for(Cookie cookie: cookies) {
                    CookieManager.getInstance().setCookie(url.toString(), cookie.toString());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        @Override
        public List<Cookie> loadForRequest(HttpUrl url) {
            // Read the cookies stored by the WebView cookie manager for the url
            List<Cookie> cookies = new ArrayList<Cookie>();
                try {
                    CookieManager manager = CookieManager.getInstance();
                    if(manager.getCookie(url.toString()) != null) {
                        // The stored cookie string is split on ',' and ';', and each piece is
                        // parsed as its own cookie for the URL; pieces that Cookie.parse rejects
                        // are skipped.
                        String[] cookieList = manager.getCookie(url.toString()).split("[,;]");
                        for (int i = 0; i < cookieList.length; i++) {
                            Cookie cookie = Cookie.parse(url, cookieList[i].trim());
                            if (cookie != null) {
                                cookies.add(cookie);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            return cookies;
        }          
    };
    /**
     * Builds the client once, with 15-second connect and read timeouts and either modern TLS or
     * cleartext connections.
     */
    private void initClient() {
        if (httpClient == null) {
            httpClient = new OkHttpClient.Builder().connectTimeout(15000L, TimeUnit.MILLISECONDS).readTimeout(15000L, TimeUnit.MILLISECONDS)
                    .connectionSpecs(Arrays.asList(ConnectionSpec.MODERN_TLS, ConnectionSpec.CLEARTEXT)).cookieJar(cookieJar).build();
        }
    }
    
    /**
     * Tries each URL up to 10 times with a 200 ms pause between tries. The result says whether
     * the last URL got through.
     */
    private boolean sendUrls() {
        boolean urlSent = false;

        initClient();

        for (String url : urls) {
            int tries = 10;            
            urlSent = false;
            // The post-decrement gives exactly 10 attempts; any code other than 200 or 202 counts
            // as a failure and is retried.
            while (!urlSent && tries-- > 0) {
                try {
                    // execute() blocks, so with retries and timeouts one URL can hold the calling
                    // thread for a long time.
                    Request request = new Request.Builder().addHeader("User-Agent", userAgent)
                            .url(url)
                            .build();
                    Response response = httpClient.newCall(request).execute();
                    int responseCode = response.code();

                    switch (responseCode) {
                        case HttpURLConnection.HTTP_OK:
                        case HttpURLConnection.HTTP_ACCEPTED:           
                            urlSent = true;
                            break;
                    }
                    if(response != null) {
                        response.close();
                    }
                } catch (UnknownHostException e) {
                    Log.e(TAG, "ERROR", e);
                } catch (Throwable e) {
                    Log.e(TAG, "ERROR", e);
                }
                if (!urlSent) {
                    SystemClock.sleep(200);
                }
            }
        }

        // An empty urls list returns false.
        return urlSent;
    }

    /**
     * Hands out sessionId once, marking it taken; it returns -1 when the id was already taken or
     * no id above 0 exists.
     */
    protected long takeSessionId() {
        if (!firstPlay && sessionId > 0) {
            firstPlay = true;
            return sessionId;
        }
        return -1;        
    }

    //FORWARD
    public void setForwardState(long state) {        
        if (state == 1) {      
            forward = true;
        } else {
            forward = false;
        }
    }

    public boolean isForward() {
        return forward;
    }

    /**
     * Returns this tracker while it is not done. A done and ready tracker returns a copy carrying
     * pendingSeek = isLive. A done tracker that is not ready resets the global session counter and
     * returns null, which callers must handle.
     */
    public BeaconTracker cloneWithSeek(boolean isLive) {

        if (done) {
            if (ready) {
                BeaconTracker copy = new BeaconTracker(this);
                copy.pendingSeek = isLive;

                if (restorePending) {
                    // Applied to the copy so that it resumes from this tracker's playhead time.
                    GemiusEvent restoreSegment = new GemiusEvent(0, GemiusEvent.TYPE_PROGRESS);
                    restoreSegment.createdAt = playheadTime;
                    copy.applySegment(restoreSegment);
                }
                return copy;
            } else {
                BeaconUtils.resetSessionIds();
                return null;
            }
        } else {
            return this;
        }
    }

    /**
     * A first-play event is built at once and returns early. Any other event first flushes the
     * held segment, using the new event's creation time and type; a progress event instead only
     * replaces the held segment.
     */
    public void applySegment(GemiusEvent append) {

        started = true;
        
        if (append.getType() == GemiusEvent.TYPE_FIRST_PLAY) {
            ready = true;
            done = true;
            restorePending = true;
            playheadTime = append.getCreatedAt();
            setPosition(append.position, append.getCreatedAt());            
            CharSequence str = append.buildPayload(playheadTime, -1, initial, takeSessionId(), -1, (int) programId);
            if (str != null) {
                if (!lastAppendFailed) {
                    buffer.append(str);
                    buffer = BeaconUtils.normalizeSequence(buffer);
                }
                lastAppendFailed = false;
            } else {
                lastAppendFailed = true;
            }            
            return;
        } else if (append.getType() == GemiusEvent.TYPE_PROGRESS && (contentKey != null && contentKey.toString().startsWith("0_"))) {
            ready = true;            
        }

        boolean wasInitial = initial;        

        if (append.isFlagged()) {
            playheadTime = append.createdAt;
            lastTime = playheadTime;            
        }
        if (append.isProgressType() && pendingSeek) {
            pendingSeek = false;
            playheadTime = append.getCreatedAt();
        }

        boolean append2buffer = true;
        // append2buffer is false only when a held segment was flushed; the new media event is
        // built only in that case.
        if (segment != null) {
            append2buffer = false;
            if (append.isProgressType()) {
                segment = append;
                return;
            }

            if (segment.isBuilt()) {                
                segment.createdAt = playheadTime;
                segment.position = watchedTime;
            }

            CharSequence str = segment.buildPayload(playheadTime, append.getCreatedAt(), initial, -1, append.getType(), (int) programId);
            if (str != null) {
                if (!lastAppendFailed) {
                    buffer.append(str);
                    buffer = BeaconUtils.normalizeSequence(buffer);
                }
                lastAppendFailed = false;
            } else {
                lastAppendFailed = true;
            }     
            offset = segment.calculateTotalSeconds(offset);

            // After the first non-empty buffer, later payloads are built as non-initial.
            if (buffer.length() > 0) {
                initial = false;
            }
        }


        setPosition(append.position, append.getCreatedAt());

        // The held segment is cleared here; a progress event becomes the new held segment below.
        segment = null;


        int appendedType = append.getType();
        if (appendedType == GemiusEvent.TYPE_COMPLETE || appendedType == GemiusEvent.TYPE_STOP) {
            finished = true;
            done = true;
        }

        if (append.isMediaEvent() && !append2buffer) {
            long id = takeSessionId();
            
            // wasInitial keeps the value from before the flush, which may already have set initial
            // to false.
            if (wasInitial && id != -1) {
                CharSequence str = append.buildPayload(playheadTime, -1, wasInitial, id, -1, (int) programId);
                if (str != null) {
                    if (!lastAppendFailed) {
                        buffer.append(str);
                        buffer = BeaconUtils.normalizeSequence(buffer);
                    }
                    lastAppendFailed = false;
                } else {
                    lastAppendFailed = true;
                }                                
                offset = append.calculateTotalSeconds(offset);
            } else {                            
                CharSequence str = append.buildPayload(playheadTime, -1, initial, id, -1, (int) programId);
                if (str != null) {
                    if (!lastAppendFailed) {
                        buffer.append(str);
                        buffer = BeaconUtils.normalizeSequence(buffer);
                    }
                    lastAppendFailed = false;
                } else {
                    lastAppendFailed = true;
                }                
                offset = append.calculateTotalSeconds(offset);                
            }

            if (buffer.length() > 0) {
                initial = false;
            }
        }
        // Once done is set, cloneWithSeek moves later events to a copy.
        if (buffer.length() >= 923) {
            done = true;
        }
        if (append.isProgressType()) {
            segment = append;                        
        }
        
        // an empty buffer gets a fixed placeholder entry
        if (buffer.length() == 0 && append.isMediaEvent() && append.type == GemiusEvent.TYPE_STOP) {
            buffer.append("0;0;1^p$q");
        }
    }

    protected void setPosition(long position, long time) {
        watchedTime = position;
        lastTime = time;
    }

    //HELPER
    public void addUrl(String url) {
        if (urls == null) {
            urls = new ArrayList<String>();
        }
        urls.add(url);
    }

    /**
     * Returns null for an index past the end or when no URLs exist.
     */
    public String getUrl(int index) {
        String url = null;
        if (urls != null && urls.size() > index) {
            url = urls.get(index);
        }
        return url;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    //ROW ID        
    public long getRowId() {
        return rowId;
    }

    public void setRowId(long rowId) {
        this.rowId = rowId;
    }
    
    
    /**
     * Adds the whole seconds between lastTime and the playhead to watchedTime; integer division
     * drops the remainder, so 1999 ms adds 1.
     */
    protected void updateWatchedTime() {
        long dif = playheadTime;
        int timeDif = (int) Math.floor(dif - lastTime) / 1000;
        watchedTime += timeDif;        
        lastTime = dif;
    }
    
    public boolean isDone() {
        return done;
    }

    public boolean matchesContent(ContentMetadata contentMetadata) {
        String inputKey = contentMetadata.getConfig().getCount() + "_" + contentMetadata.getConfig().getName();        
        return inputKey.equals(contentKey);
    }

    /**
     * Skips ids already present and stops once the stack holds 6: with [1, 2] and ids 2 to 7, it
     * pushes 3 to 6 and drops 7.
     */
    public void addSegmentIds(List<Integer> ids) {        
        for (Integer id: ids) {
            if (tagStack.contains(String.valueOf(id))) {
                continue;
            }
            tagStack.push(String.valueOf(id));
            if (tagStack.size() == 6) {
                break;
            }
        }
    }

    private String buildBaseUrl() {
        return baseUrl.endsWith("/") ? baseUrl : baseUrl + "/";
    }
}
