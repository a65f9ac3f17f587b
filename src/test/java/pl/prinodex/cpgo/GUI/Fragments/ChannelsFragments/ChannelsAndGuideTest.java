package pl.prinodex.cpgo.GUI.Fragments.ChannelsFragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Instant;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import pl.prinodex.cpgo.GUI.Activities.MainActivity;
import pl.prinodex.cpgo.GUI.Fragments.ChannelsFragments.list.ChannelItem2;
import pl.prinodex.cpgo.GUI.Fragments.ChannelsFragments.list.ChannelListAdapter;
import pl.prinodex.cpgo.GUI.Fragments.TvGuide.GuideAdapter;
import pl.prinodex.cpgo.GUI.Fragments.TvGuide.GuideItem;
import pl.prinodex.cpgo.General.AppDriver;
import pl.prinodex.cpgo.General.AppTest;
import pl.prinodex.cpgo.R;
import pl.prinodex.cpgo.Session.Management.ConfigurationCache;

/**
 * The channel list (page 4) and the TV guide (page 9) against the replacement backend, reached
 * from the drawer: the TV channels with the programme on air now, the no-access dialog for a
 * channel anna has not paid for, and one channel's programmes for today and tomorrow.
 */
public class ChannelsAndGuideTest extends AppTest {

    @Test
    public void channelListShowsTheChannelsWithTheProgrammeOnAirNow() throws Exception {
        MainActivity main = AppDriver.logInToMain("anna", "anna123");
        // Page 4 is the channel list.
        main.navigateTo(4);
        assertTrue("channels loaded", AppDriver.waitFor(() -> channelCount(main) > 0));

        // The grid shows no programmes, so the test switches to the list.
        main.findViewById(R.id.channels_grid_list_btn).performClick(); // the list shows titles and programmes
        View screen = main.getWindow().getDecorView();
        // The programme on air is computed from the UTC hour when the check runs.
        assertTrue("a row: the channel and the programme on air", AppDriver.waitFor(
                () -> texts(screen).containsAll(Arrays.asList("Harbour News 24", onAirOnNews()))));
        List<String> rows = new ArrayList<String>();
        RecyclerView list = (RecyclerView) main.findViewById(R.id.channels_grid_recycler_view);
        for (ChannelItem2 item : ((ChannelListAdapter) list.getAdapter()).getItems()) {
            rows.add(item.getTitle());
        }
        // the TV channels by number; the live one is not among them
        assertEquals(Arrays.asList("Harbour News 24", "Family Fun", "Cinema One"), rows);
    }

    @Test
    public void channelWithoutAccessShowsTheNoAccessDialog() throws Exception {
        MainActivity main = AppDriver.logInToMain("anna", "anna123"); // anna has bought nothing
        main.navigateTo(4);
        assertTrue("channels loaded", AppDriver.waitFor(() -> channelCount(main) > 0));
        RecyclerView list = (RecyclerView) main.findViewById(R.id.channels_grid_recycler_view);
        assertTrue(AppDriver.waitFor(() -> list.getChildCount() > 0));
        // The first tile, in view order, that carries a ChannelItem2 tag.
        View tile = tagged(list);
        assertEquals("Harbour News 24", ((ChannelItem2) tile.getTag()).getTitle());
        tile.performClick();

        assertTrue("no-access dialog shown", AppDriver.waitFor(() -> {
            // The dialog is looked up by the tag "channelNoAccessDialog" and needs a view before
            // its text can be read.
            ChannelNoAccessDialog dialog = (ChannelNoAccessDialog) main.getSupportFragmentManager().findFragmentByTag("channelNoAccessDialog");
            return dialog != null && dialog.getView() != null;
        }));
        ChannelNoAccessDialog dialog = (ChannelNoAccessDialog) main.getSupportFragmentManager().findFragmentByTag("channelNoAccessDialog");
        // The expected text is the app's format string filled with the channel title.
        assertEquals(main.getString(R.string.channel_no_access, "Harbour News 24"),
                ((TextView) dialog.getView().findViewById(R.id.channel_no_access_info)).getText().toString());
    }

    @Test
    public void guideShowsTheChannelsProgrammesForTheChosenDayAndTheNext() throws Exception {
        MainActivity main = AppDriver.logInToMain("anna", "anna123");
        // Taken before navigating: the guide loads at some moment between this and the next
        // reading, and either may fix the expected list.
        ZonedDateTime asked = serverNow();
        main.navigateTo(9);
        View screen = main.getWindow().getDecorView();
        // today, the day shown first; its pages must have loaded before the next day is chosen,
        // else a late answer for today could overwrite the page after tomorrow's
        assertTrue("today's pages loaded", AppDriver.waitFor(() -> loaded(screen)));
        assertShown(main, 0, asked, serverNow());

        asked = serverNow();
        // The day tab shows TOMORROW upper-cased. If no text matches, withText returns null and
        // the click throws.
        withText(screen, main.getString(R.string.TOMORROW).toUpperCase()).performClick();
        assertTrue("tomorrow's pages loaded", AppDriver.waitFor(() -> loaded(screen)));
        assertShown(main, 1, asked, serverNow());
    }

    /** The title on air now on Harbour News 24. */
    private static String onAirOnNews() {
        // NEWS_TITLES is indexed by what newsOnAir returns for the hour.
        return AppDriver.NEWS_TITLES[AppDriver.newsOnAir(LocalTime.now(ZoneOffset.UTC).getHour())];
    }

    /** The app's clock (server time), by which it asks for a day and drops what has begun. */
    private static ZonedDateTime serverNow() {
        // Server time, read in UTC, so the hour and date match what the app asks for.
        return Instant.ofEpochMilli(ConfigurationCache.getInstance().getServerTimeMillis()).atZone(ZoneOffset.UTC);
    }

    /**
     * Harbour News 24's programmes (title and date) on the first page for day 0 (today) or 1, asked
     * at a moment between from and to (an hour or the UTC date may turn meanwhile).
     */
    private static void assertShown(MainActivity main, int day, ZonedDateTime from, ZonedDateTime to) {
        List<String> shown = new ArrayList<String>();
        for (GuideItem item : guide(main)) {
            shown.add(item.getTitle() + " " + item.getChannel().url);
        }
        // Either end of the asked interval is accepted, because an hour or the UTC date may turn
        // during loading.
        assertTrue(shown.toString(), shown.equals(expected(day, from)) || shown.equals(expected(day, to)));
    }

    /**
     * That day's programmes from the one on air at the asked hour on; the app keeps a running
     * programme only before a later one, so once today's last (20:00) has begun none of today's.
     */
    private static List<String> expected(int day, ZonedDateTime at) {
        int first = AppDriver.newsOnAir(at.getHour());
        List<String> titles = new ArrayList<String>();
        // For day 0, if the title on air is the last one, the loop does not run and today's list
        // is empty. With n titles, first == n - 1 gives no entries.
        for (int i = first; i < AppDriver.NEWS_TITLES.length && (day > 0 || first < AppDriver.NEWS_TITLES.length - 1); i++) {
            // Each entry pairs a title with the asked UTC date plus day, matching the channel url
            // the app shows.
            titles.add(AppDriver.NEWS_TITLES[i] + " " + at.toLocalDate().plusDays(day));
        }
        return titles;
    }

    /** The guide's pages are built and none shows its loading wheel. */
    private static boolean loaded(View screen) {
        // Stays false when no progress bar is found, so pages not yet built do not count as
        // loaded.
        boolean pages = false;
        for (View view : all(screen, View.class)) {
            if (view.getId() == R.id.fragment_tv_guide_page_progress_bar) {
                // Any visible loading wheel means some page is still loading.
                if (view.isShown()) {
                    return false;
                }
                pages = true;
            }
        }
        return pages;
    }

    private static int channelCount(MainActivity main) {
        RecyclerView list = (RecyclerView) main.findViewById(R.id.channels_grid_recycler_view);
        // 0 while the list or its adapter does not exist yet.
        return list == null || list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    /** The programmes in the guide's first page, Harbour News 24 (the pager holds its neighbour too). */
    private static List<GuideItem> guide(MainActivity main) {
        List<GuideItem> items = new ArrayList<GuideItem>();
        for (RecyclerView list : all(main.getWindow().getDecorView(), RecyclerView.class)) {
            // Only shown lists count, because the pager keeps a neighbouring page built off
            // screen.
            if (list.getId() == R.id.fragment_tv_guide_page_recycleview && list.isShown() && list.getAdapter() instanceof GuideAdapter) {
                for (GuideItem item : ((GuideAdapter) list.getAdapter()).getItems()) {
                    // Group 101 is Harbour News 24.
                    if ("101".equals(item.getGroupId())) {
                        items.add(item);
                    }
                }
            }
        }
        return items;
    }

    private static View tagged(ViewGroup view) {
        for (int i = 0; i < view.getChildCount(); i++) {
            View child = view.getChildAt(i);
            if (child.getTag() instanceof ChannelItem2) {
                return child;
            }
            // Depth-first: returns the first tagged view in child order, or null if none.
            if (child instanceof ViewGroup && tagged((ViewGroup) child) != null) {
                return tagged((ViewGroup) child);
            }
        }
        return null;
    }

    private static <T extends View> List<T> all(View view, Class<T> type) {
        List<T> found = new ArrayList<T>();
        // The root itself is included when it matches.
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(all(((ViewGroup) view).getChildAt(i), type));
            }
        }
        return found;
    }

    private static TextView withText(View view, String text) {
        for (TextView candidate : all(view, TextView.class)) {
            if (text.equals(candidate.getText().toString())) {
                return candidate;
            }
        }
        return null;
    }

    private static List<String> texts(View view) {
        List<String> found = new ArrayList<String>();
        for (TextView candidate : all(view, TextView.class)) {
            // Hidden views are skipped, so text on off-screen pages does not count.
            if (candidate.isShown()) {
                found.add(candidate.getText().toString());
            }
        }
        return found;
    }
}
