package pl.prinodex.license;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;

import okhttp3.ResponseBody;
import pl.prinodex.ads.provider.Source;
import pl.prinodex.dash.KeyRequest;
import pl.prinodex.n.api.ApiRequest;
import pl.prinodex.n.api.JsonRpcClient;
import pl.prinodex.n.api.PseudoLicenseApi;
import pl.prinodex.n.api.WidevineLicenseApi;
import pl.prinodex.n.drm.DrmRequest;
import pl.prinodex.n.drm.UriQueryFetcher;
import pl.prinodex.player.android.DrmRequestSource;
import pl.prinodex.session.Params;
import pl.prinodex.session.SessionUtils;

/**
 * Sends licence requests and reads the replies with the parser the caller chose.
 * Session params (ApiRequest) go to the backend's drm service (JSON-RPC getWidevineLicense for a
 * key request, getPseudoLicense for a pseudo source); DRM query params (DrmRequest) go as a
 * query string to the licence URL of the pseudo source. Offline licences that are valid are kept
 * (the reply without its licence blob) for loadStoredLicense.
 */
public class LicenseProvider {

    private static final String PREFS_NAME = "pl.prinodex.license.stored";
    private static final String ID_PARAM = "id";
    private static final String CPID_PARAM = "cpid";

    private static LicenseProvider instance;

    private Context context;

    private LicenseProvider(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized LicenseProvider getInstance(Context context) {
        if(instance == null) {
            instance = new LicenseProvider(context);
        }
        return instance;
    }

    public BaseLicense requestLicense(Source source, Params params, String clientId, LicenseParser parser) throws Exception {
        return requestLicense(source, params, clientId, parser, false);
    }

    /**
     * Any failure (no reply, refused request, reply that can't be parsed) is thrown; the
     * caller gets a licence only from a parsed reply.
     */
    public BaseLicense requestLicense(Source source, Params params, String clientId, LicenseParser parser, boolean offline) throws Exception {
        String response = fetch(source, params, clientId, offline);
        BaseLicense license = processLicenseResponse(response, source, params, parser);
        if(offline && license != null && license.isValid() && params != null && params.get(ID_PARAM) != null) {
            getStore().edit().putString(String.valueOf(params.get(ID_PARAM)), new String(parser.getRawBytes())).apply();
        }
        return license;
    }

    public BaseLicense processLicenseResponse(String response, Source source, Params params, LicenseParser parser) throws Exception {
        if(response == null) {
            throw new IOException("No licence reply");
        }
        return parser.parse2(response);
    }

    /**
     * Null when no licence is kept for the medium or the kept reply can't be read.
     */
    public BaseLicense loadStoredLicense(BaseLicense.MediaIdentifier mediaIdentifier, LicenseParser parser) {
        if(mediaIdentifier == null || mediaIdentifier.getMediaId() == null) {
            return null;
        }
        String stored = getStore().getString(mediaIdentifier.getMediaId(), null);
        if(stored == null) {
            return null;
        }
        try {
            return parser.parse2(stored);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private SharedPreferences getStore() {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private String fetch(Source source, Params params, String clientId, boolean offline) throws Exception {
        if(params instanceof ApiRequest) {
            int cpid = params.get(CPID_PARAM) instanceof Integer ? (Integer) params.get(CPID_PARAM) : 0;
            String mediaId = (String) params.get(ID_PARAM);
            if(source instanceof KeyRequest) {
                WidevineLicenseApi api = new WidevineLicenseApi();
                configure(api, params);
                // Without a key id the API refuses the request (MISSING_PARAM).
                return api.requestWidevineLicense(cpid, mediaId, (String) params.get(SessionUtils.SOURCE_ID),
                        (String) params.get(SessionUtils.KEY_ID), offline, ((KeyRequest) source).getData());
            } else if(source instanceof DrmRequestSource) {
                PseudoLicenseApi api = new PseudoLicenseApi();
                configure(api, params);
                String sourceId = (String) params.get(SessionUtils.SOURCE_ID);
                if(sourceId == null) {
                    // The primary name is the key id, the secondary name the URL.
                    sourceId = ((DrmRequestSource) source).getRequest().getPrimaryName();
                }
                return api.getPseudoLicense(cpid, mediaId, sourceId);
            }
        } else if(params instanceof DrmRequest && source instanceof DrmRequestSource) {
            String url = ((DrmRequestSource) source).getRequest().getSecondaryName();
            if(url != null) {
                UriQueryFetcher fetcher = new UriQueryFetcher(url, clientId != null ? clientId : "", params.getAll());
                Object body = fetcher.fetch();
                // Only a 200 reply has a body; a refused request gives none.
                if(body instanceof ResponseBody) {
                    return ((ResponseBody) body).string();
                }
                return null;
            }
        }
        throw new IOException("No licence server for this request");
    }

    private void configure(JsonRpcClient api, Params params) {
        api.setContext(context);
        api.setEndpointUrl((String) params.get(SessionUtils.SERVICE_URL));
        Object expiration = params.get(SessionUtils.SESSION_KEY_EXPIRATION_TIME);
        api.setCredentials((String) params.get(SessionUtils.SESSION_ID), (String) params.get(SessionUtils.SESSION_KEY),
                expiration instanceof Integer ? (Integer) expiration : 0, (String) params.get(SessionUtils.UUID_SESSION_KEY));
    }
}
