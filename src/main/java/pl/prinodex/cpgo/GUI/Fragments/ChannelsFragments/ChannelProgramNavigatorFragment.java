/*
 * Builds one tab per date in a channel's cached schedule, each showing a
 * ChannelProgramListFragment, and hosts them through SlidingTabsController with the child fragment
 * manager. onCreateView reads prismCatPath and the channel id from its arguments, builds the tabs,
 * then adds the page listener; that order is needed because the listener is attached to the
 * controller that setupTabs creates. The selected tab index is static, so it outlives this
 * fragment and is shared by all its instances. Each page change updates that index and sends a
 * tracking event built from prismCatPath and the day title.
 */
package pl.prinodex.cpgo.GUI.Fragments.ChannelsFragments;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import pl.prinodex.cpgo.Common.AppContext;
import pl.prinodex.cpgo.General.CpGoProcess;
import pl.prinodex.cpgo.GUI.Components.SlidingTabs.SlidingTabsController;
import pl.prinodex.cpgo.R;

public class ChannelProgramNavigatorFragment extends Fragment {

    private final String logTag = getClass().getSimpleName();

    /**
     * Static, so a recreated navigator reopens the tab the user last chose; changeMedia and
     * resetSelectedPage set it back to 0.
     */
    private static int selectedPage = 0;

    private SlidingTabsController tabs;
    private Fragment currentFragment;
    private List<Pair<String, Fragment>> tabFragments;
    private String mediaId;
    private String prismCatPath;

    /**
     * Builds tabs only once per view: it skips if a controller exists or the container already has
     * a child. onDestroyView clears tabs so a new view builds them again.
     */
    public void setupTabs(View view) {
        final FrameLayout container = (FrameLayout) view.findViewById(R.id.channel_program_navigator_container);
        if (tabs == null && container.getChildAt(0) == null) {
            //set fragments
            List<String> dayList = AppContext.getInstance().getChannelCache().sortedDatesFiltered(AppContext.getInstance().getChannelCache().getCachedChannels(mediaId), false);

            tabFragments = new ArrayList<>();
            for (String day: dayList) {
                Bundle arguments = new Bundle();
                arguments.putString("keyProgramDay", day);
                arguments.putString("keyMediaId", mediaId);

                ChannelProgramListFragment fragment = new ChannelProgramListFragment();
                fragment.setArguments(arguments);
                tabFragments.add(new Pair<String, Fragment>(day, fragment));
            }

            // Clamps the stored page to the last tab; for example, page 5 with 3 days becomes 2.
            // With no days it becomes -1, and get(-1) below throws, which the empty catch
            // swallows, leaving currentFragment unset.
            selectedPage = Math.min(tabFragments.size() - 1, selectedPage);
            tabs = new SlidingTabsController(container, tabFragments, selectedPage, getActivity());
            tabs.attach(getChildFragmentManager());

            //set last opened fragment
            try {
                if (tabFragments.size() > selectedPage)
                    currentFragment = tabFragments.get(selectedPage).second;
            } catch (Exception e) { }
        }
    }

    /**
     * Needs tabs to be non-null, so it is only valid after setupTabs has created the controller.
     */
    public void addPageListener() {
        tabs.addPageChangeListener(pageChangeListener);
    }

    private ViewPager.SimpleOnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            // Writes the static index, so the choice carries over to the next navigator instance.
            selectedPage = position;
            currentFragment = tabFragments.get(position).second;

            // Example: prismCatPath "guide/News" and day title "Mon" send "guide/News/Mon"; a null
            // title sends only "guide/News".
            String dayTitle = SlidingTabsController.getPageTitle(tabs, position);
            if (dayTitle == null) {
                CpGoProcess.getInstance().trackEvent("Interfejs/Przegl\u0105danie", prismCatPath);
            }
            else {
                CpGoProcess.getInstance().trackEvent("Interfejs/Przegl\u0105danie", prismCatPath + "/" + dayTitle);
            }
            CpGoProcess.getInstance().sendPageView();
        }
    };

    /**
     * Needs the tabs from setupTabs, since it walks tabFragments without a null check. It passes
     * the new media id to each existing tab's onDaySelected and does not rebuild the tabs.
     */
    public void changeMedia(String mediaId) {
        this.mediaId = mediaId;
        resetSelectedPage();
        for (Pair<String, Fragment> fragment : tabFragments) {
            ((ChannelProgramListFragment)fragment.second).onDaySelected(this.mediaId);
        }
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // ChannelProgramFragment puts this value in the arguments; it stays null when there are no
        // arguments, and then the tracking paths begin with "null".
        if (getArguments() != null) {
            prismCatPath = getArguments().getString("prismCatPath");
        }

        View rootView = inflater.inflate(R.layout.fragment_channel_program_navigator, container, false);

        loadMediaId();

        setupTabs(rootView);
        addPageListener();

        return rootView;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Lets the existing controller adapt to the new configuration without building the tabs
        // again.
        if (tabs != null) {
            tabs.refresh();
        }
    }

    /**
     * Clearing the controller lets setupTabs rebuild the tabs for the next view this fragment
     * creates.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        tabs = null;
    }

    public void loadMediaId() {
        if (getArguments() != null) {
            mediaId = getArguments().getString("keyMediaId");
        }
    }

    public static void resetSelectedPage() {
        selectedPage = 0;
    }
}
