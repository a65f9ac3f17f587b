/*
 * Model for one guide row, built in one of three ways. With programme texts and a ProgressSplit it
 * sets progressShown. With only a title, thumbnails and media it leaves the programme fields null
 * and progressShown false. With a spinner flag alone it stands for the loading row. Equality and
 * hashing follow the media id, which lets the adapter skip rows already listed when it merges a
 * page.
 */
package pl.prinodex.cpgo.GUI.PlayerUI.overlay;

import pl.prinodex.cpgo.Common.thumbs.ThumbnailCache;
import pl.prinodex.cpgo.Media.MediaDef;

public class TvGuideItem
{
    protected boolean spinner = false;
    /**
     * The adapter reads this to choose between filling the programme texts and weights and
     * clearing them.
     */
    protected boolean progressShown = false;

    protected String title;
    protected String startTime;
    protected String subtitle;
    protected String duration;

    protected ThumbnailCache thumbnails;
    protected ProgressSplit progress;

    protected MediaDef mediaDef;

    public TvGuideItem(String title, String startTime, String subtitle, String duration, ThumbnailCache thumbnails, ProgressSplit progress, MediaDef mediaDef)
    {
        this.title = title;
        this.startTime = startTime;
        this.subtitle = subtitle;
        this.duration = duration;
        this.thumbnails = thumbnails;
        this.progress = progress;
        this.mediaDef = mediaDef;

        progressShown = true;
    }

    public TvGuideItem(String title, ThumbnailCache thumbnails, MediaDef mediaDef)
    {
        this.title = title;
        this.thumbnails = thumbnails;
        this.mediaDef = mediaDef;

        progressShown = false;
    }

    /**
     * Leaves title, media and progress null; getItemViewType recognises the loading row by the
     * shared instance, not by this flag.
     */
    public TvGuideItem(boolean spinner)
    {
        this.spinner = spinner;
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public String getStartTime()
    {
        return startTime;
    }

    public void setStartTime(String startTime)
    {
        this.startTime = startTime;
    }

    public String getSubtitle()
    {
        return subtitle;
    }

    public void setSubtitle(String subtitle)
    {
        this.subtitle = subtitle;
    }

    public String getDuration()
    {
        return duration;
    }

    public void setDuration(String duration)
    {
        this.duration = duration;
    }

    public ThumbnailCache getThumbnails()
    {
        return thumbnails;
    }

    public ProgressSplit getProgress()
    {
        return progress;
    }

    public void setProgress(ProgressSplit progress)
    {
        this.progress = progress;
    }

    public void setThumbnails(ThumbnailCache thumbnails)
    {
        this.thumbnails = thumbnails;
    }

    public MediaDef getMediaDef()
    {
        return mediaDef;
    }

    public void setMediaDef(MediaDef mediaDef)
    {
        this.mediaDef = mediaDef;
    }

    public boolean isSpinner()
    {
        return spinner;
    }

    public void setSpinner(boolean spinner)
    {
        this.spinner = spinner;
    }

    public boolean isProgressShown()
    {
        return progressShown;
    }

    public void setProgressShown(boolean progressShown)
    {
        this.progressShown = progressShown;
    }

    /**
     * Two items are equal when they are the same object, or when this one has media and both media
     * ids match ignoring case; an item without media equals only itself.
     */
    @Override
    public boolean equals(Object o)
    {
        if (o == this)
            return true;

        if (o instanceof TvGuideItem)
        {
            if (mediaDef != null)
            {
                return this.mediaDef.mediaId.equalsIgnoreCase(((TvGuideItem) o).getMediaDef().mediaId);
            }
        }

        return false;
    }

    /**
     * Parses the media id as a decimal integer, so an id of "123" hashes to 123 and a non-numeric
     * id throws NumberFormatException; items without media use the identity hash.
     */
    @Override
    public int hashCode()
    {
        if (mediaDef != null)
            return Integer.valueOf(mediaDef.mediaId);

        return super.hashCode();
    }
}
