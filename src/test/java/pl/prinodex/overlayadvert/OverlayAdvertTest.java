/*
 * Tests OverlayAdvertController with a PlayerListener that records every view it is asked to
 * attach or detach. The controller is fed playback positions: an advert waits until its start
 * offset, goes on air once, and leaves either through its close button or when its countdown runs
 * out, after which it is never shown again. Overlay size follows the player size and ratio set on
 * the controller, and the listener's config supplies the stream type, so an advert stream shows no
 * overlay at all.
 */
package pl.prinodex.overlayadvert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;
import android.widget.Button;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.soloader.SoLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import pl.prinodex.ads.breaks.Ad;
import pl.prinodex.config.PlayerControls;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OverlayAdvertTest {

    private final List<View> attached = new ArrayList<View>();
    private final List<View> detached = new ArrayList<View>();
    /**
     * JUnit makes a new test instance for each test, so the stream type set in one test does not
     * carry over to the others.
     */
    private final PlayerControls.PlayerConfig config = new PlayerControls.PlayerConfig();

    private final PlayerControls.PlayerListener player = new PlayerControls.PlayerListener() {
        public void onPlayerReady(PlayerControls playerControls) { }
        public PlayerControls.PlayerConfig getConfig() { return config; }
        public void onSettingSelected(PlayerControls.SettingItem settingItem) { }
        public void onSettingChanged(PlayerControls.SettingItem settingItem) { }
        public void attachView(View view) { attached.add(view); }
        public void detachView(View view) { detached.add(view); }
    };

    @Before
    public void setUp() {
        // SoLoader goes into test mode before Fresco is initialised against the test application.
        SoLoader.setInTestMode();
        Fresco.initialize(RuntimeEnvironment.getApplication());
    }

    /**
     * Each controller gets a 1000x500 player and a ratio of 30, so overlay size can be checked
     * against known numbers.
     */
    private OverlayAdvertController controller(Ad... ads) {
        OverlayAdvertController controller = new OverlayAdvertController(RuntimeEnvironment.getApplication());
        controller.setListener(player);
        controller.setSize(1000, 500);
        controller.setRatio(30);
        controller.setAdverts(Arrays.asList(ads));
        return controller;
    }

    @Test
    public void overlayShowsAfterItsOffsetAndClosesWithTheButton() {
        // The advert starts at 10000 ms and lasts 15 seconds, with a 600x200 image.
        Ad ad = new Ad("http://127.0.0.1/banner.png", 10000, 15, "http://127.0.0.1/imp", "http://127.0.0.1/click", "", 600, 200);
        OverlayAdvertController controller = controller(ad);

        // 5000 ms is before the 10000 ms offset, so nothing is attached and the advert keeps
        // waiting.
        controller.onPositionChanged(5000, true);
        assertTrue(attached.isEmpty());
        assertEquals(Ad.AdState.WAIT, ad.getState());

        controller.onPositionChanged(10500, true);
        assertEquals(1, attached.size());
        assertEquals(Ad.AdState.ON_AIR, ad.getState());
        // 30% of the 1000 px player, keeping the advert's 3:1 aspect
        View image = attached.get(0).findViewById(R.id.overlay);
        assertEquals(300, image.getLayoutParams().width);
        assertEquals(100, image.getLayoutParams().height);

        // on air: no second overlay
        controller.onPositionChanged(11000, true);
        assertEquals(1, attached.size());

        // Pending main-looper work runs first, so the overlay's views are set up before the click.
        ShadowLooper.idleMainLooper();
        ((Button) attached.get(0).findViewById(R.id.player_OverlayCloseButton)).performClick();
        assertEquals(1, detached.size());
        // The detached view is the very one that was attached.
        assertSame(attached.get(0), detached.get(0));
    }

    @Test
    public void overlayCountsDownAndClosesItselfAtTheEnd() {
        // With a 0 offset and a 3-second duration, the first position update shows it, and the
        // countdown can be run past its end.
        Ad ad = new Ad("http://127.0.0.1/banner.jpg", 0, 3, "", "", "", 600, 200);
        OverlayAdvertController controller = controller(ad);
        controller.onPositionChanged(1000, true);
        assertEquals(1, attached.size());

        // 1.5 s of looper time lowers the remaining duration below 3; a further 3 s passes the
        // end, so the advert becomes SHOWN and its view is detached.
        ShadowLooper.idleMainLooper(1500, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertTrue(ad.getDuration() < 3);
        ShadowLooper.idleMainLooper(3000, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(Ad.AdState.SHOWN, ad.getState());
        assertEquals(1, detached.size());

        // a shown overlay is dropped and not shown again
        controller.onPositionChanged(5000, true);
        controller.onPositionChanged(6000, true);
        assertEquals(1, attached.size());
    }

    @Test
    public void noOverlayDuringAnAdvertStream() {
        // With the stream type set to ADVERT, even a position past the 0 offset attaches no view.
        config.streamType = PlayerControls.StreamType.ADVERT;
        controller(new Ad("http://127.0.0.1/banner.png", 0, 15, "", "", "", 600, 200)).onPositionChanged(5000, true);
        assertTrue(attached.isEmpty());
    }
}
