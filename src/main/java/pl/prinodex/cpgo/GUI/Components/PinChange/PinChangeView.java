package pl.prinodex.cpgo.GUI.Components.PinChange;

import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import pl.prinodex.cpgo.R;
import pl.prinodex.cpgo.Session.Management.AuthClient;
import pl.prinodex.cpgo.Session.Management.AuthManager;

/**
 * PIN entry on the app's own keypad, in one of three modes:
 * <ul>
 * <li>{@link #MODE_NEW}: a new PIN, typed twice;</li>
 * <li>{@link #MODE_CHANGE}: the current PIN (checked with the backend), then the new one twice;</li>
 * <li>{@link #MODE_CHECK} ({@link PinCheckView}): the PIN, checked with the backend.</li>
 * </ul>
 * A PIN is {@link #PIN_LENGTH} digits; each step ends by itself with the last digit. Two typings of
 * a new PIN that differ are refused and the entry starts over. A PIN the backend refuses is
 * reported with the code the backend check gave ({@link AuthClient#CODE_UNKNOWN_ERROR} wrong PIN,
 * {@link AuthClient#CODE_JSONRPC2_ERROR} no PIN set); a lock-out after too many wrong PINs, and
 * errors of the entry itself, come with a message and no code.
 * <p>
 * The screens build it with {@link #create}, add {@link #getView()} to their layout and start the
 * entry; the several names of these steps are kept as the screens use them.
 */
public class PinChangeView implements CustomPinKeypad.OnKeyClickListener {

    public static final int MODE_NEW = 0;
    public static final int MODE_CHANGE = 1;
    public static final int MODE_CHECK = 2;

    /**
     * The entry submits itself on the fourth digit; there is no confirm key.
     */
    public static final int PIN_LENGTH = 4;

    /**
     * The outcome of the entry. Each outcome is one callback under the names the screens gave it:
     * success (message, PIN) onPinEntered / onPinSet / onPinConfirmed / onPinCorrect /
     * onPinAccepted; refusal (message, code or null) onPinError / onPinRejected; giving up ("forgot
     * PIN") onCancel / onCancelled / onForgotPin / onPinForgotten. Each name forwards to the next
     * one of its group, so the one a screen overrides is reached.
     */
    public interface PinChangeListener {
        /**
         * Only onPinAccepted, onPinRejected and onPinForgotten end their chains. Overriding two
         * names of one group stops forwarding at the earlier one.
         */
        default void onPinEntered(String message, Object pin) {
            onPinSet(message, pin);
        }

        default void onPinSet(String message, Object pin) {
            onPinConfirmed(message, pin);
        }

        default void onPinConfirmed(String message, Object pin) {
            onPinCorrect(message, pin);
        }

        default void onPinCorrect(String message, Object pin) {
            onPinAccepted(message, pin);
        }

        default void onPinAccepted(String message, Object pin) {
        }

        default void onPinError(String message, Object code) {
            onPinRejected(message, code);
        }

        default void onPinRejected(String message, Object code) {
        }

        default void onCancel() {
            onCancelled();
        }

        default void onCancelled() {
            onForgotPin();
        }

        default void onForgotPin() {
            onPinForgotten();
        }

        default void onPinForgotten() {
        }
    }

    protected FragmentActivity activity;
    protected final int mode;
    protected PinChangeListener listener;

    private View view;
    protected TextView titleView;
    protected TextView infoView;
    private TextView labelView;
    private TextView digitsView;
    private TextView errorView;
    private CustomPinKeypad keypad;

    /**
     * Entry step: 0 the first PIN of the mode, then the following ones.
     */
    private int step = 0;
    private final StringBuilder entered = new StringBuilder();
    private String newPin;
    /**
     * True while the backend checks a PIN. Keys are ignored then, so a second check cannot start.
     */
    private boolean checking = false;

    protected PinChangeView(FragmentActivity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    public static PinChangeView create(FragmentActivity activity, int mode) {
        if (mode == MODE_CHECK) {
            // Check mode needs the subclass, so screens must use create rather than the
            // constructor.
            return new PinCheckView(activity);
        }
        return new PinChangeView(activity, mode);
    }

    public static PinChangeView newInstance(FragmentActivity activity, int mode) {
        return create(activity, mode);
    }

    //region [Activity]
    public void setActivity(FragmentActivity activity) {
        if (this.activity != activity) {
            this.activity = activity;
            // A view inflated for the old activity is dropped and rebuilt on the next getView or
            // show. The typed state is kept.
            view = null;
        }
    }

    public void attach(FragmentActivity activity) {
        setActivity(activity);
    }
    //endregion

    //region [View]
    /**
     * Builds the view anew (e.g. after a configuration change); the entry state is kept.
     */
    public void initialize() {
        // Inflated without a parent; getView hands it out free to be added.
        view = LayoutInflater.from(activity).inflate(R.layout.component_pin_change, null, false);
        titleView = (TextView) view.findViewById(R.id.pin_change_title);
        infoView = (TextView) view.findViewById(R.id.pin_change_info);
        labelView = (TextView) view.findViewById(R.id.pin_change_label);
        digitsView = (TextView) view.findViewById(R.id.pin_change_digits);
        errorView = (TextView) view.findViewById(R.id.pin_change_error);
        keypad = (CustomPinKeypad) view.findViewById(R.id.pin_change_keypad);
        keypad.setOnKeyClickedListener(this);
        keypad.setViewAbove(view.findViewById(R.id.pin_change_content));

        view.findViewById(R.id.pin_change_forgotten).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onCancel();
                }
            }
        });
        digitsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the digits brings back a hidden keypad.
                keypad.animateVisibility(true, CustomPinKeypad.ANIMATION_DURATION);
            }
        });

        // After a rebuild, updateStep restores the label and dots from the kept entry state.
        applyTexts();
        updateStep();
    }

    public void prepare() {
        initialize();
    }

    public void prepareLayout() {
        initialize();
    }

    public void buildView() {
        initialize();
    }

    /**
     * The view, out of any parent it was in, ready to be added to a layout.
     */
    public View getView() {
        if (view == null) {
            initialize();
        }
        // A view that still has a parent cannot be added to another layout, so it is detached
        // first.
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        return view;
    }

    public View getContentView() {
        return getView();
    }

    /**
     * Title and info of the mode; {@link PinCheckView} can set its own.
     */
    protected void applyTexts() {
        titleView.setText(mode == MODE_NEW ? R.string.pin_title_new
                : mode == MODE_CHANGE ? R.string.settings_pin_change : R.string.pin_title);
        // Modes other than check clear the info text.
        infoView.setText(mode == MODE_CHECK ? activity.getString(R.string.parental_control_message_3) : "");
    }
    //endregion

    //region [Entry]
    public void setListener(PinChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Clears what was typed and starts the entry over from its first step.
     */
    public void reset() {
        // newPin is cleared as well, so a new PIN must be typed twice again.
        step = 0;
        newPin = null;
        checking = false;
        entered.setLength(0);
        if (errorView != null) {
            errorView.setVisibility(View.GONE);
        }
        updateStep();
    }

    /**
     * Shows the keypad for typing; called once the view is in the screen's layout.
     */
    public void show() {
        if (view == null) {
            initialize();
        }
        // Initialised on demand, so the keypad exists before it is shown.
        keypad.setKeypadVisible(true);
        updateStep();
    }

    public void activate() {
        show();
    }

    public void onAttached() {
        show();
    }

    public void onLayoutAttached() {
        show();
    }

    /**
     * Back hides the keypad when it is shown, else goes back one step of a new PIN.
     *
     * @param animate whether the keypad slides away or disappears at once
     * @return true when the back press was used here
     */
    public boolean handleBack(boolean animate) {
        // HIDING counts as hidden, so back pressed during the slide-away falls through to the step
        // logic.
        if (keypad != null && keypad.getVisibilityState() != CustomPinKeypad.STATE_HIDDEN
                && keypad.getVisibilityState() != CustomPinKeypad.STATE_HIDING) {
            if (animate) {
                keypad.animateVisibility(false, CustomPinKeypad.ANIMATION_DURATION);
            } else {
                keypad.setKeypadVisible(false);
            }
            return true;
        }
        // Steps back only from the repeat to the new PIN. Change mode never returns to the
        // current-PIN step, and check mode never steps back.
        if (step > firstNewPinStep()) {
            step--;
            // Digits typed in the left step are discarded.
            entered.setLength(0);
            updateStep();
            return true;
        }
        return false;
    }

    public boolean onBackPressed(boolean animate) {
        return handleBack(animate);
    }

    public boolean handleBackPress(boolean animate) {
        return handleBack(animate);
    }

    @Override
    public void onKeyClicked(int key) {
        // While the backend is checking, erase is ignored too.
        if (checking) {
            return;
        }
        if (key == CustomPinKeypad.KEY_ERASE) {
            if (entered.length() > 0) {
                entered.setLength(entered.length() - 1);
            }
        } else if (key >= CustomPinKeypad.KEY_0 && key <= CustomPinKeypad.KEY_9 && entered.length() < PIN_LENGTH) {
            entered.append((char) ('0' + key));
            if (errorView != null) {
                errorView.setVisibility(View.GONE);
            }
        }
        updateDigits();
        if (entered.length() == PIN_LENGTH) {
            String pin = entered.toString();
            // Cleared before submitting, so the next step, or the retry after an error, starts
            // empty.
            entered.setLength(0);
            submit(pin);
        }
    }

    private void submit(String pin) {
        // Step 0 of change and check modes goes to the backend instead of being kept.
        if (mode != MODE_NEW && step == 0) {
            checkPin(pin);
            return;
        }
        // The first typing of the new PIN is kept and the next one is compared with it.
        if (step == firstNewPinStep()) {
            newPin = pin;
            step++;
            updateStep();
            return;
        }
        // The new PIN typed the second time.
        if (!pin.equals(newPin)) {
            String message = activity.getString(R.string.pin_error_mismatch);
            // A mismatch restarts at the new PIN; in change mode the current PIN is not asked for
            // again.
            step = firstNewPinStep();
            newPin = null;
            showError(message);
            updateStep();
            if (listener != null) {
                listener.onPinError(message, null);
            }
            return;
        }
        if (listener != null) {
            // Passes the new PIN. The message differs between setting and changing.
            listener.onPinEntered(activity.getString(mode == MODE_NEW ? R.string.pin_set : R.string.pin_changed), newPin);
        }
    }

    /**
     * Checks the PIN with the backend; in {@link #MODE_CHECK} that ends the entry, in
     * {@link #MODE_CHANGE} it leads on to the new PIN.
     */
    private void checkPin(final String pin) {
        // Cleared only in the callbacks, once they reach the UI thread.
        checking = true;
        AuthManager.getInstance().checkPin(pin, new AuthManager.AuthCallback() {
            @Override
            public void onSuccess() {
                // Callbacks are posted to the UI thread before state or views are touched.
                runOnUi(new Runnable() {
                    @Override
                    public void run() {
                        checking = false;
                        if (mode == MODE_CHECK) {
                            if (listener != null) {
                                listener.onPinEntered(activity.getString(R.string.pin_accepted), pin);
                            }
                        } else {
                            // Change mode moves from the current PIN to the new one.
                            step++;
                            updateStep();
                        }
                    }
                });
            }

            @Override
            public void onError(final int value, final Object code) {
                runOnUi(new Runnable() {
                    @Override
                    public void run() {
                        checking = false;
                        String message;
                        Object reported = code;
                        // No response means a lock-out. The value is formatted into the message
                        // and the code is withheld, as the class contract says.
                        if (code == AuthClient.CODE_NO_RESPONSE) {
                            message = activity.getString(R.string.pin_error_locked, value);
                            reported = null;
                        } else if (code == AuthClient.CODE_JSONRPC2_ERROR) {
                            message = activity.getString(R.string.pin_error_not_set);
                        } else {
                            message = activity.getString(R.string.pin_error_wrong);
                        }
                        // Any refusal returns to the first step; in change mode that means the
                        // current PIN again.
                        step = 0;
                        updateStep();
                        showError(message);
                        if (listener != null) {
                            listener.onPinError(message, reported);
                        }
                    }
                });
            }
        });
    }

    private void runOnUi(Runnable runnable) {
        // Without an activity the result is dropped.
        if (activity != null) {
            activity.runOnUiThread(runnable);
        }
    }

    private int firstNewPinStep() {
        // In change mode step 0 is the current PIN, so the new PIN starts at 1.
        return mode == MODE_NEW ? 0 : 1;
    }

    private void showError(String message) {
        if (errorView != null) {
            errorView.setText(message);
            errorView.setVisibility(View.VISIBLE);
        }
    }

    private void updateStep() {
        if (labelView == null) {
            return;
        }
        int label;
        if (mode == MODE_CHECK) {
            label = R.string.pin_label_enter;
        } else if (step < firstNewPinStep()) {
            label = R.string.pin_label_current;
        } else if (step == firstNewPinStep()) {
            label = R.string.pin_label_new;
        } else {
            label = R.string.pin_label_repeat;
        }
        labelView.setText(label);
        updateDigits();
    }

    private void updateDigits() {
        if (digitsView == null) {
            return;
        }
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < PIN_LENGTH; i++) {
            // Filled dots for typed digits, underscores for the rest: two typed shows two dots
            // then two underscores.
            shown.append(i < entered.length() ? '\u25CF' : '_');
        }
        digitsView.setText(shown.toString());
    }
    //endregion
}
