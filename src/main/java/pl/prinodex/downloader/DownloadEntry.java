/*
 * Describes an extra entry of a download package, such as a subtitle. It is read from the
 * attributes of a package XML element and written back as an element with the same attributes. The
 * attribute constructor decodes the URL and path, and serialize encodes them again, so parsing and
 * then serializing keeps the values. The element name is the subtitle path constant, which
 * DownloadItem.parseManifest listens for.
 */
package pl.prinodex.downloader;

import android.net.Uri;

import org.xml.sax.Attributes;

import pl.prinodex.downloader.storage.DownloaderConstants;

/**
 * Entry (such as subtitles) stored together with a download package
 */
public class DownloadEntry
{
    private String id;
    private String url;
    private String path;
    private String type;
    private boolean enabled;


    /**
     * The path is left unset here and is filled in later with setPath.
     */
    public DownloadEntry(String id, String url, String type, boolean enabled)
    {
        this.id = id;
        this.url = url;
        this.type = type;
        this.enabled = enabled;
    }

    public DownloadEntry(Attributes attrs)
    {
        id = attrs.getValue(DownloaderConstants.ItemColumns.nameColumn);
        url = Uri.decode(attrs.getValue(DownloaderConstants.ItemColumns.remoteUrlColumn));
        type = attrs.getValue(DownloaderConstants.ItemColumns.formatColumn);
        // Only the exact string "1" enables the entry. The default attribute must be present,
        // because equals is called on the value that getValue returns.
        enabled = attrs.getValue(DownloaderConstants.ItemColumns.isDefaultColumn).equals("1") ? true : false;
        path = Uri.decode(attrs.getValue(DownloaderConstants.ItemColumns.localUrlColumn));
    }

    public String getId()
    {
        return id;
    }

    public String getUrl()
    {
        return url;
    }

    public String getPath()
    {
        return path;
    }

    public String getType()
    {
        return type;
    }

    public boolean isEnabled()
    {
        return enabled;
    }
    
    public void setPath(String path)
    {
        this.path = path;
    }

    /**
     * Builds one element from the tag open constant and the subtitle element name, then the name,
     * remote URL, format, default and local path attributes, each quoted, then the slash and close
     * constants and a trailing space. The trailing space lets several entries be joined together.
     * The enabled flag is written as 1 or 0, which matches the check in the attribute constructor.
     */
    public String serialize()
    {
        StringBuffer b = new StringBuffer();
        b
                .append(DownloaderConstants.tagOpen).append(DownloaderConstants.StoragePaths.subtitlePath).append(DownloaderConstants.space)
                .append(DownloaderConstants.ItemColumns.nameColumn).append(DownloaderConstants.attrEquals).append(DownloaderConstants.quote).append(id).append(DownloaderConstants.quote).append(DownloaderConstants.space)
                .append(DownloaderConstants.ItemColumns.remoteUrlColumn).append(DownloaderConstants.attrEquals).append(DownloaderConstants.quote).append(Uri.encode(url)).append(DownloaderConstants.quote).append(DownloaderConstants.space)
                .append(DownloaderConstants.ItemColumns.formatColumn).append(DownloaderConstants.attrEquals).append(DownloaderConstants.quote).append(type).append(DownloaderConstants.quote).append(DownloaderConstants.space)
                .append(DownloaderConstants.ItemColumns.isDefaultColumn).append(DownloaderConstants.attrEquals).append(DownloaderConstants.quote).append(enabled ? 1 : 0).append(DownloaderConstants.quote).append(DownloaderConstants.space)
                .append(DownloaderConstants.ItemColumns.localUrlColumn).append(DownloaderConstants.attrEquals).append(DownloaderConstants.quote).append(Uri.encode(path)).append(DownloaderConstants.quote).append(DownloaderConstants.space)
                .append(DownloaderConstants.tagSlash).append(DownloaderConstants.tagClose)
                .append(DownloaderConstants.space);
        return b.toString();
    }
    
    /**
     * Returns the serialized element, so logging an entry shows all of its attributes.
     */
    public String toString()
    {
        return serialize();
    }

}
