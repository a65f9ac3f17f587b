/*
 * Inflates one fixed item layout into the given parent without attaching it, and has no other
 * behavior, state or lifecycle handling.
 */
package pl.prinodex.cpgo.GUI.Fragments.Sections;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import pl.prinodex.cpgo.R;

public class TestItemFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.test_delete_me_item, parent, false);
    }
}
