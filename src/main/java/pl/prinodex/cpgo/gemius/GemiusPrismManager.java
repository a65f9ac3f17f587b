package pl.prinodex.cpgo.gemius;

import android.content.Context;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.client.HttpClient;

import pl.prinodex.analytics2.HitManager;
import pl.prinodex.analytics2.PrismHit;
import pl.prinodex.cpgo.Common.AppLog;

/**
 * Do wysyłania zdarzeń do Gemiusa. Prism manager na podstawie podanych parametrów wysyła zdarzenie do Gemiusa oraz
 * buforuje je w przypadku braku połączenia
 */
public class GemiusPrismManager {

	// czas co jaki ma być wysyłany event podtrzymania. 4 minuty 50 sekund
	private static final long keepAliveIntervalMs = 4 * 60 * 1000 + 50 * 1000;

	/**
	 * Public flag. While it is true every send method and setter returns at once. The no-arg
	 * constructor sets it, and handleConstructorData clears it.
	 */
	public boolean disabled = false;

	public boolean secondaryFlag = false;

	/**
	 * Flaga wstrzymania, ustawiana przez aplikację przy restarcie trackera
	 */
	public boolean paused = false;

	/**
	 * Obiekt z zapisanymi ustawieniami gemiusa
	 */
	private GemiusPrismSettings settings;

	/**
	 * Obiekt który wysyła hity przechowywane w storage
	 */
	private HitManager sender;

	/**
	 * Do rozróżniania logów dla gemiusa
	 */
	private String logTag = "GemiusPrism";

    // ----------------------- Dane potrzebne do zbudowania stringa dla
	// GemiusConnectora -------------------------

    private String gemiusUrl;
    private String gemiusId;

    private String clientId;
    private String deviceId;
    private String appVersion;
    private String platform;

    /**
     * flaga - czy hity mają być przechowywane w przypadku braku połączenia
     */
    private boolean storageEnabled;

    /**
     * Ile dni wstecz ma być wysłanyc  zbufforowanych zdarzeń
     */
    private int storageDays;

    /**
     * Ensures sendStartEvent queues the start hit at most once per instance.
     */
    private boolean startSent = false;

    /**
     * Etykiety zdarzeń widgetu i startu
     */
    private final static String widgetLabel = "Widget";
    private final static String startLabel = "Start";

    /**
     * Ostatni event - do sprawdzania, czy nie duplikować informacji (istotne dla keep alive)
     */
    private String lastEvent = null;

    /**
     * Ostatni kontent. W przypadku braku kontentu wysyłamy informację o poprzednim wysłanym kontencie.
     */
    private String lastContent = null;

    private String lastTitle = null;


    /**
     * Timer wysyłający event podtrzymania odtwarzania
     */
	private Timer keepAliveTimer;

	private TimerTask keepAliveTask;

    /**
     * Tryb debug
     */
    public static boolean debugMode = false;

    /**
     * Tworzy instancję wyłączoną.
     */
    public GemiusPrismManager() {
        // This constructor creates neither settings nor sender, so disabled must stay true.
        // Otherwise the setters would dereference null.
        disabled = true;
    }

    /**
     * Obsluguje cialo wszystkich konstruktorów.
     * @param context
     */
    private void handleConstructorData(Context context) {
        // Runs before configure, which reads and writes settings and calls setStorageEnabled,
        // which needs sender.
        settings = new GemiusPrismSettings(context);

        clientId = settings.getAppVersion();
        deviceId = settings.getOsVersion();
        appVersion = settings.getManufacturer();
        platform = settings.getHardware();

        storageEnabled = settings.isEnabled();
        storageDays = settings.getLastStorageDays();

        sender = new HitManager(null, context);
        sender.setEnabled(storageEnabled);

        // Cleared last. setStorageEnabled, called from configure, only acts once disabled is
        // false.
        disabled = false;
    }

	/**
	 * @param context
	 *            contest
	 * @param url
	 *            adres na który wysyłamy hity
	 * @param id
	 *            identyfikator danych gemiusa
	 */
	public GemiusPrismManager(Context context, String url, String id) {
        handleConstructorData(context);
        this.gemiusId = id;
        configure(url, id);
	}

    /**
     * Ustawia dane do konfiguracji gemiusa. Można je odświeżać cyklicznie, po np. otrzymaniu nowych danych z serwera
     * po zalogowaniu. Jeśli w wywołaniu parametry url i id nie będą podane (null) metoda próbuje sprawdzić poprzednie
     * wywołanie z danymi w preferencjach. Jeśli nie ma żadnych - storage gemiusa jest wyłączony
     * @param url adres na który wysyłamy hity
     * @param id identyfikator danych gemiusa
     */
    private void configure(String url, String id) {
        // A null argument falls back to the value saved by an earlier configure or refresh. If
        // either value is still missing, storage is switched off.
        if (url == null || id == null) {
            // próba odczytu z preferencji
            if (url == null) {
                this.gemiusUrl = settings.getLastUrl();
            } else {
                this.gemiusUrl = url;
            }

            if (id == null) {
                this.gemiusId = settings.getLastId();
            }

            if (this.gemiusUrl == null || this.gemiusId == null) {
                if (debugMode)
                    AppLog.verbose(logTag, "No gemius url or ID - gemius prism disabled");

                setStorageEnabled(false);
            }
        } else {
            this.gemiusUrl = url;
            this.gemiusId = id;

            if (debugMode) {
                this.gemiusUrl = GemiusEventNames.GEMIUS_REDOT_URL;
                this.gemiusId = "GEMIUS_IDENTIFIER_PLACEHOLDER";

                AppLog.verbose(logTag, "Debug mode, gemius url set to: " + this.gemiusUrl);
                AppLog.verbose(logTag, "Debug mode, id set to: " + this.gemiusId);
            }

            // Zapamiętaj dane, żeby móc je przywrócić przy ponownym uruchomieniu
            settings.setLastUrl(this.gemiusUrl);
            settings.setLastId(this.gemiusId);

            setStorageEnabled(true);
        }
    }

    /**
     * With both values, replaces and saves url and id and turns storage on. If either is null,
     * keeps the current values and only sets storage from disableIfError.
     */
    public void refresh(String url, String id, boolean disableIfError) {

        if (url != null && id != null) {
            this.gemiusUrl = url;
            this.gemiusId = id;

            if (debugMode) {
                this.gemiusUrl = GemiusEventNames.GEMIUS_REDOT_URL;
                this.gemiusId = "GEMIUS_IDENTIFIER_PLACEHOLDER";


                AppLog.verbose(logTag, "Refresh prism data in debug mode, gemius url set to: " + this.gemiusUrl);
                AppLog.verbose(logTag, "Refresh prism data in debug mode, id set to: " + this.gemiusId);
            }

            settings.setLastUrl(this.gemiusUrl);
            settings.setLastId(this.gemiusId);

            setStorageEnabled(true);
        } else {
            if (disableIfError) {
                setStorageEnabled(false);
            } else {
                setStorageEnabled(true);
            }
        }
    }

	/**
	 * Wysyła zdarzenie
	 * 
	 * @param event
	 *            typ klasy zdarzenia
	 * @param title
	 *            tytul zasobu
	 * @param delta
	 *            jaki delay z wysyłką
	 */
	public synchronized void sendEvent(final String event, String title, long delta) {
        if (disabled) {
            return;
        }

        if (settings != null) {
            // Only browsing events have repeated path segments removed from the title.
            if (event.equals("Interfejs/Przeglądanie")) {
                title = settings.normalizeUrl(title);
            }
        }

        final String myTitle = title;
        final long delay = delta;

        // sprawdz czy nie jest offline, wtedy offline flaga
        final boolean offline = settings != null ? settings.isOffline() : false;

        // A null title leaves the previous lastTitle in place.
        if (myTitle != null) {
            lastTitle = myTitle;
        }

		// -666 and null fill the fields that do not apply to a plain event.
		PrismHit hit = new PrismHit(this.gemiusUrl, this.gemiusId, this.clientId, this.deviceId, this.appVersion, this.platform, event, myTitle, null, null, null,
				null, -666L, null, -666, -666, null, offline);
        hit.setSendDelay(delay);

		// A null URL means the hit could not be built. Then nothing is queued and the keep-alive
		// is not restarted.
		if (hit.getUrl() != null) // jesli mamy pomyslnie zbuildowany url
		{
            // Every queued event restarts the keep-alive, so the first ping comes 4 min 50 s after
            // the latest event.
            startKeepAlive(event, myTitle, null, null, null, null, -666L, offline, null, null);
			sender.addHit(hit);
		}
	}

    /**
     * Wysyła zdarzenie
     *
     * @param event
     *            typ klasy zdarzenia
     * @param title
     *            tytul zasobu
     * @param delta
     *            jaki delay z wysyłką
     */
    public synchronized void sendTitledEvent(final String event, String title, String searchString, long delta) {
        if (disabled) {
            return;
        }

        // sprawdz czy nie jest offline, wtedy offline flaga
        final boolean offline = settings != null ? settings.isOffline() : false;
        final String myTitle = title;
        final long delay = delta;

        if (myTitle != null) {
            lastTitle = myTitle;
        }

        // searchString fills the slot that the other senders leave null.
        PrismHit hit = new PrismHit(this.gemiusUrl, this.gemiusId, this.clientId, this.deviceId, this.appVersion, this.platform, event, myTitle, null, null, null,
                null, -666L, searchString, -666, -666, null, offline);

        hit.setSendDelay(delay);

        if (hit.getUrl() != null) // jesli mamy pomyslnie zbuildowany url
        {
            startKeepAlive(event, myTitle, null, null, null, null, -666L, offline, null, null);
            sender.addHit(hit);
        }
    }

    /**
     * Wysyła zdarzenie
     *
     * @param event
     *            typ klasy zdarzenia
     * @param title
     *            tytul zasobu
     * @param id
     *            identyfikator zasobu
     * @param delta
     *            jaki delay z wysyłką
     */
    public synchronized void sendEventWithId(final String event, String title, String id, long delta) {
        if (disabled) {
            return;
        }

        if (settings != null) {
            if (event.equals("Interfejs/Przeglądanie")) {
                title = settings.normalizeUrl(title);
            }
        }

        final String myTitle = title;
        final long delay = delta;
        final String itemId = id;
        // sprawdz czy nie jest offline, wtedy offline flaga
        final boolean offline = settings != null ? settings.isOffline() : false;

        if (myTitle != null) {
            lastTitle = myTitle;
        }

        PrismHit hit = new PrismHit(this.gemiusUrl, this.gemiusId, this.clientId, this.deviceId, this.appVersion, this.platform, event, myTitle, itemId, null, null,
                null, -666L, null, -666, -666, null, offline);

        hit.setSendDelay(delay);

        if (hit.getUrl() != null) // jesli mamy pomyslnie zbuildowany url
        {
            startKeepAlive(event, myTitle, null, null, null, null, -666L, offline, null, null);
            sender.addHit(hit);
        }
    }

    /**
     * Wysyła zdarzenie startu aplikacji, jeżeli jeszcze nie bylo wyslane.
     * @param delta
     *            jaki delay z wysyłką
     */
    public synchronized void sendStartEvent(long delta) {
        if (disabled) {
            return;
        }

        if (!startSent) {
            // sprawdz czy nie jest offline, wtedy offline flaga
            final boolean offline = settings != null ? settings.isOffline() : false;
            final long delay = delta;

            // sprowadź do pierwszy czy kolejny zeby sie w eventach logowaly
            String event = settings.isFirstRun() ? "Interfejs/Start_Aplikacji/Pierwszy" : "Interfejs/Start_Aplikacji/Kolejny";

            // The start hit has no title, so "Start" is remembered for the keep-alive.
            lastTitle = "Start";
            PrismHit hit = new PrismHit(this.gemiusUrl, this.gemiusId, this.clientId, this.deviceId, this.appVersion, this.platform, event, null, null, null, null,
                    null, -666L, null, -666, -666, null, offline);

            hit.setSendDelay(delay);

            if (hit.getUrl() != null) // jesli mamy pomyslnie zbuildowany url
            {
                startKeepAlive(event, lastTitle, null, null, null, null, -666L, offline, null, null);
                sender.addHit(hit);
            }

            // Set even when the URL failed to build, so a failed start hit is not retried.
            startSent = true;
        }
    }

	/**
	 * Wysyła hit odtwarzania dla każdego niepustego konta z listy. Hit nie jest wysyłany, jeśli lista kont jest pusta
	 * albo nie podano url gemiusa.
	 * 
	 * @param event
	 *            tak samo klasa hita
	 * @param title
	 *            tytul tego co akurat odtwarzamy
	 * @param id
	 *            id widoku gemiusa
	 * @param category
	 *            kategoria
	 * @param quality
	 *            jaka jakosc jest odtwarzana
	 * @param media
	 *            jaki typ media
	 * @param duration
	 *            jak dluga dana pozycja filmowa
	 * @param deltaTime
	 *            opóźnienie wysyłki
	 * @param accounts
	 *            konta, dla których wysyłamy ten hit
     * @param gemiusUrl
     *            url gemiusa
	 */
	public synchronized void sendPlaybackHit(final String event, String title, final String id, final String category, final String quality, final String media,
			final long duration, final long deltaTime, List<String> accounts, String gemiusUrl) {
        if (disabled) {
            return;
        }

        // The per-call gemiusUrl and accounts replace the instance url and id; each account goes
        // in the id position.
        if (event == null || accounts == null || accounts.isEmpty() || gemiusUrl == null || gemiusUrl.equals("")) {
            return;
        }

        String myTitle = title;

        if (settings != null) {
            if (event.equals("Interfejs/Przeglądanie")) {
                myTitle = settings.normalizeUrl(title);
            }
        }

        // sprawdz czy nie jest offline, wtedy offline flaga
        boolean offline = settings != null ? settings.isOffline() : false;

        if (myTitle != null) {
            lastTitle = myTitle;
        }

        // One hit per account. Null or empty entries are skipped and only logged.
        for (int i = 0; i < accounts.size(); i++) {
            if (accounts.get(i) != null && !accounts.get(i).equals("")) {

                if (debugMode) {
                    AppLog.verbose(logTag, "Gemius Prism Playback hit for account: " + accounts.get(i));
                }

                PrismHit hit = new PrismHit(gemiusUrl, accounts.get(i), this.clientId, this.deviceId, this.appVersion, this.platform, event, myTitle, id, category,
                        quality, media, duration, null, -666, -666, null, offline);

                hit.setSendDelay(deltaTime);

                if (hit.getUrl() != null) // jesli mamy pomyslnie
                // zbuildowany url
                {
                    sender.addHit(hit);
                }
            } else {
                if (debugMode) {
                    AppLog.info(logTag, "Gemius Prism Playback hit - account null or empty!");
                }
            }
        }

        // Started once after the loop, even if no hit was built. It keeps the account list so that
        // pings also go out per account.
        startKeepAlive(event, myTitle, id, category, quality, media, duration, offline, accounts, gemiusUrl);

	}

    /**
     * Wysyła hit typu advert, mający cechy hita odtwarzania
     * @param event tytul eventu
     * @param title tytul danego contentu
     * @param id id contentu
     * @param category kategoria
     * @param quality jakosc
     * @param media media
     * @param duration dlugosc contentu
     * @param position  pozycja reklamy
     * @param count licznosci reklam
     * @param deltaTime czas wysylki
     * @param accounts dla jakich bytow wysylać hit
     * @param gemiusUrl url gemiusa
     */
    public synchronized void sendAdvertHit(final String event, String title, final String id, final String category, final String quality, final String media,
                                           final long duration, final int position, final int count, final String adTag, final long deltaTime, List<String> accounts, String gemiusUrl) {

        if (disabled) {
            return;
        }

        if (event == null || accounts == null || accounts.isEmpty() || gemiusUrl == null || gemiusUrl.equals("")) {
            return;
        }

        // sprawdz czy nie jest offline, wtedy offline flaga
        final boolean offline = settings != null ? settings.isOffline() : false;

        if (title != null) {
            lastTitle = title;
        }

        for (int i = 0; i < accounts.size(); i++) {
            if (accounts.get(i) != null && !accounts.get(i).equals("")) {

                if (debugMode) {
                    AppLog.verbose(logTag, "Gemius Prism Playback Advert hit for account: " + accounts.get(i));
                }

                // position, count and adTag fill the slots that are -666 or null in playback hits.
                PrismHit hit = new PrismHit(gemiusUrl, accounts.get(i), this.clientId, this.deviceId, this.appVersion, this.platform, event, title, id, category, quality, media, duration, null, position, count, adTag,
                        offline);

                hit.setSendDelay(deltaTime);

                if (hit.getUrl() != null) // jesli mamy pomyslnie
                // zbuildowany url
                {
                    sender.addHit(hit);
                }
            } else {
                if (debugMode) {
                    AppLog.info(logTag, "Gemius Prism Playback Advert hit - account null or empty!");
                }
            }
        }

        startKeepAlive(event, title, id, category, quality, media, duration, offline, accounts, gemiusUrl);

    }

    /**
     * Flushuje hity z bazy
     *
     * @param delayInSeconds opóźnienie w sekundach
     */
    public void flushHits(long delayInSeconds) {
        // Stored hits are flushed only while storage is on.
        if (!storageEnabled || disabled) {
            return;
        }
        // Seconds are turned into milliseconds, e.g. 5 becomes 5000.
        sender.sendStoredHits(storageDays, delayInSeconds * 1000);
    }

    /**
     * Rozpoczyna cykliczne wysyłanie zdarzeń podtrzymania. Timer rozpoczyna się po podanym czasie i jest cykliczny co
     * 4 minuty 50 sekund. Zapamiętuje dane ostatnio wysyłanych zdarzeń
     *
     * @param event
     *            typ klasy zdarzenia
     * @param title
     *            tytuł zawartości
     */
    private synchronized void startKeepAlive(final String event, final String title, final String goal, final String category, final String quality, final String media,
                                             final long duration, final boolean offline, final List<String> accounts, final String gemiusUrl) {

        // Zdarzeń widgetu nie podtrzymujemy
        if (event.indexOf(widgetLabel) != -1) {
            // Widget events return before cancelKeepAlive, so the previous keep-alive keeps
            // running.
            return;
        }

        // Jeśli już jest timer - anulujemy
        cancelKeepAlive();

        // Tylko gdy online i manager nie jest wyłączony
        if (!offline && !disabled) {
            // Tworzymy nowy timer i zadanie
            keepAliveTimer = new Timer();
            // The task captures this call's arguments; lastEvent and lastContent are instance
            // fields shared across tasks.
            keepAliveTask = new TimerTask() {

                @Override
                public void run() {
                    // The first tick seeds lastEvent, so the checks below never see null.
                    if (lastEvent == null) {
                        lastEvent = event;
                    }

                    if (lastContent == null) {
                        lastContent = title;
                    }

                    if (debugMode) {
                        AppLog.verbose(logTag, "Keep alive hit send");
                    }

                    // Jeżeli tytuł nie udostępniony - weź ostatnio używany :)
                    String myTitle = (title == null) ? lastContent : title;
                    // A non-null title becomes the remembered content for later ticks.
                    lastContent = (title == null) ? lastContent : title;

                    // A jeśli dalej goła z tytułem jest - weź ze statica
                    myTitle = (myTitle == null) ? PrismHit.currentCategory : myTitle;

                    // During active playback (any Odtwarzanie event except pause, end or stop) a
                    // Podtrzymanie ping goes out per account. With no accounts or URL, the tick
                    // sends nothing.
                    if (event.indexOf("Odtwarzanie/") != -1 && !event.equals("Odtwarzanie/Pauza") && !event.equals("Odtwarzanie/Koniec_Materiału") && !event.equals("Odtwarzanie/Stop")) { // Czy ostatni event dotyczył
                        // odtwarzania? Czyli to cały czas jest odtwarzanie - wysyłamy ping
                        if (accounts != null && !accounts.isEmpty() && gemiusUrl != null && !gemiusUrl.equals("")) {
                            for (int i = 0; i < accounts.size(); i++) {
                                if (accounts.get(i) != null && !accounts.get(i).equals("")) {
                                    PrismHit hit = new PrismHit(gemiusUrl, accounts.get(i), clientId, deviceId, appVersion, platform, "Odtwarzanie/Podtrzymanie", myTitle, goal, category, null, media, duration, null, -666, -666, null, false);

                                    // Ustaw ostatni event
                                    lastEvent = event;

                                    if (hit.getUrl() != null) {
                                        sender.addHit(hit);
                                    }
                                }
                            }
                        } else {
                            return;
                        }
                    } else if (lastEvent.indexOf("Odtwarzanie/") != -1 && !lastEvent.equals("Odtwarzanie/Stop") && (event.equals("Interfejs/Offline/Nie") || event.equals("Interfejs/Offline/Tak") || event.equals("Interfejs/Przywołanie")) &&
                            !event.equals("Odtwarzanie/Pauza") && !event.equals("Odtwarzanie/Koniec_Materiału")) {
                        // Reached when the previous event was playback other than stop and the
                        // current one is an offline or recall event. Pings then continue as for
                        // playback.
                        if (accounts != null && !accounts.isEmpty() && gemiusUrl != null && !gemiusUrl.equals("")) {
                            for (int i = 0; i < accounts.size(); i++) {
                                if (accounts.get(i) != null && !accounts.get(i).equals("")) {
                                    PrismHit hit = new PrismHit(gemiusUrl, accounts.get(i), clientId, deviceId, appVersion, platform, "Odtwarzanie/Podtrzymanie", myTitle, goal, category, null, media, duration, null, -666, -666, null, false);

                                    if (hit.getUrl() != null) {
                                        sender.addHit(hit);
                                    }
                                }
                            }
                        } else {
                            return;
                        }

                    } else { // No to rób wysyłamy keep alive w klasyce
                        // In every other case an idle hit is sent with the instance url and id.
                        PrismHit hit = new PrismHit(GemiusPrismManager.this.gemiusUrl, gemiusId, clientId, deviceId, appVersion, platform, "Bezczynność", myTitle, null, null, null, null,
                                -666L, null, -666, -666, null, false);

                        // Ustaw ostatni event
                        lastEvent = event;

                        if (hit.getUrl() != null) // jesli mamy pomyslnie zbuildowany url
                        {
                            sender.addHit(hit);
                        }
                    }
                }
            };

            // Schedule z opóźnieniem
            keepAliveTimer.schedule(keepAliveTask, keepAliveIntervalMs, keepAliveIntervalMs);
        }
    }

    /**
     * Ustaw czy storage ma byc wlaczony.
     */
    public void setStorageEnabled(boolean enabled) {
        // A disabled instance has no settings or sender to update.
        if (disabled) {
            return;
        }

        storageEnabled = enabled;

        // Saved so that a new instance reads it back through isEnabled.
        settings.setEnabled(enabled);
        sender.setEnabled(enabled);
    }

    /**
     * Ustawia dni wstecz dla jakich ma być wysłana wysyłka.
     */
    public void setStorageDays(int days) {
        if (disabled) {
            return;
        }

        if (debugMode)
            AppLog.verbose(logTag, "Hit storage days set to: " + days);

        storageDays = days;
        settings.setLastStorageDays(days);
    }

    /**
     * Ustawia klienta HTTP
     *
     * @param client
     */
    public void setHttpClient(HttpClient client) {
        if (disabled) {
            return;
        }

        sender.setHttpClient(client);
    }

    /**
     * Anuluje wysyłanie zdarzeń podtrzymania
     */
    public synchronized void cancelKeepAlive() {
        // The null checks let this run repeatedly. Both the task and the timer thread are stopped.
        if (keepAliveTask != null) {
            keepAliveTask.cancel();
            keepAliveTask = null;
        }

        if (keepAliveTimer != null) {
            keepAliveTimer.cancel();
            keepAliveTimer = null;
        }
    }

    /**
     * Wysyła zdarzenie z tytułem, bez opóźnienia ponad domyślną sekundę
     */
    public void trackEvent(String event, String title) {
        trackEvent(event, title, 1L);
    }

    /**
     * Wysyła zdarzenie (jak sendEvent); zdarzenie null jest pomijane
     */
    public void trackEvent(String event, String title, long delta) {
        if (event == null) {
            return;
        }

        sendEvent(event, title, delta);
    }

    /**
     * Wysyła zdarzenie z dodatkowym identyfikatorem (jak sendEventWithId)
     */
    public void trackEvent(String event, String title, String id, long delta) {
        if (event == null) {
            return;
        }

        sendEventWithId(event, title, id, delta);
    }

    /**
     * Po ilu sekundach mają zostać wysłane zbuforowane hity
     */
    public void setDispatchInterval(long seconds) {
        flushHits(seconds);
    }

    /**
     * Zwalnia zasoby i anuluje wysyłanie zdarzeń podtrzymania
     */
    public void destroy() {
        if (debugMode) {
            AppLog.verbose(logTag, "Destroy gemius prism helpers");
        }

        settings = null;

        // Stops future ticks before the sender is released.
        cancelKeepAlive();

        if (sender != null) {
            sender.destroy();
            sender = null;
        }
    }
}
