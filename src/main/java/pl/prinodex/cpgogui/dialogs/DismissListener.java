/*
 * Callback that the dialogs here invoke from their dialog's onStop.
 */
package pl.prinodex.cpgogui.dialogs;

public interface DismissListener {
    void onDismiss();
}
