/*
 * Shows the error screen for a failed packet load and turns a tap anywhere on its layout into a
 * reload of the packet list.
 */
package pl.prinodex.cpgo.GUI.Fragments.Sections;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import pl.prinodex.cpgo.GUI.Activities.MainActivity;
import pl.prinodex.cpgo.R;

public class ErrorPacketsFragment extends Fragment implements pl.prinodex.cpgo.GUI.Contracts.BackHandler {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.fragment_error_packets, container, false);

		LinearLayout layout = (LinearLayout) v.findViewById(R.id.packets_error_layout);
		layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Looks up the fragment tagged "6" and casts it to MyPacketsFragment; if no such
				// fragment exists or it has another type, the call throws, the exception is only
				// printed, and the tap does nothing.
				try {
					((MyPacketsFragment) MainActivity.getInstance().getSupportFragmentManager().findFragmentByTag(String.valueOf(6))).reloadPackets();
                } catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		return v;
	}

	@Override
	public boolean handleBackPress() {
		// Always answers true, so back presses are reported as handled here.
		return true;
	}


}
