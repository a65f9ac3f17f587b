/*
 * Holds one row of the files table: the packageId that ties it to its DownloadItem, the fileId
 * that together with packageId keys the row, and its status, url, name, size and type as
 * DownloadDatabase stores them.
 */
package pl.prinodex.downloader.cache;

public class DownloadFile {

    /**
     * The values 1, 2 and 4 are distinct single bits, so they can be combined with | and tested
     * with &.
     */
    public final static int FLAG_BIT_1 = 1;
    public final static int FLAG_BIT_2 = 2;
    public final static int FLAG_BIT_4 = 4;

    public final static byte[] KEY_BYTES = {(byte) 0x3b, (byte) 0x29, (byte) 0x24, (byte) 0x2d};

    private String packageId;
    private int fileId;
    private int fileStatus;
    private String fileName;
    private String url;
    private long fullSize;
    private int fileType;

    /**
     * Leaves every field at its default, null or 0. DownloadDatabase.save would then store nulls
     * into not null columns, and the insert would fail.
     */
    public DownloadFile() {
    }

    /**
     * The argument order puts url before fileName, unlike the field order; readFile relies on this
     * order.
     */
    public DownloadFile(String packageId, int fileId, int fileStatus, String url, String fileName, long fullSize, int fileType) {
        super();
        this.packageId = packageId;
        this.fileId = fileId;
        this.fileStatus = fileStatus;
        this.url = url;
        this.fileName = fileName;
        this.fullSize = fullSize;
        this.fileType = fileType;
    }

    public String getPackageId() {
        return packageId;
    }

    public void setPackageId(String packageId) {
        this.packageId = packageId;
    }

    public int getFileId() {
        return fileId;
    }

    public void setFileId(int fileId) {
        this.fileId = fileId;
    }

    public int getFileStatus() {
        return fileStatus;
    }

    public void setFileStatus(int fileStatus) {
        this.fileStatus = fileStatus;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public long getFullSize() {
        return fullSize;
    }

    public void setFullSize(long fullSize) {
        this.fullSize = fullSize;
    }

    public int getFileType() {
        return fileType;
    }

    public void setFileType(int fileType) {
        this.fileType = fileType;
    }

}
