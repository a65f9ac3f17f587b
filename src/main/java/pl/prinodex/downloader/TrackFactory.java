package pl.prinodex.downloader;

import java.util.Vector;

import org.xml.sax.Attributes;

import pl.prinodex.downloader.storage.DownloaderConstants;

/**
 * Creates tracks of a download
 */
public class TrackFactory
{
    public static Track createTrack(String packageId, int segmentId, Attributes attrs) {
        // Boolean.valueOf is true only for "true", ignoring case; a missing or any other value
        // gives a DashTrack.
        if(Boolean.valueOf(attrs.getValue(DownloaderConstants.ItemColumns.xorColumn)))
            return new FileDownloadItem(packageId,segmentId,attrs);
        return new DashTrack(packageId,segmentId,attrs);
    }


    /*
        Routes to DashTrack when a DASH parser is given, otherwise to FileDownloadItem
     */
    public Vector<Track> createTracks(String moviePath, String manifestUrl, String playlist, DashDownloader parser) {
        // A non-null parser always yields the video and audio DashTrack pair.
        if(parser != null) {
            return DashTrack.createTracks(moviePath,playlist,parser);
        }

        return FileDownloadItem.createList(moviePath,manifestUrl,playlist);
    }

}
