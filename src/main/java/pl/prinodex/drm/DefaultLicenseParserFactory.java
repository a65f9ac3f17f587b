/*
 * Chooses the license parser for a response: a DrmRequest params object gets LegacyLicenseParser,
 * and any other params value, null included, gets ExtendedLicenseParser; source is never
 * consulted.
 */
package pl.prinodex.drm;

import pl.prinodex.ads.provider.Source;
import pl.prinodex.license.LicenseParser;
import pl.prinodex.license.LicenseParserFactory;
import pl.prinodex.n.drm.DrmRequest;
import pl.prinodex.session.Params;

public class DefaultLicenseParserFactory implements LicenseParserFactory {

    @Override
    public LicenseParser createParser(Source source, Params params) {
        if(params instanceof DrmRequest){
            return new LegacyLicenseParser();
        } else {
            return new ExtendedLicenseParser();
        }
    }

}
