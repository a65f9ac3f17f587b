/*
 * Holds one downloadable file as a Track: its DownloadFile record (status, name, URL, size and
 * type bits), a local byte counter and an append stream that is opened lazily. The record is built
 * from a ready DownloadFile, from separate values, or from XML attributes through parseAttributes.
 * Every disk method joins base_path directly to the stored file name, so base_path must end with a
 * separator. prepareFile or resetFile sets the counter from the file, writeChunk appends data and
 * advances the counter, and closeStream releases the file after the last chunk.
 */
package pl.prinodex.downloader;

import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;

import org.xml.sax.Attributes;

import pl.prinodex.downloader.cache.DownloadFile;
import pl.prinodex.downloader.storage.DownloaderConstants;

public abstract class DownloadItem2 implements Track
{
    /**
     * Stays null unless a subclass constructor assigns it, and it is read only when debugLogging
     * is true.
     */
    protected String tag;
    
    /**
     * Opened by the first writeChunk and reused by later calls until closeStream sets it back to
     * null.
     */
    protected OutputStream outputStream;
    protected long downloadedBytes;

    private boolean debugLogging = false;
    
    protected DownloadFile info;

    public DownloadItem2(DownloadFile info, int downloadedBytes)
    {
        this.info = info;
        this.downloadedBytes = downloadedBytes;
    }

    public DownloadItem2(String package_id, int segment_id, int status, String url, String filename, int type, int downloadedBytes )
    {
        // filename is passed ahead of url here, and 0 is passed as the last DownloadFile argument.
        this(new DownloadFile(package_id,segment_id,status,filename,url,type,0),downloadedBytes);
    }
    
    public DownloadItem2(String package_id, int segment_id, Attributes atrbts)
    {
        // downloadedBytes stays 0 on this path until prepareFile reads the file length.
        info = new DownloadFile();
        info.setPackageId(package_id);
        info.setFileId(segment_id);
        parseAttributes(atrbts);
    }
    
    @Override
    public boolean isComplete()
    {
        // Bit 1 is set by setEnabled(true) or by a "true" value in the xor attribute.
        return (info.getFileType() & 1) != 0;
    }
    
    @Override
    public void setEnabled(boolean mode)
    {
        // The bit is only ORed in, so setEnabled(false) leaves an existing bit 1 in place.
        info.setFileType((mode ? 1 : 0) | info.getFileType());
    }

    @Override
    public DownloadFile getSegment()
    {
        return info;
    }
    
    @Override
    public void parseAttributes(Attributes atrbts)
    {
        // The status attribute must be present, because a null value throws NullPointerException
        // from equals; known strings map to 0 to 4 or 6, and any other string maps to 5.
        String temp = atrbts.getValue(DownloaderConstants.ItemColumns.statusColumn );
        
        if (temp.equals(DownloaderConstants.statusError))
        {
            info.setFileStatus(4);
        }
        else
        if (temp.equals(DownloaderConstants.statusPaused))
        {
            info.setFileStatus(1);
        }
        else
        if (temp.equals(DownloaderConstants.statusRemove))
        {
            info.setFileStatus(3);
        }
        else
        if (temp.equals(DownloaderConstants.statusRunning))
        {
            info.setFileStatus(0);
        }
        else
        if (temp.equals(DownloaderConstants.statusStopped))
        {
            info.setFileStatus(2);
        }
        else
        if (temp.equals(DownloaderConstants.statusFinished))
        {
            info.setFileStatus(6);
        }
        else
        {
            info.setFileStatus(5);
        }

        // Name and URL are stored percent-decoded, so "a%20b.mp4" becomes "a b.mp4".
        info.setFileName(Uri.decode(atrbts.getValue(DownloaderConstants.ItemColumns.fileColumn)));
        info.setUrl(Uri.decode(atrbts.getValue(DownloaderConstants.ItemColumns.urlColumn)));

        temp = atrbts.getValue(DownloaderConstants.ItemColumns.fullSizeColumn);

        if (temp != null)
        {
            try
            {
                // A non-numeric size is ignored and the earlier full size is kept.
                info.setFullSize(Long.parseLong(temp));
            }
            catch (Exception e) { }
        }

        boolean mode = false;

        temp = atrbts.getValue(DownloaderConstants.ItemColumns.xorColumn);

        if (temp != null)
        {
            mode = Boolean.parseBoolean(temp);

            try
            {
                info.setFileType(( mode ? 1 : 0 ) | info.getFileType());
            }
            catch (Exception e) { }
        }
        
        // Boolean.parseBoolean ignores case, so "TRUE" adds bit 1; any other text, or no attribute
        // at all, adds bit 4 instead. Each call adds exactly one of the two bits and keeps the
        // earlier ones.
        if (!mode)
        {
            info.setFileType( 4 | info.getFileType());
        }
    }

    @Override
    public void prepareFile(String base_path)
    {
        try
        {
            // An existing file is kept, so its length becomes the resume point: a 2048-byte
            // partial file sets downloadedBytes to 2048.
            File file = new File( base_path + info.getFileName() );
            if (!file.exists())
            {
                file.getParentFile().mkdirs();
                file.createNewFile();
            }
            downloadedBytes = file.length();
        }
        catch (Exception e)
        {
            // Errors are swallowed, including a file name with no parent directory, and
            // downloadedBytes then keeps its earlier value.
            if (debugLogging)
            {
                Log.d(tag, "błąd podczas próby pobrania wielkości pliku");
            }
        }
    }

    @Override
    public boolean deleteFile(String base_path)
    {
        boolean result = false;
        try
        {
            File file = new File( base_path + info.getFileName() );
            result = file.delete();
        }
        catch (Exception e)
        {
            if (debugLogging)
            {
                Log.e(tag, "błąd podczas próby usunięcia pliku", e);
            }
            result = false;
        }

        return result;

    }

    @Override
    public void resetFile(String base_path)
    {
        try
        {
            // The counter is zeroed before any file work, so it reads 0 even when the delete or
            // the create fails.
            downloadedBytes = 0L;
            File file = new File( base_path + info.getFileName() );
            if (file.exists())
            {
                // Deleting and recreating leaves an empty file with a fresh modification time; any
                // Throwable is ignored.
                file.delete();
            }
            file.createNewFile();
            file.setLastModified(System.currentTimeMillis());
        }
        catch (Throwable e) { }
    }

    @Override
    public boolean writeChunk(byte[] buffer, int bytes_read, String base_path)
    {
        boolean result = false;

        try
        {
            // The stream is opened lazily in append mode, so data follows whatever is already on
            // disk. It is kept open until closeStream() closes it.
            if (outputStream == null)
            {
                File file = new File( base_path + info.getFileName() );

                FileOutputStream fos = new FileOutputStream(file, true);
                FileChannel wChannel = fos.getChannel();
                
                outputStream = Channels.newOutputStream(wChannel);
            }
            
            // The counter rises before the write: 1000 followed by a 500-byte chunk gives 1500.
            // Only the first bytes_read bytes of buffer are written.
            downloadedBytes += bytes_read;
            
            outputStream.write(buffer, 0, bytes_read);
            outputStream.flush();

            result = true;
        }
        catch (Exception e)
        {
            // outputStream keeps its value after a failure, so closeStream is still needed.
            result = false;
        }

        return result;
    }

    @Override
    public void closeStream()
    {
        try
        {
            if (outputStream != null)
            {
                outputStream.close();
                // Clearing the field makes the next writeChunk reopen the file in append mode; if
                // close throws, the old reference stays.
                outputStream = null;
            }
        }
        catch (Exception e) { }
    }

    @Override
    public void setDownloadedBytes(int bytes)
    {
        downloadedBytes = bytes;
    }

    @Override
    public int getStatus()
    {
        return info.getFileStatus();
    }

    @Override
    public String getFileName()
    {
        return info.getFileName();
    }

    @Override
    public String getUrl()
    {
        return info.getUrl();
    }

    @Override
    public long getFullSize()
    {
        return info.getFullSize();
    }

    @Override
    public long getDownloadedBytes()
    {
        return downloadedBytes;
    }

    @Override
    public void setStatus(int status)
    {
        info.setFileStatus( status );
        
    }

    @Override
    public void setFileName(String fileName)
    {
        info.setFileName(fileName);
    }

    @Override
    public void setUrl(String url)
    {
        info.setUrl(url);
    }

    @Override
    public void setFullSize(long fullSize)
    {
        info.setFullSize(fullSize);
    }
}
