/*
 * Holds the display data for one TV guide row: text fields, three flags, the source ChannelItem
 * and a group id, with a getter and a setter for each. fromChannelItem builds a row from a channel
 * entry and formats its start time as hour and minute.
 */
package pl.prinodex.cpgo.GUI.Fragments.TvGuide;

import pl.prinodex.cpgo.Media.ChannelItem;
import pl.prinodex.cpgo.Utils.helpers.DateUtils;

public class GuideItem {

    protected String title;
    protected String description;
    protected String category;
    protected String time;
    protected boolean continues = false;
    protected boolean repeat = false;
    protected boolean highlighted = false;

    protected ChannelItem channel;
    protected String groupId;

    public GuideItem(String title, String category, String description, String time, boolean continues, boolean repeat, boolean highlighted, ChannelItem channel, String groupId) {
        this.title = title;
        this.description = description;
        this.category = category;
        this.time = time;
        this.continues = continues;
        this.repeat = repeat;
        this.highlighted = highlighted;
        this.channel = channel;
        this.groupId = groupId;
    }

    /**
     * Maps the channel entry onto the constructor's argument order: its image value becomes the
     * title, its id the category and its name the description, all flags are false, and the entry
     * itself is kept as the channel. The start date is parsed with a pattern of date, literal T,
     * time and literal Z, then reduced to hour and minute.
     */
    public static GuideItem fromChannelItem(ChannelItem ci, String groupId) {
        String startDateFormatted = DateUtils.formatHourMinute(DateUtils.parseDate(ci.startDate, "yyyy-MM-dd'T'HH:mm:ss'Z'"));
        return new GuideItem(ci.image, ci.id, ci.name, startDateFormatted, false, false, false, ci, groupId);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public boolean isContinues() {
        return continues;
    }

    public void setContinues(boolean continues) {
        this.continues = continues;
    }

    public boolean isRepeat() {
        return repeat;
    }

    public void setRepeat(boolean repeat) {
        this.repeat = repeat;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public ChannelItem getChannel() {
        return channel;
    }

    public void setChannel(ChannelItem channel) {
        this.channel = channel;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }
}
