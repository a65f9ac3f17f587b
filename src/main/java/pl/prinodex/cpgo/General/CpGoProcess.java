/*
 * Sets up the process at start, then serves as a static access point for app-wide services. The
 * static initializer loads the native crypto library, and the constructor publishes the context
 * for getAppContext. onCreate then initializes crash reporting, image loading, the tracker, the
 * crash handler, the device id, device info, decoder detection, statistics, storage and the
 * JSON-RPC HTTP session, in that order. getInstance returns null until onCreate sets the instance.
 * Later calls send audience page views and tracker events, create the download manager on first
 * use, and keep the offline and kid mode flags in shared preferences.
 */
package pl.prinodex.cpgo.General;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.provider.Settings;

import com.gemius.sdk.Config;
import com.gemius.sdk.audience.AudienceConfig;
import com.gemius.sdk.audience.AudienceEvent;
import com.gemius.sdk.audience.BaseEvent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.util.UUID;

import pl.prinodex.analytics2.PrismHelpers;
import pl.prinodex.cpgo.Common.AppLog;
import pl.prinodex.cpgo.Common.MediaDefCache;
import pl.prinodex.cpgo.Common.cache.HttpClientProvider;
import pl.prinodex.cpgo.Common.cache.UserAgent;
import pl.prinodex.cpgo.GUI.Activities.KidMode.KidContentActivity;
import pl.prinodex.cpgo.GUI.Activities.KidMode.KidModeActivity;
import pl.prinodex.cpgo.GUI.CustomViews.CrashOutOfMemoryDialog;
import pl.prinodex.cpgo.GUI.Fragments.recent.RecentManager;
import pl.prinodex.cpgo.Media.FilterContainer;
import pl.prinodex.cpgo.Media.MediaDef;
import pl.prinodex.cpgo.Session.Management.AuthManager;
import pl.prinodex.cpgo.Session.Management.ConfigurationCache;
import pl.prinodex.cpgo.Session.Management.KidsFilters;
import pl.prinodex.cpgo.parser.MediaDefParser;
import pl.prinodex.cpgo.Utils.MachineIdUtils;
import pl.prinodex.cpgo.Utils.AppUtils;
import pl.prinodex.cpgo.Utils.ImageLoaderInitializer;
import pl.prinodex.cpgo.Utils.Network.NetworkUtils;
import pl.prinodex.cpgo.Utils.device.DeviceInfo;
import pl.prinodex.cpgo.Utils.helpers.RateAppUtils;
import pl.prinodex.cpgo.Utils.helpers.SharedPreferencesUtils;
import pl.prinodex.cpgo.gemius.GemiusPrismManager;
import pl.prinodex.downloader.DownloadInfo;
import pl.prinodex.downloader.DownloadManager;
import pl.prinodex.gmapi.RuntimeState;
import pl.prinodex.session.ContentInfo;
import pl.prinodex.report.ReportMetadata;
import pl.prinodex.report.StatsManager;

public class CpGoProcess extends Application {
    private static String TAG = "CPGOProcess";
    private static boolean DEBUG;

    private static CpGoProcess instance;
    /**
     * Set in the constructor, before onCreate, so it is available while onCreate runs. volatile
     * makes the write visible to other threads that use the static accessors.
     */
    private static volatile Context appContext = null;

    private GemiusPrismManager tracker;

    /**
     * @return the application-wide context
     */
    @Deprecated
    public static Context getAppContext() {
        return appContext;
    }

    public static CpGoProcess getInstance() {
        return instance;
    }

    public CpGoProcess() {
        if (DEBUG) AppLog.verbose(TAG, "CPGOProcess constructor");
        appContext = this;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installs the secondary dex files. It runs here, before onCreate, so their classes can be
        // loaded during startup.
        android.support.multidex.MultiDex.install(base);
    }

    @Override
    public void onCreate() {
        if (DEBUG) AppLog.verbose(TAG, "App start - CPGOProcess onCreate()");

        super.onCreate();

        io.fabric.sdk.android.Fabric.with(this, new com.crashlytics.android.Crashlytics());
        com.facebook.drawee.backends.pipeline.Fresco.initialize(this);

        ImageLoaderInitializer.init(this);

        try {
            // preload the AsyncTask class
            Class.forName("android.os.AsyncTask");
        } catch (Throwable ignore) {
        }

        tracker = new GemiusPrismManager();

        // handle uncaught exceptions, out of memory errors included
        defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        // The previous handler is saved first, so uncaughtHandler can still hand a crash on to it.
        Thread.setDefaultUncaughtExceptionHandler(uncaughtHandler);

        // getInstance is null before this line.
        instance = this;

        getUniqueDeviceId();
        // nativeLoadError is recorded by the static initializer, which runs before any instance
        // exists, so it is reported here instead.
        if (nativeLoadError != null)
            AppUtils.logError("EX Load native libraries exception", nativeLoadError);

        // query device info
        new DeviceInfo().init(this);
        if (DEBUG)
            AppLog.debug("device rating", DeviceInfo.describe());
        if (nativeLoadError != null)
            AppUtils.logError("EX Load native libraries exception", nativeLoadError);

        // check avc decoder
        detectAvcDecoder();

        initTracking();
        initServices();
        initHttpClient();
    }

    private void initTracking(){
        StatsManager.init(this);
        StatsManager.getInstance().setRetryCount(121001104);
        StatsManager.getInstance().setPlayerName("1.1.0");
        StatsManager.getInstance().setProvider(logListener);
    }

    private void initServices(){
        // Field initializers run when the object is built, so initializer and logListener are
        // already set here although they are declared below.
        initializer.initStorage(this);
    }

    private void initHttpClient(){
        RuntimeState.getInstance().setEnabled(true);
        RuntimeState.getInstance().setSession(new com.thetransactioncompany.jsonrpc2.client.ConnectionConfigurator() {
            @Override
            public void configure(HttpURLConnection connection) {
                HttpClientProvider.configureConnection(connection);
            }
        });
    }

    public PrismHelpers getInitializer() {
        return initializer;
    }

    private PrismHelpers initializer = new PrismHelpers();

    /**
     * Keeps report metadata in shared preferences keyed by impression id, so getProfile reads back
     * what saveSession stored for the same id, across restarts too.
     */
    StatsManager.SessionProvider logListener = new StatsManager.SessionProvider () {
        @Override
        public void saveSession(String impressionId, String watchId, String aunitId) {
            SharedPreferencesUtils.putObject(impressionId, new ReportMetadata(impressionId, watchId, aunitId));
        }

        @Override
        public ReportMetadata getProfile(String impressionId) {
            return SharedPreferencesUtils.getObject(impressionId, ReportMetadata.class);
        }
    };

    /**
     * Applies only when both values are given. A call with either one null keeps the earlier
     * settings.
     */
    public void configureAudience(String url, String id) {
        if (url != null && id != null) {
            AudienceConfig.getSingleton().setHitCollectorHost(url);
            AudienceConfig.getSingleton().setScriptIdentifier(id);
            Config.setAppInfo("cpgo", AppUtils.getAppVersion(this));
        }
    }

    /**
     * False until the first page view of a session. resetAudienceSession clears it so the next
     * view is sent as full again.
     */
    private boolean audienceSessionStarted = false;

    public void resetAudienceSession(){
        audienceSessionStarted = false;

    }

    /**
     * Sends only while the audience config holds a hit collector host. The sequence reset, view,
     * view sends FULL_PAGEVIEW and then PARTIAL_PAGEVIEW.
     */
    public void sendPageView() {
        if (AudienceConfig.getSingleton().getHitCollectorHost() != null) {
            AudienceEvent event = new AudienceEvent(this);
            if (!audienceSessionStarted) {
                event.setEventType(BaseEvent.EventType.FULL_PAGEVIEW);
                audienceSessionStarted = true;
            } else {
                event.setEventType(BaseEvent.EventType.PARTIAL_PAGEVIEW);
            }

            event.sendEvent();
        }
    }

    public static void requestAudioFocus() {
        try {
            // Uses the static context, so it needs no instance. Any failure, including a null
            // context, is swallowed, and callers never see it.
            AudioManager audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) {
                AudioManager.OnAudioFocusChangeListener listener = new AudioManager.OnAudioFocusChangeListener() {
                    @Override
                    public void onAudioFocusChange(int focusChange) {

                    }
                };
                audioManager.requestAudioFocus(listener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Handles out of memory errors, writes a crash log and passes the exception on to the default handler
     */
    Thread.UncaughtExceptionHandler uncaughtHandler = new Thread.UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
            if (DEBUG) AppLog.info(TAG, "UNCAUGHT EXCEPTION: ", ex);
            // The out-of-memory check runs first because it ends the process when it finds one.
            // For such crashes the log, the crash count and the default handler are not reached.
            handleOutOfMemory(ex);
            writeCrashLog(ex);
            RateAppUtils.incrementCrashCount();
            defaultExceptionHandler.uncaughtException(thread, ex);
        }
    };

    /**
     * Walks ex and its chain of causes. For a RuntimeException caused by an OutOfMemoryError, the
     * match comes on the second pass. A chain without one ends at a null cause and returns.
     */
    private void handleOutOfMemory(Throwable ex) {
        Throwable current = ex;
        do {
            if (current instanceof OutOfMemoryError) {
                Intent intent = new Intent(getApplicationContext(), CrashOutOfMemoryDialog.class);
                PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_ONE_SHOT);
                AlarmManager mgr = (AlarmManager) getSystemService(ALARM_SERVICE);
                // The alarm outlives the exit below, which is how the dialog comes up one second
                // after the process ends.
                mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, pendingIntent);
                System.exit(0);
            } else {
                current = current.getCause();
            }
        } while (current != null);
    }

    private Thread.UncaughtExceptionHandler defaultExceptionHandler;

    public GemiusPrismManager getTracker() {
        return tracker;
    }

    /**
     * Skipped while there is no tracker or action is null, and the value sent is always 1.
     * trackEventValue also needs a label.
     */
    public void trackEvent(String action, String label) {
        if (tracker != null && action != null) {
            tracker.sendEvent(action, label, 1L);
        }
    }

    public void trackEventValue(String action, String name, String label) {
        if (tracker != null && action != null && label != null) {
            tracker.sendEventWithId(action, name, label, 1L);
        }
    }

    public void restartTracker(String id, String cyfra) {
        // An existing enabled tracker is kept. Only a missing or disabled one is replaced.
        if (tracker == null || tracker.disabled) {
            tracker = new GemiusPrismManager(getApplicationContext(), cyfra, id);
            tracker.setHttpClient(HttpClientProvider.getClient());
            tracker.paused = false;

            boolean connected = NetworkUtils.isConnected();
            // With both ids present, flushHits(0) is called at once. Without them, hit storage is
            // turned off, but only when the device is online.
            if (cyfra != null && id != null) {
                tracker.flushHits(0);
            } else if (connected) {
                tracker.setStorageEnabled(false);
            }
        }
    }

    /**
     * Returns null instead of throwing, for example before onCreate has set the instance or for an
     * unknown resource id.
     */
    public static String getStringResource(int id) {
        try {
            return getInstance().getString(id);
        } catch (Throwable ex) {
            return null;
        }
    }


    private static Throwable nativeLoadError;

    static {
        if (DEBUG) AppLog.verbose(TAG, "App start - CPGOProcess static initializer");

        // The library is looked up by name first. If that fails, an absolute path in the app's
        // data directory is tried, and only that second failure is kept for onCreate to log.
        try {
            System.loadLibrary("openssl-crypto");
        } catch (UnsatisfiedLinkError lib) {
            try {
                System.load("/data/data/pl.prinodex.cpgo/lib/libopenssl-crypto.so");
            } catch (UnsatisfiedLinkError lib2) {
                nativeLoadError = lib2;
            }
        }

        if (DEBUG) AppLog.verbose(TAG, "App start - loaded libraries");
    }

    private static String deviceId = null;

    /**
     * Each call overwrites crash_log.txt in the external cache directory with the latest stack
     * trace. I/O errors are dropped so the crash handler can go on.
     */
    public void writeCrashLog(Throwable ex) {
        if (ex == null) return;

        try {
            File outputFile = new File(getExternalCacheDir() + "/crash_log.txt");
            outputFile.createNewFile();
            FileOutputStream fos = new FileOutputStream(outputFile);
            OutputStreamWriter writer = new OutputStreamWriter(fos);
            writer.append(AppLog.getStackTrace(ex));
            writer.close();
            fos.close();
        } catch (Exception e) {
        }
    }

    /**
     * Checks the static cache, then the saved preference, and only then builds a new id. A new id
     * is a UUID made from the hash codes of the Android id and the machine id. The "" + turns a
     * null into the text "null" before hashCode is called. The id is saved, so it stays stable
     * across restarts while preferences are kept.
     */
    public static String getUniqueDeviceId() {
        if (deviceId != null)
            return deviceId;

        deviceId = SharedPreferencesUtils.getString("unique_device_id", null);
        if (deviceId == null) {
            String machineId = "" + MachineIdUtils.awaitMachineId();
            String androidId = "" + Settings.Secure.getString(
                    getAppContext().getContentResolver(),
                    Settings.Secure.ANDROID_ID);

            deviceId = new UUID(androidId.hashCode(), machineId.hashCode()).toString();
            SharedPreferencesUtils.putString("unique_device_id", deviceId);
        }

        if (DEBUG) AppLog.debug(TAG, "Unique device id: " + deviceId);
        return deviceId;
    }

    private boolean avcDecoderAvailable = false;

    public boolean isAvcSupported() {
        return avcDecoderAvailable;
    }

    /**
     * Tries /system/etc/media_codecs.xml first, then /etc/media_codecs.xml. The flag is set at the
     * first line that names the decoder. If neither file exists the flag stays false, and a read
     * error sets it false.
     */
    private void detectAvcDecoder() {
        try {
            BufferedReader file = null;
            if (new File("/system/etc/media_codecs.xml").exists()) {
                file = new BufferedReader(new FileReader("/system/etc/media_codecs.xml"));
            } else if (new File("/etc/media_codecs.xml").exists()) {
                file = new BufferedReader(new FileReader("/etc/media_codecs.xml"));
            }

            if (file != null) {
                String line;
                while ((line = file.readLine()) != null) {
                    if (line.contains("OMX.k3.video.decoder.avc")) {
                        this.avcDecoderAvailable = true;
                        break;
                    }
                }
                file.close();
            }
        } catch (Exception exception) {
            avcDecoderAvailable = false;
        }
    }

    private DownloadManager downloadManager;

    /**
     * Created on first call. Construction calls createDownloadConfig, so the saved session is
     * loaded into AuthManager as a side effect.
     */
    public DownloadManager getDownloadManager() {
        if (downloadManager == null) {
            if (DEBUG) AppLog.verbose(TAG, "CREATE DM");
            downloadManager = new DownloadManager(this, UserAgent.getUserAgent(), downloadConfig, createDownloadConfig());
            downloadManager.incrementTaskCount();
            downloadManager.scanStorage();
            downloadManager.decrementTaskCount();
        }
        return downloadManager;
    }

    private DownloadManager.Callback downloadConfig = new DownloadManager.Callback() {
        @Override
        public String getUserAgent() {
            return UserAgent.getUserAgent();
        }

        @Override
        public String getLogin() {
            return AuthManager.getInstance().getLogin();
        }

        @Override
        public String getPassword() {
            return AuthManager.getInstance().getPassword();
        }

        @Override
        public String getMachineId() {
            return MachineIdUtils.getMachineId();
        }

        // Parses the stored media definition bytes and falls back to MediaDefCache when parsing
        // gives null. If any step throws, def stays null and the notification is built with null.
        @Override
        public DownloadInfo getDownloadInfo(String key) {
            MediaDef def = null;
            try {
                def = MediaDefParser.parseMediaDef(new String(getDownloadManager().getDownload(key).getMediaDefData()));
                def = def == null ? MediaDefCache.getInstance().load(key, 1) : def;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return new pl.prinodex.cpgo.Downloader.DownloadNotification(getApplicationContext(), def);
        }
    };

    /**
     * The saved session is loaded into AuthManager first, so the token, key, expiry and login
     * passed on come from it.
     */
    private ContentInfo createDownloadConfig() {
        AuthManager manager = AuthManager.getInstance();
        manager.setAuthResult(AuthManager.getInstance().loadSessionData());
        return new ContentInfo(manager.getSessionToken(), manager.getSessionKey(), manager.getExpireTimeValue(), manager.nextRequestId(), manager.getLogin());
    }

    /**
     * The flag is kept in shared preferences, so it outlives a restart. isOfflineMode returns
     * false if it was never set.
     */
    public void setOfflineMode(boolean enabled) {
        SharedPreferencesUtils.putBoolean("offline_mode_enabled", enabled);
    }

    public boolean isOfflineMode() {
        return SharedPreferencesUtils.getBoolean("offline_mode_enabled", false);
    }

    public boolean isKidModeEnabled() {
        return SharedPreferencesUtils.getBoolean("kid_mode_enabled", false);
    }

    /**
     * A null activity does nothing. Without saved filters, KidContentActivity is started for
     * result 503 and kid mode is not enabled. With filters, KidModeActivity gets the filters,
     * channel filter, genres, kids category and offline flag, and kid mode is then marked enabled.
     */
    public void startKidMode(Activity activity, boolean isOfflineMode) {
        if (activity == null) {
            return;
        }
        // A false argument leaves any earlier offline setting unchanged.
        if (isOfflineMode) {
            getInstance().setOfflineMode(true);
        }
        FilterContainer filterContainer = SharedPreferencesUtils.getObject("filters", FilterContainer.class);
        if (filterContainer == null || filterContainer.getFilters() == null) {
            activity.startActivityForResult(new Intent(this, KidContentActivity.class), 503);
            return;
        }
        Intent kidModeIntent = new Intent(activity, KidModeActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("filters", filterContainer.getFilters());
        bundle.putSerializable("kidChannelFilter", ConfigurationCache.getInstance().getFilter());
        bundle.putStringArrayList("kid_genres", KidsFilters.getFilterTags());
        bundle.putInt("kidCategoryId", ConfigurationCache.getInstance().getKidsCategoryId());
        bundle.putBoolean("kid_mode_offline_mode", isOfflineMode);
        kidModeIntent.putExtras(bundle);
        activity.startActivity(kidModeIntent);
        SharedPreferencesUtils.putBoolean("kid_mode_enabled", true);
        RecentManager.initDatabase();
        // When called from a KidModeActivity, that activity hides its NoInternetDialog and
        // recreates itself. Any other caller is finished.
        if (activity instanceof KidModeActivity) {
            AppUtils.hideLoadingDialog(activity, "NoInternetDialog");
            activity.recreate();
        } else {
            activity.finish();
        }
    }
}
