/*
 * Empty base type shared by row models in dialog item lists and listener callbacks.
 */
package pl.prinodex.cpgogui.dialogs;

public class DialogItem {
}
