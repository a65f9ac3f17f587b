/*
 * Turns an advert response document into a vector of Advert objects using Android's SAX element
 * listeners. parse builds the element tree, runs the parser over UTF-8 input and then releases the
 * elements. The root start creates ads, and each advert element start creates currentAd from its
 * attributes. Child srcreq and hit elements add to currentAd, and the advert end appends it if it
 * is playable. Listener exceptions clear success, which parse returns. All state lives in instance
 * fields, so parses on one instance must not overlap.
 */
package pl.prinodex.cpgo.Common.advert;

import android.sax.Element;
import android.sax.ElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Vector;

import org.xml.sax.Attributes;

import pl.prinodex.cpgo.Common.AppLog;
import pl.prinodex.cpgo.Utils.AppUtils;

public class AdvertParser {
    private static final String TAG = "AdvertParser";
    private static final boolean DEBUG = false;

    /**
     * Element names the response uses; the tree is rooted at resp.
     */
    private static final String ELEM_RESP = "resp";
    private static final String ELEM_VIDEO_ADV = "ado_videoadv_def";
    private static final String ELEM_SWIRLY_ADV = "ado_swirlyadv_def";
    private static final String ELEM_BANNER = "ado_banner_def";
    private static final String ELEM_SRCREQ = "srcreq";
    private static final String ELEM_NOADS = "noads";
    private static final String ELEM_PROGRESS_HITS = "progress_hits";
    private static final String ELEM_HIT = "hit";

    private static final String ATTR_OFFSET = "offset";
    private static final String ATTR_BLOCK = "block";
    private static final String ATTR_DURATION = "dur";
    private static final String ATTR_DESCR = "descr";
    private static final String ATTR_ON_EMITTED = "on_emitted";
    private static final String ATTR_ON_CLICKED = "on_clicked";
    private static final String ATTR_URL = "url";
    private static final String ATTR_SRC = "src";
    private static final String ATTR_WIDTH = "width";
    private static final String ATTR_HEIGHT = "height";
    private static final String ATTR_CAMPAIGN = "campaign";
    private static final String ATTR_VIPEXCL = "vipexcl";
    private static final String ATTR_PREJINGLE = "prejingle";
    private static final String ATTR_POSTJINGLE = "postjingle";
    private static final String ATTR_PRETIMEWINDOW = "pretimewindow";
    private static final String ATTR_POSTTIMEWINDOW = "posttimewindow";

    private static final String ATTR_TYPE = "type";
    private static final String ATTR_BITRATE = "bitrate";
    private static final String ATTR_FORMAT = "format";
    private static final String ATTR_QUALITY = "quality";

    private RootElement rootElement;
    private Element videoAdvElement;
    private Element swirlyAdvElement;
    private Element bannerElement;
    private Element noAdsElement;

    private Element srcReqElement;
    private Element progressHitsElement;
    private Element hitElement;

    /**
     * Created anew when the resp element starts, so it keeps the previous parse's list if a
     * document never reaches that start.
     */
    private Vector<Advert> ads;
    /**
     * The advert whose element was last opened; it is not cleared when that element ends.
     */
    private Advert currentAd;
    /**
     * Reset to true at the start of each parse. Listener failures set it false but are caught, so
     * parsing continues with later elements.
     */
    private boolean success = false;

    private final ElementListener rootListener = new ElementListener() {
        public void start(Attributes attributes) {
            try {
                ads = new Vector<Advert>();
            }
            catch (Exception ex) {
                success = false;
            }
        }
        public void end() {
        }
    };

    /**
     * Shared by the video, swirly and banner elements, so all three kinds fill the same Advert
     * fields.
     */
    private final ElementListener adListener = new ElementListener() {
        // Appends only adverts with playable content; the rest are dropped silently and do not
        // clear success.
        public void end() {
            try {
                if (currentAd != null) {
                    if (currentAd.hasPlayableContent()) {
                        ads.add(currentAd);
                    }
                }
            } catch (Exception ex) {
                success = false;
            }
        }

        // Creates a fresh Advert and copies each attribute that is present. A bad number stops the
        // copying at that attribute and clears success, and the partly filled advert is still
        // judged when its element ends.
        public void start(Attributes attributes) {
            try {
                currentAd = new Advert();

                String tmp = null;
                tmp = attributes.getValue(ATTR_OFFSET);
                if (tmp != null) {
                    // A percent offset marks the advert pending and keeps the number, e.g. "25%"
                    // gives pending true and offset 25.
                    if (tmp.contains("%")) {
                        currentAd.pending = true;
                        tmp = tmp.replace("%", "");
                    }

                    currentAd.offset = Integer.parseInt(tmp);
                }

                tmp = attributes.getValue(ATTR_BLOCK);
                if (tmp != null) {
                    currentAd.block = Integer.parseInt(tmp);
                }

                tmp = attributes.getValue(ATTR_DURATION);
                if (tmp != null) {
                    currentAd.duration = Integer.parseInt(tmp);
                }

                tmp = attributes.getValue(ATTR_DESCR);
                if (tmp != null) {
                    currentAd.description = tmp;
                }

                tmp = attributes.getValue(ATTR_ON_EMITTED);
                if (tmp != null) {
                    currentAd.onEmittedUrl = tmp;
                }

                tmp = attributes.getValue(ATTR_ON_CLICKED);
                if (tmp != null) {
                    currentAd.onClickedUrl = tmp;
                }

                tmp = attributes.getValue(ATTR_URL);
                if (tmp != null) {
                    // Spaces in the click and source URLs become %20; the emission and click
                    // tracking URLs are kept as given.
                    String url = tmp.replaceAll(" ", "%20");
                    currentAd.url = url;
                }

                tmp = attributes.getValue(ATTR_SRC);
                if (tmp != null) {
                    String url = tmp.replaceAll(" ", "%20");
                    currentAd.src = url;
                }

                tmp = attributes.getValue(ATTR_VIPEXCL);
                if (tmp != null) {
                    currentAd.vipExclusion = Integer.parseInt(tmp);
                }

                tmp = attributes.getValue(ATTR_PREJINGLE);
                if (tmp != null) {
                    currentAd.preJingle = Integer.parseInt(tmp);
                }

                tmp = attributes.getValue(ATTR_POSTJINGLE);
                if (tmp != null) {
                    currentAd.postJingle = Integer.parseInt(tmp);
                }

                tmp = attributes.getValue(ATTR_PRETIMEWINDOW);
                if (tmp != null) {
                    currentAd.preTimeWindow = Integer.parseInt(tmp);
                }

                tmp = attributes.getValue(ATTR_POSTTIMEWINDOW);
                if (tmp != null) {
                    currentAd.postTimeWindow = Integer.parseInt(tmp);
                }

                tmp = attributes.getValue(ATTR_CAMPAIGN);
                if (tmp != null) {
                    currentAd.campaign = tmp;
                }

                tmp = attributes.getValue(ATTR_WIDTH);
                if (tmp != null) {
                    currentAd.width = Integer.parseInt(tmp);
                }

                tmp = attributes.getValue(ATTR_HEIGHT);
                if (tmp != null) {
                    currentAd.height = Integer.parseInt(tmp);
                }
            }
            catch (Exception ex) {
                success = false;
            }
        }
    };

    /**
     * Adds one AdvertMediaSource per srcreq even if its url is missing, since validity is judged
     * only later by hasPlayableContent.
     */
    private final StartElementListener srcReqListener = new StartElementListener() {
        public void start(Attributes attributes) {
            try {
                String tmp = null;

                if (currentAd != null) {
                    AdvertMediaSource currentMediaSource = new AdvertMediaSource();

                    tmp = attributes.getValue(ATTR_TYPE);
                    if (tmp != null) {
                        currentMediaSource.type = Integer.parseInt(tmp);
                    }
                    tmp = attributes.getValue(ATTR_BITRATE);
                    if (tmp != null) {
                        currentMediaSource.bitrate = Integer.parseInt(tmp);
                    }
                    tmp = attributes.getValue(ATTR_FORMAT);
                    if (tmp != null) {
                        currentMediaSource.format = Integer.parseInt(tmp);
                    }
                    tmp = attributes.getValue(ATTR_QUALITY);
                    if (tmp != null) {
                        currentMediaSource.quality = Integer.parseInt(tmp);
                    }
                    tmp = attributes.getValue(ATTR_URL);
                    if (tmp != null) {
                        String url = tmp.replaceAll(" ", "%20");
                        currentMediaSource.url = url;
                    }

                    currentAd.files.add(currentMediaSource);
                }
            }
            catch (Exception ex) {
                success = false;
            }
        }
    };

    /**
     * A hit is added only when it has both a position and a non-empty url. A bad pos is logged and
     * leaves position at -1, so that hit is skipped without clearing success.
     */
    private final StartElementListener hitListener = new StartElementListener() {
        public void start(Attributes attributes) {
            try {
                String tmp = null;

                if (currentAd != null) {
                    AdvertProgressHit hit = new AdvertProgressHit();

                    tmp = attributes.getValue("pos");
                    if (tmp != null) {
                        try {
                            hit.position = Integer.parseInt(tmp);
                        } catch (NumberFormatException ex) {
                            AppLog.error(TAG, "AdvertParser::advertHit NumberFormatException", ex);
                        }
                    }

                    tmp = attributes.getValue("url");
                    if (tmp != null) {
                        hit.url = tmp;
                    }

                    if (hit.isValid()) {
                        currentAd.hits.add(hit);
                    }
                }
            }
            catch (Throwable ex) {
                AppUtils.logError("EX exception while parsing advert hit element", ex);
                success = false;
            }
        }
    };

    /**
     * Listens for noads but does nothing, so a reply with no adverts parses successfully into an
     * empty list.
     */
    private final StartElementListener noAdsListener  = new StartElementListener() {
        public void start(Attributes attributes) {

        }
    };

    /**
     * srcreq and progress_hits are registered only under the video advert element. Swirly and
     * banner adverts therefore get no sources or hits from their children and need a src attribute
     * to count as playable.
     */
    private void buildElements() {
        try {
            rootElement = new RootElement(ELEM_RESP);
            rootElement.setElementListener(rootListener);

            videoAdvElement = rootElement.getChild(ELEM_VIDEO_ADV);
            videoAdvElement.setElementListener(adListener);

            swirlyAdvElement = rootElement.getChild(ELEM_SWIRLY_ADV);
            swirlyAdvElement.setElementListener(adListener);

            bannerElement = rootElement.getChild(ELEM_BANNER);
            bannerElement.setElementListener(adListener);

            noAdsElement = rootElement.getChild(ELEM_NOADS);
            noAdsElement.setStartElementListener(noAdsListener);

            srcReqElement = videoAdvElement.getChild(ELEM_SRCREQ);
            srcReqElement.setStartElementListener(srcReqListener);

            progressHitsElement = videoAdvElement.getChild(ELEM_PROGRESS_HITS);
            hitElement = progressHitsElement.getChild(ELEM_HIT);
            hitElement.setStartElementListener(hitListener);
        }
        catch (Exception ex) {
            success = false;
        }
    }

    /**
     * Detaches the listeners from the root, video and srcreq elements; parse calls buildElements
     * again before the next document.
     */
    private void releaseElements() {
        try {
            rootElement.setElementListener(null);
            rootElement = null;
        }
        catch (Exception ex) {

        }

        try {
            videoAdvElement.setStartElementListener(null);
            videoAdvElement = null;
        }
        catch (Exception ex) {

        }

        try {
            srcReqElement.setStartElementListener(null);
            srcReqElement = null;
        }
        catch (Exception ex) {

        }
    }

    /**
     * Wraps the bytes in a stream; a null array leaves the stream null, and parse then returns
     * false.
     */
    public boolean parse(byte[] data) {
        InputStream inputStream = null;

        try {
            inputStream = new ByteArrayInputStream(data);
        } catch (Exception ex) {
        }

        return parse(inputStream);
    }

    /**
     * Returns true only when the stream is non-null, the parse completes and no listener reported
     * a failure.
     */
    public boolean parse(InputStream xmlStream) {
        // the elements are built anew for every document and released afterwards
        buildElements();

        success = true;

        if (xmlStream != null) {
            try {
                Xml.parse(xmlStream, Xml.Encoding.UTF_8, rootElement.getContentHandler());
            }
            catch (Throwable t) {
                success = false;
            }
        }
        else {
            success = false;
        }

        releaseElements();

        return success;
    }

    /**
     * The list from the last parse; it may be empty, and a failed parse can leave it partly
     * filled.
     */
    public Vector<Advert> getAds() {
        return ads;
    }
}
