/*
 * Holds one row of the downloads table together with the DownloadFile objects stored for the same
 * packageId. DownloadDatabase.save writes each field to its column and every entry of files to the
 * files table. getAll and getItem build an item with the full constructor and then add files one
 * at a time with addFile.
 */
package pl.prinodex.downloader.cache;

import java.util.ArrayList;
import java.util.List;

public class DownloadItem {

    private String packageId;
    private byte[] mediaDef;
    /**
     * Starts as an empty list and is never replaced, so getFiles never returns null and save can
     * always iterate it.
     */
    private List<DownloadFile> files = new ArrayList<DownloadFile>();
    private int status;
    private String quality;
    private long dateLastModified;
    private long dateAdded;
    private long dateLastEvent;
    private long fakeSize;
    private String path;
    private String owner;
    private byte[] playbackItem;

    public DownloadItem() {
    }

    /**
     * The parameter order differs from the field order, with mediaDef and playbackItem last;
     * readDownloadItem passes columns 0 to 10 in this order. Files are not set here.
     */
    public DownloadItem(String packageId, int status, String quality, long dateLastModified, long dateAdded, long dateLastEvent,
                        long fakeSize, String path, String owner, byte[] mediaDef, byte[] playbackItem) {
        this.packageId = packageId;
        this.status = status;
        this.quality = quality;
        this.dateLastModified = dateLastModified;
        this.dateAdded = dateAdded;
        this.dateLastEvent = dateLastEvent;
        this.fakeSize = fakeSize;
        this.path = path;
        this.owner = owner;
        this.mediaDef = mediaDef;
        this.playbackItem = playbackItem;
    }

    /**
     * There is no duplicate check: adding the same fileId twice gives two entries, and save then
     * updates the same row twice.
     */
    public void addFile(DownloadFile file) {
        this.files.add(file);
    }


    /**
     * Returns the item's own list, so changes made through it change what save writes.
     */
    public List<DownloadFile> getFiles() {
        return files;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }

    public String getPackageId() {
        return packageId;
    }

    public void setPackageId(String packageId) {
        this.packageId = packageId;
    }

    public String getQuality() {
        return quality;
    }

    public void setQuality(String quality) {
        this.quality = quality;
    }

    public long getDateLastModified() {
        return dateLastModified;
    }

    public void setDateLastModified(long dateLastModified) {
        this.dateLastModified = dateLastModified;
    }

    public long getDateAdded() {
        return dateAdded;
    }

    public void setDateAdded(long dateAdded) {
        this.dateAdded = dateAdded;
    }

    public long getDateLastEvent() {
        return dateLastEvent;
    }

    public void setDateLastEvent(long dateLastEvent) {
        this.dateLastEvent = dateLastEvent;
    }

    public long getFakeSize() {
        return fakeSize;
    }

    public void setFakeSize(long fakeSize) {
        this.fakeSize = fakeSize;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    /**
     * The array is kept by reference and written as a blob unchanged.
     */
    public byte[] getMediaDef() {
        return mediaDef;
    }

    public void setMediaDef(byte[] mediaDef) {
        this.mediaDef = mediaDef;
    }

    public byte[] getPlaybackItem() {
        return playbackItem;
    }

    public void setPlaybackItem(byte[] playbackItem) {
        this.playbackItem = playbackItem;
    }
}
