package pl.prinodex.cpgo.flexiplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;

import pl.prinodex.ads.stream.Resolution;
import pl.prinodex.cpgo.Common.MediaDefCache;
import pl.prinodex.cpgo.GUI.Activities.MainActivity;
import pl.prinodex.cpgo.GUI.Activities.MediaCardActivity;
import pl.prinodex.cpgo.GUI.Common.MediaElementClickHandler;
import pl.prinodex.cpgo.GUI.Components.NotificationDialog;
import pl.prinodex.cpgo.General.AppDriver;
import pl.prinodex.cpgo.General.AppTest;
import pl.prinodex.cpgo.GUI.Fragments.ChannelsFragments.list.ChannelItem2;
import pl.prinodex.cpgo.R;
import pl.prinodex.cpgo.Session.Management.AuthManager;
import pl.prinodex.flexigui.utils.TimeFormatter;
import pl.prinodex.hls.proxy.PlayerError;
import pl.prinodex.hls.proxy.PlayerManager;
import pl.prinodex.player.controller.PlayerController;

/**
 * Playing as a user reaches it: the media card's play button and a channel of the channel list
 * start FlexiPlayerActivity, which plays the replacement backend's clear media (a VOD item's MP4
 * "auto" and DASH "sd" sources, a channel's HLS) through the app's player core. Data: anna has the
 * Go service and the basic packet (m2, m9, channels 101 and 102); m8 (docs packet) is protected,
 * and the stand-in licence server refuses every licence.
 */
public class PlayJobsTest extends AppTest {

    /**
     * Every player controller is kept so closeScreens destroys each player a test opened, not just
     * the last.
     */
    private final List<ActivityController<FlexiPlayerActivity>> players = new ArrayList<>();
    /**
     * Tablet screens are kept for the same teardown.
     */
    private final List<ActivityController<TabletListActivity>> tablets = new ArrayList<>();

    @Before
    public void prepare() throws Exception {
        server.grantProduct("anna", "go");      // watching on a phone
        server.grantProduct("anna", "basic");   // channels 101, 102, m2 and m9
        // the platform decoder stand-in: a source opens as the backend's 6 s of media
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(6000, 0));
    }

    @After
    public void closeScreens() {
        // closing the players stops their playback
        for (ActivityController<FlexiPlayerActivity> opened : players) opened.pause().stop().destroy();
        for (ActivityController<TabletListActivity> opened : tablets) opened.pause().stop().destroy();
    }

    @Test
    public void clearVodFromItsCardPlaysWithItsTitleMovesItsProgressAndPauses() throws Exception {
        MainActivity main = AppDriver.logInToMain("anna", "anna123");
        FlexiPlayerActivity player = play(openCard(main, "m9"));

        assertTrue("the player shows the title", AppDriver.waitFor(() -> "Paper Planes".equals(text(player, R.id.cpgo_gui_title))));
        assertTrue("the core plays", AppDriver.waitFor(() -> core(player) != null && core(player).isPlaying()));

        SeekBar progress = (SeekBar) player.findViewById(R.id.cpgo_gui_seekbar);
        // The bar and the time label are read before playing on, so the two checks below prove
        // movement rather than a fixed value.
        int start = progress.getProgress();
        String time = text(player, R.id.cpgo_gui_progress);
        AppDriver.playFor(1500);
        assertTrue("the progress moves", progress.getProgress() > start);
        assertNotEquals("the time moves", time, text(player, R.id.cpgo_gui_progress));

        player.findViewById(R.id.cpgo_gui_play_pause).performClick();
        assertTrue("pause reaches the core", AppDriver.waitFor(() -> !core(player).isPlaying()));
    }

    @Test
    public void movingTheSeekBarMovesTheCoreThere() throws Exception {
        FlexiPlayerActivity player = playingM9();
        AppDriver.playFor(3000);

        // the user drags the bar back to a quarter of the 6 s clip
        SeekBar bar = (SeekBar) player.findViewById(R.id.cpgo_gui_seekbar);
        // The listener is driven as a drag in the platform's order: start tracking, a user change,
        // then stop.
        SeekBar.OnSeekBarChangeListener user = shadowOf(bar).getOnSeekBarChangeListener();
        user.onStartTrackingTouch(bar);
        // 25 of 100 on the 6000 ms clip is 1500 ms; after 3000 ms of playing, a position under
        // 2500 shows a jump back.
        user.onProgressChanged(bar, 25, true);
        user.onStopTrackingTouch(bar);
        assertTrue("the core jumps back", AppDriver.waitFor(() -> position(player) < 2500));
        // Allow 300 ms either way for the ticks between the seek and the read.
        assertEquals(1500, position(player), 300);
    }

    @Test
    public void swipingOverThePictureSeeksTheCore() throws Exception {
        FlexiPlayerActivity player = playingM9();
        AppDriver.playFor(3000);

        // the user swipes leftwards over the picture: the width spans 90 s, so back past the clip's start
        View sandbox = player.findViewById(R.id.cpgo_gui_sandbox);
        // The swipe runs from 80% to 20% of the width, which is 60% of it: 192 of 320 px.
        float from = sandbox.getWidth() * 0.8f, to = sandbox.getWidth() * 0.2f, y = sandbox.getHeight() / 2f;
        // The down, move and up events are 100 ms apart, so they form one gesture.
        sandbox.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, from, y, 0));
        sandbox.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_MOVE, to, y, 0));
        // while the finger is down the preview's second line gives the swipe's length: 192 of 320 px at 3 px a second
        assertEquals(TimeFormatter.formatDuration(-64 * 1000), ((TextView) player.findViewById(R.id.touch_seek_howmuch)).getText().toString());
        // The seek happens only on release. From about 3 s, 64 s back falls before the clip's
        // start, so the position lands near 0.
        sandbox.dispatchTouchEvent(MotionEvent.obtain(0, 200, MotionEvent.ACTION_UP, to, y, 0));
        assertTrue("the core jumps back to the start", AppDriver.waitFor(() -> position(player) < 1000));
    }

    @Test
    public void qualityChosenInThePlayerReachesTheCore() throws Exception {
        FlexiPlayerActivity player = playingM9();
        AppDriver.playFor(1000);
        // The position before switching shows the core plays on from there instead of restarting
        // at 0.
        long before = position(player);

        // the phone GUI's settings have no quality row: its quality button lists the item's sources
        player.findViewById(R.id.cpgo_gui_quality).performClick();
        // Both source labels must be listed before one is clicked; clicking too early finds no
        // row.
        assertTrue("the sources are offered", AppDriver.waitFor(() -> AppDriver.dialogRow(player, "dialog", "auto") != null && AppDriver.dialogRow(player, "dialog", "sd") != null));
        AppDriver.dialogRow(player, "dialog", "sd").performClick();

        // the core builds its player again on the DASH source and plays on from where it was
        assertTrue("the core plays the chosen quality", AppDriver.waitFor(() -> "sd".equals(quality(player)) && core(player).isPlaying()));
        // Only a position not behind the earlier one shows the switch kept the place.
        assertTrue(position(player) >= before);
    }

    @Test
    public void liveChannelFromTheChannelListPlaysInTheLiveGuiThroughTheChannelScreen() throws Exception {
        MainActivity main = AppDriver.logInToMain("anna", "anna123");
        main.navigateTo(4);
        // The grid's tiles arrive later, so poll until a tile tagged with a ChannelItem2 exists.
        assertTrue("channels listed", AppDriver.waitFor(() -> tagged((ViewGroup) main.findViewById(R.id.channels_grid_recycler_view)) != null));
        View tile = tagged((ViewGroup) main.findViewById(R.id.channels_grid_recycler_view));
        assertEquals("Harbour News 24", ((ChannelItem2) tile.getTag()).getTitle());
        tile.performClick();

        // Robolectric only records started activities, so each screen in the chain is built from
        // its recorded intent.
        Intent channel = shadowOf(main).getNextStartedActivity();
        assertEquals(ChannelMobileActivity.class.getName(), channel.getComponent().getClassName());
        ChannelMobileActivity screen = Robolectric.buildActivity(ChannelMobileActivity.class, channel).setup().get();
        ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(FlexiPlayerActivity.class.getName(), started.intent.getComponent().getClassName());
        FlexiPlayerActivity player = open(started.intent);

        assertTrue("the player shows the channel", AppDriver.waitFor(() -> "Harbour News 24".equals(text(player, R.id.cpgo_gui_title))));
        assertTrue("the core plays", AppDriver.waitFor(() -> core(player) != null && core(player).isPlaying()));
        // The GUI in use is known only from the class of the holder's first child.
        assertEquals("in the live GUI", "CpgoLiveFullMobileGui", ((ViewGroup) player.findViewById(R.id.gui_holder)).getChildAt(0).getClass().getSimpleName());

        // the channel screen under the player: the channel and today's programme from the one on air
        assertTrue("the channel screen shows the channel", AppDriver.waitFor(() -> "Harbour News 24".equals(text(screen, R.id.channel_program_title))));
        assertTrue("the channel screen shows the programme on air", AppDriver.waitFor(() -> showsOnAir(screen)));
    }

    @Test
    public void draggingTheLiveBarBackPlaysTheChannelOnFromThatTime() throws Exception {
        // the platform decoder stand-in asks for a playlist on each (re)start, as a decoder does on prepare
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            try {
                // The source's URL is only reachable through its private field.
                String url = (String) field(source, "dataSource");
                if (url.contains(".m3u8")) try (InputStream in = new URL(url).openStream()) {
                    in.readAllBytes();
                }
            } catch (Exception e) {
                // Any fetch failure is rethrown unchecked so it fails the playback instead of
                // passing silently.
                throw new IllegalStateException(e);
            }
            return new ShadowMediaPlayer.MediaInfo(6000, 0);
        });
        MainActivity main = AppDriver.logInToMain("anna", "anna123");
        main.navigateTo(4);
        assertTrue("channels listed", AppDriver.waitFor(() -> tagged((ViewGroup) main.findViewById(R.id.channels_grid_recycler_view)) != null));
        tagged((ViewGroup) main.findViewById(R.id.channels_grid_recycler_view)).performClick();
        ChannelMobileActivity screen = Robolectric.buildActivity(ChannelMobileActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        FlexiPlayerActivity player = open(shadowOf(screen).getNextStartedActivityForResult().intent);
        assertTrue("the core plays", AppDriver.waitFor(() -> core(player) != null && core(player).isPlaying()));

        // the live GUI shows the channel's two-hour window, played at its live edge
        assertTrue("the window is shown", AppDriver.waitFor(() -> "2:00:00 / 2:00:00".equals(time(player))));

        // the user drags the bar back to the window's middle: the channel plays on from an hour ago
        SeekBar bar = (SeekBar) player.findViewById(R.id.cpgo_gui_seekbar);
        SeekBar.OnSeekBarChangeListener user = shadowOf(bar).getOnSeekBarChangeListener();
        user.onStartTrackingTouch(bar);
        // 50 of a two-hour window is one hour back, so the expected start is now minus 3600000 ms.
        user.onProgressChanged(bar, 50, true);
        user.onStopTrackingTouch(bar);
        long chosen = System.currentTimeMillis() - 3600 * 1000L;
        // The regex keeps the start= value up to the next non-word character, such as '&'. The 60
        // s tolerance covers the time between taking this clock value and the request.
        assertTrue("the backend is asked from then", AppDriver.waitFor(() -> server.mediaHits().stream().anyMatch(uri -> uri.startsWith("/media/live/101/index.m3u8?")
                && uri.contains("start=") && Math.abs(utc(uri.replaceAll(".*start=(\\w+).*", "$1")) - chosen) < 60 * 1000L)));
        // The label and the bar must both stay at the chosen point while the core plays again.
        assertTrue("the GUI shows the earlier time", AppDriver.waitFor(() -> "1:00:00 / 2:00:00".equals(time(player)) && bar.getProgress() == 50 && core(player).isPlaying()));
    }

    /** The live GUI's time label: where it plays / the window's length. */
    private static String time(FlexiPlayerActivity player) {
        // The separator has its own view; the three texts are joined as the user sees them.
        return text(player, R.id.cpgo_gui_progress) + text(player, R.id.cpgo_gui_text_separator) + text(player, R.id.cpgo_gui_video_length);
    }

    /** A date of the proxy's start= (UTC) in ms. */
    private static long utc(String date) {
        // The text holds a literal T and Z; the Z is matched as text, so the offset comes only
        // from ZoneOffset.UTC.
        return LocalDateTime.parse(date, DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'")).toInstant(ZoneOffset.UTC).toEpochMilli();
    }

    /**
     * A smallest width of 720dp in landscape makes the app open the tablet channel screen instead
     * of the phone one.
     */
    @Test
    @Config(qualifiers = "sw720dp-land")
    public void channelOnATabletPlaysInTheTabletChannelScreen() throws Exception {
        MainActivity main = AppDriver.logInToMain("anna", "anna123");
        main.navigateTo(4);
        assertTrue("channels listed", AppDriver.waitFor(() -> tagged((ViewGroup) main.findViewById(R.id.channels_grid_recycler_view)) != null));
        tagged((ViewGroup) main.findViewById(R.id.channels_grid_recycler_view)).performClick();

        // the tablet screen opens once the channel's programme is loaded
        assertTrue("the channel screen starts", AppDriver.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null));
        Intent channel = shadowOf(main).getNextStartedActivity();
        assertEquals(TabletListActivity.class.getName(), channel.getComponent().getClassName());
        // Registered so closeScreens destroys it.
        tablets.add(Robolectric.buildActivity(TabletListActivity.class, channel).setup());
        TabletListActivity screen = tablets.get(0).get();
        assertTrue("the core plays", AppDriver.waitFor(() -> core(screen) != null && core(screen).isPlaying()));
        assertTrue("the player shows the channel", AppDriver.waitFor(() -> "Harbour News 24".equals(text(screen, R.id.cpgo_gui_title))));

        // the programme list under the player starts with the programme on air (none once the day's last has begun)
        int onAir = AppDriver.newsOnAir(LocalTime.now(ZoneOffset.UTC).getHour());
        RecyclerView programme = (RecyclerView) screen.findViewById(R.id.player_recycler);
        assertTrue("the programme list shows the programme on air", onAir == AppDriver.NEWS_HOURS.length - 1
                || AppDriver.waitFor(() -> programme.getChildCount() > 0 && ((TextView) programme.getChildAt(0)).getText().toString().endsWith(" " + AppDriver.NEWS_TITLES[onAir])));
    }

    @Test
    public void protectedItemEndsInThePlayersErrorOnTheCard() throws Exception {
        // Without this grant the card would not offer watching m8.
        server.grantProduct("anna", "docs");
        MainActivity main = AppDriver.logInToMain("anna", "anna123");
        FragmentActivity card = openCard(main, "m8");
        ShadowActivity.IntentForResult started = startPlayer(card);
        FlexiPlayerActivity player = open(started.intent);

        // the licence server refuses: no key, the player closes with the app's error result
        assertTrue("the player closes", AppDriver.waitFor(player::isFinishing));
        // The result code and the ERROR extra are what the card receives from the player.
        assertEquals(-9, shadowOf(player).getResultCode());
        int code = shadowOf(player).getResultIntent().getIntExtra("ERROR", 0);
        assertEquals(PlayerError.ErrorCode.DASH_RENDERER_ERROR.getCode(), code);

        // The player's result is handed to the card as the platform would hand it after the player
        // finishes.
        shadowOf(card).receiveResult(started.intent, -9, shadowOf(player).getResultIntent());
        // The card's message is the error text followed by the code in brackets.
        String message = card.getString(R.string.player_state_error_dialog_text) + " (" + code + ")";
        assertTrue("the card shows the player's error", AppDriver.waitFor(() -> dialogText(card).contains(message)));
    }

    /**
     * The channel screen's day tab for today (its navigator under tag "52") lists the programme on
     * air first; once the day's last has begun, no row (the app keeps a running programme only
     * before a later one).
     */
    private static boolean showsOnAir(FragmentActivity screen) {
        Fragment navigator = screen.getSupportFragmentManager().findFragmentByTag("52");
        RecyclerView today = null;
        // Without the navigator, an empty list leaves today null, so false is returned and the
        // caller keeps polling.
        for (Fragment day : navigator == null ? new ArrayList<Fragment>() : navigator.getChildFragmentManager().getFragments()) {
            // Day fragments without a view yet are skipped; a day is matched by its keyProgramDay
            // argument against the localised "today", ignoring case.
            if (day != null && day.getView() != null && screen.getString(R.string.today).equalsIgnoreCase(day.getArguments().getString("keyProgramDay"))) {
                today = (RecyclerView) day.getView().findViewById(R.id.channel_program_list_recycler);
            }
        }
        if (today == null || today.getAdapter() == null) return false;
        int onAir = AppDriver.newsOnAir(LocalTime.now(ZoneOffset.UTC).getHour());
        // The adapter's item count separates an empty day from rows not yet laid out, which a
        // child count of 0 would not.
        if (onAir == AppDriver.NEWS_HOURS.length - 1) return today.getAdapter().getItemCount() == 0;
        return today.getChildCount() > 0 && AppDriver.NEWS_TITLES[onAir].equals(text(today.getChildAt(0), R.id.channel_program_list_item_title));
    }

    private FragmentActivity openCard(MainActivity main, String mediaId) throws Exception {
        // The click handler is called only once the auth manager reports getPinRequired.
        assertTrue("Go access known", AppDriver.waitFor(() -> AuthManager.getInstance().getPinRequired()));
        MediaElementClickHandler.onMediaClick(MediaDefCache.getInstance().load(mediaId, 1), main);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(MediaCardActivity.class.getName(), intent.getComponent().getClassName());
        FragmentActivity card = Robolectric.buildActivity(MediaCardActivity.class, intent).setup().get();
        String watch = card.getString(R.string.watch);
        // The button must both read "watch" and be visible before it is clicked.
        assertTrue("the card offers playing", AppDriver.waitFor(() -> watch.equals(text(card, R.id.material_card_btn_main))
                && card.findViewById(R.id.material_card_btn_main).getVisibility() == View.VISIBLE));
        return card;
    }

    /** The card's play button; the player it starts for a result. */
    private ShadowActivity.IntentForResult startPlayer(FragmentActivity card) throws Exception {
        card.findViewById(R.id.material_card_btn_main).performClick();
        ShadowActivity.IntentForResult started = shadowOf(card).getNextStartedActivityForResult();
        assertEquals(FlexiPlayerActivity.class.getName(), started.intent.getComponent().getClassName());
        return started;
    }

    private FlexiPlayerActivity play(FragmentActivity card) throws Exception {
        return open(startPlayer(card).intent);
    }

    /** Logs in, plays m9 (clear VOD) from its card and waits until the core plays. */
    private FlexiPlayerActivity playingM9() throws Exception {
        FlexiPlayerActivity player = play(openCard(AppDriver.logInToMain("anna", "anna123"), "m9"));
        assertTrue("the core plays", AppDriver.waitFor(() -> core(player) != null && core(player).isPlaying()));
        return player;
    }

    private FlexiPlayerActivity open(Intent intent) {
        // Registered so closeScreens destroys it; the caller gets the activity of the controller
        // just added.
        players.add(Robolectric.buildActivity(FlexiPlayerActivity.class, intent).setup());
        return players.get(players.size() - 1).get();
    }

    /** The player core the screen's presenter drives, through the presenter's controller. */
    private static PlayerController core(FragmentActivity player) throws Exception {
        // Each step may be null before the presenter builds its chain. Returning null lets
        // callers' waitFor keep polling instead of throwing.
        Object presenter = field(player, "playerPresenter");
        Object controller = presenter == null ? null : field(presenter, "playerController");
        return controller == null ? null : (PlayerController) field(controller, "player");
    }

    /** Where the core plays: its player manager's position. */
    private static long position(FlexiPlayerActivity player) throws Exception {
        return ((PlayerManager) field(core(player), "mediaPlayer")).getPosition();
    }

    /** The quality the core plays at. */
    private static String quality(FlexiPlayerActivity player) throws Exception {
        return ((Resolution) field(core(player), "currentQuality")).getLabel();
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField searches only the runtime class itself, so a renamed field, or one
        // declared in a superclass, throws NoSuchFieldException.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static View tagged(ViewGroup view) {
        // A null group returns null. The search is depth-first and returns the first tagged view
        // it finds.
        for (int i = 0; view != null && i < view.getChildCount(); i++) {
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

    private static String dialogText(FragmentActivity activity) {
        // The dialog is looked up under the activity's class name. With no dialog, "" is returned
        // so the caller's contains check fails and polling goes on.
        NotificationDialog dialog = (NotificationDialog) activity.getSupportFragmentManager().findFragmentByTag(activity.getClass().getName());
        return dialog == null || dialog.getView() == null ? "" : texts(dialog.getView());
    }

    private static String texts(View view) {
        // All TextViews in the tree are joined depth-first, each followed by a newline.
        String found = view instanceof TextView ? ((TextView) view).getText() + "\n" : "";
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found += texts(((ViewGroup) view).getChildAt(i));
        }
        return found;
    }

    private static String text(View row, int id) {
        View view = row.findViewById(id);
        // Row texts are trimmed; null means the id is missing or is not a TextView.
        return view instanceof TextView ? ((TextView) view).getText().toString().trim() : null;
    }

    private static String text(FragmentActivity activity, int id) {
        View view = activity.findViewById(id);
        return view instanceof TextView ? ((TextView) view).getText().toString() : null;
    }
}
