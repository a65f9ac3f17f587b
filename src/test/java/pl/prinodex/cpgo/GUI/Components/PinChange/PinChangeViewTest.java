/*
 * Tests the new-PIN entry of PinChangeView. setUp builds an activity with an empty container,
 * creates the view in new-PIN mode and adds and shows it, then installs a listener that records
 * each outcome as a string. type feeds key codes to onKeyClicked one by one, and label reads the
 * prompt, so each test drives the keypad and checks the prompt and the recorded events.
 */
package pl.prinodex.cpgo.GUI.Components.PinChange;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import pl.prinodex.cpgo.R;

/** A new PIN is four digits typed twice; two different typings are refused and the entry starts over. */
@RunWith(RobolectricTestRunner.class)
public class PinChangeViewTest {

    /**
     * Events in arrival order, "set <pin>" or "error <message> <code>", so one assertEquals checks
     * both kind and order.
     */
    private final List<String> events = new ArrayList<>();
    private PinChangeView pinView;
    private View view;

    @Before
    public void setUp() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FrameLayout container = new FrameLayout(activity);
        activity.setContentView(container);
        // As NewPinFragment: a view for a new PIN, reset, added, shown.
        pinView = PinChangeView.create(activity, PinChangeView.MODE_NEW);
        pinView.reset();
        view = pinView.getView();
        container.addView(view);
        pinView.show();
        pinView.setListener(new PinChangeView.PinChangeListener() {
            @Override
            public void onPinSet(String message, Object pin) {
                events.add("set " + pin);
            }

            @Override
            public void onPinError(String message, Object code) {
                events.add("error " + message + " " + code);
            }
        });
    }

    @Test
    public void theSamePinTypedTwiceIsSet() {
        type(1, 2, 3, 4);
        // After four digits the prompt must switch to the repeat step.
        assertEquals("Repeat the new PIN", label());
        type(1, 2, 3, 4);

        // The second identical typing must give exactly one set event and no error.
        assertEquals(List.of("set 1234"), events);
    }

    @Test
    public void twoDifferentTypingsAreRefusedAndTheEntryStartsOver() {
        type(1, 2, 3, 4);
        type(4, 3, 2, 1);

        // A mismatch reports its message with a null code, and the prompt returns to the first
        // step.
        assertEquals(List.of("error The PINs do not match null"), events);
        assertEquals("New PIN", label());

        type(5, 5, 5, 5);
        type(5, 5, 5, 5);
        // Index 1, because the error from the first attempt sits at index 0.
        assertEquals("set 5555", events.get(1));
    }

    @Test
    public void anErasedDigitIsNotPartOfThePin() {
        // The 9 is erased, so the first typing is 1234 and matches the second.
        type(1, 2, 9, CustomPinKeypad.KEY_ERASE, 3, 4);
        type(1, 2, 3, 4);

        assertEquals(List.of("set 1234"), events);
    }

    private void type(int... keys) {
        for (int key : keys) {
            pinView.onKeyClicked(key);
        }
    }

    private String label() {
        return ((TextView) view.findViewById(R.id.pin_change_label)).getText().toString();
    }
}
