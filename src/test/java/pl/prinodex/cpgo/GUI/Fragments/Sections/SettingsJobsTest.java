/*
 * The tests log in, open a page of MainActivity, tap real views and play every screen the app
 * starts. Robolectric only records started intents, so startedForResult and started build the
 * activity from that intent, and returnResult hands its result back to the starter.
 * startedForResult only peeks at the pending request, while returnResult removes it, so a screen
 * must be built before its result is returned. PIN entry reaches a fragment's PinChangeView field
 * by reflection and taps its keys, and stored values are read back through AppDriver.prefs.
 */
package pl.prinodex.cpgo.GUI.Fragments.Sections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.prinodex.cpgo.General.AppDriver.clickable;
import static pl.prinodex.cpgo.General.AppDriver.find;
import static pl.prinodex.cpgo.General.AppDriver.shownText;
import static pl.prinodex.cpgo.General.AppDriver.texts;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Switch;

import java.lang.reflect.Field;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import pl.prinodex.cpgo.Common.AppSettings;
import pl.prinodex.cpgo.GUI.Activities.KidMode.KidContentActivity;
import pl.prinodex.cpgo.GUI.Activities.KidMode.KidModeActivity;
import pl.prinodex.cpgo.GUI.Activities.ListSelectionActivity;
import pl.prinodex.cpgo.GUI.Activities.MainActivity;
import pl.prinodex.cpgo.GUI.Activities.MediaCardActivity;
import pl.prinodex.cpgo.GUI.Activities.PinValidationActivity;
import pl.prinodex.cpgo.GUI.Components.PinChange.PinChangeView;
import pl.prinodex.cpgo.GUI.Fragments.KidMode.ApplicationSettingsFragment;
import pl.prinodex.cpgo.GUI.Fragments.KidMode.ParentalControlFragment;
import pl.prinodex.cpgo.GUI.Fragments.KidMode.PinChangeFragment;
import pl.prinodex.cpgo.General.AppDriver;
import pl.prinodex.cpgo.General.AppTest;
import pl.prinodex.cpgo.R;

/**
 * The settings page (drawer page 1) as anna uses it: the application tab's options, the PIN asked
 * when parental control is switched off, the PIN change tab and the age limit.
 */
public class SettingsJobsTest extends AppTest {

    @Before
    public void start() throws Exception {
        // AppSettings keeps the values it read for the life of the process; each test is a fresh start
        for (String name : new String[] {"parentalControl", "autoStartEnabled", "defaultQuality"}) {
            // getDeclaredField looks only at fields declared in AppSettings itself; a renamed
            // field throws NoSuchFieldException and every test fails at setup.
            Field field = AppSettings.class.getDeclaredField(name);
            // The private field must be made accessible before it can be written. Setting null
            // works only on reference-typed fields; a primitive field would throw
            // IllegalArgumentException.
            field.setAccessible(true);
            field.set(AppSettings.getInstance(), null);
        }
    }

    @Test
    public void settingsPageShowsAndStoresItsOptions() throws Exception {
        MainActivity main = AppDriver.logInToMain("anna", "anna123");
        SettingsFragment settings = openSettings(main);
        // openSettings waited only for the parental control tab, so this lookup relies on the
        // application tab being added by then as well.
        View app = tab(settings, ApplicationSettingsFragment.class).getView();
        assertEquals("anna", shownText(app, R.id.settings_application_user));
        // contains rather than equals, so the version may sit inside longer text.
        assertTrue(shownText(app, R.id.settings_app_version_text_view).contains("1.1.0"));

        Switch gsm = (Switch) app.findViewById(R.id.settings_application_gsm_switch);
        gsm.performClick();
        // The default passed to getBoolean is the opposite of the switch's state, so the check
        // passes only if the key was really written with the switch's new value.
        assertEquals(gsm.isChecked(), AppDriver.prefs().getBoolean("settings_auto_start_enabled", !gsm.isChecked()));

        app.findViewById(R.id.setting_app_video_quality_btn).performClick();
        ListSelectionActivity list = startedForResult(main, ListSelectionActivity.class);
        pick(list, 0); // best
        returnResult(main, list);
        // The stored value is a key, not the shown label; the label is checked separately against
        // its string resource.
        assertEquals("quality_best", AppDriver.prefs().getString("settings_quality_default", null));
        assertEquals(main.getString(R.string.settings_application_quality_best), shownText(app, R.id.setting_app_video_quality_current));
    }

    @Test
    public void wrongPinIsRefusedAndTheRightOnePasses() throws Exception {
        MainActivity main = AppDriver.logInToMain("anna", "anna123");
        View parental = tab(openSettings(main), ParentalControlFragment.class).getView();
        Switch limit = (Switch) parental.findViewById(R.id.parental_control_switch);
        assertTrue("anna's account has an age limit", limit.isChecked());

        limit.performClick(); // off needs the PIN
        PinValidationActivity pin = startedForResult(main, PinValidationActivity.class);
        typePin(pin, "9999");
        // The error text is polled because the PIN check does not finish at once.
        assertTrue("the wrong PIN is refused", AppDriver.waitFor(() ->
                pin.getString(R.string.pin_error_wrong).equals(shownText(pin.getWindow().getDecorView(), R.id.pin_change_error))));
        // The screen stays open after a wrong PIN, so the same activity instance takes the second
        // attempt.
        assertFalse(pin.isFinishing());

        typePin(pin, "1234");
        assertTrue("the right PIN passes", AppDriver.waitFor(pin::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(pin).getResultCode());
        returnResult(main, pin);
        // The default of -1 tells a missing key apart from a stored 0, which is how "no limit" is
        // kept.
        assertEquals("no limit stored", 0, AppDriver.prefs().getInt("settings_parental_control", -1));
        // With the limit off, the row for choosing the age is hidden.
        assertEquals(View.GONE, parental.findViewById(R.id.parental_control_setting).getVisibility());
    }

    @Test
    public void pinChangeIsSentAndThenChecked() throws Exception {
        MainActivity main = AppDriver.logInToMain("anna", "anna123");
        SettingsFragment settings = openSettings(main);
        // Index 2 of the settings pager is the PIN change tab, which may not exist until the pager
        // creates it.
        find(settings.getView(), ViewPager.class).setCurrentItem(2);
        AppDriver.waitFor(() -> tab(settings, PinChangeFragment.class) != null);
        PinChangeFragment change = tab(settings, PinChangeFragment.class);
        // "pinView" is PinChangeFragment's keypad field; the validation screen's fragment uses
        // "pinChangeController" instead.
        typePin(change, "pinView", "1234"); // the current PIN, checked with the backend
        // The label switching to the new-PIN prompt shows that the current PIN was accepted.
        assertTrue(AppDriver.waitFor(() -> main.getString(R.string.pin_label_new).equals(shownText(change.getView(), R.id.pin_change_label))));
        // The new PIN is typed twice, once to enter it and once to confirm it.
        typePin(change, "pinView", "5678");
        typePin(change, "pinView", "5678");
        // Success is shown as a dialog fragment tagged "ChangePINDialog" in MainActivity's
        // fragment manager.
        assertTrue("the change is confirmed", AppDriver.waitFor(() ->
                main.getSupportFragmentManager().findFragmentByTag("ChangePINDialog") != null));

        // the backend now checks the new PIN: the old one is refused where a PIN is asked
        find(settings.getView(), ViewPager.class).setCurrentItem(1);
        // The condition always holds, so this call serves as a settle step after the tab switch,
        // not as a check.
        AppDriver.waitFor(() -> true);
        ((Switch) tab(settings, ParentalControlFragment.class).getView().findViewById(R.id.parental_control_switch)).performClick();
        PinValidationActivity pin = startedForResult(main, PinValidationActivity.class);
        typePin(pin, "1234");
        assertTrue("the old PIN is refused", AppDriver.waitFor(() ->
                pin.getString(R.string.pin_error_wrong).equals(shownText(pin.getWindow().getDecorView(), R.id.pin_change_error))));
        typePin(pin, "5678");
        assertTrue("the new PIN passes", AppDriver.waitFor(pin::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(pin).getResultCode());
    }

    @Test
    public void ageLimitAsksForThePinAboveIt() throws Exception {
        server.grantProduct("anna", "premium"); // The Quiet Harbour (age 12) can be watched, on this phone too
        server.grantProduct("anna", "go");
        MainActivity main = AppDriver.logInToMain("anna", "anna123");
        View parental = tab(openSettings(main), ParentalControlFragment.class).getView();
        // Tapping the setting row opens the list of age limits.
        parental.findViewById(R.id.parental_control_setting).performClick();
        ListSelectionActivity list = startedForResult(main, ListSelectionActivity.class);
        pick(list, 1); // 7
        // The PIN screen is started by the list activity, not by MainActivity, so it is looked up
        // on the list's shadow.
        PinValidationActivity pin = startedForResult(list, PinValidationActivity.class); // a new limit needs the PIN
        typePin(pin, "1234");
        assertTrue(AppDriver.waitFor(pin::isFinishing));
        // Results unwind in reverse order: the PIN result goes to the list, which then finishes,
        // and only then does the list's result reach MainActivity.
        returnResult(list, pin);
        assertTrue(list.isFinishing());
        returnResult(main, list);
        assertEquals(7, AppDriver.prefs().getInt("settings_parental_control", -1));
        // The label shows the same number that was stored.
        assertEquals("7", shownText(parental, R.id.parental_control_current_val));

        // Page 0 is home.
        main.navigateTo(0);
        assertTrue(AppDriver.waitFor(() -> clickable(main.getWindow().getDecorView(), "The Quiet Harbour") != null));
        clickable(main.getWindow().getDecorView(), "The Quiet Harbour").performClick();
        // The card is started without a result, so started scans the plain started-activity queue.
        MediaCardActivity card = started(main, MediaCardActivity.class);
        // Non-null text on the main button means watching is offered.
        assertTrue("watch offered", AppDriver.waitFor(() -> shownText(card.getWindow().getDecorView(), R.id.material_card_btn_main) != null));
        card.findViewById(R.id.material_card_btn_main).performClick();
        startedForResult(card, PinValidationActivity.class);
        assertEquals("the PIN is asked, not the player", PinValidationActivity.class.getName(),
                shadowOf(card).getNextStartedActivity().getComponent().getClassName()); // the last one started
    }

    @Test
    public void kidModeShowsOnlyKidsContentAndLeavesOnlyWithThePin() throws Exception {
        MainActivity main = AppDriver.logInToMain("anna", "anna123");
        main.continueStartup(); // kid mode as MainActivity enters it: the age groups are chosen first
        KidContentActivity choose = startedForResult(main, KidContentActivity.class);
        ((ViewGroup) choose.findViewById(R.id.kid_content_container)).getChildAt(0).findViewById(R.id.checkbox_component_text).performClick();
        AppDriver.waitFor(() -> true);
        // The enter button finishes the chooser with its selection.
        choose.findViewById(R.id.kid_content_enter).performClick();
        returnResult(main, choose);
        // Once it has the chooser's result, MainActivity starts kid mode itself.
        KidModeActivity kid = started(main, KidModeActivity.class);
        assertTrue("kids' content shown", AppDriver.waitFor(() -> texts(kid.getWindow().getDecorView()).contains("Paper Planes")));
        // Each of these titles must be missing from the window while the kids' title is present.
        for (String other : new String[] {"City of Glass", "Midnight Signal", "The Quiet Harbour", "Laugh Lines", "Ocean Frontiers"}) {
            assertFalse(other, texts(kid.getWindow().getDecorView()).contains(other));
        }
        assertTrue(AppDriver.prefs().getBoolean("kid_mode_enabled", false));

        // Leaving kid mode needs the PIN.
        kid.findViewById(R.id.activity_kidmode_top_bar_disable_kidmode_button).performClick();
        PinValidationActivity pin = startedForResult(kid, PinValidationActivity.class);
        typePin(pin, "0000");
        assertTrue("a wrong PIN does not leave", AppDriver.waitFor(() ->
                pin.getString(R.string.pin_error_wrong).equals(shownText(pin.getWindow().getDecorView(), R.id.pin_change_error))));
        typePin(pin, "1234");
        assertTrue(AppDriver.waitFor(pin::isFinishing));
        returnResult(kid, pin);
        assertTrue("kid mode left", kid.isFinishing());
        assertFalse(AppDriver.prefs().getBoolean("kid_mode_enabled", true));
        // After the right PIN, kid mode finishes and starts MainActivity again; started fails if
        // that intent is absent.
        started(kid, MainActivity.class);
    }

    private static SettingsFragment openSettings(MainActivity main) throws Exception {
        // The tests read the parental control tab's views right away, so its view is waited for,
        // not only the page.
        main.navigateTo(1);
        assertTrue("settings shown", AppDriver.waitFor(() -> settings(main) != null
                && tab(settings(main), ParentalControlFragment.class) != null
                && tab(settings(main), ParentalControlFragment.class).getView() != null));
        return settings(main);
    }

    private static SettingsFragment settings(MainActivity main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            // Only an added SettingsFragment counts. instanceof also skips null entries in the
            // list.
            if (f instanceof SettingsFragment && f.isAdded()) {
                return (SettingsFragment) f;
            }
        }
        return null;
    }

    private static <T extends Fragment> T tab(SettingsFragment settings, Class<T> type) {
        // Returns the first child fragment of the given type, or null if the pager has not created
        // one yet.
        for (Fragment f : settings.getChildFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        return null;
    }

    /** The activity the screen started for a result, built from its intent. */
    private static <T extends Activity> T startedForResult(Activity from, Class<T> type) throws Exception {
        // Peeking leaves the request in the queue for returnResult. The match is on the intent's
        // component class name.
        assertTrue(type.getSimpleName() + " started", AppDriver.waitFor(() -> {
            Intent next = shadowOf(from).peekNextStartedActivityForResult() == null ? null
                    : shadowOf(from).peekNextStartedActivityForResult().intent;
            return next != null && type.getName().equals(next.getComponent().getClassName());
        }));
        Intent intent = shadowOf(from).peekNextStartedActivityForResult().intent;
        // The activity is built from the recorded intent, so its extras reach the new activity.
        T started = Robolectric.buildActivity(type, intent).setup().get();
        AppDriver.waitFor(() -> true);
        return started;
    }

    /** The activity the screen started, built from its intent. */
    private static <T extends Activity> T started(Activity from, Class<T> type) throws Exception {
        // A one-element array lets the lambda store the match, since a lambda can only capture
        // effectively final locals.
        Intent[] found = new Intent[1];
        assertTrue(type.getSimpleName() + " started", AppDriver.waitFor(() -> {
            // getNextStartedActivity removes each intent it returns, so activities of other types
            // started earlier are dropped. The loop stops at the first match or when the queue is
            // empty, and later polls continue from there.
            for (Intent next = shadowOf(from).getNextStartedActivity(); next != null && found[0] == null; next = shadowOf(from).getNextStartedActivity()) {
                found[0] = type.getName().equals(next.getComponent().getClassName()) ? next : null;
            }
            return found[0] != null;
        }));
        T started = Robolectric.buildActivity(type, found[0]).setup().get();
        AppDriver.waitFor(() -> true);
        return started;
    }

    /** Hands the finished activity's result back to the screen that started it. */
    private static void returnResult(Activity to, Activity finished) throws Exception {
        // Takes and removes the starter's next pending request, then delivers the finished
        // activity's code and data under that request's intent.
        ShadowActivity.IntentForResult request = shadowOf(to).getNextStartedActivityForResult();
        shadowOf(to).receiveResult(request.intent, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        AppDriver.waitFor(() -> true);
    }

    private static void pick(ListSelectionActivity list, int row) throws Exception {
        ListView view = (ListView) list.findViewById(R.id.list_view);
        // The row view comes straight from the adapter, and the row index serves as both position
        // and id.
        view.performItemClick(view.getAdapter().getView(row, null, view), row, row);
        AppDriver.waitFor(() -> true);
    }

    /** Taps the digits on the PIN keypad of the activity's PIN screen. */
    private static void typePin(PinValidationActivity activity, String pin) throws Exception {
        // The PIN fragment is the one in the activity's fragment_container.
        Fragment screen = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        typePin(screen, "pinChangeController", pin);
    }

    private static void typePin(Object screen, String field, String pin) throws Exception {
        // The field must be declared in the fragment's own runtime class; fields of a superclass
        // are not found.
        Field keypad = screen.getClass().getDeclaredField(field);
        keypad.setAccessible(true);
        // Subtracting '0' turns a digit character into its value, for example '5' - '0' = 5.
        for (char digit : pin.toCharArray()) {
            ((PinChangeView) keypad.get(screen)).onKeyClicked(digit - '0');
        }
        AppDriver.waitFor(() -> true);
    }
}
