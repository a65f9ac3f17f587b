/*
 * Hosts the settings screen as four tabs (application, parental control, PIN change, help) driven
 * by a sliding-tabs controller over the child fragment manager. It tracks the visible tab fragment
 * so back presses can be delegated to it, logs an analytics page view on each tab change, and
 * forwards activity results to the child fragments. The root view and tabs are built once and
 * reused on later onCreateView calls.
 */
package pl.prinodex.cpgo.GUI.Fragments.Sections;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import pl.prinodex.cpgo.GUI.Activities.MainActivity;
import pl.prinodex.cpgo.GUI.Components.BaseFragment;
import pl.prinodex.cpgo.GUI.Components.SlidingTabs.SlidingTabsController;
import pl.prinodex.cpgo.GUI.Contracts.BackHandler;
import pl.prinodex.cpgo.GUI.Fragments.KidMode.ApplicationSettingsFragment;
import pl.prinodex.cpgo.GUI.Fragments.KidMode.ParentalControlFragment;
import pl.prinodex.cpgo.GUI.Fragments.KidMode.PinChangeFragment;
import pl.prinodex.cpgo.GUI.Fragments.KidMode.SettingsHelpFragment;
import pl.prinodex.cpgo.General.CpGoProcess;
import pl.prinodex.cpgo.R;

public class SettingsFragment extends BaseFragment {
    private SlidingTabsController slidingTabs;
    /**
     * Pairs each tab title with its fragment; list positions match pager page positions.
     */
    private List<Pair<String, android.support.v4.app.Fragment>> tabPages;
    private View rootView;

    /**
     * Starts as the first tab and is updated on page selection; onBackPressed delegates to it.
     */
    private android.support.v4.app.Fragment currentFragment;

    private ViewPager.SimpleOnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            // The category includes the current tab title, so each tab switch is logged as a
            // distinct page; nothing is sent when it is null.
            String pageCategory = getAnalyticsCategory();
            if (pageCategory != null) {
                MainActivity.logEvent("Interfejs/Przeglądanie", pageCategory);
                CpGoProcess.getInstance().sendPageView();
            }

            currentFragment = tabPages.get(position).second;
        }
    };

    @Override
    public int getPageType() {
        return 1;
    }

    @Override
    public String getTitle() {
        return CpGoProcess.getAppContext().getString(R.string.title_settings_screen);
    }

    @Override
    public String getAnalyticsCategory() {
        String category = CpGoProcess.getAppContext().getResources().getString(R.string.gemius_prism_cat_settings);
        // The tab title is only appended once the controller and its adapter exist; otherwise just
        // the base settings category is returned.
        if (slidingTabs != null && slidingTabs.getAdapter() != null) {
            category += "/" + SlidingTabsController.getPageTitle(slidingTabs, slidingTabs.getCurrentPosition());
        }
        return category;
    }

    @Override
    public void initViews(View rootView) {
        final FrameLayout settingsContainer = (FrameLayout) rootView.findViewById(R.id.settings_screen_container);

        tabPages = new ArrayList<Pair<String, Fragment>>();
        tabPages.add(new Pair<String, Fragment>(getResources().getString(R.string.settings_application), new ApplicationSettingsFragment()));
        tabPages.add(new Pair<String, Fragment>(getResources().getString(R.string.settings_parental_control), new ParentalControlFragment()));
        tabPages.add(new Pair<String, Fragment>(getResources().getString(R.string.settings_pin_change), new PinChangeFragment()));
        tabPages.add(new Pair<String, Fragment>(getResources().getString(R.string.settings_help), new SettingsHelpFragment()));
        slidingTabs = new SlidingTabsController(settingsContainer, tabPages, 0, MainActivity.getInstance());

        // Using the child fragment manager nests the tab fragments under this fragment, which is
        // where onActivityResult finds them.
        slidingTabs.setFragmentManager(getChildFragmentManager());
        currentFragment = tabPages.get(0).second;
    }

    @Override
    public void onShown() {
        // Needs slidingTabs, so it must run after initViews.
        slidingTabs.setOnPageChangeListener(pageChangeListener);
    }

    @Override
    public boolean onBackPressed() {
        // Tabs implementing BackHandler decide whether the press is consumed; any other tab leaves
        // it unconsumed.
        if (currentFragment instanceof BackHandler) {
            return ((BackHandler) currentFragment).handleBackPress();
        } else {
            return false;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reusing the cached view avoids rebuilding the tabs and controller when the view is
        // requested again.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_settings, container, false);
            initViews(rootView);
            onShown();
        }
        return rootView;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (slidingTabs != null) {
            // The controller adapts its existing views instead of the layout being reinflated.
            slidingTabs.reconfigure();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Each child fragment registered with the child manager gets the result, since a result
        // delivered to this fragment does not reach the tabs otherwise.
        List<android.support.v4.app.Fragment> lista = getChildFragmentManager().getFragments();
        for (android.support.v4.app.Fragment f : lista) {
            f.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean handleTouch(MotionEvent event) {
        return false;
    }
}
