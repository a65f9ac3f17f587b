/*
 * Shows a fixed loading layout and answers every back press with true, with no state of its own.
 */
package pl.prinodex.cpgo.GUI.Fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import pl.prinodex.cpgo.GUI.Contracts.BackHandler;
import pl.prinodex.cpgo.R;

public class LoadingFragment extends Fragment implements BackHandler {
    public LoadingFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View loadigView = inflater.inflate(R.layout.fragment_loading, container, false);


        return loadigView;
    }

    /**
     * Returns true unconditionally, so every back press gets the same answer while this fragment
     * is shown.
     */
    @Override
    public boolean handleBackPress () {
        return true;
    }
}
