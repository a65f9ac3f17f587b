package pl.prinodex.cpgo.Common.navigation;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Each cpgo:// command of J26, in the key=value form of the push messages and in the legacy
 * "cmd-arg|arg" form, is a link the parser accepts; other commands and schemes are refused.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DeepLinkParserTest {

    /**
     * A fresh parser is built for each link, so no state carries over between cases.
     */
    private static boolean accepted(String link) {
        return new DeepLinkParser(Uri.parse(link)).isValid();
    }

    @Test
    public void readsEachCommandAndRefusesOthers() {
        for (String cmd : new String[] {"startvod", "playvod", "startvodinfo", "startchan", "gotopack", "startlive", "gotocat", "register"}) {
            assertTrue(cmd, accepted("cpgo://cmd-cmd=" + cmd + "&id=12345"));
            assertTrue(cmd + " legacy", accepted("cpgo://" + cmd + "-x|12345"));
        }
        assertFalse(accepted("cpgo://cmd-cmd=opensettings&id=1"));
        // The cpgo scheme alone is not enough. A cpgo link with a host and a path but no known
        // command is refused.
        assertFalse(accepted("cpgo://app.example/success?orderId=5001"));
        // A known command under another scheme is refused.
        assertFalse(accepted("http://cmd-cmd=startvod&id=12345"));
    }
}
