/*
 * Carries one row of the channel list: display texts, logo thumbnails, programme progress and the
 * channel's media record, plus a row type the adapter uses to pick a list, grid or spinner layout.
 * Items sort by their channel's numeric mediaId and are equal when their mediaIds match ignoring
 * case, so the adapter's contains checks skip channels already shown.
 */
package pl.prinodex.cpgo.GUI.Fragments.ChannelsFragments.list;

import pl.prinodex.cpgo.Common.thumbs.ThumbnailCache;
import pl.prinodex.cpgo.GUI.PlayerUI.overlay.ProgressSplit;
import pl.prinodex.cpgo.Media.MediaDef;

public class ChannelItem2 implements Comparable
{
    public enum ItemType
    {
        LIST,
        GRID,
        SPINNER
    }

    protected ItemType type = ItemType.LIST;

    protected String title;

    protected String subtitle;

    protected String time;

    protected String description;

    protected ThumbnailCache logo;

    protected ProgressSplit progress;

    protected MediaDef media;

    /**
     * False for items built from only a title and media; the adapter then hides time, subtitle and
     * progress, so such items may leave progress null.
     */
    private boolean hasTimes = true;

    @Override
    public int compareTo(Object o)
    {
        return compareChannelNumber((ChannelItem2) o);
    }

    public ChannelItem2(String title, String subtitle, String time, String description, ThumbnailCache logo, ProgressSplit progress, MediaDef media)
    {
        this.title = title;
        this.subtitle = subtitle;
        this.time = time;
        this.description = description;
        this.logo = logo;
        this.progress = progress;
        this.media = media;
    }

    public ChannelItem2(String title, MediaDef media)
    {
        this.title = title;
        this.media = media;
        hasTimes = false;
    }

    /**
     * Builds an item with only a row type; SpinnerViewHolder.SPINNER_ITEM is made this way, so its
     * media and texts stay null.
     */
    public ChannelItem2(ItemType spinner)
    {
        this.type = spinner;
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public String getSubtitle()
    {
        return subtitle;
    }

    public void setSubtitle(String subtitle)
    {
        this.subtitle = subtitle;
    }

    public String getTime()
    {
        return time;
    }

    public void setTime(String time)
    {
        this.time = time;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public ThumbnailCache getLogo()
    {
        return logo;
    }

    public void setLogo(ThumbnailCache logo)
    {
        this.logo = logo;
    }

    public ProgressSplit getProgress()
    {
        return progress;
    }

    public void setProgress(ProgressSplit progress)
    {
        this.progress = progress;
    }

    public MediaDef getMedia()
    {
        return media;
    }

    public void setMedia(MediaDef media)
    {
        this.media = media;
    }

    public ItemType getType()
    {
        return type;
    }

    public void setType(ItemType type)
    {
        this.type = type;
    }

    public boolean hasTimes()
    {
        return hasTimes;
    }

    public void setHasTimes(boolean hasTimes)
    {
        this.hasTimes = hasTimes;
    }

    /**
     * Parses both mediaIds as decimal integers, so channel "12" sorts after "9"; a null media or a
     * non-numeric id throws, the latter as NumberFormatException.
     */
    public int compareChannelNumber(ChannelItem2 other)
    {
        int a = Integer.valueOf(this.media.mediaId);
        int b = Integer.valueOf(other.getMedia().getMediaId());

        return compareInts(a, b);
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == this)
        {
            return true;
        }
        if (obj instanceof ChannelItem2)
        {
            // An item with no media never equals another item, and the argument's media must be
            // non-null or this throws.
            return (this.media != null && this.media.mediaId.equalsIgnoreCase(((ChannelItem2) obj).getMedia().mediaId));
        }
        return false;
    }

    @Override
    public int hashCode()
    {
        // Uses the numeric mediaId as the hash; items without media fall back to identity hashing.
        if (this.media != null)
        {
            return Integer.valueOf(this.media.mediaId);
        }
        else
        {
            return super.hashCode();
        }
    }

    /**
     * Returns only -1, 0 or 1, e.g. (3, 7) gives -1 and (7, 7) gives 0.
     */
    public static int compareInts(int x, int y)
    {
        return (x < y) ? -1 : ((x == y) ? 0 : 1);
    }
}
