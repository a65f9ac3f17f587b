/*
 * Supplies a fresh JsonResponseParser on every call and ignores the source and params passed in.
 */
package pl.prinodex.license2;

import pl.prinodex.ads.provider.Source;
import pl.prinodex.session.Params;
import pl.prinodex.license.LicenseParser;
import pl.prinodex.license.LicenseParserFactory;

public class ResponseParserFactory implements LicenseParserFactory {
	@Override
	public LicenseParser createParser(Source source, Params params) {
		return new JsonResponseParser();
	}
}
