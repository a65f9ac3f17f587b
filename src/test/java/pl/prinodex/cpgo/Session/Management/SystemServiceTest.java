/*
 * Starts a fresh backend before each test and stops it after, without logging in. It checks that
 * the configuration cache builds its login, media and support addresses from the backend's URL,
 * and that values from the backend's configuration reach the cache: root category 1, kids category
 * 30, the first contact phone and primary product "go". It then checks that the navigation API
 * returns platforms.
 */
package pl.prinodex.cpgo.Session.Management;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.BackendServer;
import pl.prinodex.cpgo.Media.Configuration;
import pl.prinodex.cpgo.Media.Platforms;

/** The system service: getConfiguration (reached through the backend setting) and getPlatforms. */
@RunWith(RobolectricTestRunner.class)
public class SystemServiceTest {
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
    public void configurationPointsEveryServiceAtTheBackend() throws Exception {
        ConfigurationCache cache = ConfigurationCache.getInstance();
        // startsWith, not equals: each address may carry its own path after the backend's base
        // URL.
        assertTrue(cache.getLoginUrl().startsWith(server.url()));
        assertTrue(cache.getMediaUrl().startsWith(server.url()));
        assertTrue(cache.getSupportAddress().startsWith(server.url()));

        Configuration configuration = cache.getConfiguration();
        assertEquals(1, configuration.navigation.rootCategoryId);
        assertEquals(30, cache.getKidsCategoryId());
        assertEquals("+48 22 100 20 30", cache.getContactPhones().get(0));
        assertEquals("go", cache.getPrimaryProduct().getId());

        // Fetched through a second singleton; only a non-null result is checked, not its contents.
        Platforms platforms = NavigationApi.getInstance().getPlatforms();
        assertNotNull(platforms);
    }
}
