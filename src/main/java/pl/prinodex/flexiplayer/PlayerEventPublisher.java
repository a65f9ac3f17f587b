/*
 * Sends player progress and report events to reporters through the default greenrobot EventBus.
 * Reporters are kept in a set and registered on the bus as they are added, and nothing is posted
 * while that set is empty. replaceListeners adopts the caller's set object itself rather than a
 * copy, so later changes to that set show up here.
 */
package pl.prinodex.flexiplayer;

import java.util.HashSet;
import java.util.Set;

import pl.prinodex.i.item.NewsItem;
import pl.prinodex.i.model.ItemType;
import pl.prinodex.report.BaseReporter;
import pl.prinodex.report.ReportEvent;

public class PlayerEventPublisher {
	private Set<BaseReporter> listeners = new HashSet<>();
	private int playedTime;

	/**
	 * The contains check keeps a reporter from being registered on the bus a second time.
	 */
	public void addListener(BaseReporter listener) {
		if(!listeners.contains(listener)) {
			listeners.add(listener);

            org.greenrobot.eventbus.EventBus.getDefault().register(listener);
		}
	}

	public void removeListener(BaseReporter listener) {
		if(listeners.contains(listener)) {
			listeners.remove(listener);

            org.greenrobot.eventbus.EventBus.getDefault().unregister(listener);
		}
	}

	/**
	 * Does nothing without listeners. Both times are divided by 1000; 12345 ms gives 12,
	 * and 12999 ms still gives 12, so no repeat is posted.
	 */
	public void publishProgress(long contentPosition, int playedTime, String qualityLabel) {
		if(listeners.size() == 0) {
			return;
		}

		long contentSeconds = contentPosition / 1000;
		playedTime = playedTime / 1000;

		// only post when the whole-second played time changed
		if(playedTime != this.playedTime) {
            org.greenrobot.eventbus.EventBus.getDefault().post(new NewsItem((int)contentSeconds, playedTime, qualityLabel != null ? qualityLabel : "", ItemType.VIDEO));
		}

		// Stored after the check so the next call compares against it. Because the field starts at
		// 0, a first call with under 1000 ms played posts nothing.
		this.playedTime = playedTime;
	}

	public void publishEvent(ReportEvent event) {
		if(listeners.size() == 0) {
			return;
		}

        org.greenrobot.eventbus.EventBus.getDefault().post(event);
	}

	/**
	 * Only empties the set and leaves the bus registrations in place, so unregisterListeners must
	 * run first for those reporters to stop receiving events.
	 */
	public void clearListeners() {
		if(listeners != null) {
			listeners.clear();
		}
	}

	public void unregisterListeners() {
		for (BaseReporter listener : listeners) {
            org.greenrobot.eventbus.EventBus.getDefault().unregister(listener);
		}
    }

    /**
     * Registers every reporter in the given set, and keeps that set as its own from then on.
     */
    public void replaceListeners(Set<BaseReporter> listeners) {
        this.listeners = listeners;

        for (BaseReporter listener : listeners) {
            org.greenrobot.eventbus.EventBus.getDefault().register(listener);
        }
    }
}
