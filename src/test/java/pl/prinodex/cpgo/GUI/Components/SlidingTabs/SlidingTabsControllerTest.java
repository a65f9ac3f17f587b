/*
 * Tests SlidingTabsController with two plain fragments and a starting tab of 1. The listener
 * records each position the pager reports as selected. The test checks the selected fragment and
 * its title, a null title past the last tab, and that a tab change made after setActive(false) is
 * not reported. It also checks that both fragments end up attached to the activity.
 */
package pl.prinodex.cpgo.GUI.Components.SlidingTabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewPager;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Tabs show their fragments; page changes are reported only while the tabs are active. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SlidingTabsControllerTest {

    @Test
    public void pagesAreShownAndTheirChangesReportedWhileActive() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FrameLayout container = new FrameLayout(activity);
        activity.setContentView(container);
        Fragment movies = new Fragment();
        Fragment series = new Fragment();
        List<Pair<String, Fragment>> tabs = new ArrayList<>();
        tabs.add(new Pair<>("Movies", movies));
        tabs.add(new Pair<>("Series", series));
        final List<Integer> selected = new ArrayList<>();

        // The third argument is the starting tab; the assertions below expect Series, the tab at
        // index 1.
        SlidingTabsController controller = new SlidingTabsController(container, tabs, 1, activity);
        controller.setFragmentManager(activity.getSupportFragmentManager());
        controller.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selected.add(position);
            }
        });
        // Idling the looper lets the pager add its fragments before anything is read.
        shadowOf(Looper.getMainLooper()).idle();

        assertSame(series, controller.getSelectedTab());
        assertEquals("Series", SlidingTabsController.getTabTitle(controller, controller.getCurrentTab()));
        // Index 2 is past the two tabs and must give null.
        assertNull(SlidingTabsController.getTabTitle(controller, 2));

        // This change happens while the tabs are active and is reported as 0.
        controller.getViewPager().setCurrentItem(0);
        controller.setActive(false);
        // After setActive(false) the change to tab 1 still takes effect but must not be reported,
        // so selected holds only the earlier 0.
        controller.setCurrentTab(1);

        assertEquals(List.of(0), selected);
        assertEquals(1, controller.getCurrentTab());
        // Both fragments must be attached, since the pager also keeps the neighbour of the shown
        // page.
        assertSame(activity, movies.getActivity());
        assertSame(activity, series.getActivity());
    }
}
