/*
 * Shows the fixed no-packets layout and always reports back presses as handled, which is all it
 * does.
 */
package pl.prinodex.cpgo.GUI.Fragments.Sections;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import pl.prinodex.cpgo.R;

public class NoPacketsFragment extends Fragment implements pl.prinodex.cpgo.GUI.Contracts.BackHandler {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_no_packets, container, false);

		return v;
	}

	@Override
	public boolean handleBackPress() {
		return true;
	}

}
