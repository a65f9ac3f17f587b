/*
 * Report event subtype with two constructors that differ only in whether width, height, screen id
 * and unit name are also forwarded to ReportEvent.
 */
package pl.prinodex.i.item;

import pl.prinodex.i.model.ItemType;
import pl.prinodex.report.ReportEvent;

public class ExtendedArticleItem extends ReportEvent {

    /**
     * Short form for callers that have no size, screen or unit data, leaving those to
     * ReportEvent's four-argument constructor.
     */
    public ExtendedArticleItem(int id, int event, String channel, ItemType type) {
        super(id, event, channel, type);
    }
    
    public ExtendedArticleItem(int id, int event, String channel, ItemType type, int width, int height, int screenId, String unitName) {
        super(id, event, channel, type, width, height, screenId, unitName);
    }
    
}
