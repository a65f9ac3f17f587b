/*
 * Turns a JSON license-server body into a LicenseResponse with streaming Jackson parsing. parse2
 * opens a parser, moves onto the root object and hands it to parseRoot. parseRoot accepts two
 * shapes: a "resp" wrapper, read by parseResponse, or a bare object of license fields, read by
 * parseLicense. Both readers fill the same LicenseResponse, and unknown fields are skipped. The
 * last body is kept so getRawBytes can return it.
 */
package pl.prinodex.license2;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

import pl.prinodex.advert.response.EventJsonParser;
import pl.prinodex.license.BaseLicense;
import pl.prinodex.license.LicenseParser;

public class JsonResponseParser implements LicenseParser {

	private String body;

	@Override
	public BaseLicense parse2(String body) throws Exception {
		// Kept so getRawBytes can return the body after parsing ends.
		this.body = body;
		JsonFactory factory = new JsonFactory();
		JsonParser jp = null;
		try {
			jp = factory.createParser(body);
			jp.enable(JsonParser.Feature.AUTO_CLOSE_SOURCE);
			// Moves onto the root START_OBJECT so parseRoot's first nextToken lands on the first
			// field name.
			jp.nextToken();
			return parseRoot(jp, body);
		} finally {
			if (jp != null && !jp.isClosed()) {
				jp.close();
			}
		}
	}

	@Override
	public byte[] getRawBytes() {
		// Encodes the body from the last parse2 call with the platform default charset.
		return body.getBytes();
	}

	/**
	 * Returns null for an empty root object. For {"url":"x","id":"7"} the first name "url" is not
	 * "resp", so the whole root is read as license fields.
	 */
	private static LicenseResponse parseRoot(JsonParser jp, String body) throws IOException {
		LicenseResponse result = null;
		while (jp.nextToken() != JsonToken.END_OBJECT) {
			String fieldName = jp.getCurrentName();
			if (!"resp".equals(fieldName)) {
				result = new LicenseResponse();
				parseLicense(jp, result, fieldName);
				return result;
			}
			// Steps from the "resp" name onto its object so parseResponse starts inside it.
			jp.nextToken();
			result = parseResponse(jp);
		}
		return result;
	}

	private static LicenseResponse parseResponse(JsonParser jp) throws IOException {
		LicenseResponse result = new LicenseResponse();
		while (jp.nextToken() != JsonToken.END_OBJECT) {
			String fieldname = jp.getCurrentName();
			jp.nextToken();
			switch (fieldname) {
				case "err_text":
					result.setErrorText(jp.getText());
					break;
				case "errcode":
					result.setErrorCode(jp.getValueAsInt());
					break;
				case "errdesc":
					result.setErrorDescription(jp.getText());
					break;
				case "text":
					result.setText(jp.getText());
					break;
				case "customparams":
					result.setCustomParams(jp.getText());
					break;
				case "status":
					result.setStatus(jp.getText());
					break;
				case "license":
					parseLicense(jp, result, null);
					break;
				case "ts":
					result.setLicenseTimestamp(jp.getValueAsLong());
					break;
				default:
					// skipChildren passes over a whole nested object or array and does nothing on
					// a scalar, so the next token is always the next field name.
					jp.skipChildren();
			}
		}
		return result;
	}

	private static void parseLicense(JsonParser jp, LicenseResponse response, String fieldName) throws IOException {
		// When the caller has already consumed a field name, the short-circuit skips nextToken so
		// that name is not lost.
		while (fieldName != null || jp.nextToken() != JsonToken.END_OBJECT) {
			// A name already read by the caller is used for the first field only
			String name;
			if (fieldName == null) {
				name = jp.getCurrentName();
			} else {
				name = fieldName;
			}
			// Cleared so every later pass advances the parser and the loop can reach END_OBJECT.
			fieldName = null;
			jp.nextToken();
			switch (name) {
				case "url":
					response.setLicenseData(jp.getValueAsString());
					break;
				case "validFrom":
					response.setValidFromStr(jp.getValueAsString());
					break;
				case "validTo":
					response.setValidToStr(jp.getValueAsString());
					break;
				case "valid_from_timestamp":
					response.setValidFromTimestamp(jp.getValueAsLong());
					break;
				case "valid_to_timestamp":
					response.setValidToTimestamp(jp.getValueAsLong());
					break;
				case "reporting":
					response.setLicenseModel(EventJsonParser.parseContent(jp));
					break;
				case "id":
					response.setId(jp.getValueAsString());
					break;
				case "sell_model":
					response.setSellModel(jp.getValueAsString());
					break;
				case "serverlicenseid":
					// A value that cannot be read as an int becomes 0.
					response.setServerLicenseId(jp.getValueAsInt(0));
					break;
				default:
					jp.skipChildren();
			}
		}
	}
}
