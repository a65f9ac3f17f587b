/*
 * Queries the server for a known license's status. provide builds eleven-argument params from the
 * license id, playback metadata and connection settings. It sends them through LicenseProvider and
 * parses the reply as JSON. On success it keeps the server license id and sell model for
 * setListener. On an error response it keeps the error text, which getKey2 then returns.
 */
package pl.prinodex.license2;

import android.content.Context;

import pl.prinodex.adapter.advert.PlaybackData;
import pl.prinodex.ads.provider.SimpleProvider;
import pl.prinodex.ads.provider.Source;
import pl.prinodex.ads.provider.StringPairListener;
import pl.prinodex.gmapi.ApiProvider;
import pl.prinodex.session.Params;
import pl.prinodex.license.BaseLicense;
import pl.prinodex.license.LicenseProvider;
import pl.prinodex.license.LicenseParserFactory;
import pl.prinodex.player.android.DrmRequestSource;

public class StatusRequest extends SimpleProvider {

    private String licenseId;
    private PlaybackData config;
    /**
     * Server license id from the last successful response; 0 until then.
     */
    private int resultCode;
    /**
     * Sell model from the last successful response; null until then.
     */
    private String resultText;
    private String errorText;

    public StatusRequest(Context context, PlaybackData config, String key, String secret, String host, String path, String licenseId, String userAgent) {
        super(context, key, secret, host, path, userAgent);
        this.config = config;
        this.licenseId = licenseId;
    }

    @Override
    public String getKey2() {
        // Null until a response with error text arrives.
        return errorText;
    }

    @Override
    public Object provide(Source request) {
        if(request != null && request instanceof DrmRequestSource) {
            ApiProvider factory = new RequestFactory();
            LicenseParserFactory responseFactory = new ResponseParserFactory();
            // Eleven arguments select the DrmRequestFactory branch of RequestFactory, so each
            // position must match its cast. The literals 2, null and 0 fill the Integer, String
            // and Integer slots.
            Params params = factory.createSession(licenseId, config.metadata.title, config.metadata.duration, key, 2,
                    null, path, 0, secret, host, config.sessionToken);
            BaseLicense license = null;
            try {
                // Unlike LicenseRequest, this uses the four-argument requestLicense overload and
                // passes version.
                license = LicenseProvider.getInstance(context).requestLicense(request, params, version, responseFactory.createParser(request, params));
                if (license != null && license instanceof LicenseResponse) {
                    LicenseResponse response = (LicenseResponse) license;
                    if (response.getErrorText() == null) {
                        // Saved for setListener, which reports these values after provide returns.
                        resultCode = response.getServerLicenseId();
                        resultText = response.getSellModel();
                        return response.getLicenseData();
                    } else if (response.getErrorText() != null) {
                        errorText = response.getErrorText();
                        return null;
                    }
                }
            }  catch (Exception e) {
                // Failures are printed and end in null with the stored results unchanged.
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    public void setListener(StringPairListener listener) {
        // Reports the stored results at once rather than keeping the listener. Before any success
        // this gives null and "0".
        listener.onPair(resultText, String.valueOf(resultCode));
    }
}
