/*
 * Turns watch-history JSON text into WatchProgress values using Jackson's streaming parser.
 * parseHistory reads a single object and parseHistoryList reads an array of objects; both hand
 * each object to parseEntry. Each of the two entry points creates its own parser and closes it in
 * a finally block, even when parsing throws.
 */
package pl.prinodex.advert.response;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import pl.prinodex.adapter.advert.WatchProgress;

public class WatchHistoryParser {
	private static final String KEY_MEDIA_ID = "mediaId";
	private static final String KEY_LAST_WATCH_TIME = "lastWatchTime";
	private static final String KEY_LAST_DURATION = "lastDuration";
	private static final String KEY_LAST_PERCENT = "lastPercent";
	private static final String KEY_SEEN_DURATION = "seenDuration";
	private static final String KEY_SEEN_PERCENT = "seenPercent";
	private static final String KEY_RESULTS = "results";
	private static final String KEY_TOTAL = "total";
	private static final String KEY_COUNT = "count";

	public static WatchProgress parseHistory(String response) throws IOException {
		JsonFactory jfactory = new JsonFactory();
		JsonParser parser = null;

		try {
			parser = jfactory.createParser(response);
			parser.enable(JsonParser.Feature.AUTO_CLOSE_SOURCE);
			// Steps onto the top-level START_OBJECT, which is the position parseEntry requires at
			// entry.
			parser.nextToken();

			return parseEntry(parser);
		} finally {
			if (parser != null && !parser.isClosed()) {
				parser.close();
			}
		}
	}

	/**
	 * Reads fields until the object's END_OBJECT and leaves the parser there, which
	 * parseHistoryList relies on between elements. Keys without a case are skipped whole.
	 */
	public static WatchProgress parseEntry(JsonParser parser) throws IOException {
		WatchProgress progress = new WatchProgress();

		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String fieldName = parser.getCurrentName();
			parser.nextToken();

			switch (fieldName) {
				case KEY_MEDIA_ID:
					progress.asset = ApiResponseParser.parseProviderRef(parser);
					break;

				case KEY_LAST_WATCH_TIME:
					progress.lastWatchTime = parser.getText();
					break;

				case KEY_LAST_DURATION:
					progress.lastDuration = parser.getValueAsInt();
					break;

				case KEY_LAST_PERCENT:
					// lastPercent keeps fractions while seenPercent below is an int, so 42.7 is
					// stored as 42.7 here and as 42 there.
					progress.lastPercent = parser.getValueAsDouble();
					break;

				case KEY_SEEN_DURATION:
					progress.seenDuration = parser.getValueAsInt();
					break;

				case KEY_SEEN_PERCENT:
					progress.seenPercent = parser.getValueAsInt();
					break;

				default:
					parser.skipChildren();
			}
		}

		return progress;
	}

	public static List<WatchProgress> parseHistoryList(String response) throws IOException {
		List<WatchProgress> progressList = new ArrayList<>();

		JsonFactory jfactory = new JsonFactory();
		JsonParser parser = null;

		try {
			parser = jfactory.createParser(response);
			parser.enable(JsonParser.Feature.AUTO_CLOSE_SOURCE);
			// Steps onto START_ARRAY. Each later nextToken lands on an element's START_OBJECT, and
			// parseEntry returns on its END_OBJECT. An empty array [] gives an empty list.
			parser.nextToken();

			while (parser.nextToken() != JsonToken.END_ARRAY) {
				WatchProgress progress = parseEntry(parser);
				progressList.add(progress);
			}
		} finally {
			if (parser != null && !parser.isClosed()) {
				parser.close();
			}
		}

		return progressList;
	}

	public static void ensureLoaded() throws Exception {}
}
