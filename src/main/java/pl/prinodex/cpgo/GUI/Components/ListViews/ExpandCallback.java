/*
 * Callback contract reporting when a list item expands or collapses, plus a reset.
 */
package pl.prinodex.cpgo.GUI.Components.ListViews;

import android.view.View;

public interface ExpandCallback {

    enum ExpandState{
        EXPANDED,
        COLLAPSED
    }

    void onStateChanged(View item, ExpandState state);
    void onReset();
}
