/*
 * Tests the VOD mobile GUI inside a plain FragmentActivity, wired to a host callback and a player
 * listener that do nothing except record quality choices. One test feeds a length and a position
 * and reads back the length text, the position text and the seek bar; the other opens the quality
 * dialog, lays out its list by hand and clicks a row. The main looper is idled after each step so
 * updates the GUI posts to it have run before the checks.
 */
package pl.prinodex.cpgogui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import pl.prinodex.ads.MediaInfo;
import pl.prinodex.ads.breaks.Ad;
import pl.prinodex.ads.breaks.InteractiveAd;
import pl.prinodex.ads.stream.Resolution;
import pl.prinodex.cpgogui.guis.CpgoVodMobileGui;
import pl.prinodex.cpgogui.guis.GuiCallback;
import pl.prinodex.flexigui.GuiEventListener;
import pl.prinodex.flexigui.utils.AspectRatio;

/** The VOD player GUI: time text and bar for a position; a quality picked in its dialog reaches the player. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VodGuiTest {

    /**
     * Every Resolution the GUI passes to onQualityChanged, in order; it stays empty until a dialog
     * row is clicked.
     */
    private final List<Resolution> chosen = new ArrayList<Resolution>();

    /**
     * Only onQualityChanged does anything; getCurrentAd returns null, so the GUI sees no
     * interactive advert.
     */
    private final GuiEventListener player = new GuiEventListener() {
        public void onPlay() { }
        public void onPause() { }
        public void onFullScreenChanged(boolean fullScreen) { }
        public void onMuteChanged(boolean isMuted) { }
        public void onSeekPercent(int percent) { }
        public void onSeek(long value) { }
        public void onQualityChanged(Resolution quality) { chosen.add(quality); }
        public void onAudioLangChanged(Resolution lang) { }
        public void onStop() { }
        public void onReplay() { }
        public InteractiveAd getCurrentAd() { return null; }
    };

    private final GuiCallback host = new GuiCallback() {
        public void onProgressChanged(int percent) { }
        public void setMediaInfo(MediaInfo info) { }
        public void showMaterialInfo() { }
        public void hideMaterialInfo() { }
        public void showLoading() { }
        public void hideLoading() { }
        public void onPlayingChanged(boolean playing) { }
        public void onAspectRatioChanged(AspectRatio aspectRatio) { }
        public void showAd(Ad ad) { }
        public void onControlsVisibilityChanged(boolean controlsVisible) { }
    };

    /**
     * Callback and listener are set before the GUI becomes the content view, and as the content
     * view its views can be found and its dialog uses this activity's fragment manager.
     */
    private CpgoVodMobileGui newGui(FragmentActivity activity) {
        CpgoVodMobileGui gui = new CpgoVodMobileGui(activity, AspectRatio.A16X9);
        gui.setUpdateCallback(host);
        gui.setGuiEventListener(player);
        activity.setContentView(gui);
        return gui;
    }

    @Test
    public void positionShowsTimeAndMovesBar() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        CpgoVodMobileGui gui = newGui(activity);

        // 3723000 ms is 1 h 2 min 3 s, which the length text shows as "1:02:03".
        gui.setBufferRange(3723000L, -80L);     // length of the item
        // 1861500 ms is 31 min 1.5 s, shown as "31:01" with the half second dropped; 1861500 /
        // 3723000 = 0.5, so the bar reads 50.
        gui.setPlaybackRange(1861500L, -80L);   // half way
        ShadowLooper.idleMainLooper();

        assertEquals("1:02:03", ((TextView) gui.findViewById(R.id.cpgo_gui_video_length)).getText().toString());
        assertEquals("31:01", ((TextView) gui.findViewById(R.id.cpgo_gui_progress)).getText().toString());
        assertEquals(50, ((SeekBar) gui.findViewById(R.id.cpgo_gui_seekbar)).getProgress());
    }

    @Test
    public void qualityChosenInDialogReachesPlayer() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        CpgoVodMobileGui gui = newGui(activity);
        Resolution auto = new Resolution("Auto");
        Resolution hd = new Resolution("720p");
        gui.setQualities(Arrays.asList(auto, hd), auto);
        ShadowLooper.idleMainLooper();

        gui.findViewById(R.id.cpgo_gui_quality).performClick();
        ShadowLooper.idleMainLooper();
        // The quality button shows the dialog as a fragment under the tag "dialog".
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
        RecyclerView list = (RecyclerView) dialog.getView().findViewById(R.id.player_dialog_recycler);
        // A RecyclerView binds its rows only during layout, so it is measured and laid out at
        // 800x800 by hand; without this the lookup below finds no view holder.
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 800, 800);
        // Position 1 is the second quality given to setQualities, the 720p one.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(1, chosen.size());
        // assertSame requires the very object passed to setQualities, not an equal copy.
        assertSame(hd, chosen.get(0));
        // The quality button's label follows the choice.
        assertEquals("720p", ((TextView) gui.findViewById(R.id.cpgo_gui_quality)).getText().toString());
    }
}
