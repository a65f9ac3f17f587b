/*
 * Starts the backend from the catalogue file on a free port and sends licence requests through the
 * LicenseProvider instance obtained for the test application, expecting each request to be
 * refused. A request with the extended parser must throw GmException, and afterwards no stored
 * licence may be found for the matching media identifier. A request to the pseudo endpoint with
 * the JSON parser must throw an IOException whose message reports that no licence reply came back.
 */
package pl.prinodex.license;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import backend.BackendServer;
import pl.prinodex.api.errors.GmException;
import pl.prinodex.dash.KeyRequest;
import pl.prinodex.drm.ExtendedLicenseParser;
import pl.prinodex.license2.JsonResponseParser;
import pl.prinodex.n.drm.DrmRequestFactory;
import pl.prinodex.player.android.DrmRequestSource;
import pl.prinodex.session.Params;
import pl.prinodex.session.SessionUtils;

/**
 * Licence requests through the code's own API against the replacement backend are refused, and
 * nothing is kept as an offline licence.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LicenseProviderTest {

    private BackendServer server;

    @Before
    public void startBackend() throws Exception {
        server = BackendServer.start(new File("stubs/backend/catalogue.json"), 0);
    }

    @After
    public void stopBackend() {
        server.stop();
    }

    @Test
    public void widevineLicenceRequestIsRefused() throws Exception {
        // The session points the drm service at the backend's "/rpc/drm/" path; the other values
        // identify the media, key, source and quality of the request.
        Params params = SessionUtils.createSessionWithIds("m1", 1, null, null, 0, null,
                server.url() + "/rpc/drm/", "key-1", "source-1", 1, "320p", "anna");
        LicenseProvider provider = LicenseProvider.getInstance(RuntimeEnvironment.getApplication());
        try {
            provider.requestLicense(new KeyRequest(UUID.randomUUID(), new byte[] {1, 2, 3}), params, "test-agent",
                    new ExtendedLicenseParser(), true);
            // This line runs only if requestLicense returns normally, which counts as a failure.
            fail("the backend grants no licence");
        } catch (GmException refused) {
            // the drm service's error reply
        }
        // The identifier reuses the media id "m1" and quality "320p" from the request; null shows
        // that nothing was stored after the refusal.
        assertNull(provider.loadStoredLicense(new BaseLicense.MediaIdentifier("m1", 0, 1, 1, "320p", "anna", 2, null),
                new ExtendedLicenseParser()));
    }

    @Test
    public void pseudoLicenceRequestIsRefused() throws Exception {
        // The same media id and quality as the other test, built as pseudo-DRM request parameters.
        Params params = DrmRequestFactory.buildRequest(null, "m1", 1, "client", 2, null, "mobile", 0, "anna", null, "320p");
        try {
            LicenseProvider.getInstance(RuntimeEnvironment.getApplication()).requestLicense(
                    new DrmRequestSource(server.url() + "/drm/pseudo"), params, "test-agent", new JsonResponseParser());
            fail("the backend grants no licence");
        } catch (IOException refused) {
            // 403: no licence reply
            assertTrue(refused.getMessage().contains("No licence reply"));
        }
    }
}
