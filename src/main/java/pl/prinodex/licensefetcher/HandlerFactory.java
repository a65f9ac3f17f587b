/*
 * Picks a license response parser from the request source and session parameters. DRM request
 * sources, which ModelFactory builds from a ResourceInfo, get a JSON parser, and key requests get
 * one of two DRM parsers.
 */
package pl.prinodex.licensefetcher;

import pl.prinodex.ads.provider.Source;
import pl.prinodex.dash.KeyRequest;
import pl.prinodex.drm.ExtendedLicenseParser;
import pl.prinodex.drm.LegacyLicenseParser;
import pl.prinodex.license.LicenseParser;
import pl.prinodex.license.LicenseParserFactory;
import pl.prinodex.license2.JsonResponseParser;
import pl.prinodex.n.drm.DrmRequest;
import pl.prinodex.session.Params;
import pl.prinodex.player.android.DrmRequestSource;

public class HandlerFactory implements LicenseParserFactory {

    @Override
    public LicenseParser createParser(Source source, Params params) {
        if (source != null) {
            if (source instanceof DrmRequestSource)
                return new JsonResponseParser();
            else if (source instanceof KeyRequest) {
                // Key requests split on the session type: DrmRequest params take the legacy
                // parser, and any other params, null included, take the extended one.
                if (params instanceof DrmRequest)
                    return new LegacyLicenseParser();
                else
                    return new ExtendedLicenseParser();
            }
        }

        // A null or unrecognized source yields null, so callers must handle a missing parser.
        return null;
    }
}
