/*
 * Loads a media item and drives its playback, either from a downloaded copy in offline mode or
 * from pre-play data fetched online. start4 loads on a background thread. startPlayer checks for a
 * usable source, registers DRM sources and requests adverts, whose result is posted to the main
 * thread to run onPlayerReady. There the view attaches the player and a new PlayerController gets
 * the playlist, overlays, trackers and listeners before starting. playbackSource, player and
 * playerController are shared across these threads, and a lock keeps attachPlayer and
 * stopPlayback's reset apart.
 */
package pl.prinodex.cpgo.flexiplayer.presenter;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.Collections;
import java.util.List;

import pl.prinodex.ads.MediaInfo;
import pl.prinodex.ads.breaks.Ad;
import pl.prinodex.ads.breaks.AdContainer;
import pl.prinodex.ads.breaks.CustomAd;
import pl.prinodex.ads.stream.Resolution;
import pl.prinodex.n.api.PrePlayDataApi;
import pl.prinodex.config.PlayerControls;
import pl.prinodex.config2.PlayerFactory;
import pl.prinodex.cpgo.Common.MediaDefCache;
import pl.prinodex.cpgo.Common.cache.UserAgent;
import pl.prinodex.cpgo.General.CpGoProcess;
import pl.prinodex.cpgo.Media.MediaDef;
import pl.prinodex.cpgo.Session.Management.AuthManager;
import pl.prinodex.cpgo.Session.Management.ConfigurationCache;
import pl.prinodex.cpgo.Utils.DrmSupport;
import pl.prinodex.cpgo.Utils.Errors.RpcException;
import pl.prinodex.cpgo.Utils.helpers.ScreenUtils;
import pl.prinodex.cpgo.Utils.helpers.SharedPreferencesUtils;
import pl.prinodex.cpgo.flexiplayer.FlexiPlayerActivity;
import pl.prinodex.cpgogui.GuiFragment;
import pl.prinodex.cpgogui.NextMaterialData;
import pl.prinodex.downloader.DownloadItem;
import pl.prinodex.downloader.storage.LicenseManager;
import pl.prinodex.drm.WidevineCallback;
import pl.prinodex.hls.proxy.Player2;
import pl.prinodex.hls.proxy.PlayerError;
import pl.prinodex.flexigui.utils.AspectRatio;
import pl.prinodex.flexigui.utils.AspectRatios;
import pl.prinodex.flexigui.utils.ControlsConfig;
import pl.prinodex.flexigui.utils.ControlsConfigBuilder;
import pl.prinodex.flexigui.utils.DisplayUtils;
import pl.prinodex.license.BaseLicense;
import pl.prinodex.license2.LicenseRequest;
import pl.prinodex.overlayadvert.OverlayAdvertController;
import pl.prinodex.flexiplayer.PlayerController;
import pl.prinodex.source.factory.SourceFactory;
import pl.prinodex.adapter.advert.Advert;
import pl.prinodex.adapter.advert.FlexiUtils;
import pl.prinodex.adapter.advert.MediaSource3;
import pl.prinodex.adapter.advert.PlaybackData;
import pl.prinodex.adapter.advert.SubtitleTrack2;
import pl.prinodex.playback.ads.AdRequester;
import pl.prinodex.advert.response.PlaybackItemParser;
import pl.lordevia.SubtitleOverlay;

public class PlayerPresenter {

    /**
     * Set through setView and cleared by release; onPlayerReady does nothing while it is null.
     */
    private PlayerView view;
    /**
     * Created only in onPlayerReady and null until the advert result arrives, so pause, resume and
     * stopPlayback do nothing before then.
     */
    private PlayerController playerController;
    private Context context;
    /**
     * Time of the last accepted overlay click, used for the one-second debounce in onOverlayClick;
     * it starts at 0, so the first click passes.
     */
    private long lastClickTime;

    /**
     * Written by the loading thread in start4 and read later by the quality listener,
     * onPlayerReady, buildControls and attachTrackers.
     */
    private PlaybackData playbackSource;

    private LoadListener loadListener;
    private Player2.ErrorListener errorListener;
    /**
     * Passed to the player settings in onPlayerReady as the MediaInfo url.
     */
    private String language;

    /**
     * Built anew on each startPlayer call from the loaded PlaybackData; supplies sources, adverts,
     * playlist items and settings.
     */
    private FlexiUtils player;

    /**
     * Persists each key and value reported by the player controls into shared preferences.
     */
    private PlayerControls.TextChangeListener eventListener = new PlayerControls.TextChangeListener() {
        @Override
        public void onTextChanged(String key, String value) {
            SharedPreferencesUtils.putString(key, value);
        }
    };

    private Player2.QualityListener qualityListener = new Player2.QualityListener() {
        @Override
        public void setQuality(String resolution) {
            // Stored under the same key that getQuality reads back as the cached choice.
            SharedPreferencesUtils.putString("quality", resolution);
        }

        @Override
        public String getQuality() {
            String cache = SharedPreferencesUtils.getString("quality", "auto");
            // A non-null sessionToken is returned in place of a computed resolution; the offline
            // path in loadMedia sets it to the download's name. Otherwise FlexiUtils picks from
            // the media sources using the selection policy and the last stored quality, which
            // defaults to "auto".
            return playbackSource.sessionToken != null ?
                    playbackSource.sessionToken :
                    FlexiUtils.selectResolution(readQualityPreference(), playbackSource.metadata.stats.mediaSources, cache);

        }

        @Override
        public Resolution.SelectionPolicy getSelectionPolicy() {
            return readQualityPreference();
        }

        @Override
        public String getLanguage() {
            return "polski";
        }

        @Override
        public void setLanguage(String lang) {

        }
    };

    public PlayerPresenter(Context c) {
        this.context = c;
    }

    List<Ad> getSampleAdverts() {
        return Collections.singletonList(
                new Ad("http://www.hit.stat24.com/files/x/rhh/mfjpmzf/mckspspglu/650x150_Kiepscy_redakcyjnie_Example.jpg", 2, 15, "", "das", "http://www.onet.pl", 650, 150
        ));
    }

    /**
     * Returns at once; loading, the next-material overlay, the load callback and startPlayer all
     * run on a new thread, so onLoaded is called off the main thread. Any exception, a failed
     * next-material lookup among them, reaches the error listener, when one is set, as codes -1
     * with a null error.
     */
    public void start4(GuiFragment view, final String mediaId, final int cpid) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    playbackSource = PlayerPresenter.this.loadMedia(mediaId, cpid);
                    // Offline playback skips the next-material overlay and the load listener and
                    // goes through the license check instead.
                    if(CpGoProcess.getInstance().isOfflineMode()) {
                        playWithDownloader();
                    } else {
                        if (hasSources()) {
                            // The first track item is offered as the next material.
                            String nextMediaId = playbackSource.tracks.items.get(0).id;
                            int nextCpid = playbackSource.tracks.items.get(0).cpid;
                            showPromoOverlay(view, nextMediaId, nextCpid);
                        } else {
                            view.setNextMaterial(null);
                        }
                        if (loadListener != null) {
                            loadListener.onLoaded(playbackSource);
                        }
                        startPlayer(playbackSource);
                    }
                } catch (Exception e) {
                    if (errorListener != null) {
                        errorListener.onError(null, -1, -1, null);
                    }
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Resets the current controller before loading again; the new controller replaces it only once
     * the new advert result arrives.
     */
    public void restart(GuiFragment view, String mediaId, int cpid) {
        stopPlayback();
        start4(view, mediaId, cpid);
    }

    public void setView(PlayerView view) {
        this.view = view;
    }

    public void pause() {
        if (playerController != null) playerController.pause();
    }

    public void resume() {
        if (playerController != null) playerController.resume();
    }

    /**
     * Stops playback while the controller still exists, then drops every reference.
     */
    public void release() {
        stopPlayback();
        playerController = null;
        context = null;
        qualityListener = null;
        eventListener = null;
        view = null;
        player = null;
    }

    public void stopPlayback() {
        // Guarded by the same lock that onPlayerReady takes around attachPlayer.
        synchronized (lock) {
            if (playerController != null) {
                try {
                    // Reset failures of any kind are printed and swallowed, so stopping does not
                    // throw.
                    playerController.reset();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        }
    }

    public void setLanguage(String lang) {
        language = lang;
    }

    public void setErrorListener(Player2.ErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    public void setLoadListener(LoadListener loadListener) {
        this.loadListener = loadListener;
    }

    public interface PlayerView {

        void attachPlayer();

        pl.prinodex.flexigui.PlayerController getPlayerController();

        View.OnClickListener getBackClickListener();

        View.OnClickListener getFullscreenClickListener();

        View.OnClickListener getSecondaryClickListener();

        void showProgress();

    }

    public interface LoadListener {
        void onLoaded(PlaybackData playbackSource);
    }

    /**
     * Offline, builds the PlaybackData from the stored download: adverts removed, paused set,
     * sessionToken set to the download name, and every media source pointed at one local file URL
     * with DRM cleared. Online, fetches pre-play data with the current session credentials and
     * parses the returned string.
     */
    private PlaybackData loadMedia(String mediaId, int cpid) throws Exception {
        PlaybackData result;
        if(CpGoProcess.getInstance().isOfflineMode()) {
            DownloadItem item = CpGoProcess.getInstance().getDownloadManager().getDownload(mediaId);
            result = item.getSession();
            result.ads = null;
            result.paused = true;
            result.sessionToken = item.getName();
            String address = "file://" + item.getFolder() + item.getFolderSuffix();
            if(item.isDashTrack()) {
                address = "file://" + item.getFolder() + ".manifest.mpd";
            } else if(item.hasTracks()) {
                item.enableTracks();
            }
            for(MediaSource3 source : result.metadata.stats.mediaSources) {
                source.url = address;
                source.drm = null;
            }
        } else {
            PrePlayDataApi api = new PrePlayDataApi();
            api.setEndpointUrl(ConfigurationCache.getInstance().getPrePlayDataUrl());
            api.setCredentials(AuthManager.getInstance().getSessionToken(),
                    AuthManager.getInstance().getSessionKey(),
                    AuthManager.getInstance().getExpireTimeValue(),
                    AuthManager.getInstance().nextRequestId());
            // Network and parse failures propagate to the catch in start4.
            result = PlaybackItemParser.parseString(api.getPrePlayData(mediaId, cpid));
        }
        return result;
    }

    private void playWithDownloader() {
        // Starts only when this download holds a valid license; otherwise the error listener gets
        // codes -1 and a null error.
        if(LicenseManager.hasValidLicense(context, playbackSource, buildDownloadRequest())) {
            startPlayer(playbackSource);
        } else {
            errorListener.onError(null, -1, -1, null);
        }
    }

    /**
     * Identifies the download for the license check; sessionToken here holds the download name set
     * by loadMedia.
     */
    private BaseLicense.MediaIdentifier buildDownloadRequest() {
        return new BaseLicense.MediaIdentifier(
                playbackSource.metadata.title,
                playbackSource.metadata.duration,
                1,
                1,
                playbackSource.sessionToken,
                AuthManager.getInstance().getLogin(),
                resolveMediaType(),
                null
        );
    }

    private int resolveMediaType() {
        if(DrmSupport.canPlayMedia(playbackSource)) {
            return 2;
        } else {
            return 1;
        }
    }

    /**
     * True only when the playback data has at least one track item, with each link of the chain
     * non-null.
     */
    private boolean hasSources() {
        return playbackSource != null &&
                playbackSource.tracks != null &&
                playbackSource.tracks.items != null &&
                !playbackSource.tracks.items.isEmpty();
    }

    private void showPromoOverlay(GuiFragment view, String mediaId, int cpid) throws RpcException {
        // The cache lookup may throw RpcException, which start4 turns into an error callback.
        MediaDef def = MediaDefCache.getInstance().load(mediaId, cpid);
        NextMaterialData data = new NextMaterialData();
        data.setTitle(def.title);
        // The thumbnail is requested as a 70 dp square.
        data.setImageUrl(def.getThumbnails().getUrl(DisplayUtils.dpToPx(70), DisplayUtils.dpToPx(70)));
        data.setClickListener(this::onOverlayClick);
        view.setNextMaterial(data);
    }

    private void onOverlayClick(View view) {
        // Accepts a click only when the context is a FlexiPlayerActivity and more than 1000 ms
        // have passed since the last accepted one; the context must be an Activity for the cast.
        // Example: clicks at t and t+500 ms show progress once, and a third at t+1200 ms shows it
        // again.
        if(((Activity) this.context) instanceof FlexiPlayerActivity &&
                System.currentTimeMillis() - lastClickTime > 1000) {
            lastClickTime = System.currentTimeMillis();
            this.view.showProgress();
        }
    }

    /**
     * Builds the FlexiUtils helper and stops with NO_SUPPORTED_SOURCES when no source suits this
     * device's Widevine support. Otherwise it registers DRM sources and requests adverts; playback
     * itself begins in onPlayerReady.
     */
    private void startPlayer(final PlaybackData playback) {
        player = new FlexiUtils(playback);

        if(!player.hasUsableSource(playback.metadata.stats.mediaSources, DrmSupport.isWidevineSupported())) {
            errorListener.onError(new PlayerError(PlayerError.ErrorCode.NO_SUPPORTED_SOURCES, null), -1, -1, "brak");
            return;
        }
        configureDrm(playback);
        int[] screen = new int[] {ScreenUtils.getScreenWidth(), ScreenUtils.getScreenWidth()};
        player.prepareAdvert(
                new AdRequester.UrlParams(
                        UserAgent.getUserAgent(),
                        screen,
                        0),
                new AdRequester.ResultCallback() {
                    @Override
                    public void onResult(List<Advert> pre, List<Advert> post, Advert adSense) {
                        // Posting to the main looper runs onPlayerReady and its view calls on the
                        // UI thread, whatever thread delivers the advert result.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                onPlayerReady(pre, post, adSense);
                            }
                        });
                    }
                });
    }

    /**
     * Shared by onPlayerReady and stopPlayback so that attaching the player view and resetting the
     * controller never interleave.
     */
    private final Object lock = new Object();

    private void onPlayerReady(List<Advert> pre, List<Advert> post, Advert adSense) {
        // The view is null after release, so an advert result arriving late is ignored.
        if (view == null) return;
        synchronized (lock) {
            view.attachPlayer();
        }
        pl.prinodex.flexigui.PlayerController playerView = view.getPlayerController();
        playerView.setExternalEventListener(eventListener);

        // The playlist starts at offset 0 with the pre-roll adverts and the adSense advert; an
        // empty result leaves the view attached but creates no controller.
        List<AdContainer> playlist = player.buildPlaybackItems(0, pre, adSense);
        new CustomAd("http://hit.stat24.com/files/wirmexmmzc/mnptmkmlte/nyan-cat.gif", 0, 3, "", "http://clickedd", "h");
        if (playlist == null || playlist.isEmpty()) return;
        // Controls are configured from the first playlist container; a group container turns on
        // the fullscreen button.
        view.getPlayerController().onPlayerReady(buildControls(playlist.get(0).isGroup()));
        player.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        player.setPlacement(new Ad.Callback() {
            @Override
            public void onResult(String placement) {
            }
        });

        // A fresh controller replaces any earlier one. Listener, user agent, playlist and source
        // are set before extensions and trackers, and start comes last.
        playerController = new PlayerController(context, playerView, UserAgent.getUserAgent(),
                new SourceFactory(true, true, null)
        );
        playerController.setListener(errorListener);
        playerController.setUserAgent(playbackSource.config.stream.userAgent);
        playerController.setPlaylist(playlist);
        MediaInfo info = player.buildPlayerSettings();
        info.setUrl(language);
        playerController.setSource(info);

        // Post-roll adverts are turned into offset adverts and shown as an overlay; playerView
        // must implement PlayerControls.PlayerListener for the cast.
        playerController.addExtensionWithReset(createAdOverlay(player.toOffsetAdverts(post), playerView, context));
        // createSubtitleOverlay returns null when there are no subtitle tracks.
        PlayerControls subtitles = createSubtitleOverlay(player.getSubtitleTracks(), (PlayerControls.PlayerListener) playerView, context);
        playerController.setQualityListener(qualityListener);
        playerController.addExtensionWithReset(subtitles);
        attachTrackers();
        playerController.start();
    }

    private void attachTrackers() {
        // Prefix and postfix stay empty unless the playback config has an asset; then the prefix
        // is the category path with a fixed segment appended, and the postfix is the asset name.
        String adPrefix = "";
        String adPostfix = "";
        if (playbackSource != null && playbackSource.config != null && playbackSource.config.asset != null) {
            adPrefix = playbackSource.config.asset.categoryPath + "/" + "110";
            adPostfix = playbackSource.config.asset.name;
        }
        // Four tracking listeners are added, each built by PlayerFactory from the app config.
        playerController.addListener(
                PlayerFactory.createOfflinePlayer(player.getAppConfig(), adPrefix, adPostfix, true, UserAgent.getLegacyUserAgent()));
        playerController.addListener(
                PlayerFactory.createLivePlayer(player.getAppConfig(), context, UserAgent.loadSystemUserAgent(), "ipla", "Android"));
        playerController.addListener(PlayerFactory.createDrmDashPlayer(player.getAppConfig(), context, CpGoProcess.getInstance().getInitializer(), UserAgent.loadSystemUserAgent(), "ipla", "Android"));
        playerController.addListener(PlayerFactory.createMediaPlayer(player.getAppConfig(), context, UserAgent.loadSystemUserAgent(), "mobile", "ipla_player"));
    }

    private Resolution.SelectionPolicy readQualityPreference() {
        // Maps the stored default-quality setting: "quality_best" gives BEST, "quality_worst"
        // gives WORST, and anything else, a missing value included, gives LAST.
        switch (SharedPreferencesUtils.getString("settings_quality_default", "quality_last")) {
            case "quality_best":
                return Resolution.SelectionPolicy.BEST;
            case "quality_worst":
                return Resolution.SelectionPolicy.WORST;
        }
        return Resolution.SelectionPolicy.LAST;
    }

    private ControlsConfig buildControls(boolean isMultiPlayer) {
        AspectRatio ratio = readAspectPreference();
        // Controls are shown only when the metadata duration is 0; view must be set, since its
        // listeners are read for the close, fullScreen and TV keys.
        ControlsConfig config = new ControlsConfigBuilder().setShowControls(playbackSource.metadata.duration == 0)
                .setShowFullScreen(isMultiPlayer)
                .putListener("close", view.getBackClickListener())
                .putListener("fullScreen", view.getFullscreenClickListener())
                .putListener("TV", view.getSecondaryClickListener())
                .setAspectRatio(ratio).build();
        return config;
    }

    private AspectRatio readAspectPreference() {
        // Falls back to the 16:9 label when no aspect has been stored.
        return AspectRatios.fromLabel(SharedPreferencesUtils.getString("aspect", AspectRatio.A16X9.getLabel()));
    }

    PlayerControls createAdOverlay(List<Ad> adverts, pl.prinodex.flexigui.PlayerController playerView, Context context) {
        OverlayAdvertController result = new OverlayAdvertController(context);
        result.setAdverts(adverts);
        result.setRatio(75);
        result.setListener((PlayerControls.PlayerListener) playerView);
        return result;
    }

    PlayerControls createSubtitleOverlay(List<SubtitleTrack2> tracks, PlayerControls.PlayerListener listener, Context context) {
        // No tracks means no overlay.
        if (tracks == null || tracks.isEmpty()) return null;
        // Boolean.parseBoolean gives false for null or for any text other than "true" in any case,
        // so subtitles start disabled unless that is stored.
        boolean enabled = Boolean.parseBoolean(SharedPreferencesUtils.getString("subtitles-enabled", null));
        SubtitleOverlay result = new SubtitleOverlay(SharedPreferencesUtils.getString("subtitles-size", "\u015arednie"), tracks, context, enabled);
        result.setListener(listener);
        return result;
    }

    private void configureDrm(PlaybackData playback) {
        // Auth values are read once, so both DRM sources below get the same token, key, request id
        // and expiry.
        String sessionToken = AuthManager.getInstance().getSessionToken();
        String sessionKey = AuthManager.getInstance().getSessionKey();
        String nextRequestId = AuthManager.getInstance().nextRequestId();
        int expire = AuthManager.getInstance().getExpireTimeValue();

        WidevineCallback callback = new WidevineCallback(
                context,
                ConfigurationCache.getInstance().getAnalyticsKey(),
                sessionToken,
                sessionKey,
                nextRequestId,
                expire,
                playback.paused,
                playback,
                UserAgent.getUserAgent(),
                AuthManager.getInstance().getLogin());
        LicenseRequest request = new LicenseRequest(context,
                ConfigurationCache.getInstance().getAnalyticsId(),
                sessionToken,
                sessionKey,
                nextRequestId,
                expire,
                playback,
                UserAgent.getUserAgent(),
                AuthManager.getInstance().getLogin(),
                playback.paused);
        // LicenseRequest serves the PSEUDO delivery type and WidevineCallback the WIDEVINE one.
        player.registerDrmSource(request, FlexiUtils.DeliveryType.PSEUDO);
        player.registerDrmSource(callback, FlexiUtils.DeliveryType.WIDEVINE);
    }
}
