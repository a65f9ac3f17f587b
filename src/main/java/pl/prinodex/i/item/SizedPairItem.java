/*
 * Report event holding only a width and height; the constructor has no explicit super call, so
 * Java runs ReportEvent's no-argument constructor first.
 */
package pl.prinodex.i.item;

import pl.prinodex.report.ReportEvent;

public class SizedPairItem extends ReportEvent {

	private int width3;
	private int height3;

	public SizedPairItem(int width, int height) {
		this.width3 = width;
		this.height3 = height;
	}

	public int getWidth4() {
		return width3;
	}

	public int getHeight4() {
		return height3;
	}
}
