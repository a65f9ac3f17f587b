/*
 * Holds the fixed strings and numbers used when reporting analytics events. Most are
 * slash-separated event paths grouped under top segments for interface actions, widget actions and
 * playback; the rest are short content-type, quality, age-range and action/view tokens, a few
 * numbers and the endpoint address. Only the endpoint is computed, from a system property read
 * once. Every other value is a compile-time constant that the Java compiler copies into the
 * calling code, so changing one means rebuilding the callers.
 */
package pl.prinodex.cpgo.gemius;

public class GemiusEventNames
{
	/**
	 * Account settings events share one parent path. The delete confirmation adds one segment to
	 * the delete path, so a prefix match on ACCOUNT_DELETE also matches the confirmation.
	 */
	public static final String SETTINGS_ACCOUNT_SAVE = "Interfejs/Moje_Konto/Zapis";
	public static final String ACCOUNT_PASSWORD = "Interfejs/Moje_Konto/Hasło";
	public static final String ACCOUNT_DELETE = "Interfejs/Moje_Konto/Usuń_Konto";
	public static final String ACCOUNT_DELETE_CONFIRM = "Interfejs/Moje_Konto/Usuń_Konto/Potwierdzenie";

	public static final String SORT_ALPHABETICAL = "Interfejs/Sortowanie/Alfabetyczne";
	public static final String SORT_DEFAULT = "Interfejs/Sortowanie/Podstawowe";
	public static final String SORT_NEW = "Interfejs/Sortowanie/Nowe";
	public static final String SORT_POPULAR = "Interfejs/Sortowanie/Popularne";
	public static final String SORT_RATED = "Interfejs/Sortowanie/Cenione";

	/**
	 * The two payment variants are children of BUY, so both start with the BUY text followed by a
	 * slash.
	 */
	public static final String BUY = "Interfejs/Kupuję";
	public static final String BUY_SMS = "Interfejs/Kupuję/SMS";
	public static final String BUY_ICOK = "Interfejs/Kupuję/ICOK";
	public static final String ACTIVATE_CODE = "Interfejs/Aktywacja_Kodu";

	/**
	 * Widget events sit under their own top segment rather than under the interface segment used
	 * by most other UI events.
	 */
	public static final String WIDGET_ADD = "Widget/Dodanie";
	public static final String WIDGET_REMOVE = "Widget/Usunięcie";
	public static final String WIDGET_REFRESH = "Widget/Odświeżenie";
	public static final String WIDGET_FAVORITE = "Widget/Ulubione";
	public static final String WIDGET_SEARCH = "Widget/Wyszukiwanie";

	public static final String DEVICE_ADD = "Interfejs/Dodanie_Urządzenia";
	public static final String CHANGE_PIN = "Interfejs/Zmień_PIN";
	public static final String VIEW_GRID = "Interfejs/Zmiana_Widoku/Siatka";
	public static final String VIEW_LIST = "Interfejs/Zmiana_Widoku/Lista";
	public static final String PARENTAL_NO_LIMITS = "Interfejs/Kontrola_Rodzicielska/Bez_Ograniczeń";
	/**
	 * Ends with a slash so a setting name can be appended directly; PARENTAL_NO_LIMITS is exactly
	 * this prefix followed by one such name.
	 */
	public static final String PARENTAL_CONTROL_PREFIX = "Interfejs/Kontrola_Rodzicielska/";
	public static final String KIDS_MODE = "Interfejs/Tryb_Dziecko";
	public static final String KIDS_MODE_ENTER = "Interfejs/Tryb_Dziecko/Wejście";
	public static final String DEFAULT_KEY = "YOUR_GEMIUS_IDENTIFIER";

	/**
	 * These are plain lowercase tokens rather than event paths and contain no slash, as are the
	 * quality, live and age-range values below.
	 */
	public static final String TYPE_FREE = "free";
	public static final String TYPE_AVOD = "avod";
	public static final String TYPE_PAID = "paid";

	public static final String QUALITY_320P = "320p";
	public static final String QUALITY_576P = "576p";
	public static final String QUALITY_720P = "720p";
	public static final String QUALITY_1080P = "1080p";

	public static final long NO_VALUE_LONG = -1;

	public static final String TYPE_LIVE = "live";
	public static final String AGE_RANGE_0_5 = "0-5";
	public static final String AGE_RANGE_5_10 = "5-10";
	public static final String AGE_RANGE_10_15 = "10-15";
	public static final String AGE_RANGE_15 = "15";

	/**
	 * ERROR_CODE_INT and ERROR_CODE_INT_ALT hold the same number, so a test against either one
	 * accepts the same values.
	 */
	public static final long ERROR_CODE_LONG = -666;
	public static final int ERROR_CODE_INT = -666;
	public static final int ERROR_CODE_INT_ALT = -666;
	public static final int DEFAULT_TIMEOUT_SECONDS = 30;
	public static final int VALUE_493 = 493;

	/**
	 * Sits beside KIDS_MODE_ENTER as a child of KIDS_MODE. Each ad position has its own separate
	 * block-start and block-end paths below.
	 */
	public static final String KIDS_MODE_EXIT = "Interfejs/Tryb_Dziecko/Wyjście";
	public static final String PLAYBACK_NEW_MATERIAL = "Odtwarzanie/Nowy_Materiał";
	public static final String PLAYBACK_MAIN_START = "Odtwarzanie/Start_Materiału_Głównego";
	public static final String PLAYBACK_END = "Odtwarzanie/Koniec_Materiału";
	public static final String PLAYBACK_START = "Odtwarzanie/Start";
	public static final String PLAYBACK_KEEP_ALIVE = "Odtwarzanie/Podtrzymanie";
	public static final String PLAYBACK_PAUSE = "Odtwarzanie/Pauza";
	public static final String PLAYBACK_SEEK = "Odtwarzanie/Przewijanie";
	public static final String PLAYBACK_BUFFERING = "Odtwarzanie/Buforowanie";
	public static final String PLAYBACK_PREROLL = "Odtwarzanie/PreRoll";
	public static final String PLAYBACK_MIDROLL = "Odtwarzanie/MidRoll";
	public static final String PLAYBACK_POSTROLL = "Odtwarzanie/PostRoll";
	public static final String PLAYBACK_PREROLL_BLOCK_START = "Odtwarzanie/PreRoll_StartBloku";
	public static final String PLAYBACK_MIDROLL_BLOCK_START = "Odtwarzanie/MidRoll_StartBloku";
	public static final String PLAYBACK_POSTROLL_BLOCK_START = "Odtwarzanie/PostRoll_StartBloku";
	public static final String PLAYBACK_PREROLL_BLOCK_END = "Odtwarzanie/PreRoll_KoniecBloku";
	public static final String PLAYBACK_MIDROLL_BLOCK_END = "Odtwarzanie/MidRoll_KoniecBloku";
	public static final String PLAYBACK_POSTROLL_BLOCK_END = "Odtwarzanie/PostRoll_KoniecBloku";
	public static final String PLAYBACK_90_PERCENT = "Odtwarzanie/90_Procent";
	public static final String PLAYBACK_STOP = "Odtwarzanie/Stop";
	public static final String PLAYBACK_CAMERA = "Odtwarzanie/Kamera";
	public static final String PLAYBACK_GEMIUS_STREAM_CONTACT = "Odtwarzanie/Kontakt_Gemius_Stream";
	public static final String PLAYBACK_QUALITY_CHANGE = "Odtwarzanie/Zmiana_Jakości";
	public static final String PLAYBACK_VOLUME_CHANGE = "Odtwarzanie/Zmiana_Głośności";
	public static final String PLAYBACK_NEXT_MATERIAL = "Odtwarzanie/Następny_Materiał";
	/**
	 * Same text as PLAYBACK_SEEK plus a trailing slash, so any appended suffix forms a child path
	 * of the seek event.
	 */
	public static final String PLAYBACK_SEEK_PREFIX = "Odtwarzanie/Przewijanie/";

	/**
	 * Read once, when the class is first initialized, from the gemius.prism.url system property,
	 * falling back to the built-in address. Because this is not a compile-time constant, callers
	 * read the field at run time. Setting the property after the class has loaded has no effect.
	 */
	public static final String GEMIUS_REDOT_URL = System.getProperty( "gemius.prism.url", "http://pro.hit.gemius.pl/redot.gif?l=41/" );
	/**
	 * ACTION and VIEW are lowercase type tokens; IDLE is a single segment with no parent path.
	 */
	public static final String ACTION = "action";
	public static final String VIEW = "view";
	public static final String IDLE = "Bezczynność";

	/**
	 * LOGIN is itself an event and also the parent of the first/next and per-method login
	 * variants. The registration paths further down reuse the same Email, Plus and ICOK method
	 * names.
	 */
	public static final String APP_START_FIRST = "Interfejs/Start_Aplikacji/Pierwszy";
	public static final String APP_START_NEXT = "Interfejs/Start_Aplikacji/Kolejny";
	public static final String LOGIN = "Interfejs/Login";
	public static final String LOGIN_FIRST = "Interfejs/Login/Pierwszy";
	public static final String LOGIN_NEXT = "Interfejs/Login/Kolejny";
	public static final String LOGIN_MACHINE = "Interfejs/Login/Maszynowy";
	public static final String LOGIN_EMAIL = "Interfejs/Login/Email";
	public static final String LOGIN_ICOK = "Interfejs/Login/ICOK";
	public static final String LOGIN_PLUS = "Interfejs/Login/Plus";
	public static final String LOGOUT = "Interfejs/Wylogowanie";
	public static final String OFFLINE_NO = "Interfejs/Offline/Nie";
	public static final String OFFLINE_YES = "Interfejs/Offline/Tak";
	public static final String RECALL = "Interfejs/Przywołanie";
	public static final String BROWSING = "Interfejs/Przeglądanie";
	public static final String SEARCH = "Interfejs/Wyszukiwanie";
	public static final String DOWNLOAD = "Interfejs/Pobranie";
	public static final String REGISTER_EMAIL = "Interfejs/Rejestracja/Email";
	public static final String REGISTER_PLUS = "Interfejs/Rejestracja/Plus";
	public static final String REGISTER_ICOK = "Interfejs/Rejestracja/ICOK";
	public static final String FAVORITE_ADD = "Interfejs/Ulubione/Dodanie";
	public static final String FAVORITE_REMOVE = "Interfejs/Ulubione/Usunięcie";
}
