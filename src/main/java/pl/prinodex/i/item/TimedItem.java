/*
 * Report event that stores a duration of its own next to the four base values forwarded to
 * ReportEvent.
 */
package pl.prinodex.i.item;

import pl.prinodex.i.model.ItemType;
import pl.prinodex.report.ReportEvent;

public class TimedItem extends ReportEvent {

	private int duration;

	/**
	 * Duration sits third, between event and channel, so callers must not reuse the argument order
	 * of the other item types.
	 */
	public TimedItem(int id, int event, int duration, String channel, ItemType type) {
		super(id, event, channel, type);
		this.duration = duration;
	}

	public int getDuration2() {
		return duration;
	}

	
}
