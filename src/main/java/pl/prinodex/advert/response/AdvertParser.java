/*
 * Turns an XML advert response into a list of Advert objects using android.sax element listeners.
 * Each call to parse(InputStream) builds a fresh listener tree rooted at resp, streams the input
 * through Xml.parse, then releases the tree. The listeners share three pieces of state: the
 * adverts list, the currentAdvert being filled, and the parseOk flag. The root start creates an
 * empty list, and each video, swirly or banner element opens a new Advert from its attributes.
 * Nested srcreq and hit elements under a video element add sources and progress hits to it, and
 * the element's end adds it to the list only if it has something playable.
 */
package pl.prinodex.advert.response;

import android.sax.Element;
import android.sax.ElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Log;
import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Vector;

import org.xml.sax.Attributes;

import pl.prinodex.adapter.advert.Advert;
import pl.prinodex.adapter.advert.AdvertProgressHit;
import pl.prinodex.adapter.advert.MediaSource2;

public class AdvertParser
{
    /**
     * Used as the log tag when the hit listener reports a bad pos value.
     */
    private final static String TAG = "AdvertParser";
    private final static boolean DEBUG = false;
    ///////////////////////////////////////////////////////
    //  Tags
    ///////////////////////////////////////////////////////
    private final static String ROOT_TAG = "resp";
    /**
     * These three advert tags are siblings under resp and share one listener, so video, swirly and
     * banner adverts are read the same way; only the video tag gets srcreq and progress_hits
     * children in buildElementTree.
     */
    private final static String VIDEO_ADV_TAG = "ado_videoadv_def";
    private final static String SWIRLY_ADV_TAG = "ado_swirlyadv_def";
    private final static String BANNER_TAG = "ado_banner_def";
    private final static String SRC_REQ_TAG = "srcreq";
    /**
     * A noads element is matched, but its listener is empty, so a response holding only noads
     * yields an empty adverts list.
     */
    private final static String NO_ADS_TAG = "noads";
    private final static String PROGRESS_HITS_TAG = "progress_hits";
    private final static String HIT_TAG = "hit";
    ///////////////////////////////////////////////////////
    //  Attributes
    ///////////////////////////////////////////////////////
    private final static String OFFSET_ATTR = "offset";
    private final static String BLOCK_ATTR = "block";
    private final static String DUR_ATTR = "dur";
    private final static String DESCR_ATTR = "descr";
    private final static String ON_EMITTED_ATTR = "on_emitted";
    private final static String ON_CLICKED_ATTR = "on_clicked";
    private final static String URL_ATTR = "url";
    private final static String SRC_ATTR = "src";
    private final static String WIDTH_ATTR = "width";
    private final static String HEIGHT_ATTR = "height";
    private final static String VIPEXCL_ATTR = "vipexcl";
    private final static String PREJINGLE_ATTR = "prejingle";
    private final static String POSTJINGLE_ATTR = "postjingle";
    private final static String PRETIME_WINDOW_ATTR = "pretimewindow";
    private final static String POSTTIME_WINDOW_ATTR = "posttimewindow";
    private final static String CAMPAIGN_ATTR = "campaign";
    private final static String TYPE_ATTR = "type";
    private final static String BITRATE_ATTR = "bitrate";
    private final static String FORMAT_ATTR = "format";
    private final static String QUALITY_ATTR = "quality";
    ///////////////////////////////////////////////////////

    ///////////////////////////////////////////////////////
    //  Variables
    ///////////////////////////////////////////////////////
    private RootElement rootElement;
    private Element videoAdvElement;
    private Element swirlyAdvElement;
    private Element bannerElement;
    private Element noAdsElement;
    private Element srcRequestElement;
    private Element progressHitsElement;
    private Element hitElement;
    /**
     * Created at the start of the root element in each parse, so it stays null until some parse
     * has reached a resp element.
     */
    private Vector<Advert> adverts;
    /**
     * The advert whose element is currently open, which child listeners append to; it is not
     * cleared on end, so after an element closes it still points at that advert.
     */
    private Advert currentAdvert;
    /**
     * Set to true at the start of each parse(InputStream) and cleared by any listener that catches
     * an exception; parsing carries on after a listener fails, so false can mean one bad attribute
     * among otherwise valid adverts.
     */
    private boolean parseOk = false;
    ///////////////////////////////////////////////////////

    ///////////////////////////////////////////////////////
    //  Listeners
    ///////////////////////////////////////////////////////
    private final ElementListener advertsListener = new ElementListener()
    {
        @Override
        public void start(Attributes attributes)
        {
            try
            {
                // A new list on each root start keeps adverts from an earlier parse out of this
                // one.
                adverts = new Vector<Advert>();
            }
            catch(Exception e)
            {
                parseOk = false;
            }
        }

        @Override
        public void end()
        {
        }

    };

    /**
     * Shared by the video, swirly and banner tags: start fills currentAdvert from attributes and
     * end decides whether to keep it.
     */
    private final ElementListener advertListener = new ElementListener()
    {
        @Override
        public void start(Attributes attributes)
        {
            try
            {
                // An attribute that is absent leaves the matching field at whatever value a new
                // Advert holds.
                currentAdvert = new Advert();

                String offsetStr = attributes.getValue(OFFSET_ATTR);
                // A percent sign is stripped before parsing and also sets active, so "25%" gives
                // delay 25 with active true, while "25" gives delay 25 and leaves active as it
                // was.
                if(offsetStr != null)
                {
                    // If offset contains "%" sign, remove it and change 'active' field value (= true)
                    if(offsetStr.contains("%"))
                    {
                        offsetStr = offsetStr.replace("%","");
                        currentAdvert.active = true;
                    }
                    // parseInt rejects anything not a plain integer, for example "25 %", which
                    // becomes "25 " after stripping; the throw skips every attribute after this
                    // one, but currentAdvert stays in place.
                    currentAdvert.delay = Integer.parseInt(offsetStr);
                }

                String blockStr = attributes.getValue(BLOCK_ATTR);
                if(blockStr != null)
                {
                    currentAdvert.kind = Integer.parseInt(blockStr);
                }

                String durationStr = attributes.getValue(DUR_ATTR);
                if(durationStr != null)
                {
                    currentAdvert.timeout = Integer.parseInt(durationStr);
                }

                String clickTrackingStr = attributes.getValue(DESCR_ATTR);
                if(clickTrackingStr != null)
                {
                    currentAdvert.clickUrl = clickTrackingStr;
                }

                String startHitStr = attributes.getValue(ON_EMITTED_ATTR);
                if(startHitStr != null)
                {
                    currentAdvert.uniqueKey = startHitStr;
                }

                String endHitStr = attributes.getValue(ON_CLICKED_ATTR);
                if(endHitStr != null)
                {
                    currentAdvert.label = endHitStr;
                }

                String clickOutTrackingStr = attributes.getValue(URL_ATTR);
                if(clickOutTrackingStr != null)
                {
                    // Only spaces are escaped, so "img/a b.png" becomes "img/a%20b.png"; every
                    // other character passes through as given.
                    String encodedUrl = clickOutTrackingStr.replaceAll(" ","%20");
                    currentAdvert.imageUrl = encodedUrl;
                }

                String plannedLengthStr = attributes.getValue(SRC_ATTR);
                if(plannedLengthStr != null)
                {
                    String encodedUrl = plannedLengthStr.replaceAll(" ", "%20");
                    currentAdvert.streamUrl = encodedUrl;
                }

                String repeatCountStr = attributes.getValue(VIPEXCL_ATTR);
                if(repeatCountStr != null)
                {
                    currentAdvert.loopCount = Integer.parseInt(repeatCountStr);
                }

                String showDeviationStr = attributes.getValue(PREJINGLE_ATTR);
                if(showDeviationStr != null)
                {
                    currentAdvert.startMode = Integer.parseInt(showDeviationStr);
                }

                String hideDeviationStr = attributes.getValue(POSTJINGLE_ATTR);
                if(hideDeviationStr != null)
                {
                    currentAdvert.endMode = Integer.parseInt(hideDeviationStr);
                }

                String preVisibilityWindowStr = attributes.getValue(PRETIME_WINDOW_ATTR);
                if(preVisibilityWindowStr != null)
                {
                    currentAdvert.startTime = Integer.parseInt(preVisibilityWindowStr);
                }

                String postVisibilityWindowStr = attributes.getValue(POSTTIME_WINDOW_ATTR);
                if(postVisibilityWindowStr != null)
                {
                    currentAdvert.length = Integer.parseInt(postVisibilityWindowStr);
                }

                String campaignStr = attributes.getValue(CAMPAIGN_ATTR);
                if(campaignStr != null)
                {
                    currentAdvert.description = campaignStr;
                }

                String widthStr = attributes.getValue(WIDTH_ATTR);
                if(widthStr != null)
                {
                    currentAdvert.width = Integer.parseInt(widthStr);
                }

                String heightStr = attributes.getValue(HEIGHT_ATTR);
                if(heightStr != null)
                {
                    currentAdvert.height = Integer.parseInt(heightStr);
                }

            }
            catch(Exception e)
            {
                // The advert built so far is still offered to end, which adds it if it is
                // playable.
                parseOk = false;
            }
        }

        @Override
        public void end()
        {
            try
            {
                // Only adverts that report something playable are kept, so an element that parsed
                // without error can still leave no entry in the list.
                if((currentAdvert != null) && (currentAdvert.hasPlayable() ))
                {
                    adverts.add(currentAdvert);
                }
            }
            catch(Exception e)
            {
                parseOk = false;
            }
        }
    };

    /**
     * Runs for each srcreq inside a video advert and appends one MediaSource2 to
     * currentAdvert.events, so several srcreq elements give several sources in document order.
     */
    private final StartElementListener srcRequestListener = new StartElementListener()
    {
        @Override
        public void start(Attributes attributes)
        {
            try
            {
                if(currentAdvert != null)
                {
                    MediaSource2 source = new MediaSource2();

                    String typeStr = attributes.getValue(TYPE_ATTR);
                    if(typeStr != null)
                    {
                        source.type = Integer.parseInt(typeStr);
                    }

                    String bitrateStr = attributes.getValue(BITRATE_ATTR);
                    if(bitrateStr != null)
                    {
                        source.bitrate = Integer.parseInt(bitrateStr);
                    }

                    String formatStr = attributes.getValue(FORMAT_ATTR);
                    if(formatStr != null)
                    {
                        source.format = Integer.parseInt(formatStr);
                    }

                    String qualityStr = attributes.getValue(QUALITY_ATTR);
                    if(qualityStr != null)
                    {
                        source.quality = Integer.parseInt(qualityStr);
                    }

                    String urlStr = attributes.getValue(URL_ATTR);
                    if(urlStr != null)
                    {
                        // Spaces are escaped the same way as in the advert's url and src
                        // attributes.
                        source.url = urlStr.replaceAll(" ", "%20");
                    }

                    // The source is added even when none of its attributes were present, but not
                    // when a number in it failed to parse.
                    currentAdvert.events.add(source);
                }
            }
            catch(Exception e)
            {
                parseOk = false;
            }
        }

    };

    /**
     * Handles each hit inside progress_hits of a video advert and appends it to
     * currentAdvert.progressHits when isValid accepts it.
     */
    private final StartElementListener hitListener = new StartElementListener()
    {
        @Override
        public void start(Attributes attributes)
        {
            try
            {
                if (currentAdvert != null)
                {
                    AdvertProgressHit hit = new AdvertProgressHit();

                    String posStr = attributes.getValue("pos");
                    if (posStr != null)
                    {
                        // A bad pos is logged and ignored rather than failing the parse, so time
                        // keeps its default and isValid decides whether the hit is kept.
                        try
                        {
                            hit.time = Integer.parseInt(posStr);
                        }
                        catch(NumberFormatException e)
                        {
                            Log.e(TAG, "AdvertParser::advertHit NumberFormatException", e);
                        }
                    }

                    String urlStr = attributes.getValue("url");
                    if (urlStr != null)
                    {
                        // This url is stored without the space escaping applied to the other url
                        // attributes.
                        hit.url = urlStr;
                    }
                    if(hit.isValid())
                    {

                        currentAdvert.progressHits.add(hit);
                    }
                }
            }
            catch (Throwable e)
            {
                // This listener catches Throwable rather than Exception, so even errors only mark
                // the parse as failed.
                parseOk = false;
            }
        }

    };

    private final StartElementListener noAdsListener = new StartElementListener()
    {
        @Override
        public void start(Attributes attributes)
        {
        }

    };
    ///////////////////////////////////////////////////////


    ///////////////////////////////////////////////////////
    //  Constructor
    ///////////////////////////////////////////////////////
    public AdvertParser()
    {

    }
    ///////////////////////////////////////////////////////

    ///////////////////////////////////////////////////////
    //  XML element tree
    ///////////////////////////////////////////////////////
    private void buildElementTree()
    {
        try
        {
            // The tree is rebuilt for each parse, and listeners are attached by path: for example,
            // hitListener fires only for resp/ado_videoadv_def/progress_hits/hit.
            rootElement = new RootElement(ROOT_TAG);
            rootElement.setElementListener(advertsListener);

            videoAdvElement = rootElement.getChild(VIDEO_ADV_TAG);
            videoAdvElement.setElementListener(advertListener);

            swirlyAdvElement = rootElement.getChild(SWIRLY_ADV_TAG);
            swirlyAdvElement.setElementListener(advertListener);

            bannerElement = rootElement.getChild(BANNER_TAG);
            bannerElement.setElementListener(advertListener);

            noAdsElement = rootElement.getChild(NO_ADS_TAG);
            noAdsElement.setStartElementListener(noAdsListener);

            // srcreq and progress_hits are looked up under the video element only, so the same
            // children inside a swirly or banner element trigger no listener.
            srcRequestElement = videoAdvElement.getChild(SRC_REQ_TAG);
            srcRequestElement.setStartElementListener(srcRequestListener);

            progressHitsElement = videoAdvElement.getChild(PROGRESS_HITS_TAG);
            hitElement = progressHitsElement.getChild(HIT_TAG);
            hitElement.setStartElementListener(hitListener);
        }
        catch(Exception e)
        {
            parseOk = false;
        }
    }

    private void releaseElementTree()
    {
        // Each step has its own try, so a failure in one does not stop the later ones; the element
        // fields are nulled so the next parse builds a new tree.
        try
        {
            rootElement.setElementListener(null);
            rootElement = null;
        }
        catch(Exception ignored) { }

        try
        {
            videoAdvElement.setStartElementListener(null);
            videoAdvElement = null;
        }
        catch(Exception ignored) { }

        try
        {
            srcRequestElement.setStartElementListener(null);
            srcRequestElement = null;
        }
        catch(Exception ignored) { }
    }
    ///////////////////////////////////////////////////////

    ///////////////////////////////////////////////////////
    //  Parser
    ///////////////////////////////////////////////////////
    /** Parse a response given as raw bytes */
    public boolean parse(byte[] data)
    {
        ByteArrayInputStream bais = null;
        try
        {
            // A null array makes the constructor throw, so bais stays null and is passed on to
            // parse(InputStream) as is.
            bais = new ByteArrayInputStream(data);
        }
        catch(Exception ignored) { }

        return parse(bais);
    }
    ///////////////////////////////////////////////////////

    /** Parse a response given as a UTF-8 string */
    public boolean parse(String data)
    {
        ByteArrayInputStream bais = null;

        try
        {
            // Encoding as UTF-8 matches the encoding passed to Xml.parse, so non-ASCII text
            // decodes back to the same characters; a null string leaves bais null, as with the
            // byte version.
            bais = new ByteArrayInputStream(data.getBytes("utf-8"));
        }
        catch(Exception ignored)
        {

        }

        return parse(bais);
    }
    ///////////////////////////////////////////////////////

    /** Get an InputStream from which we read the response */
    public boolean parse(java.io.InputStream is)
    {
        buildElementTree();
        // The flag is reset only after the tree is built, so each call starts from success and
        // only failures during this parse clear it.
        parseOk = true;
        try
        {
            // Any Throwable, whether from a malformed document or a null stream or element, ends
            // parsing and yields false; adverts completed before the failure stay in the list.
            Xml.parse(is, Xml.Encoding.UTF_8, rootElement.getContentHandler());
        }
        catch(Throwable e)
        {
            parseOk = false;
        }
        // Runs on success and failure alike, because the catch above swallows everything.
        releaseElementTree();
        return parseOk;
    }
    ///////////////////////////////////////////////////////

    public Vector<Advert> getAdverts()
    {
        // Returns the list from the latest parse that reached a resp root, or null if none has;
        // callers get the Vector held by this parser.
        return adverts;
    }


}
