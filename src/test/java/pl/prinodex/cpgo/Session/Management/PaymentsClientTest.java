/*
 * Checks the payments client against a fresh backend per test, started and logged in as anna
 * before each test and stopped after it: fetching a product by its media definition returns its
 * display name, and the access check answers -1 until the backend grants that product to anna,
 * then 0.
 */
package pl.prinodex.cpgo.Session.Management;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.BackendServer;
import pl.prinodex.cpgo.Media.MDProduct;
import pl.prinodex.cpgo.Media.Payments.Product;

/** The payments service: a product, and its access check, unpaid until the backend grants it. */
@RunWith(RobolectricTestRunner.class)
public class PaymentsClientTest {
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = ApiTestBackend.start();
        // The later grant names this same user, so the access check can only change if this
        // session belongs to that user.
        ApiTestBackend.login("anna", "anna123");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void productAccessFollowsTheBilling() throws Exception {
        MDProduct premium = new MDProduct("premium", "packet", "packet");
        Product product = PaymentsClient.getInstance().fetchProduct(premium);
        assertEquals("Premium", product.getName());

        assertEquals(-1, PaymentsClient.getInstance().checkProductAccess(premium));
        // The second check passes only if the client asks the backend again rather than reusing
        // the first answer of -1.
        server.grantProduct("anna", "premium");
        assertEquals(0, PaymentsClient.getInstance().checkProductAccess(premium));
    }
}
