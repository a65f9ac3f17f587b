/*
 * Builds a drawer host like the main screen, adds NavigationDrawerFragment to it, and checks
 * through its ExpandableListView which pages the fragment reports to its DrawerListener and which
 * rows it marks activated. Before each test, setUp commits the fragment, finds it by tag, hands it
 * the drawer id and layout, and takes its root view as the list. Clicks use flat list positions,
 * so an open group shifts the positions of the groups below it.
 */
package pl.prinodex.cpgo.GUI.NavigationDrawer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The drawer turns the section or entry the user picks into the page of the main screen. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class NavigationDrawerFragmentTest {

    /** Hosts the drawer the way MainActivity does and records the pages it is asked for. */
    public static class HostActivity extends FragmentActivity implements NavigationDrawerFragment.DrawerListener {
        final List<Integer> pages = new ArrayList<>();
        DrawerLayout drawerLayout;
        int drawerId;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            drawerLayout = new DrawerLayout(this);
            // The first child fills the layout (-1 is MATCH_PARENT) as content, and the second,
            // 300 px wide with START gravity, is the drawer the fragment goes into.
            drawerLayout.addView(new FrameLayout(this), new DrawerLayout.LayoutParams(-1, -1));
            FrameLayout drawer = new FrameLayout(this);
            drawerId = View.generateViewId();
            drawer.setId(drawerId);
            drawerLayout.addView(drawer, new DrawerLayout.LayoutParams(300, -1, Gravity.START));
            setContentView(drawerLayout);
            // commitNow adds the fragment before onCreate returns, so setUp can find it by the
            // "drawer" tag as soon as the activity is built.
            getSupportFragmentManager().beginTransaction().add(drawerId, new NavigationDrawerFragment(), "drawer").commitNow();
        }

        @Override
        public void onNavigationEvent(int pageId) {
            pages.add(pageId);
        }
    }

    private HostActivity host;
    private NavigationDrawerFragment drawer;
    private ExpandableListView list;

    @Before
    public void setUp() {
        host = Robolectric.buildActivity(HostActivity.class).setup().get();
        drawer = (NavigationDrawerFragment) host.getSupportFragmentManager().findFragmentByTag("drawer");
        // The fragment gets the same drawer id and layout the host built, before any click reaches
        // it.
        drawer.setUp(host.drawerId, host.drawerLayout);
        list = (ExpandableListView) drawer.getView();
    }

    @Test
    public void choosingASectionShowsItsPage() {
        // With no group open, flat position 2 is group 2 and position 6 is group 6, reporting
        // pages 4 and then 1.
        list.performItemClick(null, 2, 0); // TV channels
        list.performItemClick(null, 6, 0); // settings

        assertEquals(List.of(4, 1), host.pages);
        assertTrue(groupView(6).isActivated());
        assertFalse(groupView(2).isActivated());
    }

    @Test
    public void aSectionWithEntriesOpensAndItsEntriesShowTheirPages() {
        list.performItemClick(null, 3, 0); // "my" section: opens, no page
        assertTrue(host.pages.isEmpty());
        assertTrue(list.isGroupExpanded(3));

        // With group 3 open at position 3, its children take positions 4 to 6, so 5 is child 1 and
        // 6 is child 2, reporting 1000 and 1002.
        list.performItemClick(null, 5, 0); // its second entry, recently viewed
        list.performItemClick(null, 6, 0); // its third entry, downloaded

        assertEquals(List.of(1000, 1002), host.pages);
        assertEquals("Downloaded", ((TextView) childView(3, 2)).getText().toString());
        assertTrue(childView(3, 2).isActivated());
        assertFalse(childView(3, 1).isActivated());
    }

    @Test
    public void goingBackMarksThePageSectionWithoutShowingItAgain() {
        // Only marks group 3 and its child 3 as activated, and unlike a click it reports no page
        // to the listener.
        drawer.selectSection(4, 3); // my packets, as FragmentNavigator asks after a back press

        assertTrue(host.pages.isEmpty());
        assertTrue(groupView(3).isActivated());
        assertTrue(childView(3, 3).isActivated());
        assertEquals(-1, drawer.getCategoryTab(10));
    }

    /**
     * Builds a fresh row from the adapter with no view to reuse, so the activated state read from
     * it is the one the adapter sets now.
     */
    private View groupView(int group) {
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        return adapter.getGroupView(group, false, null, list);
    }

    private View childView(int group, int child) {
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        return adapter.getChildView(group, child, false, null, list);
    }
}
