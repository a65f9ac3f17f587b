/*
 * Report event that adds a title and subtitle, stored as given and returned unchanged by its
 * getters.
 */
package pl.prinodex.i.item;

import pl.prinodex.i.model.ItemType;
import pl.prinodex.report.ReportEvent;

public class TitledItem extends ReportEvent {

	private String title;
	private String subtitle;
	
	/**
	 * The four base values go to ReportEvent first; title and subtitle are then kept here, and
	 * null is stored as null.
	 */
	public TitledItem(int id, int event, String channel, ItemType type, String title, String subtitle)
	{
		super(id, event, channel, type);
		this.title = title;
		this.subtitle = subtitle;
	}

	public String getTitle() {
		return title;
	}

	public String getSubtitle() {
		return subtitle;
	}
	
	
}
