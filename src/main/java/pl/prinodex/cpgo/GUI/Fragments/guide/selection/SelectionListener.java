/*
 * Callback that receives the new selection index whenever AuditionSelection changes it.
 */
package pl.prinodex.cpgo.GUI.Fragments.guide.selection;

public interface SelectionListener {
    void onChanged(int newSelection);
}
