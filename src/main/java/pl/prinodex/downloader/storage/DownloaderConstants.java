/*
 * Holds shared string constants for the downloader: pieces for building XML, status values, column
 * names for stored items, and storage folder names. The fields are public and static but not
 * final.
 */
package pl.prinodex.downloader.storage;

public class DownloaderConstants {
    /**
     * These pieces are joined by concatenation, e.g. tagOpen + name + space + attr + attrEquals +
     * quote + value + quote + tagClose.
     */
    public static String tagOpen = "<";

    public static String tagSlash = "/";

    public static String tagClose = ">";

    public static String attrEquals = "=";

    public static String space = " ";

    public static String quote = "\"";

    public static String xmlDeclaration = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";

    /**
     * Status values are plain strings, so code that compares statuses matches these exact
     * spellings, including RUNING and STOPED.
     */
    public static String statusRunning = "RUNING";

    public static String statusStopped = "STOPED";

    public static String statusPaused = "PAUSED";

    public static String statusRemove = "REMOVE";

    public static String statusError = "ERROR";

    public static String statusWaiting = "WAITING";

    public static String statusFinished = "FINISHED";


    public static class ItemColumns{

        public static String urlColumn = "url";

        public static String idColumn = "id";

        public static String statusColumn = "status";

        public static String qualityColumn = "quality";

        public static String fileColumn = "file";

        public static String xorColumn = "XOR";

        public static String dateLastModifiedColumn = "dateLastModified";

        public static String dateAddedColumn = "dateAdded";

        public static String dateLastEventColumn = "dateLastEvent";

        public static String fakeSizeColumn = "fakeSize";

        public static String packagePathColumn = "packagePath";

        public static String packageExtraColumn = "packageExtra";

        /**
         * remoteUrlColumn has the same value as urlColumn, so both names refer to one column.
         */
        public static String remoteUrlColumn = "url";

        public static String localUrlColumn = "local_url";

        public static String nameColumn = "name";

        public static String isDefaultColumn = "isDefault";

        public static String formatColumn = "format";

        public static String fileTypeColumn = "fileType";

        public static String fullSizeColumn = "fullSize";

        public static String versionColumn = "version";
    }

    public static class StoragePaths{
        public static String vodPath = "vod";
        public static String downloadsPath = "downloads";
        public static String packagePath = "package";
        public static String filePath = "file";
        public static String subtitlePath = "subtitle";
    }

}
