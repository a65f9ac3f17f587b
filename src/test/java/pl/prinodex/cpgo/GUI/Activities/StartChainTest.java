/*
 * Walks the app's start chain against a backend test server: splash, login form, rules acceptance
 * when asked, device naming, first PIN, then MainActivity. Each test builds LoginActivity with
 * Robolectric and waits on its current fragment to drive each step. It then checks the started
 * intents and the values kept in shared preferences. The helpers must be called in chain order,
 * since each one waits for the fragment it fills. restart clears the login and password held in
 * memory, so the new LoginActivity can only go on from stored data.
 */
package pl.prinodex.cpgo.GUI.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.prinodex.cpgo.General.AppDriver.current;
import static pl.prinodex.cpgo.General.AppDriver.prefs;
import static pl.prinodex.cpgo.General.AppDriver.startedMain;
import static pl.prinodex.cpgo.General.AppDriver.waitFor;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import backend.BackendServer;
import pl.prinodex.cpgo.AppBuildInfo;
import pl.prinodex.cpgo.Common.AppConfig;
import pl.prinodex.cpgo.GUI.Components.NotificationDialog;
import pl.prinodex.cpgo.GUI.Components.PinChange.PinChangeView;
import pl.prinodex.cpgo.GUI.Components.YesNoDialog;
import pl.prinodex.cpgo.GUI.Fragments.LoginActivityFragments.AddNewDeviceFragment;
import pl.prinodex.cpgo.GUI.Fragments.LoginActivityFragments.LoginFragment;
import pl.prinodex.cpgo.GUI.Fragments.LoginActivityFragments.NewPinFragment;
import pl.prinodex.cpgo.GUI.Fragments.LoginActivityFragments.RulesAcceptanceFragment;
import pl.prinodex.cpgo.GUI.Fragments.LoginActivityFragments.SplashScreenFragment;
import pl.prinodex.cpgo.General.AppDriver;
import pl.prinodex.cpgo.General.AppTest;
import pl.prinodex.cpgo.General.SessionTimer;
import pl.prinodex.cpgo.R;
import pl.prinodex.cpgo.Session.Management.AuthManager;

/**
 * The start chain as a user meets it: the launcher activity with its splash fetches the
 * configuration from the replacement backend and shows the login form; logging in as anna
 * reaches MainActivity with the toolbar, the drawer and the home page (0).
 */
public class StartChainTest extends AppTest {

    /**
     * Uses the driver's whole login path, then checks what was kept: the cached configuration, the
     * login, and section 0 as the current section.
     */
    @Test
    public void splashFetchesConfigurationThenLoginReachesMainActivity() throws Exception {
        // the launcher's splash, the login form, naming this new device, then MainActivity
        MainActivity main = AppDriver.logInToMain("anna", "anna123");
        assertNotNull("the configuration is kept", prefs().getString("configuration_cache", null));
        assertEquals("anna", prefs().getString("user_login", null));
        assertTrue("main screen built", waitFor(() -> main.findViewById(R.id.cpgo_toolbar) != null));
        assertNotNull(main.findViewById(R.id.drawer_layout));
        assertEquals(0, MainActivity.getCurrentSectionId());
    }

    @Test
    public void wrongPasswordShowsTheAppsError() throws Exception {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertTrue("splash goes on to the login form", waitFor(() -> current(activity) instanceof LoginFragment));

        ((EditText) activity.findViewById(R.id.login_email_edittext)).setText("anna");
        ((EditText) activity.findViewById(R.id.login_password_edittext)).setText("wrong");
        // performClick calls the listener directly, with no hit test or layout involved, unlike
        // the touch path of the screen walk.
        activity.findViewById(R.id.login_button).performClick();

        String expected = activity.getString(R.string.login_message_bad_credentials_error);
        // The message is read from the dialog's own view, which exists only once the dialog is
        // created, hence the null checks before the text is compared.
        assertTrue("the bad-credentials message is shown", waitFor(() -> {
            NotificationDialog dialog = NotificationDialog.getInstance();
            View text = dialog == null || dialog.getView() == null ? null : dialog.getView().findViewById(R.id.notification_text);
            return NotificationDialog.isShowing && text != null && expected.equals(((TextView) text).getText().toString());
        }));
        // peek leaves the intent in place. Null means the failed login started no activity.
        assertNull("no MainActivity", shadowOf(activity).peekNextStartedActivity());
        // The password key is read straight from the named preferences file, so any value stored
        // by the failed attempt would show up here.
        assertNull("nothing stored", RuntimeEnvironment.getApplication()
                .getSharedPreferences("cpgo_shared_preferences_settings", Context.MODE_PRIVATE).getString("user_pwd", null));
    }

    @Test
    public void rulesAreAcceptedWhenTheBackendAsks() throws Exception {
        LoginActivity activity = startAtLoginForm();
        logIn(activity, "jan", "jan123");
        // acceptRules also checks the listed documents: the terms of service and the privacy
        // policy must appear, and the payment terms must not.
        acceptRules(activity);
        // jan has no device and no PIN yet: the chain goes on with the device name, then the new PIN
        assertTrue("rules accepted, login goes on", waitFor(() -> current(activity) instanceof AddNewDeviceFragment));
        assertEquals("jan", prefs().getString("user_login", null));
    }

    @Test
    public void newDeviceAndFirstPinThenMainActivity() throws Exception {
        LoginActivity activity = startAtLoginForm();
        logIn(activity, "jan", "jan123");
        acceptRules(activity);
        nameDevice(activity);
        // A user with no PIN gets the new PIN screen after naming the device. The digits are then
        // entered twice with the same value.
        assertTrue("no PIN yet: the new PIN screen", waitFor(() -> current(activity) instanceof NewPinFragment));
        typePin(activity, "2468");
        typePin(activity, "2468");
        assertTrue("PIN set, MainActivity starts", waitFor(() -> startedMain(activity)));

        // After success, the stored password equals the one typed.
        assertEquals("jan123", prefs().getString("user_pwd", null));
        // the backend kept the rules, the device and the PIN: the next start goes straight on
        LoginActivity next = restart();
        assertTrue("no more questions", waitFor(() -> startedMain(next)));
    }

    @Test
    public void nextStartLogsInWithStoredCredentials() throws Exception {
        LoginActivity activity = startAtLoginForm();
        logIn(activity, "anna", "anna123");
        nameDevice(activity);
        assertTrue(waitFor(() -> startedMain(activity)));
        assertEquals("anna123", prefs().getString("user_pwd", null));

        LoginActivity next = restart();
        // The second start has no fields filled, so only stored values can carry it through to
        // MainActivity.
        assertTrue("reaches MainActivity without typing", waitFor(() -> startedMain(next)));
        assertTrue(!(current(next) instanceof LoginFragment));
    }

    @Test
    public void logoutFromSettingsGoesBackToLoginAndForgetsThePassword() throws Exception {
        LoginActivity activity = startAtLoginForm();
        logIn(activity, "anna", "anna123");
        nameDevice(activity);
        assertTrue(waitFor(() -> startedMain(activity)));
        // Built from the intent LoginActivity recorded, in the same way as in the screen walk.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        assertTrue(waitFor(() -> main.getNavigationDrawer() != null));

        main.navigateTo(1); // settings, application tab
        assertTrue("logout button shown", waitFor(() -> main.findViewById(R.id.settings_application_logout_btn) != null));
        main.findViewById(R.id.settings_application_logout_btn).performClick();
        // The confirmation is a YesNoDialog under the tag TAG. Its view must exist before its
        // confirm button can be clicked.
        assertTrue("confirmation asked", waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("TAG") instanceof YesNoDialog
                && ((YesNoDialog) main.getSupportFragmentManager().findFragmentByTag("TAG")).getView() != null));
        ((YesNoDialog) main.getSupportFragmentManager().findFragmentByTag("TAG")).getView()
                .findViewById(R.id.dialog_yes_no_button_confirm).performClick();

        // The wait only peeks. The intent is consumed with get once it is found.
        assertTrue("back to LoginActivity", waitFor(() -> {
            Intent next = shadowOf(main).peekNextStartedActivity();
            return next != null && LoginActivity.class.getName().equals(next.getComponent().getClassName());
        }));
        Intent back = shadowOf(main).getNextStartedActivity();
        // The keylogout extra marks this return to LoginActivity as a logout.
        assertTrue(back.getBooleanExtra("keylogout", false));
        assertNull("stored password cleared", prefs().getString("user_pwd", null));
        // With the password cleared, a LoginActivity built from that intent must stop at the login
        // form.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, back).setup().get();
        assertTrue("the login form again", waitFor(() -> current(login) instanceof LoginFragment));
    }

    @Test
    public void aConfigurationAskingForANewerBuildStopsAtTheForcedUpdate() throws Exception {
        // The stub catalogue is copied to a temp file with forceUpdateBuild raised to one past
        // this build, so build 120 would be asked for 121. The replace only takes effect if the
        // stub holds that exact text.
        File data = File.createTempFile("catalogue", ".json");
        data.deleteOnExit();
        String json = new String(Files.readAllBytes(new File("stubs/backend/catalogue.json").toPath()), StandardCharsets.UTF_8);
        Files.write(data.toPath(), json.replace("\"forceUpdateBuild\": 0", "\"forceUpdateBuild\": " + (AppBuildInfo.BUILD_NUMBER + 1))
                .getBytes(StandardCharsets.UTF_8));
        // The shared server is replaced. The URL property is set before LoginActivity is built, so
        // its fetch goes to the new server.
        server.stop();
        server = BackendServer.start(data, 0);
        System.setProperty(AppConfig.BACKEND_URL_PROPERTY, server.systemUrl());

        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        String expected = activity.getString(R.string.feedback_error_version_too_old);
        assertTrue("the update dialog is shown", waitFor(() -> dialogShows(expected)));
        // Twenty rounds move the main looper's clock on by 2 s in 100 ms steps, while the same
        // wall time passes for background threads.
        for (int i = 0; i < 20; i++) { // past the splash's own 1 s wait
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        assertTrue("the chain stays at the splash", current(activity) instanceof SplashScreenFragment);
        assertNull("no MainActivity", shadowOf(activity).peekNextStartedActivity());
    }

    @Test
    public void sessionTimerRefreshesTheSessionShortlyBeforeItExpires() throws Exception {
        MainActivity main = AppDriver.logInToMain("anna", "anna123");
        // The expiry and token are read before the clock moves, so they can be compared
        // afterwards.
        int expiry = AuthManager.getInstance().getSessionExpireTime();
        String token = AuthManager.getInstance().getSessionToken();

        // 52 minutes later the one-hour session has 8 left, within the timer's 10-minute margin;
        // the user leaves the app and comes back, and MainActivity starts the timer again
        server.advanceClock(52 * 60);
        // The looper is advanced by the same 52 minutes as the server, so timers posted on it
        // catch up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(52));
        android.app.Instrumentation instrumentation = new android.app.Instrumentation();
        instrumentation.callActivityOnPause(main);
        instrumentation.callActivityOnResume(main);

        // Example: if the old expiry is E, the clock now stands at E minus 8 minutes, and a
        // refreshed one-hour session ends at E plus 52 minutes, which passes the E plus 50 minutes
        // bound.
        assertTrue("getSession moved the expiry on", waitFor(() -> AuthManager.getInstance().getSessionExpireTime() >= expiry + 50 * 60));
        // The token is unchanged: the session is extended, not replaced.
        assertEquals("the same session", token, AuthManager.getInstance().getSessionToken());
        // the refresh thread sets the expiry before it restarts the timer
        assertTrue("the timer runs again", waitFor(() -> SessionTimer.getInstance().getTimer() != null));
    }

    /**
     * True only while a NotificationDialog shows exactly the expected text. It is the same check
     * as the wrong-password test's inline wait.
     */
    private static boolean dialogShows(String expected) {
        NotificationDialog dialog = NotificationDialog.getInstance();
        View text = dialog == null || dialog.getView() == null ? null : dialog.getView().findViewById(R.id.notification_text);
        return NotificationDialog.isShowing && text != null && expected.equals(((TextView) text).getText().toString());
    }

    private static LoginActivity startAtLoginForm() throws Exception {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertTrue("splash goes on to the login form", waitFor(() -> current(activity) instanceof LoginFragment));
        return activity;
    }

    /** A next start of the app: a new process keeps only what is stored. */
    private static LoginActivity restart() {
        // Clearing the login and password that the AuthManager singleton holds across builds
        // leaves only shared preferences to carry the user.
        AuthManager.getInstance().setLogin(null);
        AuthManager.getInstance().setPassword(null);
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private static void logIn(LoginActivity activity, String login, String password) throws Exception {
        assertTrue(waitFor(() -> current(activity) instanceof LoginFragment));
        ((EditText) activity.findViewById(R.id.login_email_edittext)).setText(login);
        ((EditText) activity.findViewById(R.id.login_password_edittext)).setText(password);
        // Clicking does not wait for an answer. The next helper's wait covers the backend round
        // trip.
        activity.findViewById(R.id.login_button).performClick();
    }

    private static void acceptRules(LoginActivity activity) throws Exception {
        assertTrue("the backend asks for the rules", waitFor(() -> current(activity) instanceof RulesAcceptanceFragment));
        String text = ((TextView) activity.findViewById(R.id.login_rules_acceptance_text)).getText().toString();
        // The assertion message is the rules text itself, so a failure shows what was listed.
        assertTrue(text, text.contains("Terms of service") && text.contains("Privacy policy") && !text.contains("Payment terms"));
        ((CheckBox) activity.findViewById(R.id.login_rules_acceptance_checkbox)).setChecked(true);
        activity.findViewById(R.id.login_rules_acceptance_ok_button).performClick();
    }

    private static void nameDevice(LoginActivity activity) throws Exception {
        assertTrue("the app asks to name this device", waitFor(() -> current(activity) instanceof AddNewDeviceFragment));
        ((EditText) activity.findViewById(R.id.login_new_device_name_textedit)).setText("Test phone");
        activity.findViewById(R.id.login_new_device_ok_button).performClick();
    }

    /** Taps the digits on the PIN keypad. */
    private static void typePin(LoginActivity activity, String pin) throws Exception {
        // The keypad is taken from the private field by reflection. The name must match
        // NewPinFragment's field, or getDeclaredField throws.
        Field field = NewPinFragment.class.getDeclaredField("pinChangeView");
        field.setAccessible(true);
        PinChangeView keypad = (PinChangeView) field.get(current(activity));
        for (char digit : pin.toCharArray()) {
            // Subtracting '0' gives the digit's value, so '4' becomes 4.
            keypad.onKeyClicked(digit - '0');
            // Idling after each key lets the keypad's posted work run before the next digit.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
