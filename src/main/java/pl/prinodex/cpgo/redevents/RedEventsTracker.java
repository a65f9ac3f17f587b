package pl.prinodex.cpgo.redevents;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Serialises hits through track() and keeps the mode values that the sender attaches to each hit.
 */
public class RedEventsTracker {

    private static final boolean ENABLED = false;
    private static final String LOG_TAG = "RED_EVENTS_HIT";

    private static RedEventsTracker instance;
    private static Executor executor;

    private String lastCategory;

    private RedEventsSender sender;
    
    public int getMode() {
		return mode;
	}

	public int getModeDetail() {
		return modeDetail;
	}

    private int mode = 2;
	private int modeDetail = -1;

	
    private RedEventsTracker() {
        sender = new RedEventsSender();
    }
    
    public static RedEventsTracker getInstance() {
        if (instance == null) {
            synchronized (RedEventsTracker.class) {
                if (instance == null) {
                    instance = new RedEventsTracker();
                    // The executor is created together with the first instance, so getExecutor()
                    // is null until getInstance() has run once.
                    executor = Executors.newSingleThreadExecutor();
                }
            }
        }
        return instance;
    }

    public Executor getExecutor() {
        return executor;
    }

	private void dispatch(RedEventsHit hit) {
        // A hit starts a new session whenever its category differs from the previous hit's
        // category.
        sender.sendHit(hit.getCategory(), hit.getValue(), hit.getDetail(), hit.getLabel(), hit.getPriority(), hit.getCount(),
                !hit.getCategory().equals(lastCategory), false, hit.getName(), hit.getTag(), hit.getId(), hit.getExtra());
        lastCategory = hit.getCategory();
    }

    public synchronized void track(RedEventsHit hit) {
        dispatch(hit);
    }

	/**
	 * @param _mode the mode sent with each hit, a negative one falls back to the default 2
	 * @param _modeDetail the detail sent with each hit, kept only for modes 30 to 33
	 */
	public void setMode(int _mode, int _modeDetail) {
		// if passed mode is less than 0 then assigned value 2 which is default
		if (_mode < 0) _mode = 2;
		// Any mode outside 30 to 33 resets the detail to -1, which later keeps the "ai" key out of
		// the hit.
		if (_mode != 30 && _mode != 31 && _mode != 32 && _mode != 33) {
			_modeDetail = -1;
		}
		mode = _mode;
		modeDetail = _modeDetail;
	}
	

}
