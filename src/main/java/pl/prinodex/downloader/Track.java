/*
 * The common contract for the download units of a package, such as FileDownloadItem and DashTrack.
 * DownloadItem prepares each unit in the package folder, reads its full and downloaded sizes, and
 * checks isFinished against that folder. Size, name, URL, status and the enabled flag are settable
 * so that factories and parsers can fill them in.
 */
package pl.prinodex.downloader;

import org.xml.sax.Attributes;

import pl.prinodex.downloader.cache.DownloadFile;

// tracks of dash and segmented file
public interface Track
{
    void setDownloadedBytes(int downloadedBytes);

    void setFullSize(long fullSize);

    DownloadFile getSegment();


    void setFolder(String folder);

    void parseAttributes(Attributes attrs);

    void setEnabled(boolean enabled);

    boolean isComplete();

    boolean writeChunk(byte[] bytes, int length, String folderPath);

    void closeStream();

    void setStatus(int status);

    boolean isFinished(String folderPath);

    int getStatus();

    void prepareFile(String folderPath);

    String getFileName();

    boolean deleteFile(String folderPath);

    String getUrl();

    void resetFile(String folderPath);

    long getFullSize();

    void setFileName(String fileName);

    long getDownloadedBytes();

    void setUrl(String url);
}
