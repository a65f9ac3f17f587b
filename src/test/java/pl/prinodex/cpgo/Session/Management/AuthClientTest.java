/*
 * Runs the app's AuthClient against the replacement backend that setUp starts and tearDown stops.
 * It covers a login, a session refresh and a refused password.
 */
package pl.prinodex.cpgo.Session.Management;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.BackendServer;
import pl.prinodex.cpgo.Media.AuthResult;
import pl.prinodex.cpgo.parser.AuthParser;

/** The auth service: login, the signed getSession, and a wrong password. */
@RunWith(RobolectricTestRunner.class)
public class AuthClientTest {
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
    public void loginThenRefreshTheSession() throws Exception {
        // ApiTestBackend.login also stores the result in AuthManager, which the session token
        // check below depends on.
        AuthResult result = ApiTestBackend.login("anna", "anna123");
        assertEquals("Anna Nowak", result.getUser().getName());
        assertNotNull(result.getSession().getKey());
        assertEquals(result.getSession().getId(), AuthManager.getInstance().getSessionToken());

        // getSession2 runs only after the session is stored in AuthManager and must hand back the
        // same session id.
        AuthParser.Session session = AuthClient.getInstance().getSession2();
        assertEquals(result.getSession().getId(), session.getId());
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        try {
            // The refusal comes as RpcClosedException carrying the backend's code 13401, and a
            // normal return fails the test.
            AuthClient.getInstance().login("anna", "wrong");
            fail("login with a wrong password");
        } catch (BaseRpcService.RpcClosedException e) {
            assertEquals(13401, e.getCode());
        }
    }
}
