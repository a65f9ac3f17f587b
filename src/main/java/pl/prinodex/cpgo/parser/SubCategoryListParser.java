/*
 * Builds a list of SubCategory objects from a JSON array: MediaDefParser reads each element as a
 * MediaDef, which is then wrapped in a SubCategory. The string overload opens and closes the
 * parser and moves it onto the array before delegating to the parser overload.
 */
package pl.prinodex.cpgo.parser;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import pl.prinodex.cpgo.Media.MediaDef;
import pl.prinodex.cpgo.Media.SubCategory;

public class SubCategoryListParser {
    public static List<SubCategory> parse(String arrayJSONString) throws IOException{
        JsonFactory f = new JsonFactory();
        JsonParser jp = null;
        try {
            jp = f.createParser(arrayJSONString);
            jp.enable(JsonParser.Feature.AUTO_CLOSE_SOURCE);
            jp.nextToken();
            return parse(jp);
        } finally {
            if (jp != null && !jp.isClosed()) {
                jp.close();
            }
        }
    }

    public static List<SubCategory> parse(JsonParser jp) throws IOException {
        List<SubCategory> subCategoryList = new ArrayList<>();
        MediaDef md;
        while(jp.nextToken() != JsonToken.END_ARRAY) {
            // MediaDef
            md = MediaDefParser.readMediaDef(jp);
            // Elements for which readMediaDef returns null are dropped, so the list can be shorter
            // than the array.
            if (md != null) {
                subCategoryList.add(new SubCategory(md));
            }
        }
        return subCategoryList;
    }
}
