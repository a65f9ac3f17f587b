/*
 * Value object for one playback report event, with no setters: duration, position, name and an
 * ItemType payload, plus quality, width, height and label from the longer constructor. Advert
 * events reuse the label, width and height slots, which are read back through the ad accessors.
 */
package pl.prinodex.report;

import pl.prinodex.commonutils.AppLog;
import pl.prinodex.i.model.ItemType;

public class ReportEvent {
    /**
     * Duration and position are boxed; getDuration and getPosition unbox them, so calling either
     * on an event made by the no-argument constructor throws NullPointerException.
     */
    private Integer duration;
    private Integer position;
    private String name;
    private ItemType payload;

    /**
     * Left at 0, or null for label, when the four-argument constructor is used.
     */
    private int quality;
    private int width;
    private int height;
    private String label;

    public ReportEvent(int duration, int position, String name, ItemType payload) {
        this.duration = duration;
        this.position = position;
        this.name = name;
        this.payload = payload;
    }

    public ReportEvent(int duration, int position, String name, ItemType payload, int quality, int width, int height, String label) {
        this.duration = duration;
        this.position = position;
        this.name = name;
        this.payload = payload;
        this.quality = quality;
        this.width = width;
        this.height = height;
        this.label = label;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public String getLabel() {
        return label;
    }

    public int getQuality() {
        return quality;
    }

    public int getDuration() {
        return duration;
    }

    public int getPosition() {
        return position;
    }

    public String getName() {
        return name;
    }

    public ItemType getPayload() {
        return payload;
    }

    /**
     * Advert events carry the ad's id in the label.
     */
    public String getAdId() {
        return label;
    }

    /**
     * Position of the ad in its break: advert events carry it in the height slot.
     */
    public Integer getAdPosition() {
        // Autoboxes the int, so this gives 0, not null, when the four-argument constructor was
        // used.
        return height;
    }

    /**
     * Number of ads in the break: advert events carry it in the width slot.
     */
    public Integer getBreakSize() {
        return width;
    }

    private ReportEvent(String name) {
        this.name = name;
    }

    /**
     * Sets no fields; it only logs the class's simple name and the given object.
     */
    private ReportEvent(Object o) {
        AppLog.error("Reports", "executed event: " + this.getClass().getSimpleName() + " param: " + o);
    }

    /**
     * Leaves every field unset and only logs, at error level, that the event ran.
     */
    public ReportEvent() {
        AppLog.error("Reports", "executed event: " + this.getClass().getSimpleName());
    }
}
