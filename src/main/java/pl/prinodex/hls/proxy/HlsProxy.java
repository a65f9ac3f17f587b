/*
 * Runs a local HTTP proxy on the loopback interface that an HLS player talks to instead of the
 * stream server. initialize binds the listening socket and builds the Apache HttpClient, start
 * runs the accept loop on its own thread, and each accepted request is turned back into an
 * upstream URL, fetched with retries and relayed to the player. Playlists are buffered and
 * rewritten so segment and variant URIs point back at the proxy, media sequence numbers never go
 * backwards, and custom time tags update shared position state. The public anchor, seek and pause
 * methods change that state, and the next playlist request turns it into a start= query value.
 */
package pl.prinodex.hls.proxy;

import android.annotation.SuppressLint;
import android.os.SystemClock;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHttpRequest;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

/**
 * Serves one request per accepted connection and closes it; the fields below carry playback
 * position between requests.
 */
public class HlsProxy implements Runnable {

    /**
     * While true, setAnchor also marks the anchor pending and drops the cached playlist used for
     * stale detection.
     */
    private static final boolean ENABLED = true;

    /**
     * Connection and read timeouts applied to the HttpClient in initialize.
     */
    private static final int CONNECT_TIMEOUT_MS = 4000;

    private static final int SOCKET_TIMEOUT_MS = 8000;

    /**
     * Number of recent request times kept to detect request bursts.
     */
    private static final int MAX_REQUEST_HISTORY = 40;

    private static final int MAX_TIMEOUT_STRIKES = 4;

    /**
     * Base wait before each retry in fetch; for 5xx statuses a random part and a part growing with
     * the attempt number are used instead.
     */
    private static final int RETRY_DELAY_MS = 1500;

    /**
     * parseTimeTag re-anchors when the playlist timestamp runs ahead of the requested seek
     * position by more than this many seconds.
     */
    private static final int MAX_TIMESTAMP_DRIFT_S = 15;

    /**
     * Tag prefixes below are matched with startsWith against each playlist line.
     */
    private static final String TAG_MEDIA_SEQUENCE = "#EXT-X-MEDIA-SEQUENCE";

    private static final String TAG_TARGET_DURATION = "#EXT-X-TARGETDURATION";

    private static final String TAG_LIVE_START = "#X-IPLA-LIVE-START";

    private static final String TAG_LIVE_LAST = "#X-IPLA-LIVE-LAST";

    private static final String TAG_SEEKABLE_TO = "#X-IPLA-SEEKABLE-TO";

    /**
     * Set when the proxy was stopped because no client connected in time repeatedly.
     */
    public static boolean timedOut = false;

    private static final String TAG_TIMESTAMP = "#X-IPLA-TIMESTAMP";

    private static final String TAG_LIVE_END = "#X-IPLA-LIVE-END";

    private static final String TAG_ENDLIST = "#EXT-X-ENDLIST";

    private static final String TAG_DISCONTINUITY = "#EXT-X-DISCONTINUITY";

    public static final int ERROR_CODE_6660 = 6660;

    public static final int ERROR_CODE_6661 = 6661;

    public static final int ERROR_CODE_6662 = 6662;

    public static final int ERROR_CODE_6663 = 6663;

    public static final int ERROR_CODE_6664 = 6664;

    public static final int ERROR_CODE_6665 = 6665;

    public static final int ERROR_CODE_6666 = 6666;

    /**
     * Passed as listener data with WRONG_RESPONSE when upstream returns an empty body, either in
     * fetch or when a relayed segment carried zero bytes.
     */
    public static final int ERROR_CODE_EMPTY_RESPONSE = 6667;

    public enum ProxyError
    {
        /**
         * Reported for I/O failures in fetch, a null response after all retries, a stale playlist
         * and failures while writing to the player.
         */
        SERVER_ERROR,
        /**
         * Reported for non-200 statuses and empty bodies, with the URI, the status or
         * ERROR_CODE_EMPTY_RESPONSE, and whether more attempts follow.
         */
        WRONG_RESPONSE,
        TOO_MANY_REQUESTS, // Too many requests from the player in a short time
        /**
         * Reported with the base URI and the raw playlist text when a line cannot be parsed.
         */
        PARSE_ERROR,
        /**
         * Reported by fetch on read or connect timeouts, and once by run after repeated accept
         * timeouts with no data.
         */
        TIMEOUT_EXCEEDED,
        /**
         * Reported by run with the Throwable that escaped request handling.
         */
        UNKNOWN_EXCEPTION
    }

    /**
     * The varargs carry error details whose shape depends on the error, typically URI, status code
     * or exception, and a flag that is false on the final attempt.
     */
    public interface ErrorListener {
        void onError(ProxyError error, Object... data);
    }

    /**
     * Called with the most recent highlight LOCATION whenever a playlist reports a higher
     * highlight COUNT; the location may be null if none was seen yet.
     */
    public interface LocationListener {
        void onLocation(String location);

    }

    /**
     * Called after each processed playlist once both the live start and seekable-to dates are
     * known.
     */
    public interface PlaylistListener {
        void onPlaylistUpdated();
    }

    /**
     * Checked at the top of every accept loop iteration; stop clears it so the loop ends after the
     * current accept or request.
     */
    private boolean running = true;
    /**
     * fetch increments retry before each attempt and loops while retry is at most this value, so
     * up to six attempts are made.
     */
    private static final int MAX_RETRIES = 5;
    private ServerSocket serverSocket;
    private Thread serverThread;
    /**
     * Port the OS picked for the port-0 bind; rewritten playlist URLs embed it.
     */
    private int localPort;

    /**
     * Upstream URI of the latest request; relative playlist lines are resolved against it and
     * parse errors report it.
     */
    private URI baseUri;
    /**
     * Wall-clock position playback should follow; while non-null every playlist request gets a
     * start= parameter derived from it.
     */
    protected Date anchorDate;
    /**
     * elapsedRealtime at which the anchor clock started; 0 means the clock is stopped.
     */
    protected long anchorTime;
    private HttpClient httpClient;

    protected Date liveStartDate;
    protected Date liveLastDate;
    protected Date seekableTo;

    /**
     * Set from the first TIMESTAMP tag of each playlist and preferred by seekBy and the
     * discontinuity re-anchor.
     */
    protected Date timestampDate;
    /**
     * The start value last sent upstream; cleared when no anchor is set, which is what isLive
     * reports on.
     */
    protected Date seekDate;
    /**
     * Tail of the first segment URI after a discontinuity; when a request URI contains it,
     * handleRequest re-anchors and clears it.
     */
    String segmentName = null;
    boolean discontinuityPending = false;
    /**
     * Copied from the flags of the last rewritten playlist.
     */
    protected boolean liveEnded;
    protected boolean endListReached;
    /**
     * Grows by live-start shifts seen while anchored and shrinks by pause lengths; setAnchor and
     * resetAnchor zero it.
     */
    protected long timeOffset = 0;

    /**
     * Set when pausing; resuming subtracts the time since then from timeOffset.
     */
    protected long resumedAt = 0;
    protected long seekElapsed = 0;
    protected long seekableAt = 0;
    /**
     * Reset by start and raised by each failed fetch attempt; passed to the listener with timeout
     * and server errors.
     */
    private int errorCount = 0;
    /**
     * Consecutive accept timeouts; any accepted connection resets it.
     */
    private int timeoutCount = 0;
    /**
     * Only ever set to true, so the timeout notification fires at most once per instance.
     */
    private boolean timeoutNotified;
    private String userAgent;

    /**
     * Highest highlight COUNT seen; only a larger value triggers the location listener.
     */
    private int highlightCount;
    private String highlightLocation;
    private String userId;

    private boolean paused;
    /**
     * When set, the next playlist request starts the anchor clock at the anchor itself instead of
     * advancing it.
     */
    private boolean anchorPending;

    /**
     * Group 1 is the suffix after HIGHLIGHT-, compared against COUNT and LOCATION.
     */
    private static final Pattern HIGHLIGHT_PATTERN = Pattern.compile("#X-IPLA-HIGHLIGHT-(\\S+): ");
    /**
     * Group 1 is the start parameter value, up to the next & or whitespace.
     */
    private static final Pattern START_PARAM_PATTERN = Pattern.compile("start=([^&\\s]+)");
    private static final Pattern BANDWIDTH_PATTERN = Pattern.compile("BANDWIDTH=(\\d+)");

    /**
     * Variants whose BANDWIDTH is in this set are removed from master playlists together with the
     * URI line that follows.
     */
    private static final Set<Integer> SUPPORTED_BANDWIDTHS = new HashSet<Integer>(
            Arrays.asList(64000));

    /**
     * Set after a filtered variant tag so the next playlist URI line is dropped; as a field it
     * carries over between playlists.
     */
    private boolean skipNextUri;

    /**
     * Shared by parseDate and formatDate, so start values sent upstream use the same pattern as
     * the parsed tags; no time zone is set on it.
     */
    @SuppressLint("SimpleDateFormat")
    private static final DateFormat DATE_FORMAT = new SimpleDateFormat(
            "yyyyMMdd'T'HHmmss'Z'");
    /**
     * Last rewritten playlist bytes and the time they last changed, used to detect a live playlist
     * that has stopped updating.
     */
    private byte[] lastPlaylist = null;
    private long lastPlaylistTime = 0;
    private int targetDurationSeconds = 0;
    /**
     * Added to upstream media sequence numbers; raised whenever the result would fall below the
     * last value sent.
     */
    private int sequenceOffset;
    /**
     * Last media sequence number written to the player.
     */
    private int mediaSequence;

    private LocationListener locationListener;
    private ErrorListener errorListener;
    private PlaylistListener updateListener;

    /**
     * Request times for burst detection; add is overridden so the list keeps only the newest
     * MAX_REQUEST_HISTORY entries, dropping from the head.
     */
    private final List<Date> recentRequests = new LinkedList<Date>() {
        @Override
        public boolean add(final Date object) {
            return addAndTrim(object);
        }

        public boolean addAndTrim(final Date object) {
            super.add(object);
            while (size() > MAX_REQUEST_HISTORY) {
                super.remove();
            }

            return true;
        }
    };

    /**
     * Does nothing; initialize must run before start.
     */
    public HlsProxy() {
    }

    public void initialize() {
        try {
            serverSocket = new ServerSocket(0, 50,
                    InetAddress.getByAddress(new byte[] {
                            127, 0, 0, 1
                    }));
            // The 5 s accept timeout lets run re-check running and count idle periods instead of
            // blocking forever.
            serverSocket.setSoTimeout(5000);
            localPort = serverSocket.getLocalPort();

            timedOut = false;
        }
        catch (IOException e) {
            return;
        }

        // Only the plain http scheme on port 80 is registered with the connection manager.
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme(
                "http",
                PlainSocketFactory.getSocketFactory(),
                80));

        // A thread-safe pool manager lets the single HttpClient be reused across requests.
        ThreadSafeClientConnManager connection = new ThreadSafeClientConnManager(
                new BasicHttpParams(),
                schemeRegistry);

        httpClient = new DefaultHttpClient(connection, new BasicHttpParams());

        HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), CONNECT_TIMEOUT_MS);
        HttpConnectionParams.setSoTimeout(httpClient.getParams(), SOCKET_TIMEOUT_MS);
    }

    public int getLocalPort() {
        return this.localPort;
    }

    /**
     * Throws IllegalStateException if initialize did not bind a socket; running is set first, so a
     * failed start still leaves it true.
     */
    public void start() {
        running = true;
        if (serverSocket == null) {
            throw new IllegalStateException("hls proxy nie zostalo zainicjalizowane!");
        }
        serverThread = new Thread(this);
        serverThread.start();
        errorCount = 0;
    }

    /**
     * Throws if start was never called; the accept loop notices running == false after its current
     * accept or request, and join waits at most 5 s for that.
     */
    public void stop(final boolean join) {
        running = false;
        if (serverThread == null) {
            throw new IllegalStateException("hls proxy nie zostalo wystartowane!");
        }
        serverThread.interrupt();

        if (join) {
            try {
                serverThread.join(5000);
            }
            catch (InterruptedException e) {
            }
        }
    }

    /**
     * Accept loop: each connection is read, throttled if requests arrive in a burst, handled, then
     * closed; every exception is caught so the loop keeps serving.
     */
    @Override
    public void run() {
        while (running) {
            Socket socket = null;
            try {
                socket = serverSocket.accept();
                timeoutCount = 0;

                if (socket != null) {
                    final HttpRequest request = readRequest(socket);
                    if (request != null) {
                        // Request URIs from readRequest are absolute upstream URLs, so this
                        // becomes the base for resolving relative playlist lines.
                        baseUri = new URI(request.getRequestLine().getUri());

                        // throttle when requests come too fast
                        recentRequests.add(new Date());
                        // The list only reaches 40 entries once trimmed, so this checks whether
                        // the oldest of the last 40 requests is within 4 s; for example 40
                        // requests in 3 s notify the listener and delay this one by 125 ms.
                        if (recentRequests.size() == MAX_REQUEST_HISTORY) {
                            Calendar previousDate = Calendar.getInstance();
                            previousDate.add(Calendar.SECOND, -4);

                            Date date = recentRequests.get(0);

                            if (date.after(previousDate.getTime())) {
                                if (errorListener != null) {
                                    errorListener.onError(ProxyError.TOO_MANY_REQUESTS,
                                            baseUri.toString());
                                }
                                Thread.sleep(125L);
                            }
                        }

                        handleRequest(request, socket);

                    }
                    else {
                        socket.close();
                    }
                }

            }
            catch (final SocketTimeoutException e) {
                e.printStackTrace();
                timeoutCount++;

                if (timeoutCount > 3) {
                    // stop(false) because joining the current thread from itself would wait for
                    // nothing but its own timeout.
                    stop(false);
                    if (!timeoutNotified) {
                        timeoutNotified = true;
                        // The listener runs on a separate thread so its work does not hold up the
                        // exiting accept loop.
                        new Thread(new Runnable() {

                            @Override
                            public void run() {
                                timedOut = true;
                                if (errorListener != null) {
                                    errorListener.onError(ProxyError.TIMEOUT_EXCEEDED);
                                }
                            }
                        }).start();
                    }

                }

            }
            catch (final SocketException e) {
                e.printStackTrace();
            }
            catch (final IOException e) {
                e.printStackTrace();
            }
            catch (final URISyntaxException e) {
                e.printStackTrace();
            }
            catch (final ParseException e) {
                e.printStackTrace();
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
            catch (final Throwable e) {
                e.printStackTrace();

                if (errorListener != null) {
                    errorListener.onError(ProxyError.UNKNOWN_EXCEPTION, e);
                }
            }

            // Closes the socket after every request; handleRequest writes with Connection: Close
            // and never closes it itself.
            if (socket != null) {
                try {
                    socket.close();
                }
                catch (final Throwable e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private HttpRequest readRequest(final Socket socket) {
        String requestLine;
        try {
            InputStream inputStream = socket.getInputStream();

            BufferedReader bufReader = new BufferedReader(new InputStreamReader(inputStream),
                    8192);
            requestLine = bufReader.readLine();
        }
        catch (final IOException e) {
            return null;
        }

        if (requestLine == null) {
            return null;
        }

        StringTokenizer tok = new StringTokenizer(requestLine);
        String method = tok.nextToken();
        String requestUri = "http://" + tok.nextToken().substring(1);

        // Only playlist URLs are changed here, and only while an anchor is set.
        requestUri = addStartOffset(requestUri);

        return new BasicHttpRequest(method, requestUri);
    }

    /**
     * Adds the URL-encoded userid to playlist URLs that lack one, then retries until a 200 arrives
     * or six attempts are used; the result may be null or a non-200 response.
     */
    private HttpResponse fetch(String uri) throws IOException {
        if (userId != null && userId.length() > 0 && isPlaylist(uri) && !uri.contains("userid=")) {
            String userIdParam = URLEncoder.encode(userId, "UTF-8");
            if (uri.contains("?")) {
                uri = uri + "&userid=" + userIdParam;
            }
            else {
                uri = uri + "?userid=" + userIdParam;
            }
        }

        HttpGet get = new HttpGet(uri);
        if (userAgent != null) {
            get.setHeader("User-Agent", userAgent);
        }
        HttpResponse response = null;

        int retry = 0;
        // A null response, from an empty body or an exception, counts as a failure and leads to
        // another attempt.
        while ((response == null || response.getStatusLine().getStatusCode() != 200)
                && retry <= MAX_RETRIES) {
            retry++;

            // Waits 1500 ms between attempts; after a 5xx the wait is random(0..1500) +
            // retry*1500, so attempt 3 waits 4500 to 6000 ms.
            if (retry > 1) {
                int prevWait = RETRY_DELAY_MS;
                try {
                    if (response != null) {
                        // Draining the failed body releases the pooled connection before retrying.
                        response.getEntity().consumeContent();

                        int statusCode = response.getStatusLine().getStatusCode();
                        if (statusCode >= 500) {
                            prevWait = (int) (Math.random() * RETRY_DELAY_MS) + retry
                                    * RETRY_DELAY_MS;
                        }
                    }
                    Thread.sleep(prevWait);
                }
                catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            try {
                long startTime = SystemClock.elapsedRealtime();

                response = httpClient.execute(get);

                long endTime = SystemClock.elapsedRealtime();

                // A missing entity or declared length 0 is treated as failure; an unknown length
                // (-1, as with chunked bodies) passes.
                if (response != null
                        && (response.getEntity() == null || response.getEntity()
                                .getContentLength() == 0)) {
                    if (response.getEntity() != null) {
                        response.getEntity().consumeContent();
                    }

                    response = null;
                    if (errorListener != null) {
                        errorListener.onError(ProxyError.WRONG_RESPONSE, uri, ERROR_CODE_EMPTY_RESPONSE,
                                retry > MAX_RETRIES ? false : true);
                    }

                }

                if (errorListener != null && response != null
                        && response.getStatusLine().getStatusCode() != 200) {
                    errorListener.onError(ProxyError.WRONG_RESPONSE, uri, response.getStatusLine()
                            .getStatusCode(), retry > MAX_RETRIES ? false : true);
                }
            }
            catch (ClientProtocolException e) {
                errorCount++;
            }
            catch (InterruptedIOException e) {
                errorCount++;
                if (errorListener != null) {
                    errorListener.onError(ProxyError.TIMEOUT_EXCEEDED, uri, e,
                            retry > MAX_RETRIES ? false : true, errorCount);
                }
            }
            catch (IOException e) {
                errorCount++;

                if (errorListener != null) {
                    errorListener.onError(ProxyError.SERVER_ERROR, uri, e,
                            retry > MAX_RETRIES ? false : true, errorCount);
                }
            }
        }

        return response;
    }

    /**
     * Fetches the URI, rewrites playlists in memory or streams other bodies in 8 KB chunks, and
     * writes a hand-built HTTP/1.x response to the player socket.
     */
    private void handleRequest(final HttpRequest request, final Socket socket) throws IOException,
            ParseException {
        if (request == null) {
            return;
        }

        long startTime = SystemClock.elapsedRealtime();

        String uri = request.getRequestLine().getUri();

        // The player reaching the first segment after a discontinuity re-anchors to the playlist
        // timestamp, or to seekable-to if no timestamp; with neither, segmentName stays set and
        // the check repeats.
        if (segmentName != null && uri.contains(segmentName)) {
            if (timestampDate != null) {
                setAnchor(timestampDate);
                segmentName = null;
            }
            else if (seekableTo != null) {
                setAnchor(seekableTo);
                segmentName = null;
            }
        }

        HttpResponse response = fetch(uri);
        if (response == null) {
            if (errorListener != null) {
                errorListener.onError(ProxyError.SERVER_ERROR, uri, new Exception(
                        "response is null"), false);
            }
            return;
        }

        // After all retries still non-200, nothing is written, so the player only sees the
        // connection close.
        if (response.getStatusLine().getStatusCode() != 200) {
            response.getEntity().consumeContent();
            return;
        }

        PlaylistRewriter playlistRewriter = null;
        InputStream inputStream = response.getEntity().getContent();

        // A stale playlist is reported, but the rewritten body is already stored and is still sent
        // to the player.
        if (isPlaylist(uri)) {
            playlistRewriter = new PlaylistRewriter();
            try {
                playlistRewriter.readBody(inputStream);
                playlistRewriter.process();
            }
            catch (StalePlaylistException e) {
                if (errorListener != null) {
                    errorListener.onError(ProxyError.SERVER_ERROR, e);
                }
            }
            finally {
                if (inputStream != null) {
                    inputStream.close();
                }
            }
        }
        StatusLine statusLine = response.getStatusLine();
        // Status line and upstream headers are copied, then filtered below.
        HttpResponse responseToClient = new BasicHttpResponse(statusLine);
        responseToClient.setHeaders(response.getAllHeaders());

        StringBuilder sb = new StringBuilder();
        sb.append(responseToClient.getStatusLine().toString()).append("\r\n");
        for (Header header : responseToClient.getAllHeaders()) {
            String key = header.getName();
            // The rewritten playlist has a different length, so the upstream Content-Length is
            // dropped and the real one added below.
            if (playlistRewriter != null && key.equals("Content-Length")) {
                continue;
            }
            // HttpClient hands back the decoded body, so chunked transfer framing and the upstream
            // connection header would be wrong here; the proxy always closes after one response.
            if (key.equals("Connection") || key.equalsIgnoreCase("Transfer-Encoding")) {
                continue;
            }
            sb.append(key).append(": ").append(header.getValue()).append("\r\n");
        }

        if (playlistRewriter != null) {
            sb.append("Content-Length: ").append(playlistRewriter.getBytes2().length).append("\r\n");
        }

        sb.append("Connection: Close\r\n").append("\r\n");

        try {
            socket.getOutputStream().write(sb.toString().getBytes());
        }
        catch (Throwable t) {
            return;
        }

        try {
            if (playlistRewriter != null) {
                try {
                    socket.getOutputStream().write(playlistRewriter.getBytes2());
                }
                catch (Throwable t) {
                    return;
                }
            }
            else {
                // Write the segment
                byte[] buffer = new byte[8192];
                int foundBytes = inputStream.read(buffer, 0, buffer.length);
                int transferredBytes = 0;
                while (foundBytes != -1) {
                    transferredBytes += foundBytes;
                    try {
                        socket.getOutputStream().write(buffer, 0, foundBytes);
                    }
                    catch (Throwable t) {
                        return;
                    }
                    foundBytes = inputStream.read(buffer, 0, buffer.length);
                }

                // Headers are already sent by this point, so an empty segment can only be reported
                // to the listener.
                if (transferredBytes == 0) {
                    if (errorListener != null) {
                        errorListener.onError(ProxyError.WRONG_RESPONSE, uri, ERROR_CODE_EMPTY_RESPONSE, false);
                    }
                    return;
                }
            }
            try {
                socket.getOutputStream().flush();
            }
            catch (Throwable t) {
            }
        }
        catch (Throwable t) {
            if (socket.isConnected() && !socket.isOutputShutdown()) {
                if (errorListener != null) {
                    errorListener.onError(ProxyError.SERVER_ERROR, uri, t, false);
                }
            }
        }
        finally {
            if (inputStream != null) {
                inputStream.close();
            }
        }
        long endTime = SystemClock.elapsedRealtime();
    }

    /**
     * For playlist URLs with an anchor set, computes seekDate as the anchor plus whole seconds
     * elapsed on the anchor clock and writes it as start=; for example 95 s after anchorTime, the
     * start is anchor + 95 s. With no anchor, seekDate is cleared and the URI is returned
     * unchanged.
     */
    private String addStartOffset(String uri) {
        if (anchorDate != null) {
            if (isPlaylist(uri)) {
                long delta = 0;

                // The first playlist request after anchoring starts the clock, so it asks for the
                // anchor position itself.
                if (anchorPending) {
                    anchorPending = false;
                    anchorTime = SystemClock.elapsedRealtime();
                }
                else {
                    // While paused the clock does not advance the request; setPaused already
                    // folded elapsed time into anchorDate.
                    if (!paused) {
                        if (anchorTime != 0) {
                            delta = (SystemClock.elapsedRealtime() - anchorTime) / 1000L;
                        }
                    }
                }

                Calendar calendar = Calendar.getInstance();
                calendar.setTime(anchorDate);
                calendar.add(Calendar.SECOND, (int) delta);

                seekDate = calendar.getTime();
                seekElapsed = SystemClock.elapsedRealtime();

                Matcher matcher = START_PARAM_PATTERN.matcher(uri);

                if (matcher.find()) {
                    // String.replace swaps every occurrence of the old start value text for the
                    // new one.
                    uri = uri.replace(matcher.group(1), formatDate(seekDate));
                }
                else {
                    String separator = "?";
                    if (uri.contains("?")) {
                        separator = "&";
                    }

                    uri = uri + separator + "start=" + formatDate(seekDate);
                }
            }
        }
        else {
            seekDate = null;
        }
        return uri;
    }

    /**
     * A substring test, so query strings or paths containing .m3u8 also count.
     */
    private boolean isPlaylist(final String url) {
        return url.contains(".m3u8");
    }

    private boolean isSegment(final String url) {
        return url.contains(".ts");
    }

    /**
     * Holds one playlist response: readBody buffers it, process rewrites it and runs stale
     * detection, and getBytes2 returns the bytes to send.
     */
    private class PlaylistRewriter {

        private byte[] rawBody;
        private byte[] rewrittenBody;
        private boolean liveEndSeen;
        private boolean endListSeen;
        private boolean timestampSeen;

        /**
         * Reads the whole body into memory, as the rewrite needs every line before the length is
         * known.
         */
        public void readBody(InputStream inputStream) throws IOException {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte chunk[] = new byte[8192];
            int foundBytes = inputStream.read(chunk);
            while (foundBytes != -1) {
                baos.write(chunk, 0, foundBytes);
                foundBytes = inputStream.read(chunk);
            }
            baos.flush();
            rawBody = baos.toByteArray();
            baos.close();
        }

        /**
         * Throws IllegalStateException if readBody was not called first; if rewriting fails,
         * rewrittenBody stays null and getBytes2 falls back to the untouched body.
         */
        public void process() throws IOException {
            if (rawBody != null) {
                ByteArrayInputStream bis = new ByteArrayInputStream(rawBody);
                rewrittenBody = rewritePlaylist(bis);

                if (rewrittenBody != null) {
                    // The identical playlist is tolerated for two target durations after it last
                    // changed; with a 6 s target, a copy unchanged for more than 12000 ms throws
                    // StalePlaylistException.
                    if (lastPlaylist != null && Arrays.equals(rewrittenBody, lastPlaylist)) {
                        if (lastPlaylistTime > 0 && targetDurationSeconds > 0) {
                            // If the playlist has not changed for more than two target
                            // durations, fail the request.
                            long diff = System.currentTimeMillis() - lastPlaylistTime;
                            if (diff > 2 * targetDurationSeconds * 1000) {
                                throw new StalePlaylistException();
                            }
                        }
                    } else {
                        // If the playlist has changed, allow, but save the new
                        // playlist and timestamp
                        lastPlaylist = rewrittenBody;
                        lastPlaylistTime = System.currentTimeMillis();
                    }
                }

                bis.close();

                if (liveStartDate != null && seekableTo != null) {
                    if (updateListener != null) {
                        updateListener.onPlaylistUpdated();
                    }
                }
            }
            else {
                throw new IllegalStateException();
            }
        }

        /**
         * Returns the rewritten bytes when available, otherwise the raw upstream bytes.
         */
        public byte[] getBytes2() {
            if (rewrittenBody != null)
                return rewrittenBody;
            else
                return rawBody;
        }

        /**
         * Rewrites line by line with CRLF endings: filtered variants and their URIs are dropped,
         * discontinuity tags are consumed rather than copied, tags update proxy state, URIs are
         * redirected to the proxy and media sequence numbers are adjusted. Any parse failure
         * reports the body and returns null.
         */
        private byte[] rewritePlaylist(final InputStream inputStream) throws IOException {
            final BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
            final StringBuilder playlist = new StringBuilder();
            String line = null;
            timestampSeen = false;
            liveEndSeen = false;
            endListSeen = false;

            Matcher matcher = null;

            while ((line = in.readLine()) != null) {
                if (skipNextUri && isPlaylist(line)) {
                    skipNextUri = false;
                    continue;
                }
                // Records the first segment line after a discontinuity from its last slash on,
                // e.g. ".../p/seg5.ts" gives "/seg5.ts", so handleRequest can match the request
                // for it.
                if (discontinuityPending && isSegment(line)) {
                    discontinuityPending = false;
                    int lastSlash = line.lastIndexOf("/");
                    if (lastSlash == -1) {
                        segmentName = line;
                    }
                    else {
                        segmentName = line.substring(lastSlash);
                    }
                }
                matcher = BANDWIDTH_PATTERN.matcher(line);
                if (matcher.find() && SUPPORTED_BANDWIDTHS.contains(Integer.valueOf(matcher.group(1)))) {
                    skipNextUri = true;
                    continue;
                }
                if (line.startsWith(TAG_DISCONTINUITY)) {
                    discontinuityPending = true;
                    segmentName = null;
                    continue;
                }

                try {

                    // Time tags are parsed before the line is rewritten so anchors set from them
                    // apply to the same playlist.
                    parseTimeTag(line);
                    parseHighlight(line);
                    parseFlags(line);
                    playlist.append(rewriteMediaSequence(rewriteUri(line))).append("\r\n");
                }
                catch (final MalformedURLException e) {
                    reportParseError();
                    return null;
                }

                catch (final ParseException e) {
                    reportParseError();
                    return null;
                }
                catch (final RuntimeException e) {
                    reportParseError();
                    return null;
                }
            }
            liveEnded = liveEndSeen;
            endListReached = endListSeen;

            // A finished live event with no anchor and no timestamp is anchored at its live start,
            // so later playlist requests carry start=.
            if (liveEnded) {
                if (anchorDate == null && timestampDate == null) {
                    setAnchor(liveStartDate);
                }
            }

            return playlist.toString().getBytes();
        }

        /**
         * The value is the text after the first ": " up to any second one; a higher COUNT passes
         * the last LOCATION seen to the listener.
         */
        private void parseHighlight(String line) {
            Matcher matcher = HIGHLIGHT_PATTERN.matcher(line);
            if (matcher.find()) {
                if (matcher.group(1).equals("COUNT")) {
                    int count = Integer.valueOf(line.split(": ")[1]);
                    if (count > highlightCount) {
                        highlightCount = count;
                        if (locationListener != null) {
                            locationListener.onLocation(highlightLocation);
                        }
                    }
                }
                else if (matcher.group(1).equals("LOCATION")) {
                    highlightLocation = line.split(": ")[1];
                }
            }
        }

        @SuppressLint("DefaultLocale")
        private String rewriteUri(String line) throws MalformedURLException {
            if (line.startsWith("http://")) {
                final URL originalUrl = new URL(line);

                if (!originalUrl.getHost().equals("127.0.0.1")) {
                    line = line
                            .replace(originalUrl.toString(),
                                    String.format("http://127.0.0.1:%d/%s", localPort, originalUrl
                                            .toString().replace("http://", "")));
                }
            }
            else if (isPlaylist(line)) {
                String newUrl = baseUri.resolve(line).toString();
                line = String.format("http://127.0.0.1:%d/%s", localPort,
                        newUrl.replace("http://", ""));
            }
            else if (isSegment(line)) {
                String newUrl = baseUri.resolve(line).toString();

                line = String.format("http://127.0.0.1:%d/%s", localPort,
                        newUrl.replace("http://", ""));
            }

            return line;
        }

        /**
         * Each date value is the text between the first and second colon with every non-word
         * character stripped, then parsed with DATE_FORMAT; only the first TIMESTAMP tag of each
         * playlist is used.
         */
        private void parseTimeTag(String line) throws ParseException {
            if (line.startsWith(TAG_LIVE_START)) {
                Date newLiveStart = HlsProxy.this.parseDate(line.split(":")[1].replaceAll(
                        "[^\\w]",
                        ""));
                // While anchored, a moved live start adds its shift in milliseconds to timeOffset.
                if (liveStartDate != null && anchorDate != null) {
                    timeOffset += newLiveStart.getTime() - liveStartDate.getTime();
                }
                liveStartDate = newLiveStart;
            }
            else if (line.startsWith(TAG_LIVE_LAST)) {
                liveLastDate = parseDate(line.split(":")[1].replaceAll("[^\\w]", ""));
            }
            else if (line.startsWith(TAG_SEEKABLE_TO)) {
                seekableAt = SystemClock.elapsedRealtime();
                seekableTo = parseDate(line.split(":")[1].replaceAll("[^\\w]", ""));
            }
            else if (!timestampSeen && line.startsWith(TAG_TIMESTAMP)) {
                timestampDate = parseDate(line.split(":")[1].replaceAll("[^\\w]", ""));
                timestampSeen = true;

                // Only a timestamp ahead of the requested seek counts; a seek at t and a timestamp
                // at t+20 s gives drift 20 > 15 and re-anchors there.
                if (seekDate != null) {
                    long drift = (timestampDate.getTime() - seekDate.getTime()) / 1000L;
                    if (drift > MAX_TIMESTAMP_DRIFT_S) {
                        setAnchor(timestampDate);
                    }
                }
            }
            else if (line.startsWith(TAG_TARGET_DURATION)) {
                // No stripping here, so spaces or other characters after the colon make parseInt
                // throw, which becomes a parse error.
                targetDurationSeconds = Integer.parseInt(line.split(":")[1]);

            }
        }

        /**
         * Keeps numbers from going below the last value sent. With 120 sent and upstream
         * restarting at 10, offset becomes 1 + 110 = 111, giving 121, and a later 11 gives 122.
         * The line is rewritten only when the number changed.
         */
        private String rewriteMediaSequence(String line) throws ParseException {
            if (line.startsWith(TAG_MEDIA_SEQUENCE)) {
                int oldSequence = Integer.parseInt(line.split(":")[1].replaceAll("[^\\d]", ""));

                int newSequence = oldSequence + sequenceOffset;

                if (newSequence < mediaSequence) {
                    sequenceOffset = 1 + (mediaSequence - oldSequence);
                    newSequence = oldSequence + sequenceOffset;
                }

                mediaSequence = newSequence;

                if (newSequence != oldSequence)
                    return "#EXT-X-MEDIA-SEQUENCE: " + newSequence;

            }
            return line;
        }

        private void parseFlags(String line) {
            if (line.startsWith(TAG_LIVE_END)) {
                liveEndSeen = true;
            }
            else if (line.startsWith(TAG_ENDLIST)) {
                endListSeen = true;
            }
        }

        /**
         * Sends the base URI and the whole raw body text to the listener.
         */
        private void reportParseError() {
            if (errorListener != null) {
                errorListener.onError(ProxyError.PARSE_ERROR, baseUri.toString(), new String(
                        rawBody));
            }
        }
    }

    private Date parseDate(final String date) throws ParseException {
        return DATE_FORMAT.parse(date);
    }

    private String formatDate(final Date date) {
        return DATE_FORMAT.format(date);
    }

    /**
     * Copies the date, so a null date throws NullPointerException; clearing the cached playlist
     * keeps the first playlist at the new position from being judged stale.
     */
    public void setAnchor(final Date date) {
        anchorDate = new Date(date.getTime());
        timeOffset = 0;

        if (ENABLED) {
            anchorPending = true;

            // Reset any playlists held
            lastPlaylistTime = 0;
            lastPlaylist = null;

        }
    }

    /**
     * Set anchor by offset to current position.
     */
    public void seekBy(int offset) {
        // Moves relative to the playlist timestamp if known, else the current anchor, and does
        // nothing with neither; offset -30 asks for 30 s earlier. The pending flag restarts the
        // anchor clock on the next playlist request.
        if (timestampDate != null || anchorDate != null) {
            Calendar calendar = Calendar.getInstance();

            if (timestampDate != null) {
                calendar.setTime(timestampDate);
            }
            else {
                calendar.setTime(anchorDate);
            }

            calendar.add(Calendar.SECOND, offset);

            anchorDate = calendar.getTime();
            anchorPending = true;

            // Reset any playlists held
            lastPlaylistTime = 0;
            lastPlaylist = null;
        }
    }

    /**
     * Returns to live: later playlist requests carry no start parameter, and seekDate clears on
     * the next request.
     */
    public void resetAnchor() {
        anchorDate = null;
        timeOffset = 0;
        anchorTime = 0;
        anchorPending = false;

        // Reset any playlists held
        lastPlaylistTime = 0;
        lastPlaylist = null;
    }

    /**
     * True until a playlist request is made with an anchor set, and again after any request made
     * with no anchor.
     */
    public boolean isLive() {
        return seekDate == null;
    }

    public void setLocationListener(final LocationListener listener) {
        this.locationListener = listener;
    }

    public void setErrorListener(final ErrorListener listener) {
        errorListener = listener;
    }

    public void setUpdateListener(final PlaylistListener listener) {
        updateListener = listener;
    }

    public Date getLiveStartDate() {
        return liveStartDate;
    }

    public Date getSeekableTo() {
        return seekableTo;
    }

    public void setUserAgent(final String userAgent) {
        this.userAgent = userAgent;
    }

    public void setUserId(final String userId) {
        this.userId = userId;
    }

    /**
     * Repeated calls with the same value are ignored. Pausing folds the milliseconds run on the
     * anchor clock into anchorDate, e.g. 40 s adds 40000 ms, then stops the clock; if the clock
     * never ran, the anchor becomes seekable-to. Resuming restarts the clock and subtracts the
     * pause length from timeOffset.
     */
    public void setPaused(final boolean paused) {
        if (paused == this.paused) {
            return;
        }

        if (paused) {
            if (anchorTime == 0) {
                anchorDate = seekableTo;
            }

            resumedAt = SystemClock.elapsedRealtime();

            if (anchorDate != null && anchorTime != 0) {
                if (!anchorPending) {
                    anchorDate = new Date(anchorDate.getTime() + (SystemClock.elapsedRealtime() - anchorTime));
                }
                anchorTime = 0;
            }
        }
        else {
            anchorTime = SystemClock.elapsedRealtime();

            long pauseDuration = SystemClock.elapsedRealtime() - resumedAt;
            timeOffset -= pauseDuration;
        }

        this.paused = paused;
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Extends IOException so process can throw it under its existing signature; handleRequest
     * catches it and reports SERVER_ERROR.
     */
    public class StalePlaylistException extends IOException {

    }
}
