/*
 * Adds to the base item a check of the stored file's bytes at offset 4 against
 * DownloadFile.KEY_BYTES, a type update driven by that check and FileStorage.scrambleFile, and a
 * factory that wraps one new item in a list.
 */
package pl.prinodex.downloader;

import java.util.Vector;

import org.xml.sax.Attributes;

import pl.prinodex.downloader.cache.DownloadFile;
import pl.prinodex.downloader.storage.FileStorage;

public class FileDownloadItem extends DownloadItem2
{
    public FileDownloadItem(String package_id, int segment_id, Attributes atrbts)
    {
        super(package_id,segment_id,atrbts);

        tag = getClass().getSimpleName();
    }

    public FileDownloadItem(DownloadFile info, int downloadedBytes)
    {
        super(info, downloadedBytes);
    }

    public FileDownloadItem(String package_id, int segment_id, int status, String url, String filename, int type, int downloadedBytes )
    {
        super(package_id,segment_id,status,url,filename,type,downloadedBytes);

        tag = getClass().getSimpleName();
    }

    @Override
    public void setFolder(String base_path)
    {
        // Returns at once if the type holds the bit value 2 or 4.
        if ((info.getFileType() & (2+4)) != 0)
        {
            return;
        }

        boolean mode = (FileStorage.compareFileBytesAt( base_path + info.getFileName(), 4, DownloadFile.KEY_BYTES) & 1) == 1;

        // scrambleFile runs exactly once on either branch. The type becomes 0 when its result
        // matches mode (1 when mode is true, anything else when false) and 1 otherwise, and this
        // replaces every earlier type bit.
        int status = ((mode) ? 
                (FileStorage.scrambleFile(base_path + info.getFileName()) == 1) :
                (FileStorage.scrambleFile(base_path + info.getFileName()) != 1)) ? 0 : 1;

        info.setFileType( status );
    }
    
    @Override
    public boolean isFinished(String base_path)
    {
        boolean mode = (FileStorage.compareFileBytesAt( base_path + info.getFileName(), 4, DownloadFile.KEY_BYTES) & 1) != 0;

        return mode;
    }

    public static Vector<Track> createList(String baseurl, String filename, String localName)
    {
        Vector<Track> list = new Vector<Track>();

        // Package id is baseurl and status 5 is the value parseAttributes gives unknown statuses;
        // localName becomes the file name and filename becomes the URL.
        FileDownloadItem item = new FileDownloadItem(baseurl,0,5,null,null,0,0);
        item.setFileName(localName);
        item.setUrl(filename);

        list.add(item);

        return list;
    }
}
