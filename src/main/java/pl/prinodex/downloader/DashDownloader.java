/*
 * Drives one DASH download: loads the manifest on a private looper thread, offers the video
 * qualities and the expected byte size, opens a Widevine session for each distinct set of init
 * data, and writes a local MPD for the chosen tracks. The constructor starts the worker thread,
 * which reports onReady to the listener or, if none is set yet, leaves a flag that setListener
 * replays. start() posts message 10, which runs ManifestLoader.load, and manifestCallback stores
 * the parsed manifest before calling onManifestLoaded. After that the caller picks a track with
 * setSelectedTrack and may post message 11 through startDrmPreparation; pendingDrmCount counts the
 * sessions still outstanding, and onDrmSessionReady fires once it reaches zero.
 */
package pl.prinodex.downloader;

import android.content.Context;
import android.os.Looper;
import android.os.Message;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.drm.DrmInitData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import pl.prinodex.ads.provider.Provider;
import pl.prinodex.ads.stream.SizedResolution;
import pl.prinodex.adapter.advert.PlaybackData;
import pl.prinodex.downloader.Service.DownloaderService;
import pl.prinodex.hls.proxy.MessageHandler;
import pl.prinodex.player.track.FormatUtils;

public class DashDownloader {

    private Context context;
    private final String manifestUrl;
    private final String userAgent;
    private PlaybackData keyStore;
    /**
     * Null until onManifestParsed runs; getTrackUrl, getDownloadSize and download use it without a
     * null check, so they must wait for onManifestLoaded.
     */
    private com.google.android.exoplayer2.source.dash.manifest.DashManifest manifest;
    private final ManifestLoader manifestLoader;
    /**
     * Its getCodec() value is compared with Representation format ids in getTrackUrl and download,
     * so it must be set before either is called.
     */
    private SizedResolution selectedTrack;
    private final Provider drmSource;
    /**
     * Created on the worker thread and null until that thread reaches it; start and sendPrepareDrm
     * test looper rather than this field.
     */
    private MessageHandler handler;
    /**
     * Set when the worker looper became ready while no listener was registered, so that
     * setListener can deliver the missed onReady.
     */
    private boolean manifestReady = false;
    /**
     * Number of DRM sessions still awaited: set by prepareDrm, decremented for each ready session
     * and forced to zero on any error.
     */
    private int pendingDrmCount = 0;
    /**
     * Non-null once a worker thread has prepared its looper; start and sendPrepareDrm treat that
     * as the sign that messages can be posted.
     */
    private Looper looper;
    private boolean enabled = false;


    private DownloadListener listener;

    public interface DownloadListener {
        void onReady();
        void onError(Exception e);
        void onDrmSessionReady(String encPublicMeta);
        void onManifestLoaded();
        void onDrmError(Exception e);
    }

    /**
     * Receives the results of ManifestLoader; in the usual flow load runs on the worker looper, so
     * these calls arrive on that thread.
     */
    private ManifestLoader.ManifestCallback manifestCallback = new ManifestLoader.ManifestCallback() {
        @Override
        public void onManifestParsed(com.google.android.exoplayer2.source.dash.manifest.DashManifest manifest) {
            DashDownloader.this.manifest = manifest;
            if (listener != null) {
                listener.onManifestLoaded();
            }
        }

        @Override
        public void onManifestError(IOException e) {
            // Quitting ends the worker thread's loop, so messages posted afterwards are not
            // handled.
            if (looper != null) looper.quit();
            if (listener != null) {
                listener.onError(e);
            }
        }
    };

    /**
     * Runs on the worker thread: message 10 loads the manifest, message 11 prepares DRM, taking
     * the Boolean in obj when present and otherwise falling back to prepareDrm(false).
     */
    private MessageHandler.Callback handlerCallback = new MessageHandler.Callback() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 10:
                    loadManifest();
                    break;
                case 11:
                    if (msg.obj != null && msg.obj instanceof Boolean) {
                        prepareDrm((Boolean)msg.obj);
                    } else {
                        retryDrmPreparation();
                    }
                    break;
            }
        }
    };

    public DashDownloader(Context context, String userAgent, final String url, PlaybackData keyStore, Provider drmSource) {
        this.context = context;
        this.manifestUrl = url;
        this.userAgent = userAgent;
        this.keyStore = keyStore;

        new Thread(new Runnable() {
            @Override
            public void run() {
                Looper.prepare();

                looper = Looper.myLooper();
                handler = new MessageHandler(looper,  handlerCallback);

                // Locks the same monitor as setListener, so onReady is either called here or
                // deferred through manifestReady for setListener to replay.
                synchronized (DashDownloader.this) {
                    if (listener != null) {
                        listener.onReady();
                    } else {
                        manifestReady = true;
                    }
                }

                // Blocks until the looper is quit; every message handled for this object runs
                // inside this call.
                Looper.loop();
            }
        }).start();


        manifestLoader = new ManifestLoader(context, userAgent, manifestUrl, manifestCallback);
        this.drmSource = drmSource;
    }

    /**
     * Replays onReady when the worker thread became ready before any listener was set.
     */
    public synchronized void setListener(DownloadListener listener) {
        this.listener = listener;

        if (manifestReady) {
            this.listener.onReady();
        }
    }

    /**
     * When the looper already exists, this only posts the load message; the fallback thread only
     * builds a looper and handler and reports onReady, so start must be called again after onReady
     * before the manifest is loaded.
     */
    public void start() {
        if (looper != null) {
            handler.sendMessage(handler.obtainMessage(10));
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Looper.prepare();

                    looper = Looper.myLooper();
                    handler = new MessageHandler(looper, handlerCallback);

                    if (looper != null) {
                        if (listener != null) {
                            listener.onReady();
                        } else {
                            manifestReady = true;
                        }

                        Looper.loop();
                    } else {
                        // Reported through the manifest error path, so the listener receives
                        // onError with this IOException.
                        manifestCallback.onManifestError(new IOException("LOOPER NULL"));
                    }

                }
            }).start();
        }
    }

    public ManifestLoader getManifestLoader() {
        return manifestLoader;
    }

    public void startDrmPreparation() {
        sendPrepareDrm(false);
    }

    /**
     * Does nothing while no worker looper exists; the flag travels in msg.obj so the handler
     * callback can read it back as a Boolean.
     */
    public void sendPrepareDrm(boolean retry) {
        if (looper != null) {
            Message msg = handler.obtainMessage(11);
            msg.obj = retry;
            handler.sendMessage(msg);
        }
    }

    /**
     * Uses the first adaptation set of the given type and returns the initialization segment URI
     * resolved against that representation's baseUrl. Video picks the representation whose id
     * equals the selected track's codec; other types pick the highest-bitrate one, e.g. audio with
     * "a1" at 64000 and "a2" at 128000 yields the init URL of "a2". Returns null when no set has
     * that type or no id matches.
     */
    public String getTrackUrl(int trackType) {

        List<com.google.android.exoplayer2.source.dash.manifest.AdaptationSet> adaptations = manifest.getPeriod(0).adaptationSets;
        for (com.google.android.exoplayer2.source.dash.manifest.AdaptationSet adapt : adaptations) {
            if (adapt.type == trackType) {

                // 2 is the video track type
                if (trackType == 2) {
                    return getUrlForTrackId(selectedTrack.getCodec(), adapt.representations);
                } else {
                    return getUrlForTrackId(getUrlOfLongestSegment(adapt.representations), adapt.representations);
                }
            }
        }
        return null;
    }

    /**
     * Returns null before the manifest is loaded; otherwise one entry per video representation,
     * with entries that SizedResolution.equals treats as equal merged by addQualityTrack.
     */
    public ArrayList<SizedResolution> getQualityTracks() {
        if (manifest != null) {
            ArrayList<SizedResolution> resolutions = new ArrayList<>();
            List<com.google.android.exoplayer2.source.dash.manifest.AdaptationSet> adaptations = manifest.getPeriod(0).adaptationSets;
            for (com.google.android.exoplayer2.source.dash.manifest.AdaptationSet adapt : adaptations) {
                // video adaptation sets only
                if (adapt.type == 2) {
                    List<com.google.android.exoplayer2.source.dash.manifest.Representation> list = adapt.representations;
                    for (com.google.android.exoplayer2.source.dash.manifest.Representation repr : list) {
                        addQualityTrack(repr.format, repr.format.height, resolutions);
                    }
                }
            }

            return resolutions;
        }

        return null;
    }



    /**
     * Adds the content length of one audio representation and, for each video set, of the first
     * representation whose codec equals videoCodec. Only the first audio set counts.
     */
    public long getDownloadSize(String videoCodec, int codecId) {
        long totalSize = 0L;
        boolean audioCounted = false;
        List<com.google.android.exoplayer2.source.dash.manifest.AdaptationSet> adaptations = manifest.getPeriod(0).adaptationSets;
        for (com.google.android.exoplayer2.source.dash.manifest.AdaptationSet adapt : adaptations) {
            // 1 is audio, 2 is video
            if (adapt.type == 1) {
                if (!audioCounted) {
                    audioCounted = true;
                    // Looks up the representation whose format id getUrlOfLongestSegment returned.
                    String audioId = getUrlOfLongestSegment(adapt.representations);
                    for (com.google.android.exoplayer2.source.dash.manifest.Representation repr : adapt.representations) {
                        // audioId is null when no audio representation has a positive bitrate, and
                        // then no audio size is added.
                        if (audioId != null && audioId.equals(repr.format.id)) {
                            totalSize += DownloaderService.fetchContentLength(repr.baseUrl);
                            break;
                        }
                    }
                }
            } else if (adapt.type == 2) {
                List<com.google.android.exoplayer2.source.dash.manifest.Representation> list = adapt.representations;
                for (com.google.android.exoplayer2.source.dash.manifest.Representation repr : list) {
                    // The id is compared with videoCodec, so each video set adds at most the first
                    // matching representation's length.
                    if (repr.format.id.equals(videoCodec)) {
                        totalSize += DownloaderService.fetchContentLength(repr.baseUrl);
                        break;
                    }
                }
            }
        }

        return totalSize;
    }

    /**
     * Set by the downloader service when it starts on the tracks of this manifest; while false
     * the service has not taken the download up yet.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setSelectedTrack(SizedResolution selectedTrack) {
        this.selectedTrack = selectedTrack;
    }

    public SizedResolution getSelectedTrack() {
        return selectedTrack;
    }

    /**
     * Needs a loaded manifest and a selected track; the audio id is the highest-bitrate
     * representation of the first audio set, or null when there is none.
     */
    public void download(String path) {

        String audioCodec = null;

        List<com.google.android.exoplayer2.source.dash.manifest.AdaptationSet> adaptations = manifest.getPeriod(0).adaptationSets;
        for (com.google.android.exoplayer2.source.dash.manifest.AdaptationSet adapt : adaptations) {
            // first audio adaptation set
            if (adapt.type == 1) {
                audioCodec = getUrlOfLongestSegment(adapt.representations);
                break;
            }
        }

        MpdWriter.write(path, manifest, selectedTrack.getCodec(), audioCodec);
    }

    private void loadManifest() {
        manifestLoader.load();
    }

    private void retryDrmPreparation() {
        prepareDrm(false);
    }

    /**
     * Gathers the Widevine init data of each adaptation set, dropping duplicates by equals, then
     * opens one session per remaining entry on the worker looper; the results arrive through
     * drmSessionCallback. Does nothing while the manifest is null.
     */
    public void prepareDrm(boolean retry) {
        if (manifest != null) {
            List<com.google.android.exoplayer2.source.dash.manifest.AdaptationSet> adaptations = manifest.getPeriod(0).adaptationSets;
            List<DrmInitData> data = new ArrayList<>();
            for (com.google.android.exoplayer2.source.dash.manifest.AdaptationSet adapt : adaptations) {

                DrmInitData initData = getDrmInitData(adapt);
                if (initData != null && !containsDrmInitData(data, initData)) {
                    data.add(initData);
                }
            }

            pendingDrmCount = data.size();

            // With no protected content the listener is told at once, with null metadata; with no
            // listener the loop below runs over an empty list and opens nothing.
            if (pendingDrmCount == 0 && listener != null) {
                listener.onDrmSessionReady(null);
                return;
            }

            try {
                com.google.android.exoplayer2.drm.MediaDrmCallback wrapper =  null;
                // The provider is handed to each session manager only when it implements
                // MediaDrmCallback; otherwise null is passed.
                if (drmSource instanceof com.google.android.exoplayer2.drm.MediaDrmCallback) {
                    wrapper = (com.google.android.exoplayer2.drm.MediaDrmCallback)drmSource;
                }

                for (DrmInitData drmData : data) {
                    // A separate manager and FrameworkMediaDrm instance is built for each init
                    // data entry, all using the worker handler.
                    com.google.android.exoplayer2.drm.DefaultDrmSessionManager<?> manager = new com.google.android.exoplayer2.drm.DefaultDrmSessionManager<>(context, com.google.android.exoplayer2.C.WIDEVINE_UUID, com.google.android.exoplayer2.drm.FrameworkMediaDrm.newInstance(com.google.android.exoplayer2.C.WIDEVINE_UUID), wrapper, null, handler, null, false, 3);

                    manager.acquireSession(looper, drmData, true, drmSessionCallback);
                }

            } catch (com.google.android.exoplayer2.drm.UnsupportedDrmException e) {
                if (drmSessionCallback != null) {
                    drmSessionCallback.onSessionError(e, null);
                }

                e.printStackTrace();
            }
        }
    }

    /**
     * Linear scan comparing with DrmInitData.equals; a null list counts as not containing the
     * entry.
     */
    private boolean containsDrmInitData(List<DrmInitData> data, DrmInitData initData) {
        if (data != null) {
            for (DrmInitData initData1 : data) {
                if (initData1 != null && initData1.equals(initData)) {
                    return true;
                }
            }
        }

        return false;
    }


    /**
     * Example: two distinct init data give a count of 2; the first ready session lowers it to 1
     * and reports nothing, the second lowers it to 0 and reports its own encPublicMeta. Each
     * session is released as soon as its result arrives.
     */
    private com.google.android.exoplayer2.drm.DefaultDrmSession.SessionCallback drmSessionCallback = new com.google.android.exoplayer2.drm.DefaultDrmSession.SessionCallback() {
        @Override
        public void onSessionReady(String encPublicMeta, com.google.android.exoplayer2.drm.DrmSession drmSession) {
            pendingDrmCount-- ;

            releaseDrmSession(drmSession);

            if (pendingDrmCount == 0) {

                if (handler != null) {
                    handler.release();
                }
                if (listener != null) {
                    listener.onDrmSessionReady(encPublicMeta);
                }
            }
        }

        @Override
        public void onSessionError(Exception e, com.google.android.exoplayer2.drm.DrmSession drmSession) {
            // After an error the count is 0, so a later onSessionReady takes it below zero and
            // onDrmSessionReady is not reported.
            pendingDrmCount = 0;

            releaseDrmSession(drmSession);

            if (handler != null) {
                handler.release();
            }

            if (listener != null) {
                listener.onDrmError(e);
            }
        }
    };



    /**
     * The label is the standardized height plus "p"; when an equal entry already exists, the new
     * one takes its place only if its bitrate is strictly higher, otherwise it is dropped.
     */
    private  void addQualityTrack(Format format, int quality, ArrayList<SizedResolution> resolutions) {
        int standardQuality = FormatUtils.toStandardHeight(quality);
        String label = Integer.valueOf(standardQuality).toString() + "p";
        SizedResolution sizedResolution = new SizedResolution(label, -1, -1, format.id, format.bitrate);

        boolean containsResolution = false;
        boolean replace = false;

        for (SizedResolution resolution : resolutions) {
            if (resolution.equals(sizedResolution)) {
                replace = sizedResolution.getBitrate() > resolution.getBitrate();
                containsResolution = true;
                break;
            }
        }

        if (!containsResolution) {
            resolutions.add(sizedResolution);
        } else if (replace) {
            // A second scan is needed because the first loop keeps no index; it replaces the first
            // equal entry, the same one the first loop compared against.
            for (int i = 0; i < resolutions.size(); ++i) {
                if (resolutions.get(i).equals(sizedResolution)) {
                    resolutions.set(i, sizedResolution);
                    break;
                }
            }
        }
    }

    /**
     * Compares with equals against each format id and returns the first match's resolved init URI,
     * or null when none matches.
     */
    private String getUrlForTrackId(Object codec, List<com.google.android.exoplayer2.source.dash.manifest.Representation> repr) {
        for(com.google.android.exoplayer2.source.dash.manifest.Representation chunk : repr) {
            if (chunk.format.id.equals(codec)) {
                return chunk.getInitializationUri().resolveUriString(chunk.baseUrl);
            }
        }
        return null;
    }

    /**
     * Returns the largest format bitrate in the list, or 0 when the list is empty or no value is
     * positive.
     */
    private long getLongestSegmentDuration(List<com.google.android.exoplayer2.source.dash.manifest.Representation> repr) {
        long duration = 0L;

        for(com.google.android.exoplayer2.source.dash.manifest.Representation chunk : repr) {
            if(chunk.format.bitrate > duration) {
                duration = chunk.format.bitrate;
            }
        }

        return duration;
    }

    /**
     * Despite the name, returns the format id of the representation with the largest bitrate;
     * null when the list is empty or every value is 0 or less.
     */
    private String getUrlOfLongestSegment(List<com.google.android.exoplayer2.source.dash.manifest.Representation> repr) {
        long duration = 0L;
        String codec = null;

        // Strict comparison means that on equal bitrates the first representation in list order
        // wins.
        for(com.google.android.exoplayer2.source.dash.manifest.Representation chunk : repr) {
            if(chunk.format.bitrate > duration) {
                duration = chunk.format.bitrate;
                codec = chunk.format.id;
            }
        }

        return codec;
    }


    /**
     * Returns the whole DrmInitData of the first representation that carries a Widevine scheme,
     * other schemes included, so each adaptation set contributes at most one entry.
     */
    private DrmInitData getDrmInitData(com.google.android.exoplayer2.source.dash.manifest.AdaptationSet adaptationSet) {
        if (adaptationSet == null || adaptationSet.representations == null) return null;

        List<com.google.android.exoplayer2.source.dash.manifest.Representation> repr = adaptationSet.representations;
        for (com.google.android.exoplayer2.source.dash.manifest.Representation r : repr) {
            if (r == null || r.format == null || r.format.drmInitData == null) continue;

            DrmInitData initData = r.format.drmInitData;
            for (int i=0; i<initData.schemeDataCount; ++i) {
                if (initData.get(i).matches(com.google.android.exoplayer2.C.WIDEVINE_UUID)) {
                    return initData;
                }
            }
        }
        return null;
    }


    private void releaseDrmSession(com.google.android.exoplayer2.drm.DrmSession session) {
        // state 0 means the session is already released
        if (session != null && session.getState() != 0 && session instanceof com.google.android.exoplayer2.drm.DefaultDrmSession) {
            ((com.google.android.exoplayer2.drm.DefaultDrmSession) session).release();
        }
    }



}
