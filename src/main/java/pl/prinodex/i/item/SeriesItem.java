/*
 * Report event subtype that hands id, event, channel and item type unchanged to ReportEvent.
 */
package pl.prinodex.i.item;

import pl.prinodex.i.model.ItemType;
import pl.prinodex.report.ReportEvent;

public class SeriesItem extends ReportEvent {
	
	public SeriesItem(int id, int event, String channel, ItemType type)
	{
		super(id, event, channel, type);
	}

}
