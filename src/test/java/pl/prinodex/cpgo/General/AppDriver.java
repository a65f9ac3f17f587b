package pl.prinodex.cpgo.General;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.EditText;

import java.io.File;
import java.lang.reflect.Field;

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
import pl.prinodex.cpgo.Utils.helpers.SharedPreferencesUtils;
import pl.prinodex.cpgo.request.RequestQueue;

/**
 * Drives the whole app in Robolectric (tests run with {@code @Config(application = TestCpGoProcess.class)}
 * and {@code @LooperMode(PAUSED)}): a fresh start against the replacement backend, and the user's way
 * from the launcher to MainActivity.
 */
public final class AppDriver {

    private AppDriver() {
    }

    /** Resets the app's singletons (statics outlive a Robolectric test) and starts the backend. */
    public static BackendServer startBackend() throws Exception {
        if (System.getProperty("http.agent") == null) {
            System.setProperty("http.agent", "Dalvik/2.1.0 (Linux; U; Android 15; Robolectric)");
        }
        ConfigurationCache.getInstance().reset();
        // AuthManager outlives a Robolectric test: it gets the state of a new process
        java.lang.reflect.Constructor<AuthManager> fresh = AuthManager.class.getDeclaredConstructor();
        fresh.setAccessible(true);
        AuthManager clean = fresh.newInstance();
        for (Field field : AuthManager.class.getDeclaredFields()) {
            if (!java.lang.reflect.Modifier.isStatic(field.getModifiers())) {
                field.setAccessible(true);
                field.set(AuthManager.getInstance(), field.get(clean));
            }
        }
        for (String name : new String[] {"preferences", "editor"}) {
            Field field = SharedPreferencesUtils.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        NotificationDialog.isShowing = false; // a dialog of the previous test's activity
        LoadingDialog.isShowing = false;
        RequestQueue.getInstance().clear(); // requests of the previous test's screens
        BackendServer server = BackendServer.start(new File("stubs/backend/catalogue.json"), 0);
        System.setProperty(AppConfig.BACKEND_URL_PROPERTY, server.systemUrl());
        return server;
    }

    /** From the launcher: the splash, the login form, naming this device when asked, then MainActivity. */
    public static MainActivity logInToMain(String login, String password) throws Exception {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertTrue("splash goes on to the login form", waitFor(() -> current(activity) instanceof LoginFragment));
        ((EditText) activity.findViewById(R.id.login_email_edittext)).setText(login);
        ((EditText) activity.findViewById(R.id.login_password_edittext)).setText(password);
        activity.findViewById(R.id.login_button).performClick();
        assertTrue("login goes on", waitFor(() -> startedMain(activity) || current(activity) instanceof AddNewDeviceFragment));
        if (current(activity) instanceof AddNewDeviceFragment) {
            ((EditText) activity.findViewById(R.id.login_new_device_name_textedit)).setText("Test phone");
            activity.findViewById(R.id.login_new_device_ok_button).performClick();
        }
        assertTrue("login starts MainActivity", waitFor(() -> startedMain(activity)));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(activity).getNextStartedActivity())
                .setup().get();
        assertTrue("main screen built", waitFor(() -> main.getNavigationDrawer() != null));
        return main;
    }

    public static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication()
                .getSharedPreferences("cpgo_shared_preferences_settings", Context.MODE_PRIVATE);
    }

    private static boolean startedMain(LoginActivity activity) {
        Intent next = shadowOf(activity).peekNextStartedActivity();
        return next != null && MainActivity.class.getName().equals(next.getComponent().getClassName());
    }

    private static Fragment current(LoginActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.activity_login_container);
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    /** Runs the main looper while the app's request threads answer, up to 20 s. */
    public static boolean waitFor(Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            if (condition.holds()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }
}
