package pl.prinodex.license;

import pl.prinodex.ads.provider.Source;
import pl.prinodex.session.Params;

/**
 * Chooses the parser for a licence request by its source and params.
 */
public interface LicenseParserFactory {

    /**
     * Decides from both arguments, since one source type is reached by two different request
     * paths.
     */
    LicenseParser createParser(Source source, Params params);
}
