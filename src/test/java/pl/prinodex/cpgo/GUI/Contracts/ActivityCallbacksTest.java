package pl.prinodex.cpgo.GUI.Contracts;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** A child reaches its host under the callback name it uses, whatever name the host handles. */
public class ActivityCallbacksTest {

    @Test
    public void childEventsReachTheHostsOwnHandler() {
        final List<String> received = new ArrayList<>();
        // As PaymentActivity, which handles the events as onFlowEvent.
        ActivityCallbacks.ControllerCallbacks host = new ActivityCallbacks.ControllerCallbacks() {
            @Override
            public void onFlowEvent(int source, int code, Object data) {
                received.add(source + "/" + code + "/" + data);
            }
        };

        // The host overrides only onFlowEvent; onFragmentResult and onDialogClosed must reach it
        // with the same arguments, including a null data.
        host.onFragmentResult(20, 1, null);   // as PinValidationFragment reports
        host.onDialogClosed(30, 7, "query"); // as the search pages report

        assertEquals(List.of("20/1/null", "30/7/query"), received);
    }
}
