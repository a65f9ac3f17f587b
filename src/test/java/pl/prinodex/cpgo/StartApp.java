/*
 * Drives the login flow in a loop. Each pass prints the page in the login container, calls
 * waitFor, reads the page again and answers it once by filling its fields and pressing its button.
 * The loop ends when the activity starts another one: that activity is built, given about three
 * seconds to load and printed. If no activity starts within 60 s, the run says so. The field last
 * is shared by every print call and stops an unchanged screen from printing twice, and the backend
 * is stopped whatever the outcome.
 */
package pl.prinodex.cpgo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

import backend.BackendServer;
import pl.prinodex.cpgo.GUI.Components.PinChange.PinChangeView;
import pl.prinodex.cpgo.GUI.Fragments.LoginActivityFragments.AddNewDeviceFragment;
import pl.prinodex.cpgo.GUI.Fragments.LoginActivityFragments.LoginFragment;
import pl.prinodex.cpgo.GUI.Fragments.LoginActivityFragments.NewPinFragment;
import pl.prinodex.cpgo.GUI.Fragments.LoginActivityFragments.RulesAcceptanceFragment;
import pl.prinodex.cpgo.General.AppDriver;
import pl.prinodex.cpgo.General.TestCpGoProcess;

/**
 * Runs the app as a user would (README "Start"), not a test: starts the replacement backend, opens
 * the launcher activity, logs in as -Dcpgo.login / -Dcpgo.password (default anna / anna123; accepts
 * the rules, names the device and sets the PIN -Dcpgo.pin, default 1234, when the app asks) and
 * prints each screen it reaches: the activity, the page and the texts shown. Its name is outside
 * surefire's test patterns, so only {@code -Dtest=StartApp} runs it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestCpGoProcess.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class StartApp {

    /**
     * The last block printed; it is null before the first print, so the first screen always
     * prints.
     */
    private String last;

    @Test
    public void run() throws Exception {
        String login = System.getProperty("cpgo.login", "anna");
        String password = System.getProperty("cpgo.password", "anna123");
        String pin = System.getProperty("cpgo.pin", "1234");
        // Stopped in the finally block, so it ends even when a step throws.
        BackendServer server = AppDriver.startBackend();
        try {
            Context app = RuntimeEnvironment.getApplication();
            // The class comes from the launcher intent, so the run starts wherever the manifest
            // points; setup() takes the activity through create, start and resume.
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            FragmentActivity activity = (FragmentActivity) Robolectric.buildActivity(
                    Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
            // Matched by identity, not equals: a page instance that is recreated counts as new and
            // is answered again.
            Set<Fragment> done = Collections.newSetFromMap(new IdentityHashMap<>()); // each page is answered once
            // A wall-clock deadline, 60 000 ms from here, however many passes fit in it.
            long end = System.currentTimeMillis() + 60000;
            while (System.currentTimeMillis() < end) {
                // Printed both before and after waitFor, so a page shown only until pending work
                // runs still appears.
                print(activity, activity.getSupportFragmentManager().findFragmentById(R.id.activity_login_container));
                // The condition is true from the start, so the call is made for what waitFor does
                // on the way, not to wait for any state.
                AppDriver.waitFor(() -> true);
                Fragment page = activity.getSupportFragmentManager().findFragmentById(R.id.activity_login_container);
                print(activity, page);
                // getNextStartedActivity removes the intent it returns, so each started activity
                // is seen on one pass only.
                Intent next = shadowOf(activity).getNextStartedActivity();
                if (next != null) {
                    Activity main = Robolectric.buildActivity(
                            Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
                    // 30 rounds of 100 ms plus a waitFor each: roughly three seconds.
                    for (int i = 0; i < 30; i++) { // let the first page load its content
                        AppDriver.waitFor(() -> true);
                        Thread.sleep(100);
                    }
                    // The page is null here, so only the activity's name and its texts are
                    // printed.
                    print(main, null);
                    return;
                }
                // A missing page, or one already in done (add returns false), gets no answer, so a
                // page still shown after its button was pressed is not filled in again.
                if (page == null || !done.add(page)) {
                    // nothing new to answer
                } else if (page instanceof LoginFragment) {
                    ((EditText) activity.findViewById(R.id.login_email_edittext)).setText(login);
                    ((EditText) activity.findViewById(R.id.login_password_edittext)).setText(password);
                    activity.findViewById(R.id.login_button).performClick();
                } else if (page instanceof RulesAcceptanceFragment) {
                    ((CheckBox) activity.findViewById(R.id.login_rules_acceptance_checkbox)).setChecked(true);
                    activity.findViewById(R.id.login_rules_acceptance_ok_button).performClick();
                } else if (page instanceof AddNewDeviceFragment) {
                    ((EditText) activity.findViewById(R.id.login_new_device_name_textedit)).setText("Robolectric phone");
                    activity.findViewById(R.id.login_new_device_ok_button).performClick();
                } else if (page instanceof NewPinFragment) {
                    // pinChangeView is private, so it is read by reflection; getDeclaredField
                    // looks only at NewPinFragment itself, not at its superclasses.
                    Field field = NewPinFragment.class.getDeclaredField("pinChangeView");
                    field.setAccessible(true);
                    // The pin is keyed twice over, so 1234 becomes eight presses 1,2,3,4,1,2,3,4;
                    // digit - '0' maps '0'..'9' to 0..9.
                    for (char digit : (pin + pin).toCharArray()) {
                        ((PinChangeView) field.get(page)).onKeyClicked(digit - '0');
                    }
                }
                // Each pass takes at least 500 ms, so a 60 s run makes at most about 120 passes.
                Thread.sleep(500);
            }
            // Reached only when the deadline passes before any activity is started.
            System.out.println("== stopped: no further screen within 60 s");
        } finally {
            server.stop();
        }
    }

    /** Prints the screen when it changed: activity, page and the texts shown, dialogs included. */
    private void print(Activity activity, Fragment page) {
        List<String> texts = new ArrayList<>();
        // The decor view is the window's root, so texts outside the content view are collected
        // too.
        collect(activity.getWindow().getDecorView(), texts);
        if (activity instanceof FragmentActivity) {
            for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
                // Only a DialogFragment has a dialog, and getDialog may still be null, so both
                // checks are needed before isShowing.
                Dialog dialog = f instanceof DialogFragment ? ((DialogFragment) f).getDialog() : null;
                if (dialog != null && dialog.isShowing()) {
                    texts.add("[dialog]");
                    // A dialog has its own window, outside the activity's decor view, so its texts
                    // are collected separately after a marker.
                    collect(dialog.getWindow().getDecorView(), texts);
                }
            }
        }
        // For example "== <activity> / LoginFragment", or just the activity's name when page is
        // null.
        String screen = "== " + activity.getClass().getSimpleName() + (page == null ? "" : " / " + page.getClass().getSimpleName());
        String shown = screen + "\n" + (texts.isEmpty() ? "(no texts)" : String.join("\n", texts));
        // The whole block is compared, so a change in any single text reprints the screen, while
        // the same screen on the next pass prints nothing.
        if (!shown.equals(last)) {
            // Indents every line after the header by three spaces.
            System.out.println(shown.replace("\n", "\n   "));
            last = shown;
        }
    }

    /**
     * Walks the tree depth first in child order, so texts come out in the layout's order.
     */
    private static void collect(View view, List<String> texts) {
        // isShown is false when this view or any ancestor is not visible, so a hidden subtree is
        // skipped as a whole.
        if (!view.isShown()) {
            return;
        }
        // Empty texts and password fields are left out, so the typed password never appears in the
        // output; a text with line breaks prints as one line joined by " / ".
        if (view instanceof TextView && ((TextView) view).getText().length() > 0
                && !(((TextView) view).getTransformationMethod() instanceof PasswordTransformationMethod)) {
            texts.add(((TextView) view).getText().toString().replace("\n", " / "));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
