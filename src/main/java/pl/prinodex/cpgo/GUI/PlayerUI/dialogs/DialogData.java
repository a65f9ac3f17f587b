/*
 * Mutable holder for everything needed to show a dialog or toast. It holds the texts, the button
 * listeners, a cancel listener, the cancelable flag, a duration, a fragment tag and a button mode.
 * AlertDialogFragment reads it to build the dialog, and PlayerDialogs reads the message and
 * duration for toasts and the tag for the dialog fragment.
 */
package pl.prinodex.cpgo.GUI.PlayerUI.dialogs;

public class DialogData {

    public enum ButtonMode {
        DEFAULT,
        NO_BUTTONS,
        ONE_BUTTON,
        TWO_BUTTONS,
    }

    /**
     * A null title, message or button text means that part is left out of the built dialog.
     */
    protected String title;
    protected String message;
    protected String positiveText;
    protected String negativeText;
    /**
     * These fields are typed Object, so the type is checked only when the dialog is built.
     * Positive and negative listeners must be DialogInterface.OnClickListener to be attached, and
     * the cancel listener must be a DialogInterface.OnCancelListener, since it is cast directly.
     */
    protected Object positiveListener;
    protected Object negativeListener;
    protected Object cancelListener;
    protected boolean cancelable;
    /**
     * Passed unchanged to Toast.setDuration, so the default of 0 matches Toast.LENGTH_SHORT.
     */
    protected int duration;
    /**
     * Used as the fragment tag when PlayerDialogs shows the dialog.
     */
    protected String tag;
    protected ButtonMode buttonMode;

    /**
     * Starts with ButtonMode.DEFAULT and cancelable set to true. Every text and listener stays
     * null, and the duration stays 0.
     */
    public DialogData(String tag) {
        this.buttonMode = ButtonMode.DEFAULT;
        this.cancelable = true;
        this.tag = tag;
    }

    public ButtonMode getButtonMode() {
        return buttonMode;
    }

    public void setButtonMode(ButtonMode buttonMode) {
        this.buttonMode = buttonMode;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getPositiveText() {
        return positiveText;
    }

    public void setPositiveText(String positiveText) {
        this.positiveText = positiveText;
    }

    public String getNegativeText() {
        return negativeText;
    }

    public void setNegativeText(String negativeText) {
        this.negativeText = negativeText;
    }

    public Object getPositiveListener() {
        return positiveListener;
    }

    public void setPositiveListener(Object positiveListener) {
        this.positiveListener = positiveListener;
    }

    public Object getNegativeListener() {
        return negativeListener;
    }

    public void setNegativeListener(Object negativeListener) {
        this.negativeListener = negativeListener;
    }

    public boolean isCancelable() {
        return cancelable;
    }

    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public Object getCancelListener() {
        return cancelListener;
    }

    public void setCancelListener(Object cancelListener) {
        this.cancelListener = cancelListener;
    }
}
