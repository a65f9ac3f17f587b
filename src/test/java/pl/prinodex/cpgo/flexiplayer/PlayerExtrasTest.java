package pl.prinodex.cpgo.flexiplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.util.TypedValue;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;

import pl.prinodex.cpgo.GUI.Activities.MainActivity;
import pl.prinodex.cpgo.General.AppDriver;
import pl.prinodex.cpgo.General.AppTest;
import pl.prinodex.cpgo.R;
import pl.prinodex.overlayadvert.OverlayView;
import pl.prinodex.playback.ads.ShadowXml;

/**
 * What the player adds to playing an item: statistics hits, adverts and the subtitle choice. The
 * player is started as the media card starts it, after logging in; the platform's media player
 * plays every clip for 6 s, the display gives the video surface (ShadowVideoSurface) and the JDK's
 * SAX parser stands for the device's (ShadowXml). The statistics collectors and the advert server
 * are the replacement backend's /stats/ and /ads/. Data: m3 (free), m2 (basic packet, a
 * pre-roll), m10 (a mid-roll), m12 (a mid-roll in percent) and m11 (an overlay advert).
 */
@Config(shadows = {ShadowVideoSurface.class, ShadowXml.class})
public class PlayerExtrasTest extends AppTest {

    private ActivityController<FlexiPlayerActivity> playerActivity;

    @Before
    public void prepare() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(6000, 0));
    }

    @After
    public void closeScreens() {
        // closing the player takes its reporters off the event bus
        if (playerActivity != null) playerActivity.pause().stop().destroy();
    }

    @Test
    public void playingAnItemSendsStartProgressAndEndHitsWithItsData() throws Exception {
        play("m3");
        // second by second, each held while the player's timer ticks: a progress hit goes out when
        // the played time moves on at a whole content second that is a multiple of the interval
        for (int second = 0; second < 7; second++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1000));
            holdClockFor(1500);
        }
        assertTrue("the item ends", AppDriver.waitFor(() -> hit("\"eventType\":\"END\"") != null));

        assertTrue(need("\"eventType\":\"TRY\"").contains("\"profileId\":\"m3\""));
        assertTrue("progress while it plays", need("\"eventType\":\"CYCLE\"").contains("\"profileId\":\"m3\""));
        assertTrue(need("Nowy_Materia").contains("id%3DOcean+Frontiers"));
        assertTrue(need("\"eventType\":\"END\"").contains("\"profileId\":\"m3\""));
        assertTrue(need("Koniec_Materia").contains("id%3DOcean+Frontiers"));
        // the media reporter's beacon goes to each of its accounts, with the item's key and title
        assertTrue(AppDriver.waitFor(() -> hit("redot.gif?id=cpgo-stream&") != null && hit("redot.gif?id=cpgo-player&") != null));
        String beacon = hit("redot.gif?id=cpgo-stream&");
        assertTrue(beacon, beacon.contains("/stats/gstream/") && beacon.contains("1_m3") && beacon.contains("TITLE%3DOcean%20Frontiers"));
    }

    @Test
    public void theEndOfAVodItemShowsTheNextMaterialPanel() throws Exception {
        // m5 is the last of its category: no next item to play on, so the panel stays
        server.grantProduct("anna", "rent-m5");
        FlexiPlayerActivity player = play("m5");
        AppDriver.playFor(7000);
        assertTrue("the item's info is shown over the player", AppDriver.waitFor(() -> "Midnight Signal".equals(text(player, R.id.material_info_title))));
        assertTrue("the play button offers replaying", AppDriver.waitFor(() -> shadowOf(((ImageView) player.findViewById(R.id.cpgo_gui_play_pause)).getDrawable())
                .getCreatedFromResId() == R.drawable.cpgo_player_replay_btn));
    }

    @Test
    public void preRollPlaysBeforeTheContent() throws Exception {
        server.grantProduct("anna", "basic");
        FlexiPlayerActivity player = play("m2");
        assertTrue("the advert plays in the advert GUI", AppDriver.waitFor(() -> guiName(player).equals("CpgoAdvertGui")));
        advanceClock(6500);
        assertTrue("then the content in the VOD GUI", AppDriver.waitFor(() -> guiName(player).equals("CpgoVodMobileGui")
                && "Laugh Lines".equals(text(player, R.id.cpgo_gui_title))));
    }

    @Test
    public void preRollCountdownGoesDownWhileItPlays() throws Exception {
        server.grantProduct("anna", "basic");
        FlexiPlayerActivity player = play("m2");
        // the advert GUI's "Advert mm:ss": the advert's length less the played time
        assertTrue("the advert's time left is shown", playUntil(() -> guiName(player).equals("CpgoAdvertGui") && secondsLeft(player) > 0));
        int atStart = secondsLeft(player);
        advanceClock(2000);
        assertTrue("it goes down as the advert plays", secondsLeft(player) < atStart);
    }

    @Test
    public void midRollPlaysAtItsOffsetNotBeforeTheContent() throws Exception {
        // m10: an advert at 3 s into the content
        FlexiPlayerActivity player = play("m10");
        assertTrue("the content plays first", AppDriver.waitFor(() -> !guiName(player).isEmpty()));
        assertEquals("CpgoVodMobileGui", guiName(player));
        assertTrue("the advert at its offset", playUntil(() -> guiName(player).equals("CpgoAdvertGui")));
        advanceClock(6500);
        assertTrue("then the content plays on", AppDriver.waitFor(() -> guiName(player).equals("CpgoVodMobileGui")));
    }

    @Test
    public void midRollGivenInPercentPlaysAtThatShareOfTheContent() throws Exception {
        // m12: 1000 s long, an advert at 1% of it (10 s, not 1 s)
        FlexiPlayerActivity player = play("m12");
        assertTrue("the content plays first", AppDriver.waitFor(() -> guiName(player).equals("CpgoVodMobileGui")));
        advanceClock(4000);
        assertEquals("still the content", "CpgoVodMobileGui", guiName(player));
        assertTrue("the advert at its share", playUntil(() -> guiName(player).equals("CpgoAdvertGui")));
    }

    @Test
    public void overlayAdvertIsShownOverTheContentAtItsTime() throws Exception {
        // m11: an overlay advert from 2 s for 3 s
        FlexiPlayerActivity player = play("m11");
        assertTrue(AppDriver.waitFor(() -> guiName(player).equals("CpgoVodMobileGui")));
        assertEquals("not before its time", null, overlay(player));
        assertTrue("shown over the content at its time", playUntil(() -> overlay(player) != null && overlay(player).isShown()));
    }

    @Test
    public void subtitlesChosenInThePlayerSettingsShowTheCueAtThePositionAndOffHidesIt() throws Exception {
        FlexiPlayerActivity player = play("m3");
        choose(player, "Subtitles", "pl");
        assertEquals("true", AppDriver.prefs().getString("subtitles-enabled", null));
        choose(player, "Subtitle size", "Duże");

        // the backend's SRT: the title 0.5-2.3 s, the description 2.5-4.3 s, then "Stand-in subtitles"
        String cue = "Life in the deep sea off the Norwegian coast.";
        assertTrue("the cue at the playing position is shown", playUntil(() -> subtitleLine(player) != null && subtitleLine(player).isShown()
                && cue.equals(subtitleLine(player).getText().toString())));
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 30, player.getResources().getDisplayMetrics()), subtitleLine(player).getTextSize(), 0.1f);

        choose(player, "Subtitles", "Wyłączone");
        assertEquals("false", AppDriver.prefs().getString("subtitles-enabled", null));
        AppDriver.playFor(1000);
        assertFalse("off hides the cue", subtitleLine(player).isShown());
    }

    // --- the user's way and the device ---

    /** Starts the player for the item as its card does, and lets the display create the surface. */
    private FlexiPlayerActivity play(String mediaId) throws Exception {
        MainActivity main = AppDriver.logInToMain("anna", "anna123");
        FlexiPlayerActivity.launch(mediaId, 1, "", main);
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        playerActivity = Robolectric.buildActivity(FlexiPlayerActivity.class, intent).setup();
        FlexiPlayerActivity player = playerActivity.get();
        assertTrue("the player GUI is shown", AppDriver.waitFor(() -> player.findViewById(R.id.gui_surface) != null));
        ((ShadowVideoSurface) Shadow.extract((SurfaceView) player.findViewById(R.id.gui_surface))).create();
        return player;
    }

    /** The settings button of the GUI, the setting's row, then the option's row. */
    private void choose(FlexiPlayerActivity player, String setting, String option) throws Exception {
        player.findViewById(R.id.cpgo_gui_settings).performClick();
        assertTrue(AppDriver.waitFor(() -> AppDriver.dialogRow(player, "settings", setting) != null));
        AppDriver.dialogRow(player, "settings", setting).performClick();
        assertTrue(AppDriver.waitFor(() -> AppDriver.dialogRow(player, "settings", option) != null));
        AppDriver.dialogRow(player, "settings", option).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The subtitle line: the TextView the overlay puts on the GUI's module layer. */
    private static TextView subtitleLine(FlexiPlayerActivity player) {
        ViewGroup modules = (ViewGroup) player.findViewById(R.id.gui_modules);
        for (int i = 0; modules != null && i < modules.getChildCount(); i++) {
            if (modules.getChildAt(i) instanceof TextView) return (TextView) modules.getChildAt(i);
        }
        return null;
    }

    /** The overlay advert the controller puts on the GUI's module layer. */
    private static View overlay(FlexiPlayerActivity player) {
        ViewGroup modules = (ViewGroup) player.findViewById(R.id.gui_modules);
        for (int i = 0; modules != null && i < modules.getChildCount(); i++) {
            if (modules.getChildAt(i) instanceof OverlayView) return modules.getChildAt(i);
        }
        return null;
    }

    /** The seconds of the advert GUI's countdown, -1 while it shows none. */
    private static int secondsLeft(FlexiPlayerActivity player) {
        String shown = text(player, R.id.cpgo_gui_progress);
        if (shown == null || !shown.matches("Advert \\d\\d:\\d\\d")) return -1;
        return Integer.parseInt(shown.substring(7, 9)) * 60 + Integer.parseInt(shown.substring(10));
    }

    private static String guiName(FlexiPlayerActivity player) {
        ViewGroup holder = (ViewGroup) player.findViewById(R.id.gui_holder);
        return holder != null && holder.getChildCount() > 0 ? holder.getChildAt(0).getClass().getSimpleName() : "";
    }

    private static String text(FlexiPlayerActivity player, int id) {
        View view = player.findViewById(id);
        return view instanceof TextView ? ((TextView) view).getText().toString() : null;
    }

    /** Real time passes (the player's timer ticks) while the looper clock stands. */
    private static void holdClockFor(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * Plays on a quarter second at a time, each held while the player's timer ticks, until the
     * condition holds, at most for the clip's length.
     */
    private static boolean playUntil(AppDriver.Condition condition) throws Exception {
        for (int i = 0; i < 28; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(250));
            holdClockFor(700);
            if (condition.holds()) return true;
        }
        return false;
    }

    /** The media plays on by the given time; then a second of the player's ticks. */
    private static void advanceClock(long millis) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
        holdClockFor(1000);
    }

    private String need(String part) {
        String hit = hit(part);
        if (hit == null) throw new AssertionError("no hit with " + part + " in " + server.statsHits());
        return hit;
    }

    private String hit(String part) {
        List<String> hits = server.statsHits();
        for (String hit : hits) {
            if (hit.contains(part)) return hit;
        }
        return null;
    }
}
