/*
 * Parses a channel schedule JSON object into a map from each date to its list of ChannelItem,
 * where the field names are date strings and the values are arrays of item objects. parse and
 * parseStream differ only in their input source, and both hand the parser, positioned on the
 * opening brace, to parseChannels, which reads each array through parseChannelItem. Item fields
 * are stored under differently named ChannelItem fields, and some values are derived: a day label
 * from the date, and start and end times from startTime.
 */
package pl.prinodex.cpgo.parser;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import pl.prinodex.cpgo.Media.ChannelItem;
import pl.prinodex.cpgo.Utils.helpers.DateUtils;

public class ChannelParser {
    public static HashMap<String, List<ChannelItem>> parse(String json) throws IOException {
        final JsonFactory jsonFactory = new JsonFactory();
        JsonParser jParser = null;
        try {
            jParser = jsonFactory.createParser(json);
            jParser.enable(JsonParser.Feature.AUTO_CLOSE_SOURCE);
            jParser.nextToken();

            return ChannelParser.parseChannels(jParser);
        } finally {
            if (jParser != null && !jParser.isClosed()) {
                jParser.close();
            }
        }
    }

    public static HashMap<String, List<ChannelItem>> parseStream(InputStream is) throws Exception {
        final JsonFactory jsonFactory = new JsonFactory();
        JsonParser jParser = null;
        try {
            // AUTO_CLOSE_SOURCE makes the close in the finally block also close the caller's
            // InputStream.
            jParser = jsonFactory.createParser(is);
            jParser.enable(JsonParser.Feature.AUTO_CLOSE_SOURCE);
            jParser.nextToken();

            return parseChannels(jParser);
        } finally {
            if (jParser != null && !jParser.isClosed()) {
                jParser.close();
            }
        }
    }

    private static HashMap<String, List<ChannelItem>> parseChannels(JsonParser jParser) throws IOException {
        HashMap<String, List<ChannelItem>> map = new HashMap<>();
        while (jParser.nextToken() != JsonToken.END_OBJECT) {
            String date = jParser.getCurrentName();
            // Steps onto the value's START_ARRAY, and each inner nextToken then lands on an item's
            // START_OBJECT.
            jParser.nextToken();
            List<ChannelItem> list = new ArrayList<>();
            while (jParser.nextToken() != JsonToken.END_ARRAY) {
                ChannelItem item = parseChannelItem(jParser);
                list.add(item);
            }
            // A repeated date key replaces the earlier list.
            map.put(date, list);
        }
        return map;
    }

    private static ChannelItem parseChannelItem(JsonParser jParser) throws IOException {
        ChannelItem item = new ChannelItem();
        while (jParser.nextToken() != JsonToken.END_OBJECT) {
            String fieldname = jParser.getCurrentName();
            jParser.nextToken(); /* move to value, or START_OBJECT/START_ARRAY*/
            if (fieldname.equals("genre")) {
                item.id = jParser.getText();
            } else if (fieldname.equals("description")) {
                item.name = jParser.getText();
            } else if (fieldname.equals("title")) {
                item.image = jParser.getText();
            } else if (fieldname.equalsIgnoreCase("date")){
                item.url = jParser.getText();
                final String dayLabel = DateUtils.getDayLabel(item.url, "yyyy-MM-dd");
                // logo holds the label DateUtils gives for the day, or the weekday name from the
                // EEEE pattern when that label is null, and is then upper-cased.
                item.logo =  dayLabel != null ? dayLabel : DateUtils.convertDateFormat(item.url, "yyyy-MM-dd", "EEEE");
                item.logo = item.logo.toUpperCase();
            } else if (fieldname.equals("startTime")) {
                Date date = DateUtils.parseDate(jParser.getText(), "yyyy-MM-dd'T'HH:mm:ss'Z'");
                date = DateUtils.toWarsawTime(date);
                item.startDate = DateUtils.formatDateSafe(date, "yyyy-MM-dd'T'HH:mm:ss'Z'");
                // The end time is the start plus 45 or 30 minutes, picked at random for each item,
                // so parsing the same input twice can give different endDate values.
                int durationMinutes = new Random().nextBoolean() ? 45 : 30;
                date = DateUtils.addToDate(date,durationMinutes, 12);
                item.endDate = DateUtils.formatDateSafe(date, "yyyy-MM-dd'T'HH:mm:ss'Z'");
            } else if (fieldname.equals("live")) {
                item.live = jParser.getValueAsBoolean();
            } else if (fieldname.equals("mediaId")) {
                // mediaId is read as a nested object, field by field until its closing brace, and
                // only id and cpid are kept.
                while (jParser.nextToken() != JsonToken.END_OBJECT) {
                    String nestedField = jParser.getCurrentName();
                    jParser.nextToken();
                    if (nestedField.equals("id")) {
                        item.extra = jParser.getText();
                    } else if (nestedField.equals("cpid")) {
                        item.channelNumber = jParser.getIntValue();
                    } else {
                        jParser.skipChildren();
                    }
                }

            } else {
                jParser.skipChildren();
            }
        }
        return item;
    }
}
