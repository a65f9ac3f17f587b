package pl.prinodex.drm;

import android.content.Context;

import com.google.android.exoplayer2.drm.MediaDrmCallback;

import pl.prinodex.adapter.advert.MediaSource3;
import pl.prinodex.adapter.advert.PlaybackData;
import pl.prinodex.ads.provider.BaseProvider;
import pl.prinodex.ads.provider.Source;
import pl.prinodex.ads.provider.StringPairListener;
import pl.prinodex.dash.KeyRequest;
import pl.prinodex.license.BaseLicense;
import pl.prinodex.license.LicenseParserFactory;
import pl.prinodex.license.LicenseProvider;
import pl.prinodex.player.quality.StreamSelector;
import pl.prinodex.session.Params;
import pl.prinodex.session.SessionUtils;

/**
 * DRM source of Widevine deliveries: answers the player's key requests with the licence bytes of
 * the backend's getWidevineLicense reply, built like LicenseRequest from the same session
 * snapshot. A refused or invalid licence gives null, which the player reports as a licence error.
 */
public class WidevineCallback extends BaseProvider implements MediaDrmCallback {

    private PlaybackData playbackData;
    private boolean offline;
    private StringPairListener callback;
    /**
     * Only a refused licence writes this, and it is never cleared, so a later valid licence leaves
     * the old text in place.
     */
    private String errorText;

    public WidevineCallback(Context context, String key, String secret, String host, String path, int timeout, boolean offline, PlaybackData playbackData, String userAgent, String userGuid) {
        super(context, key, secret, host, path, timeout, userAgent, userGuid);
        this.playbackData = playbackData;
        this.offline = offline;
    }

    @Override
    public String getKey2() {
        // Error text of the last refused licence, or null.
        return errorText;
    }

    @Override
    public Object provide(Source request) {
        // Requests of other types get null.
        if(request instanceof KeyRequest) {
            try {
                // The key id and the source come from the stream chosen for the session quality;
                // without a key id the licence API refuses the request.
                MediaSource3 source = StreamSelector.selectStream(playbackData, playbackData.sessionToken);
                Params params = SessionUtils.createSessionWithIds(playbackData.metadata.title, playbackData.metadata.duration,
                        secret, host, timeout, path, key,
                        source != null ? source.keyId : null, source != null ? source.label : null,
                        offline ? 1 : 0, playbackData.sessionToken, version);
                LicenseParserFactory parserFactory = new DefaultLicenseParserFactory();
                BaseLicense license = LicenseProvider.getInstance(context).requestLicense(request, params, userAgent,
                        parserFactory.createParser(request, params), offline);
                // Replies that are not a LicenseResponse give null without telling the listener.
                if(license instanceof LicenseResponse) {
                    if(callback != null) {
                        // The listener hears the sell model and id before validity is checked, so
                        // it also hears them for a refused licence.
                        callback.onPair(license.getSellModel(), license.getId());
                    }
                    if(license.isValid()) {
                        return ((LicenseResponse) license).getLicenseData();
                    }
                    errorText = license.getErrorText();
                }
            } catch (Exception e) {
                // Refused requests and replies that can't be read end in a null result.
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    public void setListener(StringPairListener listener) {
        this.callback = listener;
    }
}
