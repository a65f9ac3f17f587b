/*
 * Calls the app's NavigationApi against the replacement backend, which setUp starts with its
 * configuration already loaded. The tests check a known media card, the error mapping for an
 * unknown id, and parsing of a list with a null genres field.
 */
package pl.prinodex.cpgo.Session.Management;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.BackendServer;
import pl.prinodex.cpgo.Media.MediaDef;
import pl.prinodex.cpgo.Utils.Errors.ApiResolver.ApiErrorCode;
import pl.prinodex.cpgo.Utils.Errors.RpcException;
import pl.prinodex.cpgo.parser.MediaDefParser;

/** The navigation service: a media card, and an unknown id mapped to its ApiErrorCode. */
@RunWith(RobolectricTestRunner.class)
public class NavigationApiTest {
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = ApiTestBackend.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void getMediaReadsTheMediaCard() throws Exception {
        // The backend's catalogue answers m1 with cpid 1 by a card whose title and first genre are
        // checked here.
        MediaDef media = NavigationApi.getInstance().getMedia("m1", 1);
        assertEquals("The Quiet Harbour", media.getTitle());
        assertEquals("Drama", media.getGenres().get(0));
    }

    @Test
    public void unknownMediaIsMappedToItsErrorCode() {
        try {
            // An unknown id comes back as RpcException with profile GET_MEDIA_GM_EXCEPTION and
            // server code 13404.
            NavigationApi.getInstance().getMedia("no-such-media", 1);
            fail("getMedia of an unknown id");
        } catch (RpcException e) {
            assertEquals(ApiErrorCode.GET_MEDIA_GM_EXCEPTION, e.getProfile());
            assertEquals(13404, e.getServerCode());
        }
    }

    /** A list as getMediaList reads it, whose first item has a null list field (no genres). */
    @Test(timeout = 10000)
    public void mediaListWithANullListFieldIsRead() throws Exception {
        // Parses the JSON directly, without the backend, and the timeout fails a parse that never
        // returns after 10 s instead of hanging the run. The first item's null genres must not
        // stop the second item being read.
        List<MediaDef> list = MediaDefParser.parseMediaDefList("[{\"id\": \"m10\", \"cpid\": 1, \"title\": \"Interval Waltz\", \"genres\": null},"
                + " {\"id\": \"m1\", \"cpid\": 1, \"title\": \"The Quiet Harbour\", \"genres\": [\"Drama\"]}]");
        assertEquals(2, list.size());
        assertEquals("The Quiet Harbour", list.get(1).getTitle());
        assertEquals("Drama", list.get(1).getGenres().get(0));
    }
}
