/*
 * Asks the license server for DRM license data during playback. provide builds session params
 * through RequestFactory from the playback metadata and connection settings. It sends them through
 * LicenseProvider with a JsonResponseParser and reports the media id and response id to the
 * listener. It returns the license data only when the response carries no error text. Any other
 * outcome gives null.
 */
package pl.prinodex.license2;

import android.content.Context;

import pl.prinodex.adapter.advert.PlaybackData;
import pl.prinodex.ads.provider.BaseProvider;
import pl.prinodex.ads.provider.Source;
import pl.prinodex.ads.provider.StringPairListener;
import pl.prinodex.gmapi.ApiProvider;
import pl.prinodex.session.Params;
import pl.prinodex.license.BaseLicense;
import pl.prinodex.license.LicenseProvider;
import pl.prinodex.license.LicenseParserFactory;
import pl.prinodex.player.android.DrmRequestSource;

public class LicenseRequest extends BaseProvider {

    private PlaybackData playbackData;
    private StringPairListener callback;
    /**
     * Sent to the server as 1 or 0, and inverted into the last requestLicense argument.
     */
    private boolean verbose;

    public LicenseRequest(Context context, String key, String secret, String host, String path, int timeout, PlaybackData playbackData, String userAgent, String userGuid, boolean verbose) {
        super(context, key, secret, host, path, timeout, userAgent, userGuid);
        this.playbackData = playbackData;
        this.verbose = verbose;
    }

    @Override
    public String getKey2() {
        // Always null for this provider.
        return null;
    }

    @Override
    public Object provide(Source request) {
        // Any other source type gets null without a request.
        if(request instanceof DrmRequestSource) {
            ApiProvider factory = new RequestFactory();
            LicenseParserFactory responseFactory = new ResponseParserFactory();
            // Exactly ten arguments select the SessionUtils branch of RequestFactory, which casts
            // each position, so the order and types here must match those casts.
            Params params = factory.createSession(playbackData.metadata.title, playbackData.metadata.duration, secret,
                    host, timeout, path, key, playbackData.sessionToken, version, verbose?1:0);
            BaseLicense license = null;
            try {
                license = LicenseProvider.getInstance(context).requestLicense(request, params, userAgent, responseFactory.createParser(request, params), !verbose);
                if (license != null && license instanceof LicenseResponse) {
                    LicenseResponse response = (LicenseResponse) license;
                    // The pair is reported before the error check, so the listener hears about
                    // error responses too.
                    if (callback != null) {
                        callback.onPair(extractLicenseId(response), response.getId());
                    }
                    if (response.getErrorText() == null) {
                        return response.getLicenseData();
                    }
                    response.getErrorText();
                }
            }  catch (Exception e) {
                // Any failure in the request or parsing is printed and ends in null.
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    public void setListener(StringPairListener listener) {
        this.callback = listener;
    }

    private String extractLicenseId(LicenseResponse response) {
        // Null at any link from the response down to the media id gives null.
        if(response != null && response.getLicenseModel() != null && response.getLicenseModel().stream != null
                && response.getLicenseModel().stream.mediaId != null) {
            return response.getLicenseModel().stream.mediaId.id;
        } else {
            return null;
        }
    }
}
