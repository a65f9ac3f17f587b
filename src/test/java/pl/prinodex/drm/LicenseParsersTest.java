/*
 * Builds JSON replies by string concatenation and passes them to the legacy, extended and JSON
 * response parsers through parse2, then reads the result back through BaseLicense. Legacy replies
 * carry Unix-second timestamps computed from the clock at run time, so their validity windows move
 * with the test. Extended and JSON replies carry ISO-8601 instants in 2000, 2001 or 2999, so each
 * one sits clearly inside or outside any run date. Each case changes a single input, such as the
 * dates, the status or the error text, to show which of them makes isValid fail.
 */
package pl.prinodex.drm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import pl.prinodex.license.BaseLicense;
import pl.prinodex.license2.JsonResponseParser;

/**
 * The three licence parsers read replies shaped as their code expects; expiry rules of BaseLicense.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LicenseParsersTest {

    /**
     * 86400 seconds, so windows can be shifted one or two days from now in the same unit that
     * now() returns.
     */
    private static final long DAY_SECONDS = 24 * 3600;
    // "abc" in Base64: a stand-in licence blob, not a key
    private static final String BLOB = "YWJj";

    /**
     * When errText is null the status is "ok" and no err_text field is written; otherwise the
     * status is "err" and the text is added. The licence always carries two qualities, sell model
     * "rent", server licence id 7 and BLOB as its object.
     */
    private static String legacyReply(long validFrom, long validTo, String errText) {
        return "{\"resp\":{\"status\":\"" + (errText == null ? "ok" : "err") + "\",\"ts\":\"" + now() + "\","
                + (errText == null ? "" : "\"err_text\":\"" + errText + "\",")
                + "\"license\":{\"valid_from_timestamp\":" + validFrom + ",\"valid_to_timestamp\":" + validTo + ","
                + "\"qualities\":[\"320p\",\"720p\"],\"sell_model\":\"rent\",\"serverlicenseid\":7,\"object\":\"" + BLOB + "\"}}}";
    }

    /**
     * Current time in whole seconds; the integer division drops the milliseconds, matching the
     * legacy timestamp fields.
     */
    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    @Test
    public void legacyReplyInsideItsWindowIsValid() throws Exception {
        LegacyLicenseParser parser = new LegacyLicenseParser();
        // The window runs from one day ago to one day ahead and there is no error, so the licence
        // is valid now.
        BaseLicense license = parser.parse2(legacyReply(now() - DAY_SECONDS, now() + DAY_SECONDS, null));

        assertTrue(license instanceof LicenseResponse);
        assertTrue(license.isValid());
        assertEquals("rent", license.getSellModel());
        assertEquals(7, license.getServerLicenseId());
        assertArrayEquals("abc".getBytes(StandardCharsets.US_ASCII), ((LicenseResponse) license).getLicenseData());
        // the kept reply has no licence blob
        assertFalse(new String(parser.getRawBytes()).contains(BLOB));
    }

    @Test
    public void legacyReplyExpiredNotYetValidOrWithErrorIsInvalid() throws Exception {
        // The whole window lies in the past (two days ago to one day ago), so the licence has
        // expired.
        assertFalse(new LegacyLicenseParser().parse2(legacyReply(now() - 2 * DAY_SECONDS, now() - DAY_SECONDS, null)).isValid());
        // The window opens a day from now, so it is not yet valid.
        assertFalse(new LegacyLicenseParser().parse2(legacyReply(now() + DAY_SECONDS, now() + 2 * DAY_SECONDS, null)).isValid());
        // The dates are valid, but the error text switches the status to "err"; the text is passed
        // through and the licence is still invalid.
        BaseLicense refused = new LegacyLicenseParser().parse2(legacyReply(now() - DAY_SECONDS, now() + DAY_SECONDS, "no access"));
        assertEquals("no access", refused.getErrorText());
        assertFalse(refused.isValid());
    }

    /**
     * The extended shape keeps the id and the ISO dates at the top level, the status and licence
     * blob inside "object", and the sell model under reporting.redevents rather than in the
     * licence.
     */
    private static String extendedReply(String validFrom, String validTo, String status) {
        return "{\"id\":\"lic-1\",\"validFrom\":\"" + validFrom + "\",\"validTo\":\"" + validTo + "\","
                + "\"object\":{\"status\":\"" + status + "\",\"message_type\":\"LICENSE\",\"license\":\"" + BLOB + "\","
                + "\"client_info\":[{\"name\":\"os\",\"value\":\"android\"}],"
                + "\"supported_tracks\":[{\"type\":\"SD\",\"key_id\":\"k1\"}],"
                + "\"pssh_data\":{\"content_id\":\"c1\",\"key_id\":[\"k1\"]},"
                + "\"session_state\":{\"license_id\":{\"type\":\"STREAMING\",\"version\":1,\"session_id\":\"s1\"},\"license_counter\":1}},"
                + "\"reporting\":{\"redevents\":{\"sellModel\":\"svod\"}}}";
    }

    @Test
    public void extendedReplyIsReadAndItsDatesDecide() throws Exception {
        ExtendedLicenseParser parser = new ExtendedLicenseParser();
        // A window from 2000 to 2999 contains any run date, so only the status can make it
        // invalid.
        BaseLicense license = parser.parse2(extendedReply("2000-01-01T00:00:00Z", "2999-01-01T00:00:00Z", "ok"));

        assertTrue(license instanceof ExtendedLicenseResponse);
        assertEquals("lic-1", license.getId());
        assertEquals("svod", license.getSellModel());
        assertArrayEquals("abc".getBytes(StandardCharsets.US_ASCII), ((LicenseResponse) license).getLicenseData());
        assertTrue(license.isValid());
        assertFalse(new String(parser.getRawBytes()).contains(BLOB));

        // The window closed in 2001, so the licence is invalid even though the status is "ok".
        assertFalse(new ExtendedLicenseParser().parse2(extendedReply("2000-01-01T00:00:00Z", "2001-01-01T00:00:00Z", "ok")).isValid());
        // Same open window, but status "err" is enough to make it invalid.
        assertFalse(new ExtendedLicenseParser().parse2(extendedReply("2000-01-01T00:00:00Z", "2999-01-01T00:00:00Z", "err")).isValid());
    }

    @Test
    public void pseudoReplyWithUrlIsValidAndARefusalIsNot() throws Exception {
        // For this parser the licence data is the URL string from the licence object, read through
        // the license2 LicenseResponse, which is a different class from the drm one used above.
        BaseLicense license = new JsonResponseParser().parse2("{\"resp\":{\"status\":\"ok\",\"ts\":1,\"license\":"
                + "{\"url\":\"http://127.0.0.1/media/vod/m1/master.m3u8\",\"validFrom\":\"2000-01-01T00:00:00Z\","
                + "\"validTo\":\"2999-01-01T00:00:00Z\",\"id\":\"p1\",\"sell_model\":\"avod\",\"serverlicenseid\":3}}}");
        assertEquals("http://127.0.0.1/media/vod/m1/master.m3u8", ((pl.prinodex.license2.LicenseResponse) license).getLicenseData());
        assertEquals("p1", license.getId());
        assertTrue(license.isValid());

        // A reply with only url and validTo still parses; a validTo in 2001 alone makes it
        // invalid.
        BaseLicense expired = new JsonResponseParser().parse2("{\"resp\":{\"license\":{\"url\":\"u\",\"validTo\":\"2001-01-01T00:00:00Z\"}}}");
        assertFalse(expired.isValid());

        // A refusal has no licence object; errdesc comes back as the error description, and the
        // status is the number -1 rather than a string.
        BaseLicense refused = new JsonResponseParser().parse2("{\"resp\":{\"err_text\":\"Licence refused by the stand-in backend\","
                + "\"errcode\":403,\"errdesc\":\"LICENSE_REFUSED\",\"status\":-1}}");
        assertEquals("LICENSE_REFUSED", refused.getErrorDescription());
        assertFalse(refused.isValid());
    }
}
