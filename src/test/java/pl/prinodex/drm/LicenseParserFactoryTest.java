/*
 * Checks which licence parser each factory returns for a given pair of request source and
 * parameters. HandlerFactory picks the parser from both arguments, DefaultLicenseParserFactory
 * picks it from the parameter type, and ResponseParserFactory always gives the JSON parser.
 */
package pl.prinodex.drm;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.UUID;

import org.junit.Test;

import pl.prinodex.dash.KeyRequest;
import pl.prinodex.license2.JsonResponseParser;
import pl.prinodex.license2.ResponseParserFactory;
import pl.prinodex.licensefetcher.HandlerFactory;
import pl.prinodex.n.api.ApiRequest;
import pl.prinodex.n.drm.DrmRequest;
import pl.prinodex.player.android.DrmRequestSource;

public class LicenseParserFactoryTest {

    /**
     * One KeyRequest is shared by the tests, with a random UUID and a one-byte payload; only the
     * parser types are compared, so its contents do not matter.
     */
    private final KeyRequest keyRequest = new KeyRequest(UUID.randomUUID(), new byte[] {1});

    @Test
    public void handlerFactoryPicksTheParserBySourceAndParams() {
        HandlerFactory factory = new HandlerFactory();
        assertTrue(factory.createParser(new DrmRequestSource("http://127.0.0.1/drm/pseudo"), new ApiRequest()) instanceof JsonResponseParser);
        assertTrue(factory.createParser(keyRequest, new DrmRequest()) instanceof LegacyLicenseParser);
        assertTrue(factory.createParser(keyRequest, new ApiRequest()) instanceof ExtendedLicenseParser);
        // With no source at all the factory returns null rather than a default parser.
        assertNull(factory.createParser(null, new ApiRequest()));
    }

    @Test
    public void defaultAndPseudoFactories() {
        assertTrue(new DefaultLicenseParserFactory().createParser(keyRequest, new DrmRequest()) instanceof LegacyLicenseParser);
        // Null parameters go the same way as any non-DrmRequest parameters: to the extended
        // parser.
        assertTrue(new DefaultLicenseParserFactory().createParser(keyRequest, null) instanceof ExtendedLicenseParser);
        // This factory gives the JSON parser even when both arguments are null.
        assertTrue(new ResponseParserFactory().createParser(null, null) instanceof JsonResponseParser);
    }
}
