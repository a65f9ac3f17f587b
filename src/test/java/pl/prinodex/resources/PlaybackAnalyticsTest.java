/*
 * Checks that PlaybackAnalytics, once subscribed to an EventBus, turns three posted playback items
 * into three POST requests to a local HitCollector. The test expects them in the order BEGIN,
 * CYCLE and END. Their JSON bodies must carry values taken from TrackerConfig (the item id and
 * tag2) and from StatsManager (the device id and player name). StatsManager has to be initialised
 * and filled before the reporter runs, because those values appear in the sent events.
 */
package pl.prinodex.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

import pl.prinodex.i.item.KidsItem;
import pl.prinodex.i.item.NewsItem;
import pl.prinodex.i.item.RadioItem;
import pl.prinodex.i.model.ItemData;
import pl.prinodex.i.model.ItemType;
import pl.prinodex.report.HitCollector;
import pl.prinodex.report.StatsManager;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PlaybackAnalyticsTest {
    private HitCollector collector;

    @After
    public void tearDown() {
        if (collector != null) collector.stop();
    }

    @Test
    public void playingAnItemSendsStartProgressAndEndEvents() throws Exception {
        collector = new HitCollector();
        // StatsManager is a singleton that needs an application context before getInstance is
        // used.
        StatsManager.init(RuntimeEnvironment.getApplication());
        StatsManager.getInstance().setDeviceId("device-7");
        StatsManager.getInstance().setPlayerName("1.1.0");

        TrackerConfig config = new TrackerConfig();
        config.setUrl(collector.url("/events"));
        config.setTag("cpgo");
        config.setEnabled(true);
        config.setInterval(20);
        config.setTimeout(120);
        config.setTag2("channel-1");
        // The id given here comes back as profileId in the BEGIN event.
        config.setConfig(new ItemData("media-42", 1));

        // the player publishes its events on the bus the reporter is registered on
        EventBus bus = EventBus.builder().build();
        // A separate bus built for this test means only this reporter receives the posted items.
        bus.register(new PlaybackAnalytics(config));
        bus.post(new KidsItem(0, 1500000, "720p", ItemType.VIDEO));
        bus.post(new NewsItem(40, 60, "720p", ItemType.VIDEO));
        bus.post(new RadioItem(120000, 1500000, "720p", ItemType.VIDEO));

        // await can return fewer than three requests after its timeout, and the size assertion
        // then reports the shortfall.
        List<String> requests = collector.await(3);
        assertEquals(3, requests.size());
        JSONObject begin = body(requests.get(0));
        JSONObject cycle = body(requests.get(1));
        JSONObject end = body(requests.get(2));
        assertTrue(requests.get(0).startsWith("POST /events "));
        assertEquals("BEGIN", begin.getString("eventType"));
        assertEquals("media-42", begin.getString("profileId"));
        assertEquals("720p", begin.getString("name"));
        assertEquals("VOD", begin.getString("videoType"));
        assertEquals("device-7", begin.getString("deviceId"));
        assertEquals("channel-1", begin.getString("tag2"));
        assertEquals("CYCLE", cycle.getString("eventType"));
        // The CYCLE event refers back to the BEGIN event through previousEventId, which ties the
        // two events of one playback together.
        assertEquals(begin.getString("id"), cycle.getString("previousEventId"));
        assertEquals("END", end.getString("eventType"));
        assertEquals(120, end.getInt("duration"));
        assertEquals(100.0, end.getDouble("percentage"), 0.001);
        // appBuild carries the value passed to setPlayerName, nested inside the device object.
        assertEquals("1.1.0", end.getJSONObject("device").getString("appBuild"));
    }

    private static JSONObject body(String request) throws Exception {
        // Recorded lines read "METHOD uri body", so the JSON body is taken from the first '{'.
        // This assumes the URI itself contains no brace.
        return new JSONObject(request.substring(request.indexOf('{')));
    }
}
