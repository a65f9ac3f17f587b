/*
 * Callback that receives a tapped row's item model and its position.
 */
package pl.prinodex.cpgogui.dialogs;

public interface ItemSelectionListener {
    void onItemSelected(DialogItem item, int position);
}
