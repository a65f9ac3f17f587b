/*
 * Report event subtype with a four-value constructor and an eight-value one that also forwards
 * width, height, screen id and unit name to ReportEvent.
 */
package pl.prinodex.i.item;

import pl.prinodex.i.model.ItemType;
import pl.prinodex.report.ReportEvent;

public class ExtendedProgramItem extends ReportEvent {
	
	public ExtendedProgramItem(int id, int event, String channel, ItemType type)
	{
		super(id, event, channel, type);
	}
	
	public ExtendedProgramItem(int id, int event, String channel, ItemType type, int width, int height, int screenId, String unitName)
	{
		super(id, event, channel, type, width, height, screenId, unitName);
	}
	
}
