package pl.prinodex.cpgo.General;

import com.facebook.soloader.SoLoader;

/**
 * The app's own Application under Robolectric: Fresco's native loader is put in test mode first,
 * as there are no .so files on the host; everything else is CpGoProcess.onCreate.
 */
public class TestCpGoProcess extends CpGoProcess {
    @Override
    public void onCreate() {
        // This must come before super.onCreate, which starts the libraries that load native code.
        SoLoader.setInTestMode();
        super.onCreate();
    }
}
