package pl.prinodex.cpgo.GUI.Fragments.ChannelsFragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

import backend.BackendServer;
import pl.prinodex.cpgo.GUI.Activities.MainActivity;
import pl.prinodex.cpgo.GUI.Fragments.ChannelsFragments.list.ChannelItem2;
import pl.prinodex.cpgo.GUI.Fragments.ChannelsFragments.list.ChannelListAdapter;
import pl.prinodex.cpgo.GUI.Fragments.TvGuide.GuideAdapter;
import pl.prinodex.cpgo.GUI.Fragments.TvGuide.GuideItem;
import pl.prinodex.cpgo.General.AppDriver;
import pl.prinodex.cpgo.General.TestCpGoProcess;
import pl.prinodex.cpgo.R;

/**
 * The channel list (page 4) and the TV guide (page 9) against the replacement backend, reached
 * from the drawer: the TV channels with the programme on air now, the no-access dialog for a
 * channel anna has not paid for, and one channel's programmes for today and tomorrow.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestCpGoProcess.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ChannelsAndGuideTest {

    /** Channel 101's daily schedule in the data file (UTC): start hour and title. */
    private static final int[] NEWS_HOURS = {0, 6, 9, 12, 18, 20};
    private static final String[] NEWS_TITLES = {"Night News", "Morning Report", "Markets", "Midday News", "Evening News", "Ocean Frontiers"};

    private BackendServer server;

    @Before
    public void startBackend() throws Exception {
        server = AppDriver.startBackend();
    }

    @After
    public void stopBackend() {
        server.stop();
    }

    @Test
    public void channelListShowsTheChannelsWithTheProgrammeOnAirNow() throws Exception {
        MainActivity main = AppDriver.logInToMain("anna", "anna123");
        main.navigateTo(4);
        assertTrue("channels loaded", AppDriver.waitFor(() -> channelCount(main) > 0));

        main.findViewById(R.id.channels_grid_list_btn).performClick(); // the list shows titles and programmes
        View screen = main.getWindow().getDecorView();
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
        View tile = tagged(list);
        assertEquals("Harbour News 24", ((ChannelItem2) tile.getTag()).getTitle());
        tile.performClick();

        assertTrue("no-access dialog shown", AppDriver.waitFor(() -> {
            ChannelNoAccessDialog dialog = (ChannelNoAccessDialog) main.getSupportFragmentManager().findFragmentByTag("channelNoAccessDialog");
            return dialog != null && dialog.getView() != null;
        }));
        ChannelNoAccessDialog dialog = (ChannelNoAccessDialog) main.getSupportFragmentManager().findFragmentByTag("channelNoAccessDialog");
        assertEquals(main.getString(R.string.channel_no_access, "Harbour News 24"),
                ((TextView) dialog.getView().findViewById(R.id.channel_no_access_info)).getText().toString());
    }

    @Test
    public void guideShowsTheChannelsProgrammesForTheChosenDayAndTheNext() throws Exception {
        MainActivity main = AppDriver.logInToMain("anna", "anna123");
        main.navigateTo(9);
        View screen = main.getWindow().getDecorView();
        String today = LocalDate.now(ZoneOffset.UTC).toString();
        // today (the day shown first): the programme on air, then the rest of the day; once the
        // day's last programme (20:00 UTC) has begun the app keeps none of today's, so that hour
        // is left out here
        if (LocalTime.now(ZoneOffset.UTC).getHour() < 20) {
            assertTrue("today's programmes of the first channel", AppDriver.waitFor(() -> !guide(main).isEmpty()));
            List<GuideItem> items = guide(main);
            assertEquals(onAirOnNews(), items.get(0).getTitle());
            assertEquals("Ocean Frontiers", items.get(items.size() - 1).getTitle());
            for (GuideItem item : items) {
                assertEquals(today, item.getChannel().url);
            }
        }

        String tomorrowLabel = main.getString(R.string.TOMORROW).toUpperCase();
        assertTrue("the days to choose from", AppDriver.waitFor(() -> withText(screen, tomorrowLabel) != null));
        withText(screen, tomorrowLabel).performClick();
        String tomorrow = LocalDate.now(ZoneOffset.UTC).plusDays(1).toString();
        assertTrue("tomorrow's programmes", AppDriver.waitFor(() -> !guide(main).isEmpty() && tomorrow.equals(guide(main).get(0).getChannel().url)));
        List<GuideItem> items = guide(main);
        for (GuideItem item : items) {
            assertEquals(tomorrow, item.getChannel().url);
        }
        assertEquals("Ocean Frontiers", items.get(items.size() - 1).getTitle());
    }

    /** The title on air now on Harbour News 24. */
    private static String onAirOnNews() {
        int hour = LocalTime.now(ZoneOffset.UTC).getHour();
        String title = NEWS_TITLES[0];
        for (int i = 0; i < NEWS_HOURS.length; i++) {
            if (hour >= NEWS_HOURS[i]) {
                title = NEWS_TITLES[i];
            }
        }
        return title;
    }

    private static int channelCount(MainActivity main) {
        RecyclerView list = (RecyclerView) main.findViewById(R.id.channels_grid_recycler_view);
        return list == null || list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    /** The programmes in the guide's first page, Harbour News 24 (the pager holds its neighbour too). */
    private static List<GuideItem> guide(MainActivity main) {
        List<GuideItem> items = new ArrayList<GuideItem>();
        for (RecyclerView list : all(main.getWindow().getDecorView(), RecyclerView.class)) {
            if (list.getId() == R.id.fragment_tv_guide_page_recycleview && list.isShown() && list.getAdapter() instanceof GuideAdapter) {
                for (GuideItem item : ((GuideAdapter) list.getAdapter()).getItems()) {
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
            if (child instanceof ViewGroup && tagged((ViewGroup) child) != null) {
                return tagged((ViewGroup) child);
            }
        }
        return null;
    }

    private static <T extends View> List<T> all(View view, Class<T> type) {
        List<T> found = new ArrayList<T>();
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
            if (candidate.isShown()) {
                found.add(candidate.getText().toString());
            }
        }
        return found;
    }
}
