package pl.prinodex.cpgo.General;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import backend.BackendServer;
import pl.prinodex.cpgo.Common.AppConfig;
import pl.prinodex.cpgo.GUI.Activities.LoginActivity;
import pl.prinodex.cpgo.GUI.Activities.MainActivity;
import pl.prinodex.cpgo.GUI.Components.LoadingDialog;
import pl.prinodex.cpgo.GUI.Components.NotificationDialog;
import pl.prinodex.cpgo.GUI.Fragments.LoginActivityFragments.AddNewDeviceFragment;
import pl.prinodex.cpgo.GUI.Fragments.LoginActivityFragments.LoginFragment;
import pl.prinodex.cpgo.R;
import pl.prinodex.cpgo.Session.Management.AuthManager;
import pl.prinodex.cpgo.Session.Management.ConfigurationCache;
import pl.prinodex.cpgo.Utils.Network.NetworkUtils;
import pl.prinodex.cpgo.Utils.helpers.SharedPreferencesUtils;
import pl.prinodex.cpgo.request.RequestQueue;

/**
 * Drives the whole app in Robolectric (tests extend AppTest): a fresh start against the replacement backend, and the user's way
 * from the launcher to MainActivity.
 */
public final class AppDriver {

    private AppDriver() {
    }

    /** Resets the app's singletons (statics outlive a Robolectric test) and starts the backend. */
    public static BackendServer startBackend() throws Exception {
        // Set only when absent, so a value given on the command line is kept. A device always has
        // this property, and the app builds its user agent from it.
        if (System.getProperty("http.agent") == null) {
            System.setProperty("http.agent", "Dalvik/2.1.0 (Linux; U; Android 15; Robolectric)");
        }
        // The cached configuration came from the previous test's backend, which listened on a port
        // of its own.
        ConfigurationCache.getInstance().reset();
        // AuthManager outlives a Robolectric test: it gets the state of a new process
        java.lang.reflect.Constructor<AuthManager> fresh = AuthManager.class.getDeclaredConstructor();
        // Each instance field is copied from a newly constructed AuthManager onto the one
        // getInstance returns. Static fields are skipped, so the singleton stays the same object
        // and only its state is reset.
        fresh.setAccessible(true);
        AuthManager clean = fresh.newInstance();
        for (Field field : AuthManager.class.getDeclaredFields()) {
            if (!java.lang.reflect.Modifier.isStatic(field.getModifiers())) {
                field.setAccessible(true);
                field.set(AuthManager.getInstance(), field.get(clean));
            }
        }
        // Both static fields are cleared, so no preferences or editor of the previous test's
        // Application are kept.
        for (String name : new String[] {"preferences", "editor"}) {
            Field field = SharedPreferencesUtils.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        NotificationDialog.isShowing = false; // a dialog of the previous test's activity
        LoadingDialog.isShowing = false;
        RequestQueue.getInstance().clear(); // requests of the previous test's screens
        // NetworkUtils keeps the previous app's ConnectivityManager and its last answer, timed on the
        // previous test's clock (which starts again at 100 ms): a new process starts without them
        for (String name : new String[] {"connectivityManager", "cachedType", "lastCheckTime"}) {
            Field field = NetworkUtils.class.getDeclaredField(name);
            field.setAccessible(true);
            // cachedType gets -1 and lastCheckTime gets 0. The (Object) casts matter: without them
            // the nested conditional promotes -1 to a Long, and Field.set then refuses that Long
            // for the int field.
            field.set(null, name.equals("connectivityManager") ? null : name.equals("cachedType") ? (Object) (-1) : (Object) 0L);
        }
        // Port 0 takes any free port. The data file path is relative to the working directory.
        BackendServer server = BackendServer.start(new File("stubs/backend/catalogue.json"), 0);
        // This is set after start, so the address carries the port the server actually took.
        System.setProperty(AppConfig.BACKEND_URL_PROPERTY, server.systemUrl());
        return server;
    }

    /** From the launcher: the splash, the login form, naming this device when asked, then MainActivity. */
    public static MainActivity logInToMain(String login, String password) throws Exception {
        // setup() takes the activity through create, start and resume.
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The splash hands over to the login form asynchronously, so the looper has to run first.
        assertTrue("splash goes on to the login form", waitFor(() -> current(activity) instanceof LoginFragment));
        ((EditText) activity.findViewById(R.id.login_email_edittext)).setText(login);
        ((EditText) activity.findViewById(R.id.login_password_edittext)).setText(password);
        activity.findViewById(R.id.login_button).performClick();
        // A known device goes straight to MainActivity; otherwise the app first asks for a device
        // name.
        assertTrue("login goes on", waitFor(() -> startedMain(activity) || current(activity) instanceof AddNewDeviceFragment));
        if (current(activity) instanceof AddNewDeviceFragment) {
            ((EditText) activity.findViewById(R.id.login_new_device_name_textedit)).setText("Test phone");
            activity.findViewById(R.id.login_new_device_ok_button).performClick();
        }
        assertTrue("login starts MainActivity", waitFor(() -> startedMain(activity)));
        // getNextStartedActivity takes the intent (startedMain only peeks), so it is used once
        // here.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(activity).getNextStartedActivity())
                .setup().get();
        // The navigation drawer appears only after the first page has loaded, which is
        // asynchronous.
        assertTrue("main screen built", waitFor(() -> main.getNavigationDrawer() != null));
        return main;
    }

    /**
     * The file name must match the one the app itself writes to.
     */
    public static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication()
                .getSharedPreferences("cpgo_shared_preferences_settings", Context.MODE_PRIVATE);
    }

    /** Whether the login chain started MainActivity (not yet taken). */
    public static boolean startedMain(LoginActivity activity) {
        Intent next = shadowOf(activity).peekNextStartedActivity();
        // Peeking leaves the intent in place for logInToMain to take.
        return next != null && MainActivity.class.getName().equals(next.getComponent().getClassName());
    }

    /** The fragment the login activity shows. */
    public static Fragment current(LoginActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.activity_login_container);
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    /** Runs the main looper while the app's request threads answer, up to 20 s. */
    public static boolean waitFor(Condition condition) throws Exception {
        // The limit is real time. Each round moves the paused main looper on by 100 ms, then
        // sleeps 50 ms so the request threads can answer. On timeout it returns false instead of
        // throwing.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            // The check comes after idling, so even a condition that already holds costs one 100
            // ms step.
            if (condition.holds()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    /** The texts of the TextViews shown under root, in layout order. */
    public static List<String> texts(View root) {
        List<String> found = new ArrayList<String>();
        // isShown is false when the view or any ancestor is not visible, or the view is not
        // attached.
        if (root instanceof TextView && root.isShown()) {
            found.add(((TextView) root).getText().toString());
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            found.addAll(texts(((ViewGroup) root).getChildAt(i)));
        }
        return found;
    }

    /** The texts of all TextViews under root, shown or not (e.g. a list row not attached to a window). */
    public static List<String> allTexts(View root) {
        List<String> found = new ArrayList<String>();
        if (root instanceof TextView) {
            found.add(((TextView) root).getText().toString());
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            found.addAll(allTexts(((ViewGroup) root).getChildAt(i)));
        }
        return found;
    }

    /** The first TextView under root whose text is {@code text}, shown or not. */
    public static TextView withText(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return (TextView) root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            TextView found = withText(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Channel 101's (Harbour News 24) daily schedule in the data file (UTC): start hour and title. */
    public static final int[] NEWS_HOURS = {0, 6, 9, 12, 18, 20};
    public static final String[] NEWS_TITLES = {"Night News", "Morning Report", "Markets", "Midday News", "Evening News", "Ocean Frontiers"};

    /** The index in NEWS_TITLES of the programme on air at the UTC hour. */
    public static int newsOnAir(int hour) {
        int index = 0;
        for (int i = 0; i < NEWS_HOURS.length; i++) {
            if (hour >= NEWS_HOURS[i]) {
                index = i;
            }
        }
        return index;
    }

    /** The looper clock runs with real time, as on a device. */
    public static void playFor(long millis) throws InterruptedException {
        // Each round advances the looper 50 ms and sleeps 50 ms, so looper time keeps roughly in
        // step with real time, a little behind.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    /** The row showing {@code text} in the list of the player dialog with the tag, laid out as on a screen. */
    public static View dialogRow(FragmentActivity activity, String tag, String text) {
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        if (dialog == null || dialog.getView() == null) return null;
        RecyclerView list = (RecyclerView) dialog.getView().findViewById(R.id.player_dialog_recycler);
        // A RecyclerView makes its rows only once it is measured and laid out. The list is given
        // 1000 x 2000 px, so a row that would sit below 2000 px is never made and this returns
        // null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (withText(list.getChildAt(i), text) != null) return list.getChildAt(i);
        }
        return null;
    }

    /** The shown Button under root whose text is {@code text}. */
    public static Button button(View root, String text) {
        if (root instanceof Button && text.equals(((Button) root).getText().toString()) && root.isShown()) {
            return (Button) root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            Button found = button(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The nearest view that takes a click around the text shown. */
    public static View clickable(View root, String shown) {
        if (root instanceof TextView && shown.equals(((TextView) root).getText().toString()) && root.isShown()) {
            // Walks from the matching text up through its parents, starting with the text itself,
            // and returns the first one with a click listener. If there is none, the search goes
            // on through the rest of the tree.
            for (View v = root; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
                if (v.hasOnClickListeners()) {
                    return v;
                }
            }
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = clickable(((ViewGroup) root).getChildAt(i), shown);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The tile (its clickable text part) of a media grid whose title is {@code title}. */
    public static View tile(View root, String title) {
        if (root instanceof TextView && root.getId() == R.id.media_grid_element_title_text
                && title.equals(((TextView) root).getText().toString()) && root.isShown()) {
            // The parent of the title text is the tile's clickable text part.
            return (View) root.getParent();
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = tile(((ViewGroup) root).getChildAt(i), title);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The first view of this type under root (root included). */
    public static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** All views of this type under root (root included), in layout order. */
    public static <T extends View> List<T> all(View root, Class<T> type) {
        List<T> found = new ArrayList<T>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            found.addAll(all(((ViewGroup) root).getChildAt(i), type));
        }
        return found;
    }

    /** The text of the TextView with this id under root, shown or not; "" when there is none. */
    public static String text(View root, int id) {
        View view = root.findViewById(id);
        return view instanceof TextView ? ((TextView) view).getText().toString() : "";
    }

    /** The text of the TextView with this id under root; null when there is none or it is not visible. */
    public static String shownText(View root, int id) {
        View view = root.findViewById(id);
        // Only this view's own visibility is checked, not its ancestors'. A view with this id that
        // is not a TextView throws ClassCastException.
        return view == null || view.getVisibility() != View.VISIBLE ? null : ((TextView) view).getText().toString();
    }
}
