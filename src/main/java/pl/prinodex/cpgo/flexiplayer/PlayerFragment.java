/*
 * Declares a fragment that holds a presenter, a visibility flag and fields for a player container,
 * three lists, three panels, an action button and a scroll view, and builds its view through the
 * base class's onCreateView.
 */
package pl.prinodex.cpgo.flexiplayer;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import pl.prinodex.cpgo.flexiplayer.presenter.PlayerPresenter;

public class PlayerFragment extends Fragment {

    PlayerPresenter presenter;

    boolean visible;

    FrameLayout playerContainer;
    RecyclerView channelList;
    RecyclerView secondaryList;
    RecyclerView tertiaryList;
    LinearLayout topPanel, middlePanel, bottomPanel;
    Button actionButton;
    NestedScrollView scrollView;

    @Override
    public @Nullable
    View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Returns whatever the base Fragment builds; no layout is inflated here.
        return super.onCreateView(inflater, container, savedInstanceState);
    }
}
