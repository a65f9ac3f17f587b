package pl.prinodex.report.item;

import pl.prinodex.i.model.ItemType;
import pl.prinodex.report.ReportEvent;

/**
 * Report event posted for the audience reporter; the advert fields come from ReportEvent.
 */
public class AdvertCompleteItem extends ReportEvent {

    /**
     * All arguments go to ReportEvent unchanged; only the subclass marks the event.
     */
    public AdvertCompleteItem(int duration, int position, String name, ItemType type, int quality, int width, int height, String label) {
        super(duration, position, name, type, quality, width, height, label);
    }
}
