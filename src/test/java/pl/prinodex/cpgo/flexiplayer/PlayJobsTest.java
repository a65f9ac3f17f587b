package pl.prinodex.cpgo.flexiplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;

import backend.BackendServer;
import pl.prinodex.cpgo.Common.MediaDefCache;
import pl.prinodex.cpgo.GUI.Activities.MainActivity;
import pl.prinodex.cpgo.GUI.Activities.MediaCardActivity;
import pl.prinodex.cpgo.GUI.Common.MediaElementClickHandler;
import pl.prinodex.cpgo.GUI.Components.NotificationDialog;
import pl.prinodex.cpgo.General.AppDriver;
import pl.prinodex.cpgo.General.TestCpGoProcess;
import pl.prinodex.cpgo.GUI.Fragments.ChannelsFragments.list.ChannelItem2;
import pl.prinodex.cpgo.R;
import pl.prinodex.cpgo.Session.Management.AuthManager;
import pl.prinodex.hls.proxy.PlayerError;
import pl.prinodex.player.controller.PlayerController;

/**
 * Playing as a user reaches it: the media card's play button and a channel of the channel list
 * start FlexiPlayerActivity, which plays the replacement backend's clear HLS through the app's
 * player core. Data: anna has the Go service and the basic packet (m2, channels 101 and 102);
 * m8 (docs packet) is protected, and the stand-in licence server refuses every licence.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestCpGoProcess.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class PlayJobsTest {

    private BackendServer server;

    @Before
    public void startBackend() throws Exception {
        server = AppDriver.startBackend();
        server.grantProduct("anna", "go");      // watching on a phone
        server.grantProduct("anna", "basic");   // channels 101, 102 and m2
        // the platform decoder stand-in: a source opens as the backend's 6 s of media
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(6000, 0));
    }

    @After
    public void stopBackend() {
        server.stop();
    }

    @Test
    public void clearVodFromItsCardPlaysWithItsTitleAndPauses() throws Exception {
        MainActivity main = AppDriver.logInToMain("anna", "anna123");
        FlexiPlayerActivity player = play(openCard(main, "m2"));

        assertTrue("the player shows the title", AppDriver.waitFor(() -> "Laugh Lines".equals(text(player, R.id.cpgo_gui_title))));
        assertTrue("the core plays", AppDriver.waitFor(() -> core(player) != null && core(player).isPlaying()));

        player.findViewById(R.id.cpgo_gui_play_pause).performClick();
        assertTrue("pause reaches the core", AppDriver.waitFor(() -> !core(player).isPlaying()));
    }

    @Test
    public void liveChannelFromTheChannelListPlaysThroughTheChannelScreen() throws Exception {
        MainActivity main = AppDriver.logInToMain("anna", "anna123");
        main.navigateTo(4);
        assertTrue("channels listed", AppDriver.waitFor(() -> tagged((ViewGroup) main.findViewById(R.id.channels_grid_recycler_view)) != null));
        View tile = tagged((ViewGroup) main.findViewById(R.id.channels_grid_recycler_view));
        assertEquals("Harbour News 24", ((ChannelItem2) tile.getTag()).getTitle());
        tile.performClick();

        Intent channel = shadowOf(main).getNextStartedActivity();
        assertEquals(ChannelMobileActivity.class.getName(), channel.getComponent().getClassName());
        ChannelMobileActivity screen = Robolectric.buildActivity(ChannelMobileActivity.class, channel).setup().get();
        ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(FlexiPlayerActivity.class.getName(), started.intent.getComponent().getClassName());
        FlexiPlayerActivity player = Robolectric.buildActivity(FlexiPlayerActivity.class, started.intent).setup().get();

        assertTrue("the player shows the channel", AppDriver.waitFor(() -> "Harbour News 24".equals(text(player, R.id.cpgo_gui_title))));
        assertTrue("the core plays", AppDriver.waitFor(() -> core(player) != null && core(player).isPlaying()));
    }

    @Test
    public void protectedItemEndsInThePlayersErrorOnTheCard() throws Exception {
        server.grantProduct("anna", "docs");
        MainActivity main = AppDriver.logInToMain("anna", "anna123");
        FragmentActivity card = openCard(main, "m8");
        ShadowActivity.IntentForResult started = startPlayer(card);
        FlexiPlayerActivity player = Robolectric.buildActivity(FlexiPlayerActivity.class, started.intent).setup().get();

        // the licence server refuses: no key, the player closes with the app's error result
        assertTrue("the player closes", AppDriver.waitFor(player::isFinishing));
        assertEquals(-9, shadowOf(player).getResultCode());
        int code = shadowOf(player).getResultIntent().getIntExtra("ERROR", 0);
        assertEquals(PlayerError.ErrorCode.DASH_RENDERER_ERROR.getCode(), code);

        shadowOf(card).receiveResult(started.intent, -9, shadowOf(player).getResultIntent());
        String message = card.getString(R.string.player_state_error_dialog_text) + " (" + code + ")";
        assertTrue("the card shows the player's error", AppDriver.waitFor(() -> dialogText(card).contains(message)));
    }

    private FragmentActivity openCard(MainActivity main, String mediaId) throws Exception {
        assertTrue("Go access known", AppDriver.waitFor(() -> AuthManager.getInstance().getPinRequired()));
        MediaElementClickHandler.onMediaClick(MediaDefCache.getInstance().load(mediaId, 1), main);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(MediaCardActivity.class.getName(), intent.getComponent().getClassName());
        FragmentActivity card = Robolectric.buildActivity(MediaCardActivity.class, intent).setup().get();
        String watch = card.getString(R.string.watch);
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
        return Robolectric.buildActivity(FlexiPlayerActivity.class, startPlayer(card).intent).setup().get();
    }

    /** The player core the screen's presenter drives, through the presenter's controller. */
    private static PlayerController core(FlexiPlayerActivity player) throws Exception {
        Object presenter = field(player, "playerPresenter");
        Object controller = presenter == null ? null : field(presenter, "playerController");
        return controller == null ? null : (PlayerController) field(controller, "player");
    }

    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static View tagged(ViewGroup view) {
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
        NotificationDialog dialog = (NotificationDialog) activity.getSupportFragmentManager().findFragmentByTag(activity.getClass().getName());
        return dialog == null || dialog.getView() == null ? "" : texts(dialog.getView());
    }

    private static String texts(View view) {
        String found = view instanceof TextView ? ((TextView) view).getText() + "\n" : "";
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found += texts(((ViewGroup) view).getChildAt(i));
        }
        return found;
    }

    private static String text(FragmentActivity activity, int id) {
        View view = activity.findViewById(id);
        return view instanceof TextView ? ((TextView) view).getText().toString() : null;
    }
}
