/*
 * Process-wide single instance that passes a list of guide requests from a producer to one page
 * fragment. A page calls subscribe, which stores its result listener and at once calls the ready
 * listener, so setReadyListener must be called first. The producer answers through notifyResult,
 * which is dropped while nobody has subscribed.
 */
package pl.prinodex.cpgo.GUI.Fragments.TvGuide;

import java.util.List;

public class TvGuideNotifier {

    private static TvGuideNotifier instance;

    private TvGuideNotifier() {
        // Intentionally blank
    }

    public static TvGuideNotifier getInstance() {
        if (instance == null) {
            synchronized (TvGuideNotifier.class) {
                if (instance == null) {
                    instance = new TvGuideNotifier();
                }
            }
        }

        return instance;
    }

    protected ReadyListener readyListener;

    protected ResultListener resultListener;

    public void setReadyListener(ReadyListener listener) {
        this.readyListener = listener;
    }

    public void subscribe(ResultListener listener) {
        // Only one result listener is held, and each subscribe replaces the previous one.
        this.resultListener = listener;

        this.readyListener.onReady();
    }

    protected void notifyResult(List<TvGuideRequest> list) {
        if (this.resultListener != null) {
            this.resultListener.onResult(list);
        }
    }

    public interface ReadyListener {
        public void onReady();
    }

    public interface ResultListener {
        public void onResult(List<TvGuideRequest> list);
    }
}
