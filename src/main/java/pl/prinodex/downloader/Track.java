package pl.prinodex.downloader;

import org.xml.sax.Attributes;

import pl.prinodex.downloader.cache.DownloadFile;

// tracks of dash and segmented file
public interface Track
{
    void setStatus(int status);

    void setDownloadedBytes(long downloadedBytes);

    DownloadFile getSegment();


    void setFolder(String folder);

    void parseAttributes(Attributes attrs);

    void setEnabled(boolean enabled);

    boolean isComplete();

    boolean writeChunk(byte[] bytes, int length, String session);

    void start();

    void setRetries(int i);

    boolean isFinished(String folderPath);

    int getStatus();

    void setFileName(String folderPath);

    String getUrl();

    boolean deleteFile(String folderPath);

    String getMimeType();

    void setMimeType(String singleTrack);

    long getDownloadedBytes();

    void setUrl(String url);

    long getTotalBytes();

    void setBaseUrl(String trackUrl);
}
