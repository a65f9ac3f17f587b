/*
 * Builds a Favorites object from a SAX event stream of resp, cat and thumb elements. A resp start
 * creates the Resp with its status, and each cat start creates a Category with a fresh thumbnail
 * cache. Each thumb start adds a url and size to that cache, and a cat end appends the category to
 * the Resp's category list. The events must come in that nesting: a cat end needs an earlier resp,
 * and a thumb needs an enclosing cat.
 */
package pl.prinodex.cpgo.parser;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import pl.prinodex.cpgo.Common.thumbs.ThumbnailCache;
import pl.prinodex.cpgo.Media.Category;
import pl.prinodex.cpgo.Media.Favorites;
import pl.prinodex.cpgo.Media.MediaDef;

public class FavoritesHandler extends DefaultHandler {

    Boolean insideElement = false;
    String textBuffer = "";
    Category currentCategory = null;
    /**
     * The ThumbnailCache of the current category; a new instance is started for every cat element,
     * so each category gets its own.
     */
    ThumbnailCache thumbnails = new ThumbnailCache();
    Favorites favorites = new Favorites();

    public FavoritesHandler() {
        super();
    }

    public Favorites getFavorites() {
        return favorites;
    }

    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts)
            throws SAXException {
        insideElement = true;
        textBuffer = "";

        // Elements are matched by localName, which SAX fills in only when the parser is
        // namespace-aware.
        if (localName.equals("resp")) {
            Favorites.Resp resp = new Favorites.Resp();
            resp.setStatus(atts.getValue("status"));
            favorites.setResp(resp);
        }
        else if (localName.equals("cat")) {
            currentCategory = new Category(new MediaDef());
            thumbnails = new ThumbnailCache();
            currentCategory.getMediaDef().mediaId = atts.getValue("id");
            currentCategory.getMediaDef().title = atts.getValue("title");
            currentCategory.getMediaDef().publicationDate = atts.getValue("title");
        }
        else if (localName.equals("thumb")) {
            String url = atts.getValue("url");
            String size = atts.getValue("size");

            thumbnails.addSize(url, size);
        }
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName)
            throws SAXException {
        insideElement = false;

        if (localName.equals("cat")) {
            favorites.getResp().getCategories().add(currentCategory);
        }
        else if (localName.equals("thumb")) {
            // A category with no thumb children never has this cache attached to its MediaDef.
            currentCategory.getMediaDef().thumbnails = thumbnails;
        }
    }

    @Override
    public void characters(char ch[], int start, int length) throws SAXException {
        if (insideElement) {
            textBuffer += new String(ch, start, length);
        }
    }
}
