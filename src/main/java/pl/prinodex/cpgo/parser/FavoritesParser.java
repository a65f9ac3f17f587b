package pl.prinodex.cpgo.parser;

import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import pl.prinodex.cpgo.Media.Favorites;

public class FavoritesParser {
    /**
     * Returns null when parsing fails for any reason, including a null stream; the error is only
     * printed.
     */
    public static Favorites parseFavorites(InputStream favoritesXmlSrc) {
        Favorites favorites = null;

        try {
            /* Get a SAXParser from the SAXParserFactory. */
            SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setNamespaceAware(true);
            SAXParser sp = spf.newSAXParser();

            /* Get the XMLReader of the SAXParser we created. */
            XMLReader xr = sp.getXMLReader();
            try {
                // Turning off external entities keeps the parser from fetching outside resources
                // named in the XML.
                xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
                xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (SAXException ignored) {
                // the reader does not support switching these features
            }
            /* Create a new ContentHandler and apply it to the XML-Reader*/
            FavoritesHandler favoritesHandler = new FavoritesHandler();
            // All parsed data is collected by the handler; the reader itself keeps nothing.
            xr.setContentHandler(favoritesHandler);

            /* Parse the xml-data from the given stream. */
            InputSource is = new InputSource();
            is.setByteStream(favoritesXmlSrc);
            xr.parse(is);

            /* Parsing has finished. */

            /* The handler now provides the parsed data to us. */
            favorites = favoritesHandler.getFavorites();

        } catch (Throwable e) {
            // Catching Throwable also swallows errors such as OutOfMemoryError, so callers only
            // see a null result.
            e.printStackTrace();
        }

        return favorites;
    }

}
