package pl.prinodex.cpgo.Session.Management;

import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import backend.BackendServer;
import pl.prinodex.cpgo.Common.AppConfig;
import pl.prinodex.cpgo.Media.AuthResult;
import pl.prinodex.cpgo.Media.Configuration;
import pl.prinodex.cpgo.Utils.Errors.RpcException;

/**
 * Shared set-up of the API client tests: the replacement backend on a free port, the app's
 * backend address setting pointing at it, and the configuration fetched the way the splash does,
 * through ConfigurationCache.
 */
final class ApiTestBackend {

    private ApiTestBackend() {
    }

    /**
     * The order matters: start the backend, point the address setting at it, clear the cached
     * configuration, then fetch it anew from this backend.
     */
    static BackendServer start() throws Exception {
        if (System.getProperty("http.agent") == null) {
            // A device always has it; the app builds its user agent from it.
            System.setProperty("http.agent", "Dalvik/2.1.0 (Linux; U; Android 15; Robolectric)");
        }
        BackendServer server = BackendServer.start(new File("stubs/backend/catalogue.json"), 0);
        System.setProperty(AppConfig.BACKEND_URL_PROPERTY, server.systemUrl());
        ConfigurationCache.getInstance().reset();
        // The callback runs on another thread, and the array carries its result back out.
        final Configuration[] loaded = new Configuration[1];
        final CountDownLatch done = new CountDownLatch(1);
        ConfigurationCache.getInstance().fetchConfiguration(new ConfigurationCache.Listener() {
            @Override
            public void onConfigurationLoaded(Configuration configuration) {
                loaded[0] = configuration;
                done.countDown();
            }

            @Override
            public void onConfigurationError(RpcException e) {
                // An error only releases the wait. loaded[0] stays null, so the assertion below
                // fails.
                done.countDown();
            }
        }, null);
        // The result of await is not checked; a timeout likewise leaves loaded[0] null and fails
        // the assertion.
        done.await(30, TimeUnit.SECONDS);
        assertNotNull("configuration from the backend", loaded[0]);
        return server;
    }

    /** Logs in through the app's auth client and keeps the session in AuthManager, as the app does. */
    static AuthResult login(String login, String password) throws Exception {
        AuthResult result = AuthClient.getInstance().login(login, password);
        AuthManager.getInstance().setAuthResult(result);
        return result;
    }
}
