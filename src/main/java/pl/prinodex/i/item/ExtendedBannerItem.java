/*
 * Report event subtype whose single constructor forwards all eight values, sizes, screen id and
 * unit name included, to ReportEvent.
 */
package pl.prinodex.i.item;

import pl.prinodex.i.model.ItemType;
import pl.prinodex.report.ReportEvent;

public class ExtendedBannerItem extends ReportEvent {
    
    public ExtendedBannerItem(int id, int event, String channel, ItemType type, int width, int height, int screenId, String unitName) {
        super(id, event, channel, type, width, height, screenId, unitName);
    }
}
