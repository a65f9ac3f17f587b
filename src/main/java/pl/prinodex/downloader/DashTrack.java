/*
 * A DownloadItem2 track for DASH downloads. createTracks builds a video and audio pair from a
 * DashDownloader. The track ignores folder changes and never reports itself finished, so
 * DownloadItem's finished checks always treat it as unfinished.
 */
package pl.prinodex.downloader;

import java.util.Vector;

import org.xml.sax.Attributes;

import pl.prinodex.downloader.cache.DownloadFile;

/**
 * Track of a DASH download
 */
public class DashTrack extends DownloadItem2
{
    private String simpleName = this.getClass().getSimpleName();

    public DashTrack(String moviePath,int segmentId, int segmentType, String mime, String remoteUrl, int chunkSize,
                     int status)
    {
        super(moviePath,segmentId,segmentType,mime,remoteUrl,chunkSize,status);
        simpleName = (this.getClass().getSimpleName());
    }

    public DashTrack(String moviePath, int segmentId, Attributes attrs)
    {
        super(moviePath,segmentId,attrs);
        simpleName = (this.getClass().getSimpleName());
    }

    public DashTrack(DownloadFile segment, int chunkSize)
    {
        super(segment,chunkSize);
    }

    /**
     * Creates the video and the audio track of a DASH download
     */
    public static Vector<Track> createTracks(String moviePath, String playlistId, DashDownloader playlist)
    {
        Vector<Track> rez = new Vector<Track>();

        // The video track uses segment id 0, type 5 and track URL index 2. Its name is the
        // playlist id plus "_vid", and DownloadItem's restore constructor looks for that suffix to
        // rebuild a DashTrack.
        DashTrack vid = new DashTrack(moviePath,0 , 5,null,null,0,0);
        vid.setFileName(playlistId + "_vid");
        vid.setUrl(playlist.getTrackUrl(2));

        // The audio track uses segment id 1 and track URL index 1. Restoring only recognises
        // "_vid", so an "_aud" file comes back as a FileDownloadItem.
        DashTrack aud = new DashTrack(moviePath,1,5,null,null,0,0);
        aud.setFileName(playlistId + "_aud");
        aud.setUrl(playlist.getTrackUrl(1));

        rez.add(vid);
        rez.add(aud);

        return rez;
    }

    @Override
    public void setFolder(String path) {
        // does nothing
    }

    /**
     * Always false, so DownloadItem.hasTracks is false for a DASH package and enableTracks never
     * passes it a folder.
     */
    @Override
    public boolean isFinished(String folder)
    {
        return false;
    }
}
