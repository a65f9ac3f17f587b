/*
 * Writes a DASH MPD manifest file from an ExoPlayer DashManifest and keeps only the audio and
 * video representations whose format ids match the ids given. write creates a new instance;
 * writeManifest creates the output file and drives an XmlSerializer through the MPD, Period,
 * AdaptationSet, ContentProtection and Representation elements, and small helpers wrap the
 * serializer calls. Every helper shares the serializer field, so each one works only after
 * writeManifest has set it. Failures, including a write error reported by the PrintWriter, reach
 * the caller as IllegalStateException.
 */
package pl.prinodex.downloader;

import android.util.Base64;
import android.util.Log;

import com.google.android.exoplayer2.drm.DrmInitData;
import com.google.android.exoplayer2.source.dash.manifest.AdaptationSet;
import com.google.android.exoplayer2.source.dash.manifest.DashManifest;
import com.google.android.exoplayer2.source.dash.manifest.Period;
import com.google.android.exoplayer2.source.dash.manifest.Representation;
import com.google.android.exoplayer2.source.dash.manifest.SegmentBase;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

/**
 * Мастерская по изготовлению MPD manifest файлов.
 */

public class MpdWriter
{
    /**
     * Paired by index with ATTR_VALUES, so both arrays must keep the same length and order; each
     * pair becomes an attribute of the root MPD tag.
     */
    private static final String[] ATTR_NAMES = {"xmlns", "xmlns:cenc", "xmlns:mspr", "xmlns:xsi", "profiles", "type", "xsi:schemaLocation"};
    private static final String[] ATTR_VALUES = {"urn:mpeg:dash:schema:mpd:2011", "urn:mpeg:cenc:2013",
        "urn:microsoft:playready", "http://www.w3.org/2001/XMLSchema-instance", "urn:mpeg:dash:profile:isoff-on-demand:2011",
        "static", "urn:mpeg:dash:schema:mpd:2011 DASH-MPD.xsd"};
    
    private XmlSerializer serializer = null;

    private MpdWriter() { }

    /**
     * Each call gets its own instance and serializer, and any failure is thrown as
     * IllegalStateException.
     */
    public static void write(String path, DashManifest manifest, String video_id, String audio_id)  // формирует и запускает процесс записи Manifest файлов.
    {
        new MpdWriter().writeManifest(path, manifest, video_id, audio_id);
    }

    private void writeManifest(String path, DashManifest manifest, String video_id, String audio_id)  // процесс записи Manifest файлов.
    {
        PrintWriter writer = null;

        try
        {
            // The parser implementation is chosen from the system property named by
            // XmlPullParserFactory.PROPERTY_NAME.
            this.serializer = XmlPullParserFactory.newInstance(
                    System.getProperty(XmlPullParserFactory.PROPERTY_NAME), null).newSerializer();  // инициализация XML serializer.

            // For path "/data/movie/" the manifest is written to "/data/movie/.manifest.mpd".
            File file = new File(path + ".manifest" + ".mpd");

            long start = System.currentTimeMillis();

            // Retries creation for up to 5 seconds and sleeps 200 ms only after an IOException;
            // after a timeout the loop falls through to opening the PrintWriter anyway.
            while (!file.exists())
            {
                try
                {
                    file.getParentFile().mkdirs();
                    file.createNewFile();
                }
                catch (IOException x)
                {
                    Log.e(getClass().getName(), x.getMessage());
                    Thread.sleep(200);
                }

                if (System.currentTimeMillis() - start > 5000L)  // если в течении 5 секунд файл не удалось создать, то ошибка.
                {
                    break;
                }
            }
            
            writer = new PrintWriter(file);
            serializer.setOutput(writer);
            
            serializer.startDocument("UTF-8", null);

            // Puts a line break between the XML declaration and the root tag.
            newLine();
            
            startTag("MPD");

            // A tag's attributes must all be written before its first child or text, so the
            // duration attributes also come before any Period.
            for (int i = 0; i < ATTR_NAMES.length; i++)
            {
                writeAttribute(ATTR_NAMES[i], ATTR_VALUES[i]);  // пошла запись атрибутов для тэга MPD.
            }

            // Milliseconds become seconds in Double.toString form: 125500 gives "PT125.5S" and
            // 60000 gives "PT60.0S".
            writeAttribute("mediaPresentationDuration", "PT" + Double.valueOf(((double)manifest.durationMs)/1000.0).toString() + "S");
            writeAttribute("minBufferTime", "PT" + Double.valueOf(((double)manifest.minBufferTimeMs)/1000.0).toString() + "S");

            for (int i = 0; i < manifest.getPeriodCount(); i++)  // все Period'ы.
            {
                startTag("Period");

                Period period = manifest.getPeriod(i);

                // The id must be written before the first AdaptationSet child starts.
                writeAttribute("id", period.id);

                for (AdaptationSet set : period.adaptationSets)
                {
                    boolean flag = true;  // TRUE - ни одна representation набора не совпадает с выбранными id аудио/видео, FALSE - совпадение найдено.

                    if (set.representations != null)
                    {
                        for (Representation rep : set.representations)
                        {
                            // audio_id and video_id must not be null, and rep.format must be non-null
                            // here, or a NullPointerException aborts the whole manifest.
                            if ((set.type == 1 && audio_id.equals(rep.format.id)) || (set.type == 2 && video_id.equals(rep.format.id)))  // нужная representation найдена.
                            {
                                flag = false;
                            }
                        }
                    }
                    
                    if (flag)  // если совпадения нет, набор пропускается; иначе записываем в манифест содержимое тэга AdaptationSet.
                    {
                        continue;
                    }

                    startTag("AdaptationSet");
                    
                    writeAttribute("contentType", (set.type == 1) ? "audio" : (set.type == 2) ? "video" : (set.type == 3) ? "text" : "unknown");
                    writeAttribute("id", Integer.valueOf(set.id).toString());

                    if (set.representations != null)
                    {
                        // ContentProtection is written for every representation that carries DRM
                        // init data, not just the selected one, with one element per scheme; three
                        // representations that share one scheme give three elements.
                        for (Representation rep : set.representations)  // вносим информацию об ContentProtection.
                        {
                            if (rep == null || rep.format == null || rep.format.drmInitData == null)
                            {
                                continue;
                            }

                            DrmInitData drmData = rep.format.drmInitData;

                            for (int schemeIndex = 0; schemeIndex < drmData.schemeDataCount; schemeIndex++)
                            {
                                DrmInitData.SchemeData data = drmData.get(schemeIndex);

                                if (data == null)
                                {
                                    continue;
                                }
                                
                                startTag("ContentProtection");

                                if (data.schemeIdUri != null)
                                {
                                    writeAttribute("schemeIdUri", data.schemeIdUri);
                                }
                                
                                if (data.data != null)
                                {
                                    startTag("cenc:pssh");
                                    // The scheme's init data becomes the pssh text in Base64 form.
                                    writeText(Base64.encodeToString(data.data, Base64.DEFAULT));
                                    endTag("cenc:pssh");
                                }
                                
                                endTag("ContentProtection");
                            }
                        }

                        for (Representation rep : set.representations)
                        {
                            if (rep == null)
                            {
                                continue;
                            }

                            // Only the representation whose format id equals audio_id (audio sets)
                            // or video_id (video sets) is written here; the others add only
                            // ContentProtection.
                            if ((set.type == 1 && audio_id.equals(rep.format.id)))
                            {
                                startTag("Representation");
                                
                                // audioSamplingRate has to come before the
                                // AudioChannelConfiguration child, because attributes cannot
                                // follow a child element.
                                writeAttribute("audioSamplingRate", Integer.valueOf(rep.format.sampleRate).toString());
                                writeRepresentationAttributes(rep);
                                
                                startTag("AudioChannelConfiguration");
                                
                                writeAttribute("schemeIdUri", "urn:mpeg:dash:23003:3:audio_channel_configuration:2011");
                                writeAttribute("value", Integer.valueOf(rep.format.channelCount).toString());
                                
                                endTag("AudioChannelConfiguration");

                                // Drops the last character of path, so "/data/movie/" becomes
                                // "/data/movie" and the BaseURL becomes "movie_aud"; an empty path
                                // throws StringIndexOutOfBoundsException.
                                writeBaseUrl(path.substring(0, path.length() - 1), 1);

                                writeSegmentBase(rep);
                                
                                endTag("Representation");
                            }
                            else if ((set.type == 2 && video_id.equals(rep.format.id)))
                            {
                                startTag("Representation");

                                writeRepresentationAttributes(rep);

                                // height and width still come before BaseURL, the first child.
                                writeAttribute("height", Integer.valueOf(rep.format.height).toString());
                                writeAttribute("width", Integer.valueOf(rep.format.width).toString());

                                writeBaseUrl(path.substring(0, path.length() - 1), 2);

                                writeSegmentBase(rep);

                                endTag("Representation");
                            }
                        }
                    }

                    endTag("AdaptationSet");
                }

                endTag("Period");
            }

            endTag("MPD");

            serializer.endDocument();

            writer.close();

            // PrintWriter does not throw on write errors, so checkError reports them; the
            // IOException is then wrapped below like any other failure.
            if (writer.checkError())
            {
                throw new IOException("Failed to write " + file.getPath());
            }
        }
        catch (XmlPullParserException e)
        {
            e.printStackTrace();
            throw new IllegalStateException(e);
        }
        catch (Exception e)
        {
            e.printStackTrace();

            if (e instanceof InterruptedException)
            {
                // Only the retry sleep can throw InterruptedException here; restoring the flag
                // lets callers see the interrupt.
                Thread.currentThread().interrupt();
            }

            throw new IllegalStateException(e);
        }
        finally
        {
            if (writer != null)
            {
                // Releases the file when an exception skipped the first close; on success this
                // second close has no effect.
                writer.close();
            }
        }
    }

    private void writeRepresentationAttributes(Representation rep) throws IOException  // атрибуты тэга Representation.
    {
        writeAttribute("bandwidth", Integer.valueOf(rep.format.bitrate).toString());
        writeAttribute("codecs", rep.format.codecs);
        writeAttribute("id", rep.format.id);
        writeAttribute("mimeType", rep.format.containerMimeType);
    }

    /**
     * Keeps only the text after the last '/' of url and adds "_aud" for type 1 or "_vid"
     * otherwise; with no '/', the whole url is kept.
     */
    private void writeBaseUrl(String url, int type/*1 - audio, 2 - video*/) throws IOException
    {
        startTag("BaseURL");
        
        writeText(new StringBuilder().append(url.substring(url.lastIndexOf("/") + 1)).append(
                (type == 1) ? "_aud" : "_vid").toString());

        endTag("BaseURL");
    }

    private void writeSegmentBase(Representation rep) throws IOException
    {
        // A multi-segment representation gets no SegmentBase at all, and a single-segment one
        // without a SingleSegmentBase gets an empty element.
        if (rep instanceof Representation.SingleSegmentRepresentation)
        {
            startTag("SegmentBase");

            Representation.SingleSegmentRepresentation temp = (Representation.SingleSegmentRepresentation) rep;

            if (temp.segmentBase != null)
            {
                if (temp.segmentBase instanceof SegmentBase.SingleSegmentBase)
                {
                    SegmentBase.SingleSegmentBase index = (SegmentBase.SingleSegmentBase) temp.segmentBase;

                    long start = index.getIndexStart();
                    // end is exclusive, so the written ranges are inclusive: an index start of 800
                    // with a length of 200 gives indexRange "800-999" and an Initialization range
                    // of "0-799", the bytes before the index.
                    long end = index.getIndexLength() + start;

                    writeAttribute("indexRange", Long.valueOf(start).toString() + "-" + Long.valueOf(end - 1L).toString());
                    writeAttribute("timescale", Long.valueOf(index.getTimescale()).toString());

                    startTag("Initialization");
                    writeAttribute("range", "0" + "-" + Long.valueOf(start - 1L).toString());
                    endTag("Initialization");
                }
            }
            
            endTag("SegmentBase");
        }
    }
    
    private void startTag(String name) throws IOException
    {
        serializer.startTag(null, name);
    }
    
    private void endTag(String name) throws IOException
    {
        serializer.endTag(null, name);
    }
    
    private void newLine() throws IOException
    {
        serializer.text("\n");
    }
    
    private void writeText(String text) throws IOException
    {
        serializer.text(text);
    }

    /**
     * The namespace is always null, so prefixed names such as "xmlns:cenc" and "cenc:pssh" are
     * written exactly as given.
     */
    private void writeAttribute(String name, String value) throws IOException
    {
        serializer.attribute(null, name, value);
    }
}
