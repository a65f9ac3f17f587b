/*
 * Report event that keeps its own width and height beside the four base values it passes to
 * ReportEvent, exposing them through plain getters.
 */
package pl.prinodex.i.item;

import pl.prinodex.i.model.ItemType;
import pl.prinodex.report.ReportEvent;

public class SizedItem extends ReportEvent {

	private int width2;
	private int height2;
	
	/**
	 * Width and height come first here, before id, so this argument order differs from the
	 * eight-value constructors of the other item types.
	 */
	public SizedItem(int width, int height, int id, int event, String channel, ItemType type) {
		super(id, event, channel, type);
		this.width2 = width;
		this.height2 = height;
	}

	public int getWidth3() {
		return width2;
	}

	public int getHeight3() {
		return height2;
	}

}
