package pl.prinodex.cpgo.General;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

import backend.BackendServer;

/**
 * Base of the tests that drive the whole app: each test is a fresh start against the replacement
 * backend. Robolectric gives a new Application with empty preferences, while the app's singletons
 * live on in this JVM; AppDriver.startBackend resets them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestCpGoProcess.class)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class AppTest {

    /**
     * Each test gets its own server, started before it and stopped after it, so its port is
     * released.
     */
    protected BackendServer server;

    /**
     * Under the paused looper, main-thread tasks run only when a test idles it, for example
     * through AppDriver.waitFor.
     */
    @Before
    public void startBackend() throws Exception {
        server = AppDriver.startBackend();
    }

    @After
    public void stopBackend() {
        server.stop();
    }
}
