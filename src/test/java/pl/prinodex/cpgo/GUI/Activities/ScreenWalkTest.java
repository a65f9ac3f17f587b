/*
 * Drives the app from the login form to the search screen the way a finger would. Each step calls
 * touch, which draws a frame, checks every shown text and clickable view for a non-zero size and a
 * place inside the window, then sends a down and an up event at the view's centre and idles the
 * main looper. An activity started by a touch is built by open from the intent the previous
 * activity recorded, and open checks the new screen too. Views inside a scrolling container are
 * exempt from the window bounds, because check passes that flag down to every descendant.
 */
package pl.prinodex.cpgo.GUI.Activities;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static pl.prinodex.cpgo.General.AppDriver.all;
import static pl.prinodex.cpgo.General.AppDriver.current;
import static pl.prinodex.cpgo.General.AppDriver.find;
import static pl.prinodex.cpgo.General.AppDriver.startedMain;
import static pl.prinodex.cpgo.General.AppDriver.waitFor;
import static pl.prinodex.cpgo.General.AppDriver.withText;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import pl.prinodex.cpgo.GUI.Fragments.LoginActivityFragments.AddNewDeviceFragment;
import pl.prinodex.cpgo.GUI.Fragments.LoginActivityFragments.LoginFragment;
import pl.prinodex.cpgo.General.AppTest;
import pl.prinodex.cpgo.R;

/**
 * The way in from the start on a 360 x 740 dp phone, by touch only: each control is touched at its
 * centre through the window, and each screen on the way shows its controls and texts with a size
 * and, unless they scroll, on the screen.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
public class ScreenWalkTest extends AppTest {

    @Test
    public void fromTheStartEveryControlOnTheWayShowsAndTakesItsTouch() throws Exception {
        server.grantProduct("anna", "premium"); // the card's options menu: watch, trailer, download
        server.grantProduct("anna", "go");
        // The login fields are filled with setText, not key events. Only the buttons go through
        // touch.
        LoginActivity start = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertTrue("the login form", waitFor(() -> current(start) instanceof LoginFragment));
        ((EditText) start.findViewById(R.id.login_email_edittext)).setText("anna");
        ((EditText) start.findViewById(R.id.login_password_edittext)).setText("anna123");
        touch(start, start.findViewById(R.id.login_button));
        assertTrue("log in reached", waitFor(() -> current(start) instanceof AddNewDeviceFragment));
        ((EditText) start.findViewById(R.id.login_new_device_name_textedit)).setText("Phone");
        touch(start, start.findViewById(R.id.login_new_device_ok_button));
        assertTrue("device name reached", waitFor(() -> startedMain(start)));

        // Robolectric records started activities rather than launching them, so MainActivity is
        // built here from the intent the login activity recorded.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(start).getNextStartedActivity()).setup().get();
        assertTrue("home tiles", waitFor(() -> withText(main.getWindow().getDecorView(), "City of Glass") != null));
        // The wait below compares the pager's scroll offset with one page width, so the home tab
        // is the pager's second page.
        touch(main, withText(main.getWindow().getDecorView(), "Featured"));
        ViewPager tabs = find(main.getWindow().getDecorView(), ViewPager.class);
        // frame always returns true, so it only adds one drawn frame to each poll. It comes first
        // so that what is moving can advance before the scroll is read.
        assertTrue("home tab reached", waitFor(() -> frame(main) && tabs.getScrollX() == tabs.getWidth()));
        // tile returns the first picture that fits fully across the window and whose vertical
        // middle is above the bottom edge.
        touch(main, tile(main));
        FragmentActivity card = (FragmentActivity) open(main, MediaCardActivity.class, R.id.material_card_title);
        assertTrue("card options", waitFor(() -> card.findViewById(R.id.material_card_btn_second).isShown()));
        touch(card, card.findViewById(R.id.material_card_btn_second));
        // The fragment can exist before its dialog is created, so both the fragment and its dialog
        // must be present.
        assertTrue("card menu reached", waitFor(() -> card.getSupportFragmentManager().findFragmentByTag("options") != null
                && ((DialogFragment) card.getSupportFragmentManager().findFragmentByTag("options")).getDialog() != null));
        View menu = ((DialogFragment) card.getSupportFragmentManager().findFragmentByTag("options")).getDialog().getWindow().getDecorView();
        // The dialog has its own window. checkScreen on the card would walk only the activity's
        // decor view and miss it, so the dialog's decor view is checked directly.
        check(menu, menu, false, "card menu");

        // The drawer is opened from MainActivity, which was built separately from the card
        // activity and stays next to it.
        touch(main, main.findViewById(R.id.toolbar_hamburger));
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        assertTrue("drawer reached", waitFor(() -> frame(main) && drawer.isDrawerOpen(Gravity.START)));
        // withText searches only inside the navigation drawer, so the same title elsewhere on
        // screen is not the one touched.
        touch(main, withText(main.findViewById(R.id.navigation_drawer), main.getString(R.string.title_packets)));
        // Waits for the grid to have children and for the drawer to be fully out of view, with
        // frame moving the slide on between polls.
        assertTrue("packets reached", waitFor(() -> main.findViewById(R.id.packets_grid) != null
                && ((RecyclerView) main.findViewById(R.id.packets_grid)).getChildCount() > 0 && frame(main) && !drawer.isDrawerVisible(Gravity.START)));
        touch(main, ((RecyclerView) main.findViewById(R.id.packets_grid)).getChildAt(0));
        // The packet card is opened from main. Only the checks made inside open matter here; the
        // returned activity is not used.
        open(main, MediaCardActivity.class, R.id.packet_card_title);

        touch(main, main.findViewById(R.id.toolbar_search));
        assertTrue("search reached", waitFor(() -> main.findViewById(R.id.search_box) != null));
        // The walk ends at the search screen, so it is only checked, not touched.
        checkScreen(main);
    }

    /** Draws a frame, as a device does between touches: what slides (the drawer, its scrim) moves on. True. */
    private static boolean frame(Activity activity) {
        // The bitmap has the decor view's full size, so the root must already be laid out. A width
        // or height of 0 makes createBitmap throw.
        View root = activity.getWindow().getDecorView();
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
        return true;
    }

    /** Builds the activity the last touch started and waits for the view with the id. */
    private static Activity open(Activity from, Class<? extends Activity> type, int id) throws Exception {
        // getNextStartedActivity consumes the intent, so each started activity can be opened only
        // once. A null or a different class fails with the intent in the message.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertTrue("touch reached: " + next, next != null && type.getName().equals(next.getComponent().getClassName()));
        // setup runs the lifecycle up to a resumed, visible activity, so its views exist once the
        // wait below sees the id.
        Activity opened = Robolectric.buildActivity(type, next).setup().get();
        assertTrue(type.getSimpleName() + " shown", waitFor(() -> opened.findViewById(id) != null && opened.findViewById(id).isShown()));
        checkScreen(opened);
        return opened;
    }

    /** The picture of the first media grid tile that lies on the screen: what a user touches. */
    private static View tile(Activity activity) {
        View root = activity.getWindow().getDecorView();
        for (View image : all(root, SimpleDraweeView.class)) {
            int[] at = new int[2];
            // at receives the window x and y. Example: in a 720 px wide window, a 340 px tile at x
            // 360 ends at 700 and qualifies, while one at x 400 ends at 740 and does not.
            image.getLocationInWindow(at);
            if (image.getId() == R.id.media_grid_element_image && image.isShown() && at[0] >= 0 && at[0] + image.getWidth() <= root.getWidth()
                    && at[1] + image.getHeight() / 2 < root.getHeight()) {
                return image;
            }
        }
        return null;
    }

    /** After a frame, checks the screen, then touches the view at its centre through the window. */
    private static void touch(Activity activity, View view) {
        // The frame lets moving parts advance first, so the positions read below are current.
        frame(activity);
        // Every touch checks the screen it lands on, so each screen on the way is checked before
        // each touch on it.
        checkScreen(activity);
        View root = activity.getWindow().getDecorView();
        assertTrue("shown: " + name(view), view.isShown() && view.getWidth() > 0 && view.getHeight() > 0);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        // Example: a 200 by 96 px view at window (40, 300) is touched at (140, 348).
        float y = at[1] + view.getHeight() / 2f;
        // The bounds are strict. A centre lying exactly on an edge, at 0 or at the window width,
        // fails.
        assertTrue("on the screen: " + name(view), x < root.getWidth() && y < root.getHeight() && x > 0 && y > 0);
        // Down and up share one down time and are 50 ms apart, which makes a short tap. Both go
        // through the decor view, so whatever lies on top at that point takes them, as on a
        // device.
        long now = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Idling runs the click work posted by the up event before the caller starts waiting.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Every shown control and text has a size and, unless it scrolls, lies on the screen. */
    private static void checkScreen(Activity activity) {
        View root = activity.getWindow().getDecorView();
        check(root, root, false, activity.getClass().getSimpleName());
    }

    /**
     * Recursive walk. root fixes the window bounds, view is the current node, and scrolls tells
     * whether an ancestor scrolls.
     */
    private static void check(View root, View view, boolean scrolls, String screen) {
        // A hidden view or a closed drawer skips its whole subtree.
        if (!view.isShown() || hiddenDrawer(view)) {
            return;
        }
        // Empty TextViews, such as an EditText with no input, are exempt because they may measure
        // 0.
        boolean empty = view instanceof TextView && ((TextView) view).getText().length() == 0;
        // Only texts and views with click listeners are checked. Other layouts are only walked
        // through.
        if (!empty && (view instanceof TextView || view.hasOnClickListeners())) {
            if (view.getWidth() == 0 || view.getHeight() == 0) {
                fail(screen + ": 0 px: " + name(view));
            }
            int[] at = new int[2];
            view.getLocationInWindow(at);
            // Window coordinates are compared with the root's size. A view under a scroller may
            // lie outside and is not checked here.
            if (!scrolls && (at[0] < 0 || at[1] < 0 || at[0] + view.getWidth() > root.getWidth() || at[1] + view.getHeight() > root.getHeight())) {
                fail(screen + ": off the screen: " + name(view));
            }
        }
        // scrolls is ORed in, so once a scroller is met, all deeper levels stay exempt. The
        // scroller itself is checked with its parent's flag.
        boolean inner = scrolls || view instanceof ScrollView || view instanceof HorizontalScrollView || view instanceof RecyclerView
                || view instanceof AbsListView || view instanceof ViewPager || view instanceof NestedScrollView;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            check(root, ((ViewGroup) view).getChildAt(i), inner, screen);
        }
    }

    /** A closed drawer lies beside the screen. */
    private static boolean hiddenDrawer(View view) {
        // Only DrawerLayout children with a gravity set count as drawers. The content child has
        // NO_GRAVITY and is never skipped.
        return view.getParent() instanceof DrawerLayout && ((DrawerLayout.LayoutParams) view.getLayoutParams()).gravity != Gravity.NO_GRAVITY
                && !((DrawerLayout) view.getParent()).isDrawerOpen(view);
    }

    private static String name(View view) {
        // Resource entry names are looked up only for ids above 0x7f000000. Other ids, NO_ID
        // included, print as an empty string.
        String id = view.getId() > 0x7f000000 ? view.getResources().getResourceEntryName(view.getId()) : "";
        // Joins the class, the id and, for texts, the quoted text, for use in failure messages.
        return view.getClass().getSimpleName() + " " + id + (view instanceof TextView ? " '" + ((TextView) view).getText() + "'" : "");
    }
}
