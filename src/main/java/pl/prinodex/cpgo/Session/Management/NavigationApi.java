/*
 * Calls the backend's JSON-RPC navigation and DRM methods and turns each answer into app model
 * objects: media definitions, categories, category content, channel schedules, filters, platforms,
 * playback data and Widevine licenses. Most methods follow one path. They read an endpoint from
 * ConfigurationCache, fill a params map with session authData from buildSessionTokenParams and the
 * common headers under "message", send a JSONRPC2Request through createConnection, log the
 * exchange with logRpcTraffic and hand the result text to a parser. Most failures surface as an
 * RpcException carrying a method-specific ApiErrorCode; a few lighter calls print the error and
 * return null instead. Content lists are also pushed into the shared MediaDefCache, and the class
 * is one lazily created shared instance.
 */
package pl.prinodex.cpgo.Session.Management;

import android.util.Base64;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.thetransactioncompany.jsonrpc2.JSONRPC2Request;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Response;
import com.thetransactioncompany.jsonrpc2.client.JSONRPC2Session;
import com.thetransactioncompany.jsonrpc2.client.JSONRPC2SessionException;

import pl.prinodex.adapter.advert.PlaybackData;
import pl.prinodex.cpgo.Common.AppConfig;
import pl.prinodex.cpgo.Common.MediaDefCache;
import pl.prinodex.cpgo.Common.cache.CacheSize;
import pl.prinodex.cpgo.GUI.Activities.MainActivity;
import pl.prinodex.cpgo.General.CpGoProcess;
import pl.prinodex.cpgo.Media.Category;
import pl.prinodex.cpgo.Media.CategoryContent;
import pl.prinodex.cpgo.Media.ChannelItem;
import pl.prinodex.cpgo.Media.Collection;
import pl.prinodex.cpgo.Media.Configuration;
import pl.prinodex.cpgo.Media.ErrorData;
import pl.prinodex.cpgo.Media.Filter;
import pl.prinodex.cpgo.Media.MediaDef;
import pl.prinodex.cpgo.Media.MediaSuggestion;
import pl.prinodex.cpgo.Media.Platforms;
import pl.prinodex.cpgo.Media.PlaybackItem;
import pl.prinodex.cpgo.Media.SubCategory;
import pl.prinodex.cpgo.Media.WidevineLicense;
import pl.prinodex.cpgo.Utils.AppConstants.ViewMode;
import pl.prinodex.cpgo.Utils.Errors.ApiResolver.ApiErrorCode;
import pl.prinodex.cpgo.Utils.Errors.RpcException;
import pl.prinodex.cpgo.parser.CategoryContentParser;
import pl.prinodex.cpgo.parser.CategoryParser;
import pl.prinodex.cpgo.parser.ChannelParser;
import pl.prinodex.cpgo.parser.ConfigurationParser;
import pl.prinodex.cpgo.parser.FilterParser;
import pl.prinodex.cpgo.parser.MediaDefParser;
import pl.prinodex.cpgo.parser.MediaParser;
import pl.prinodex.cpgo.parser.MediaSuggestionParser;
import pl.prinodex.cpgo.parser.PlatformsJsonParser;
import pl.prinodex.cpgo.parser.PlaybackItemParser;
import pl.prinodex.cpgo.parser.SubCategoryListParser;
import pl.prinodex.cpgo.parser.WidevineLicenseParser;

/**
 * The transport and bookkeeping helpers used throughout (createConnection,
 * buildSessionTokenParams, buildCommonHeaders, generateNonce, logRpcTraffic) and the debugEnabled
 * and logTag fields are not declared in this class, so they come through BaseRpcService. Each
 * request method builds its own params map and JSONRPC2Request for each call, so requests keep no
 * per-call state on the shared instance.
 */
public class NavigationApi extends BaseRpcService {

    /**
     * Both timeouts work out to 1000 * 15 = 15000 milliseconds, that is 15 seconds; the product
     * form keeps the count of seconds readable.
     */
    private static final int connectTimeoutMs = 1000 * 15;
    private static final int readTimeoutMs    = 1000 * 15;

    /**
     * Service names passed to buildSessionTokenParams together with the RPC method name to build
     * authData. Only getWidevineLicense uses the drm name; every other call here that sends
     * authData uses navigation.
     */
    private static final String navigationService = "navigation";
    private static final String drmService        = "drm";

    private static final String NAVIGATION_URL = "http://b2c.backend.example/rpc/navigation/";

    /**
     * JSON keys for the params map of each request. The backend reads parameters by these exact
     * names, so changing a value changes what goes over the wire. idParam is also used to read the
     * user id back out of the common headers map.
     */
    private static final String idParam          = "id";
    private static final String cpidParam        = "cpid";
    private static final String catidParam       = "catid";
    private static final String catidsParam      = "catids";
    private static final String authDataParam    = "authData";
    private static final String offsetParam      = "offset";
    private static final String limitParam       = "limit";
    private static final String filtersParam     = "filters";
    private static final String collectionParam  = "collection";
    private static final String queryParam       = "query";
    private static final String typeParam        = "type";
    private static final String valueParam       = "value";
    private static final String mediaIdParam     = "mediaId";
    private static final String sourceIdParam    = "sourceId";
    private static final String keyIdParam       = "keyId";
    private static final String offlineParam     = "offline";
    private static final String objectParam      = "object";
    private static final String fromDateParam    = "fromDate";
    private static final String toDateParam      = "toDate";
    private static final String channelIdsParam  = "channelIds";
    private static final String deviceIdParam    = "deviceId";
    private static final String homepageParam    = "homepage";
    private static final String packetCodeParam  = "packetCode";
    private static final String mediaIdsParam    = "mediaIds";
    private static final String obteriaClientIdParam          = "obteriaClientId";
    private static final String previousObteriaClientIdParam  = "previousObteriaClientId";
    private static final String nameParam = "name";


    /*
     SINGLETON HOLDER
     */
    private static class SingletonHolder {
        /**
         * Holder idiom: the JVM initialises SingletonHolder only when getInstance first touches
         * it, and class initialisation runs once. The instance is therefore created lazily, and
         * every caller gets the same object without explicit locking.
         */
        private static final NavigationApi instance = new NavigationApi();
    }


    /*
     GET INSTANCE
     */
    public static NavigationApi getInstance() {
        // Returns the one shared NavigationApi. Callers cannot build their own because the
        // constructor is private.
        return SingletonHolder.instance;
    }


    /*
     NAVIGATION API CONSTRUCTOR
     */
    private NavigationApi() {
        // Sets the inherited fields: debug output off, and a log tag equal to the simple class
        // name, NavigationApi.
        debugEnabled = false;
        logTag = getClass().getSimpleName();
    }


    /*
     GET MEDIA DEF
     */
    public MediaDef getMedia(String mediaId, int cpid) throws RpcException {

        // Rejects a null or empty mediaId before any network work. The fresh Exception only gives
        // the RpcException a stack trace. The throw sits outside the try, so it reaches the caller
        // as is.
        if ((mediaId == null) || (mediaId.length() <= 0)) {
            Exception nsee = new Exception();
            throw new RpcException(ApiErrorCode.GET_MEDIA_MISSING_PARAMETER, "getMedia", "MISSING_MEDIA_ID", nsee);
        }

        try {
            Map<String, Object> params = new HashMap<String, Object>();
            // Request shape shared by most calls here: cpid, authData built for service navigation
            // and method getMedia, the common headers under "message", then mediaId. JSON named
            // params carry no order, so HashMap ordering does not matter.
            params.put(cpidParam, cpid);
            params.put(authDataParam, buildSessionTokenParams(navigationService, "getMedia"));
            Map<String, String> baseData = buildCommonHeaders();
            // The common headers map carries the user id under "id". It is kept only so an error
            // response can be reported against that user.
            String userId = baseData.get(idParam);
            params.put("message", baseData);
            params.put(mediaIdParam, mediaId);

            // The request id comes from generateNonce. The method name given here must match the
            // name used for authData above.
            JSONRPC2Request req = new JSONRPC2Request("getMedia", params, generateNonce());
            // The endpoint is looked up in ConfigurationCache on every call rather than stored in
            // this class. getMediaList and getCategories use the same media URL.
            String url = ConfigurationCache.getInstance().getMediaUrl();
            // A new JSONRPC2Session is created per call, and send waits for the answer. Transport
            // and protocol failures come out as JSONRPC2SessionException, which the first catch
            // maps to the JSONRPC2_ERROR code.
            JSONRPC2Response response = createConnection(new URL(url)).send(req);

            // Logging runs after send, so a request whose send throws is not logged by this
            // method.
            logRpcTraffic(req, response, url);

            // There are three outcomes. A result is parsed and returned. A JSON-RPC error object
            // becomes an RpcException with the backend's code and message. No response, or one
            // with neither result nor error, becomes an EMPTY_RESPONSE RpcException.
            if (response != null && response.getResult() != null) {
                MediaDef mediaDef = MediaDefParser.parseMediaDef(response.getResult().toString());
                // The parsed definition goes into the shared MediaDefCache before it is returned,
                // so other code can read it without another request.
                MediaDefCache.getInstance().cache(mediaDef);
                return mediaDef;
            } else if (response != null && response.getError() != null) {
                // The error object's text is parsed into ErrorData. The exception keeps the
                // request text and the raw error text next to the parsed code and message, along
                // with the user id read above.
                ErrorData errData = MediaParser.parseErrorData(response.getError().toString());
                throw new RpcException(ApiErrorCode.GET_MEDIA_GM_EXCEPTION, errData.getCode(), userId,
                                       "getMedia", req.toString(), response.getError().toString(), errData.getMessage(), new Exception());
            } else {
                // Reached when send returns null or a response carries neither field. The fixed
                // RESPONSE_IS_NULL text marks both cases alike.
                throw new RpcException(ApiErrorCode.GET_MEDIA_EMPTY_RESPONSE, "getMedia", "RESPONSE_IS_NULL", new Exception());
            }

        } catch (JSONRPC2SessionException jsone) {
            // Library-level failures keep the library message and the original exception as cause.
            throw new RpcException(ApiErrorCode.GET_MEDIA_JSONRPC2_ERROR, "getMedia", jsone.getMessage(), jsone);
        } catch (MalformedURLException mue) {
            // Raised by new URL when the configured string cannot be parsed, for example when the
            // cache returns an empty or scheme-less value.
            throw new RpcException(ApiErrorCode.GET_MEDIA_MALFORMED_URL, "getMedia", mue.getMessage(), mue);
        } catch (Exception e) {
            // RpcExceptions thrown inside the try are also Exceptions. Without this rethrow the
            // catch-all would rewrap the GM_EXCEPTION or EMPTY_RESPONSE error as
            // UNKNOWN_EXCEPTION.
            if (e instanceof RpcException) {
                throw (RpcException) e;
            }
            // Anything else, such as a parser failure or a NullPointerException, is printed and
            // reported with the UNKNOWN_EXCEPTION code, keeping the original as cause.
            e.printStackTrace();
            throw new RpcException(ApiErrorCode.GET_MEDIA_UNKNOWN_EXCEPTION, "getMedia", e.getMessage(), e);
        }
    }



    /**
     * Gets a list of media
     * @param mediaIds - ids, sent as: [{"id": "...", "cpid": 1}]
     */
    public List<MediaDef> getMediaList(List<String> mediaIds) {
        // Unlike getMedia, this call sends no authData and no common headers, only the id list. It
        // reports every failure as null: an error response, a missing result, and any Throwable
        // including Errors all end in the null return below.
        try {
            Map<String, Object> params = new HashMap<String, Object>();
            // toIdParams turns a null list into an empty one, so the request is still sent.
            params.put(mediaIdsParam, toIdParams(mediaIds));
            JSONRPC2Request req = new JSONRPC2Request("getMediaList", params, generateNonce());
            String url = ConfigurationCache.getInstance().getMediaUrl();
            JSONRPC2Response response = createConnection(new URL(url)).send(req);
            logRpcTraffic(req, response, url);
            if (response != null && response.getResult() != null) {
                // The parsed list is returned without being put into MediaDefCache, unlike the
                // single-media path.
                return MediaDefParser.parseMediaDefList(response.getResult().toString());
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return null;
    }

    /**
     * Wraps each id in its own map with cpid fixed at 1, whatever the id. A null input yields an
     * empty list rather than null. A null id inside the list is copied through as a null "id"
     * value.
     */
    private static List<HashMap> toIdParams(List<String> mediaIds) {
        List<HashMap> list = new ArrayList<HashMap>();
        if (mediaIds != null) {
            for (String id : mediaIds) {
                HashMap<String, Object> map = new HashMap<String, Object>();
                map.put("id", id);
                map.put("cpid", 1);
                list.add(map);
            }
        }
        return list;
    }

    private static boolean isHttps(String url) {
        return url != null && url.contains("https");
    }

    /*
     GET SUB CATEGORIES
     */
    public List<SubCategory> getSubCategories(int categoryId) throws RpcException {

        // Only negative ids are refused. Zero passes the check and is sent.
        if (categoryId < 0) {
            Exception nsee = new Exception();
            throw new RpcException(ApiErrorCode.GET_SUB_CATEGORIES_MISSING_PARAMETER, "getSubCategories", "BAD_CATEGORY_ID", nsee);
        }

        try {
            String url = ConfigurationCache.getInstance().getSubCategoriesUrl();
            // The URL is parsed and the session created before params are built. A bad configured
            // URL therefore fails with MALFORMED_URL before buildSessionTokenParams runs.
            JSONRPC2Session connection = createConnection(new URL(url));
            Map<String, Object> params = new HashMap<String, Object>();
            params.put(catidParam, categoryId);
            // The method name given to buildSessionTokenParams matches the RPC method name sent
            // below, as in every call in this class that sends authData.
            params.put(authDataParam, buildSessionTokenParams(navigationService, "getSubCategories"));
            Map<String, String> baseData = buildCommonHeaders();
            String userId = baseData.get(idParam);
            params.put("message", baseData);

            JSONRPC2Request req = new JSONRPC2Request("getSubCategories", params, generateNonce());
            // The session built above is used once and dropped when the method returns.
            JSONRPC2Response response = connection.send(req);
            logRpcTraffic(req, response, url);

            if (response != null && response.getResult() != null) {
                // The result text is parsed into a list of SubCategory objects; nothing is cached.
                return SubCategoryListParser.parse(response.getResult().toString());
            } else if (response != null && response.getError() != null) {
                ErrorData errData = MediaParser.parseErrorData(response.getError().toString());
                throw new RpcException(ApiErrorCode.GET_SUB_CATEGORIES_GM_EXCEPTION, errData.getCode(), userId,
                                       "getSubCategories", req.toString(), response.getError().toString(), errData.getMessage(), new Exception());

            } else {
                throw new RpcException(ApiErrorCode.GET_SUB_CATEGORIES_EMPTY_RESPONSE, "getSubCategories", "RESPONSE_IS_NULL", new Exception());
            }

        } catch (JSONRPC2SessionException jsone) {
            // Each failure class gets its own GET_SUB_CATEGORIES code, so callers can tell
            // transport, URL and unknown failures apart.
            throw new RpcException(ApiErrorCode.GET_SUB_CATEGORIES_JSONRPC2_ERROR, "getSubCategories", jsone.getMessage(), jsone);
        } catch (MalformedURLException mue) {
            throw new RpcException(ApiErrorCode.GET_SUB_CATEGORIES_MALFORMED_URL, "getSubCategories", mue.getMessage(), mue);
        } catch (Exception e) {
            // Rethrow unchanged so that the error-response and empty-response codes chosen inside
            // the try survive this catch-all.
            if (e instanceof RpcException) {
                throw (RpcException) e;
            }
            e.printStackTrace();
            throw new RpcException(ApiErrorCode.GET_SUB_CATEGORIES_UNKNOWN_EXCEPTION, "getSubCategories", e.getMessage(), e);
        }
    }


    /*
     GET CONFIGURATION
     */
    public Configuration getConfiguration() throws RpcException {
        try {
            Map<String, Object> params = new HashMap<String, Object>();
            // The headers map is built inline here because no user id needs to be read back out of
            // it.
            params.put("message", buildCommonHeaders());

            JSONRPC2Request req = new JSONRPC2Request("getConfiguration", params, generateNonce());

            // This URL is not read from ConfigurationCache but from the backend address setting, and
            // no authData is sent, only the common headers.
            String url = System.getProperty(AppConfig.BACKEND_URL_PROPERTY, "https://gm2.backend.example/rpc/system/");
            // The fallback URL applies only when the system property is unset. A property set to
            // an unparsable value fails as MALFORMED_URL.
            JSONRPC2Response response = createConnection(new URL(url)).send(req);
            logRpcTraffic(req, response, url);

            if (response != null && response.getResult() != null) {
                return ConfigurationParser.parse(response.getResult().toString());
            } else if (response != null && response.getError() != null) {
                ErrorData errData = MediaParser.parseErrorData(response.getError().toString());
                // userId is passed as null because this call keeps no reference to the headers
                // map.
                throw new RpcException(ApiErrorCode.GET_CONFIGURATION_GM_EXCEPTION, errData.getCode(), null,
                                       "getConfiguration", req.toString(), response.getError().toString(), errData.getMessage(), new Exception());

            } else {
                throw new RpcException(ApiErrorCode.GET_CONFIGURATION_EMPTY_RESPONSE, "getConfiguration", "RESPONSE_IS_NULL", new Exception());
            }

        } catch (JSONRPC2SessionException jsone) {
            throw new RpcException(ApiErrorCode.GET_CONFIGURATION_JSONRPC2_ERROR, "getConfiguration", jsone.getMessage(), jsone);
        } catch (MalformedURLException mue) {
            throw new RpcException(ApiErrorCode.GET_CONFIGURATION_MALFORMED_URL, "getConfiguration", mue.getMessage(), mue);
        } catch (Exception e) {
            if (e instanceof RpcException) {
                throw (RpcException) e;
            }
            e.printStackTrace();
            throw new RpcException(ApiErrorCode.GET_CONFIGURATION_UNKNOWN_EXCEPTION, "getConfiguration", e.getMessage(), e);
        }
    }

    /**
     * Gets categories
     * @param catids - list of ids
     */
    public List<Category> getCategories(List<String> catids) {
        // Failure is reported as null. That covers error responses, missing results and exceptions
        // such as a non-numeric id or a null list, which toIntegerList throws while params are
        // being built.
        try {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put(catidsParam, toIntegerList(catids));
            JSONRPC2Request req = new JSONRPC2Request("getCategories", params, generateNonce());
            // Uses the media endpoint with only the catids parameter; no authData or headers are
            // sent.
            String url = ConfigurationCache.getInstance().getMediaUrl();
            JSONRPC2Response response = createConnection(new URL(url)).send(req);
            logRpcTraffic(req, response, url);
            if (response != null && response.getResult() != null) {
                // parseAll turns one result into the full Category list, so all ids are fetched in
                // a single request.
                return CategoryParser.parseAll(response.getResult().toString());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // An error response also lands here, because only the result branch returns a value.
        return null;
    }


    /*
     GET SUB CATEGORIES WITH BASIC NAVIGATION
     */
    public List<SubCategory> getSubCategoriesWithBasicNavigation(int subCategoryId) throws RpcException {

        // Zero is accepted; only a negative subcategory id is refused, with the message
        // BAD_SUBCATEGORY_ID.
        if (subCategoryId < 0) {
            Exception nsee = new Exception();
            throw new RpcException(ApiErrorCode.GET_SUB_CATEGORIES_BASIC_NAVIGATION_MISSING_PARAMETER,
                                   "getSubCategoriesWithBasicNavigation", "BAD_SUBCATEGORY_ID", nsee);
        }

        try {
            String url = ConfigurationCache.getInstance().getSubCategoriesWithBasicNavigationUrl();
            JSONRPC2Session connection = createConnection(new URL(url));
            Map<String, Object> params = new HashMap<String, Object>();
            // The subcategory id travels under the same "catid" key that category ids use in the
            // other calls.
            params.put(catidParam, subCategoryId);
            params.put(authDataParam, buildSessionTokenParams(navigationService, "getSubCategoriesWithBasicNavigation"));
            Map<String, String> baseData = buildCommonHeaders();
            String userId = baseData.get(idParam);
            params.put("message", baseData);

            JSONRPC2Request req = new JSONRPC2Request("getSubCategoriesWithBasicNavigation", params, generateNonce());

            // Sent through the session created before the params, as in getSubCategories.
            JSONRPC2Response response = connection.send(req);
            logRpcTraffic(req, response, url);

            if (response != null && response.getResult() != null) {
                // Parsed with the same list parser as getSubCategories, so both calls return the
                // same shape.
                return SubCategoryListParser.parse(response.getResult().toString());
            } else if (response != null && response.getError() != null) {
                ErrorData errData = MediaParser.parseErrorData(response.getError().toString());
                throw new RpcException(ApiErrorCode.GET_SUB_CATEGORIES_BASIC_NAVIGATION_GM_EXCEPTION, errData.getCode(), userId,
                                       "getSubCategoriesWithBasicNavigation", req.toString(), response.getError().toString(), errData.getMessage(), new Exception());

            } else {
                throw new RpcException(ApiErrorCode.GET_SUB_CATEGORIES_BASIC_NAVIGATION_EMPTY_RESPONSE,
                                       "getSubCategoriesWithBasicNavigation", "RESPONSE_IS_NULL", new Exception());
            }

        } catch (JSONRPC2SessionException jsone) {
            throw new RpcException(ApiErrorCode.GET_SUB_CATEGORIES_BASIC_NAVIGATION_JSONRPC2_ERROR, "getSubCategoriesWithBasicNavigation",
                                   jsone.getMessage(), jsone);
        } catch (MalformedURLException mue) {
            throw new RpcException(ApiErrorCode.GET_SUB_CATEGORIES_BASIC_NAVIGATION_MALFORMED_URL, "getSubCategoriesWithBasicNavigation",
                                   mue.getMessage(), mue);
        } catch (Exception e) {
            if (e instanceof RpcException) {
                throw (RpcException) e;
            }
            e.printStackTrace();
            throw new RpcException(ApiErrorCode.GET_SUB_CATEGORIES_BASIC_NAVIGATION_UNKNOWN_EXCEPTION, "getSubCategoriesWithBasicNavigation",
                                   e.getMessage(), e);
        }
    }


    /*
    GET CATEGORY WITH BASIC NAVIGATION
     */
    public Category getCategoryWithBasicNavigation(int categoryId) throws RpcException {

        // A negative id is refused with ID_LESS_THAN_ZERO; zero is sent.
        if (categoryId < 0) {
            Exception nsee = new Exception();
            throw new RpcException(ApiErrorCode.GET_C_BASIC_NAVIGATION_MISSING_PARAMETER,
                                   "getCategoryWithBasicNavigation", "ID_LESS_THAN_ZERO", nsee);
        }

        try {
            String url = ConfigurationCache.getInstance().getCategoryWithBasicNavigationUrl();
            JSONRPC2Session connection = createConnection(new URL(url));
            Map<String, Object> params = new HashMap<String, Object>();
            params.put(catidParam, categoryId);
            params.put(authDataParam, buildSessionTokenParams(navigationService, "getCategoryWithBasicNavigation"));
            Map<String, String> baseData = buildCommonHeaders();
            String userId = baseData.get(idParam);
            params.put("message", baseData);

            JSONRPC2Request req = new JSONRPC2Request("getCategoryWithBasicNavigation", params, generateNonce());

            // The request and response are logged together once send returns.
            JSONRPC2Response response = connection.send(req);
            logRpcTraffic(req, response, url);

            if (response != null && response.getResult() != null) {
                // Returns one Category built by CategoryParser.parse, whereas getCategory builds
                // its Category from a MediaDef.
                return CategoryParser.parse(response.getResult().toString());
            } else if (response != null && response.getError() != null) {
                ErrorData errData = MediaParser.parseErrorData(response.getError().toString());
                throw new RpcException(ApiErrorCode.GET_C_BASIC_NAVIGATION_GM_EXCEPTION, errData.getCode(), userId,
                                       "getCategoryWithBasicNavigation", req.toString(), response.getError().toString(), errData.getMessage(), new Exception());

            } else {
                throw new RpcException(ApiErrorCode.GET_C_BASIC_NAVIGATION_EMPTY_RESPONSE,
                                       "getCategoryWithBasicNavigation", "RESPONSE_IS_NULL", new Exception());
            }

        } catch (JSONRPC2SessionException jsone) {
            throw new RpcException(ApiErrorCode.GET_C_BASIC_NAVIGATION_JSONRPC2_ERROR, "getCategoryWithBasicNavigation",
                                   jsone.getMessage(), jsone);
        } catch (MalformedURLException mue) {
            throw new RpcException(ApiErrorCode.GET_C_BASIC_NAVIGATION_MALFORMED_URL, "getCategoryWithBasicNavigation",
                                   mue.getMessage(), mue);
        } catch (Exception e) {
            if (e instanceof RpcException) {
                throw (RpcException) e;
            }
            e.printStackTrace();
            throw new RpcException(ApiErrorCode.GET_C_BASIC_NAVIGATION_UNKNOWN_EXCEPTION, "getCategoryWithBasicNavigation",
                                   e.getMessage(), e);
        }
    }


    /*
    GET CATEGORY WITH FLAT NAVIGATION
     */
    public Category getCategoryWithFlatNavigation(int categoryId) {
        // This variant has no id check and no common headers. It turns an error response, a
        // missing result and any Exception into a null return instead of an RpcException.
        try {
            String url = ConfigurationCache.getInstance().getCategoryWithFlatNavigationUrl();
            JSONRPC2Session connection = createConnection(new URL(url));
            Map<String, Object> params = new HashMap<String, Object>();
            params.put(catidParam, categoryId);
            params.put(authDataParam, buildSessionTokenParams(navigationService, "getCategoryWithFlatNavigation"));

            JSONRPC2Request req = new JSONRPC2Request("getCategoryWithFlatNavigation", params, generateNonce());

            // A failure here is caught below and printed, not rethrown.
            JSONRPC2Response response = connection.send(req);
            logRpcTraffic(req, response, url);

            if (response != null && response.getResult() != null) {
                return CategoryParser.parse(response.getResult().toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Null also comes back when the response has an error object, because only the result
        // branch returns a value.
        return null;
    }


    /*
     GET SUGGESTIONS
     */
    public List<MediaSuggestion> searchAutocomplete(String query, int offsetId, int limit) throws RpcException {

        // The query is not checked, so a null or empty query is sent as given. The guards below
        // treat a negative offset or limit as "leave the key out".
        try {
            String url = ConfigurationCache.getInstance().getSearchAutocompleteUrl();
            JSONRPC2Session connection = createConnection(new URL(url));
            Map<String, Object> params = new HashMap<String, Object>();
            params.put(queryParam, query);
            params.put(authDataParam, buildSessionTokenParams(navigationService, "searchAutocomplete"));
            Map<String, String> baseData = buildCommonHeaders();
            String userId = baseData.get(idParam);
            params.put("message", baseData);

            // Example: offsetId -1 and limit 20 send only "limit": 20. An offsetId of 0 is sent,
            // because zero passes the >= 0 test.
            if (offsetId >= 0) {
                params.put(offsetParam, offsetId);
            }
            if (limit >= 0) {
                params.put(limitParam, limit);
            }

            JSONRPC2Request req = new JSONRPC2Request("searchAutocomplete", params, generateNonce());

            // send runs only after all optional keys are in place, so the logged request matches
            // what was sent.
            JSONRPC2Response response = connection.send(req);
            logRpcTraffic(req, response, url);

            if (response != null && response.getResult() != null) {
                // The result text becomes a list of MediaSuggestion items; nothing is cached.
                return MediaSuggestionParser.parseResults(response.getResult().toString());
            } else if (response != null && response.getError() != null) {
                ErrorData errData = MediaParser.parseErrorData(response.getError().toString());
                throw new RpcException(ApiErrorCode.GET_SEARCH_SUGGESTIONS_GM_EXCEPTION, errData.getCode(), userId,
                                       "searchAutocomplete", req.toString(), response.getError().toString(), errData.getMessage(), new Exception());

            } else {
                throw new RpcException(ApiErrorCode.GET_SEARCH_SUGGESTIONS_EMPTY_RESPONSE,
                                       "searchAutocomplete", "RESPONSE_IS_NULL", new Exception());
            }

        } catch (JSONRPC2SessionException jsone) {
            throw new RpcException(ApiErrorCode.GET_SEARCH_SUGGESTIONS_JSONRPC2_ERROR, "searchAutocomplete",
                                   jsone.getMessage(), jsone);
        } catch (MalformedURLException mue) {
            throw new RpcException(ApiErrorCode.GET_SEARCH_SUGGESTIONS_MALFORMED_URL, "searchAutocomplete",
                                   mue.getMessage(), mue);
        } catch (Exception e) {
            if (e instanceof RpcException) {
                throw (RpcException) e;
            }
            e.printStackTrace();
            throw new RpcException(ApiErrorCode.GET_SEARCH_SUGGESTIONS_UNKNOWN_EXCEPTION, "searchAutocomplete",
                                   e.getMessage(), e);
        }
    }


    /*
     SEARCH CONTENT WITH TREE NAVIGATION
     */
    public CategoryContent searchContentWithTreeNavigation(String query, List<Filter> filters,
                                                           Collection collection, int offsetId, int limit) throws RpcException {

        // Filters and collection are added only when non-null. An empty filter list still sends
        // "filters", as an empty array, because toFilterParams returns an empty list for it.
        try {
            String url = ConfigurationCache.getInstance().getSearchContentWithTreeNavigationUrl();
            JSONRPC2Session connection = createConnection(new URL(url));
            Map<String, Object> params = new HashMap<String, Object>();
            params.put(queryParam, query);
            params.put(authDataParam, buildSessionTokenParams(navigationService, "searchContentWithTreeNavigation"));
            Map<String, String> baseData = buildCommonHeaders();
            String userId = baseData.get(idParam);
            params.put("message", baseData);

            if (offsetId >= 0) {
                params.put(offsetParam, offsetId);
            }
            if (limit >= 0) {
                params.put(limitParam, limit);
            }

            if (filters != null) {
                params.put(filtersParam, toFilterParams(filters));
            }

            if (collection != null) {
                // The collection is remapped by toCollectionParams, whose keys do not follow the
                // field names one to one.
                params.put(collectionParam, toCollectionParams(collection));
            }

            JSONRPC2Request req = new JSONRPC2Request("searchContentWithTreeNavigation", params, generateNonce());

            // Paging, filters and collection are all optional, so the smallest request carries
            // only query, authData and message.
            JSONRPC2Response response = connection.send(req);
            logRpcTraffic(req, response, url);

            if (response != null && response.getResult() != null) {
                CategoryContent cc = CategoryContentParser.parse(response.getResult().toString());
                // Every item in the results is cached in MediaDefCache before the content is
                // returned.
                MediaDefCache.getInstance().cacheAll(cc.getResults());
                return cc;
            } else if (response != null && response.getError() != null) {
                ErrorData errData = MediaParser.parseErrorData(response.getError().toString());
                throw new RpcException(ApiErrorCode.GET_SEARCH_CONTENT_WITH_TREE_NAVIGATION_GM_EXCEPTION, errData.getCode(), userId,
                                       "searchContentWithTreeNavigation", req.toString(), response.getError().toString(), errData.getMessage(), new Exception());

            } else {
                throw new RpcException(ApiErrorCode.GET_SEARCH_CONTENT_WITH_TREE_NAVIGATION_EMPTY_RESPONSE,
                                       "searchContentWithTreeNavigation", "RESPONSE_IS_NULL", new Exception());
            }

        } catch (JSONRPC2SessionException jsone) {
            throw new RpcException(ApiErrorCode.GET_SEARCH_CONTENT_WITH_TREE_NAVIGATION_JSONRPC2_ERROR, "searchContentWithTreeNavigation",
                                   jsone.getMessage(), jsone);
        } catch (MalformedURLException mue) {
            throw new RpcException(ApiErrorCode.GET_SEARCH_CONTENT_WITH_TREE_NAVIGATION_MALFORMED_URL, "searchContentWithTreeNavigation",
                                   mue.getMessage(), mue);
        } catch (Exception e) {
            if (e instanceof RpcException) {
                throw (RpcException) e;
            }
            e.printStackTrace();
            throw new RpcException(ApiErrorCode.GET_SEARCH_CONTENT_WITH_TREE_NAVIGATION_UNKNOWN_EXCEPTION,
                                   "searchContentWithTreeNavigation", e.getMessage(), e);
        }
    }


    /*
     GET PACKET TREE NAVIGATION
     */
    public List<Filter> getPacketTreeNavigation(String packetCode) throws RpcException {

        // There is no validation here, so a null packetCode is put into params and sent.
        try {
            String url = ConfigurationCache.getInstance().getPacketTreeNavigationUrl();
            JSONRPC2Session connection = createConnection(new URL(url));
            Map<String, Object> params = new HashMap<String, Object>();
            params.put(authDataParam, buildSessionTokenParams(navigationService, "getPacketTreeNavigation"));
            Map<String, String> baseData = buildCommonHeaders();
            String userId = baseData.get(idParam);
            params.put("message", baseData);
            params.put(packetCodeParam, packetCode);

            JSONRPC2Request req = new JSONRPC2Request("getPacketTreeNavigation", params, generateNonce());

            // The packet code and the session data are the only inputs to this request.
            JSONRPC2Response response = connection.send(req);
            logRpcTraffic(req, response, url);

            if (response != null && response.getResult() != null) {
                // The result is a list of Filter objects, the same shape that
                // getChannelsTreeNavigation returns.
                return FilterParser.parseFilters(response.getResult().toString());
            } else if (response != null && response.getError() != null) {
                ErrorData errData = MediaParser.parseErrorData(response.getError().toString());
                throw new RpcException(ApiErrorCode.GET_PACKET_TREE_NAVIGATION_GM_EXCEPTION, errData.getCode(), userId,
                                       "getPacketTreeNavigation", req.toString(), response.getError().toString(), errData.getMessage(), new Exception());

            } else {
                throw new RpcException(ApiErrorCode.GET_PACKET_TREE_NAVIGATION_EMPTY_RESPONSE, "getPacketTreeNavigation",
                                       "RESPONSE_IS_NULL", new Exception());
            }

        } catch (JSONRPC2SessionException jsone) {
            throw new RpcException(ApiErrorCode.GET_PACKET_TREE_NAVIGATION_JSONRPC2_ERROR, "getPacketTreeNavigation",
                                   jsone.getMessage(), jsone);
        } catch (MalformedURLException mue) {
            throw new RpcException(ApiErrorCode.GET_PACKET_TREE_NAVIGATION_MALFORMED_URL, "getPacketTreeNavigation",
                                   mue.getMessage(), mue);
        } catch (Exception e) {
            if (e instanceof RpcException) {
                throw (RpcException) e;
            }
            e.printStackTrace();
            throw new RpcException(ApiErrorCode.GET_PACKET_TREE_NAVIGATION_UNKNOWN_EXCEPTION, "getPacketTreeNavigation",
                                   e.getMessage(), e);
        }
    }


    /*
     GET PACKET CONTENT
     */
    public CategoryContent getPacketContent(String packetCode, List<Filter> filters,
                                            int offsetId, int limit) throws RpcException {

        // This content call takes no collection argument. It derives one from the first filter,
        // survives failures while converting filters and out-of-memory during send, and
        // null-checks the parsed content.
        try {
            String url = ConfigurationCache.getInstance().getPacketContentUrl();
            JSONRPC2Session connection = createConnection(new URL(url));
            Map<String, Object> params = new HashMap<String, Object>();
            params.put(packetCodeParam, packetCode);
            params.put(authDataParam, buildSessionTokenParams(navigationService, "getPacketContent"));
            Map<String, String> baseData = buildCommonHeaders();
            String userId = baseData.get(idParam);
            params.put("message", baseData);
            if (offsetId >= 0) {
                params.put(offsetParam, offsetId);
            }
            if (limit >= 0) {
                params.put(limitParam, limit);
            }
            // Filter conversion has its own try so that a bad filter list does not stop the
            // request. If toFilterParams throws, no filters are sent. If the collection lookup
            // throws after filters were put, the filters go without a collection.
            try {
                if (filters != null && filters.size() > 0) {
                    params.put(filtersParam, toFilterParams(filters));
                    // Only the first filter is consulted. Its navigation's default collection
                    // becomes the "collection" param when both are non-null.
                    Filter filter = filters.get(0);
                    if (filter.navigation != null && filter.navigation.getDefaultCollection() != null) {
                        params.put(collectionParam, toCollectionParams(filter.navigation.getDefaultCollection()));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            JSONRPC2Request req = new JSONRPC2Request("getPacketContent", params, generateNonce());

            // Starts as null so that an OutOfMemoryError during send leaves it null, and the flow
            // falls through to the EMPTY_RESPONSE exception.
            JSONRPC2Response response = null;

            // Running out of memory while sending or reading the reply clears the caches through
            // CacheSize.clear instead of ending the call with an Error. The caller then sees an
            // EMPTY_RESPONSE RpcException.
            try {
                response = connection.send(req);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                CacheSize.clear();
            }

            // logRpcTraffic is called even when the response is still null after a memory failure.
            logRpcTraffic(req, response, url);

            if (response != null && response.getResult() != null) {
                CategoryContent cc = CategoryContentParser.parse(response.getResult().toString());
                // A null parse result is returned as is, without touching MediaDefCache.
                if (cc != null) {
                    MediaDefCache.getInstance().cacheAll(cc.getResults());
                }
                return cc;
            } else if (response != null && response.getError() != null) {
                ErrorData errData = MediaParser.parseErrorData(response.getError().toString());
                throw new RpcException(ApiErrorCode.GET_PACKET_CONTENT_GM_EXCEPTION, errData.getCode(), userId,
                                       "getPacketContent", req.toString(), response.getError().toString(), errData.getMessage(), new Exception());

            } else {
                throw new RpcException(ApiErrorCode.GET_PACKET_CONTENT_EMPTY_RESPONSE, "getPacketContent",
                                       "RESPONSE_IS_NULL", new Exception());
            }

        } catch (JSONRPC2SessionException jsone) {
            throw new RpcException(ApiErrorCode.GET_PACKET_CONTENT_JSONRPC2_ERROR, "getPacketContent",
                                   jsone.getMessage(), jsone);
        } catch (MalformedURLException mue) {
            throw new RpcException(ApiErrorCode.GET_PACKET_CONTENT_MALFORMED_URL, "getPacketContent",
                                   mue.getMessage(), mue);
        } catch (Exception e) {
            if (e instanceof RpcException) {
                throw (RpcException) e;
            }
            e.printStackTrace();
            throw new RpcException(ApiErrorCode.GET_PACKET_CONTENT_UNKNOWN_EXCEPTION, "getPacketContent",
                                   e.getMessage(), e);
        }
    }


    /*
     GET CATEGORY
     */
    public Category getCategory(int categoryId) throws RpcException {

        // Zero passes; negative ids are refused with BAD_CATEGORY_ID.
        if (categoryId < 0) {
            Exception nsee = new Exception();
            throw new RpcException(ApiErrorCode.GET_CATEGORY_MISSING_PARAMETER, "getCategory", "BAD_CATEGORY_ID", nsee);
        }

        try {
            String url = ConfigurationCache.getInstance().getCategoryUrl();
            JSONRPC2Session connection = createConnection(new URL(url));
            Map<String, Object> params = new HashMap<String, Object>();
            params.put(catidParam, categoryId);
            params.put(authDataParam, buildSessionTokenParams(navigationService, "getCategory"));
            Map<String, String> baseData = buildCommonHeaders();
            String userId = baseData.get(idParam);
            params.put("message", baseData);

            JSONRPC2Request req = new JSONRPC2Request("getCategory", params, generateNonce());

            // Same send-then-log order as the other calls; nothing is cached on this path.
            JSONRPC2Response response = connection.send(req);
            logRpcTraffic(req, response, url);

            if (response != null && response.getResult() != null) {
                // The result is parsed as a single MediaDef and wrapped in a Category. The
                // basic-navigation variant uses CategoryParser instead.
                return new Category(MediaDefParser.parseMediaDef(response.getResult().toString()));
            } else if (response != null && response.getError() != null) {
                ErrorData errData = MediaParser.parseErrorData(response.getError().toString());
                throw new RpcException(ApiErrorCode.GET_CATEGORY_GM_EXCEPTION, errData.getCode(), userId,
                                       "getCategory", req.toString(), response.getError().toString(), errData.getMessage(), new Exception());

            } else {
                throw new RpcException(ApiErrorCode.GET_CATEGORY_EMPTY_RESPONSE, "getCategory", "RESPONSE_IS_NULL", new Exception());
            }

        } catch (JSONRPC2SessionException jsone) {
            throw new RpcException(ApiErrorCode.GET_CATEGORY_JSONRPC2_ERROR, "getCategory", jsone.getMessage(), jsone);
        } catch (MalformedURLException mue) {
            throw new RpcException(ApiErrorCode.GET_CATEGORY_MALFORMED_URL, "getCategory", mue.getMessage(), mue);
        } catch (Exception e) {
            if (e instanceof RpcException) {
                throw (RpcException) e;
            }
            e.printStackTrace();
            throw new RpcException(ApiErrorCode.GET_CATEGORY_UNKNOWN_EXCEPTION, "getCategory", e.getMessage(), e);
        }
    }


    /*
     GET WIDEVINE LICENSE
     */
    public WidevineLicense getWidevineLicense(int cpid, String mediaId, String sourceId, String keyId,
                                              boolean offline, byte[] object) throws RpcException {

        // mediaId and sourceId must be non-null. keyId is not checked and is sent even when null.
        // A null object array makes Base64.encodeToString throw, and the catch-all reports that as
        // UNKNOWN_EXCEPTION.
        if ((mediaId == null) || (sourceId == null)) {
            Exception nsee = new Exception();
            throw new RpcException(ApiErrorCode.GET_WIDEVINE_LICENSE_MISSING_PARAMETER, "getWidevineLicense",
                                   "NULL_ONE_OF_PARAMS", nsee);
        }

        try {
            String url = ConfigurationCache.getInstance().getAnalyticsKey();
            JSONRPC2Session connection = createConnection(new URL(url));
            Map<String, Object> params = new HashMap<String, Object>();
            params.put(cpidParam, cpid);
            params.put(mediaIdParam, mediaId);
            params.put(sourceIdParam, sourceId);
            // The offline flag is sent as a JSON boolean.
            params.put(keyIdParam, keyId);
            params.put(offlineParam, offline);
            // The license request bytes travel as Base64 text. Flag 8 is Base64.URL_SAFE, so the
            // output uses '-' and '_' in place of '+' and '/'.
            params.put(objectParam, Base64.encodeToString(object, 8));

            // authData is built for the drm service, the only call here that does not use
            // navigation.
            params.put(authDataParam, buildSessionTokenParams(drmService, "getWidevineLicense"));
            Map<String, String> baseData = buildCommonHeaders();
            String userId = baseData.get(idParam);
            params.put("message", baseData);

            JSONRPC2Request req = new JSONRPC2Request("getWidevineLicense", params, generateNonce());

            // The license reply is logged like any other response.
            JSONRPC2Response response = connection.send(req);
            logRpcTraffic(req, response, url);

            if (response != null && response.getResult() != null) {
                WidevineLicense wl = WidevineLicenseParser.parse(response.getResult().toString());
                // Besides the parsed fields, the license keeps the raw result text as bytes.
                // String.getBytes() with no argument uses the platform default charset.
                wl.setBytes(response.getResult().toString().getBytes());
                return wl;
            } else if (response != null && response.getError() != null) {
                ErrorData errData = MediaParser.parseErrorData(response.getError().toString());
                RpcException rpce = new RpcException(ApiErrorCode.GET_WIDEVINE_LICENSE_GM_EXCEPTION, errData.getCode(), userId,
                                                     "getWidevineLicense", req.toString(), response.getError().toString(), errData.getMessage(), new Exception());

                // When the error carries a data part, its user message is stored on the exception
                // through setUrl before the exception is thrown.
                if (errData.getData() != null) {
                    rpce.setUrl(errData.getData().getUserMessage());
                }
                throw rpce;

            } else {
                throw new RpcException(ApiErrorCode.GET_WIDEVINE_LICENSE_EMPTY_RESPONSE, "getWidevineLicense",
                                       "RESPONSE_IS_NULL", new Exception());
            }

        } catch (JSONRPC2SessionException jsone) {
            throw new RpcException(ApiErrorCode.GET_WIDEVINE_LICENSE_JSONRPC2_ERROR, "getWidevineLicense",
                                   jsone.getMessage(), jsone);
        } catch (MalformedURLException mue) {
            throw new RpcException(ApiErrorCode.GET_WIDEVINE_LICENSE_MALFORMED_URL, "getWidevineLicense",
                                   mue.getMessage(), mue);
        } catch (Exception e) {
            if (e instanceof RpcException) {
                throw (RpcException) e;
            }
            e.printStackTrace();
            throw new RpcException(ApiErrorCode.GET_WIDEVINE_LICENSE_UNKNOWN_EXCEPTION, "getWidevineLicense",
                                   e.getMessage(), e);
        }
    }


    /*
     GET CHANNELS
     */
    public CategoryContent getChannels(ViewMode viewMode, List<Filter> filters, Collection collection,
                                       int offsetId, int limit) throws RpcException {

        // The view mode picks both the endpoint and the RPC method name. The name is also used for
        // authData, for the request and in every RpcException.
        String urlKey = null;
        String rpcMethod = null;
        // A null viewMode makes this switch throw NullPointerException outside the try, so it
        // reaches the caller unwrapped rather than as an RpcException.
        switch (viewMode) {
            case TV:
                urlKey = ConfigurationCache.getInstance().getTvChannelsUrl();
                rpcMethod = "getTvChannels";
                break;
            case LIVE:
                urlKey = ConfigurationCache.getInstance().getLiveChannelsUrl();
                rpcMethod = "getLiveChannels";
                break;
        }

        try {
            JSONRPC2Session connection = createConnection(new URL(urlKey));
            Map<String, Object> params = new HashMap<String, Object>();
            // authData is built with the chosen method name, getTvChannels or getLiveChannels.
            params.put(authDataParam, buildSessionTokenParams(navigationService, rpcMethod));
            Map<String, String> baseData = buildCommonHeaders();
            String userId = baseData.get(idParam);
            params.put("message", baseData);

            if (offsetId >= 0) {
                params.put(offsetParam, offsetId);
            }
            if (limit >= 0) {
                params.put(limitParam, limit);
            }

            if (filters != null) {
                params.put(filtersParam, toFilterParams(filters));
            }

            if (collection != null) {
                params.put(collectionParam, toCollectionParams(collection));
            }

            JSONRPC2Request req = new JSONRPC2Request(rpcMethod, params, generateNonce());

            // The log entry is filed under the URL chosen by the switch.
            JSONRPC2Response response = connection.send(req);
            logRpcTraffic(req, response, urlKey);

            if (response != null && response.getResult() != null) {
                CategoryContent cc = CategoryContentParser.parse(response.getResult().toString());
                // Channel results are cached in MediaDefCache like the other content lists.
                MediaDefCache.getInstance().cacheAll(cc.getResults());
                return cc;
            } else if (response != null && response.getError() != null) {
                ErrorData errData = MediaParser.parseErrorData(response.getError().toString());
                // Error codes are picked by mode: TV gets the TV codes and any other mode gets the
                // LIVE codes. The catches below pick their codes the same way.
                throw new RpcException(((viewMode == ViewMode.TV) ? ApiErrorCode.GET_TV_CHANNELS_GM_EXCEPTION :
                                                ApiErrorCode.GET_LIVE_CHANNELS_GM_EXCEPTION),
                                       errData.getCode(), userId,
                                       rpcMethod, req.toString(), response.getError().toString(), errData.getMessage(), new Exception());

            } else {

                throw new RpcException(((viewMode == ViewMode.TV) ? ApiErrorCode.GET_TV_CHANNELS_EMPTY_RESPONSE :
                                                ApiErrorCode.GET_LIVE_CHANNELS_EMPTY_RESPONSE),
                                       rpcMethod, "RESPONSE_IS_NULL", new Exception());
            }

        } catch (JSONRPC2SessionException jsone) {
            // This catch and the next print the stack trace before wrapping, unlike most methods
            // here.
            jsone.printStackTrace();
            throw new RpcException(((viewMode == ViewMode.TV) ? ApiErrorCode.GET_TV_CHANNELS_JSONRPC2_ERROR : ApiErrorCode.GET_LIVE_CHANNELS_JSONRPC2_ERROR),
                                   rpcMethod,
                                   jsone.getMessage(), jsone);
        } catch (MalformedURLException mue) {
            mue.printStackTrace();
            throw new RpcException(((viewMode == ViewMode.TV) ? ApiErrorCode.GET_TV_CHANNELS_MALFORMED_URL : ApiErrorCode.GET_LIVE_CHANNELS_MALFORMED_URL),
                                   rpcMethod,
                                   mue.getMessage(), mue);
        } catch (Exception e) {
            if (e instanceof RpcException) {
                throw (RpcException) e;
            }
            e.printStackTrace();
            throw new RpcException(((viewMode == ViewMode.TV) ? ApiErrorCode.GET_TV_CHANNELS_UNKNOWN_EXCEPTION : ApiErrorCode.GET_LIVE_CHANNELS_UNKNOWN_EXCEPTION),
                                   rpcMethod, e.getMessage(), e);
        }
    }


    /*
     GET CHANNELS CURRENT PROGRAM
     */
    public HashMap<String, List<ChannelItem>> getChannelsCurrentProgram(String[] channelIds,
                                                                        int offsetId, int limit) throws RpcException {

        // Both null and a zero-length array are refused. getChannelsProgram below refuses only
        // null.
        if ((channelIds == null) || (channelIds.length <= 0)) {
            Exception nsee = new Exception();
            throw new RpcException(ApiErrorCode.GET_CHANNELS_CURRENT_PROGRAM_MISSING_PARAMETER,
                                   "getChannelsCurrentProgram", "EMPTY_CHANNEL_LIST_PARAMETER", nsee);
        }

        try {

            String url = ConfigurationCache.getInstance().getChannelsCurrentProgramUrl();

            JSONRPC2Session connection = createConnection(new URL(url));
            Map<String, Object> params = new HashMap<String, Object>();
            params.put(authDataParam, buildSessionTokenParams(navigationService, "getChannelsCurrentProgram"));

            if (offsetId >= 0) {
                params.put(offsetParam, offsetId);
            }
            if (limit >= 0) {
                params.put(limitParam, limit);
            }

            params.put(channelIdsParam, channelIds);
            Map<String, String> baseData = buildCommonHeaders();
            String userId = baseData.get(idParam);
            params.put("message", baseData);

            JSONRPC2Request req = new JSONRPC2Request("getChannelsCurrentProgram", params, generateNonce());

            // Paging keys are added only for non-negative values, as in the content calls.
            JSONRPC2Response response = connection.send(req);
            logRpcTraffic(req, response, url);

            if (response != null && response.getResult() != null) {
                // ChannelParser turns the result into a map from a string key to that key's list
                // of ChannelItem entries.
                return ChannelParser.parse(response.getResult().toString());
            } else if (response != null && response.getError() != null) {
                ErrorData errData = MediaParser.parseErrorData(response.getError().toString());
                RpcException rpce = new RpcException(ApiErrorCode.GET_CHANNELS_CURRENT_PROGRAM_GM_EXCEPTION,
                                                     errData.getCode(), userId,
                                                     "getChannelsCurrentProgram", req.toString(), response.getError().toString(), errData.getMessage(), new Exception());

                // As in getWidevineLicense, a user message from the error data is carried on the
                // exception through setUrl.
                if (errData.getData() != null) {
                    rpce.setUrl(errData.getData().getUserMessage());
                }
                throw rpce;

            } else {

                throw new RpcException(ApiErrorCode.GET_CHANNELS_CURRENT_PROGRAM_EMPTY_RESPONSE, "getChannelsCurrentProgram",
                                       "RESPONSE_IS_NULL", new Exception());
            }

        } catch (JSONRPC2SessionException jsone) {
            throw new RpcException(ApiErrorCode.GET_CHANNELS_CURRENT_PROGRAM_JSONRPC2_ERROR, "getChannelsCurrentProgram",
                                   jsone.getMessage(), jsone);
        } catch (MalformedURLException mue) {
            throw new RpcException(ApiErrorCode.GET_CHANNELS_CURRENT_PROGRAM_MALFORMED_URL, "getChannelsCurrentProgram",
                                   mue.getMessage(), mue);
        } catch (Exception e) {
            if (e instanceof RpcException) {
                throw (RpcException) e;
            }
            e.printStackTrace();
            throw new RpcException(ApiErrorCode.GET_CHANNELS_CURRENT_PROGRAM_UNKNOWN_EXCEPTION,
                                   "getChannelsCurrentProgram", e.getMessage(), e);
        }
    }


    /*
     GET CHANNELS PROGRAM
     */
    public HashMap<String, List<ChannelItem>> getChannelsProgram(String[] channelIds, String fromDate,
                                                                 String toDate) throws RpcException {

        // The URL is read before the null check, so ConfigurationCache is consulted even for a
        // call that is then refused.
        String url = ConfigurationCache.getInstance().getChannelsProgramUrl();

        // Only null is refused; an empty array passes and the request is sent.
        if (channelIds == null) {
            Exception nsee = new Exception();
            throw new RpcException(ApiErrorCode.GET_CHANNELS_PROGRAM_MISSING_PARAMETER,
                                   "getChannelsProgram", "MISSING_CHANNEL_IDS", nsee);
        }

        try {
            JSONRPC2Session connection = createConnection(new URL(url));
            Map<String, Object> params = new HashMap<String, Object>();

            params.put(authDataParam, buildSessionTokenParams(navigationService, "getChannelsProgram"));
            Map<String, String> baseData = buildCommonHeaders();
            String userId = baseData.get(idParam);

            params.put("message", baseData);
            // fromDate and toDate are optional. Each key is added only when non-null, and the
            // strings are sent in whatever format the caller supplies.
            if (fromDate != null) {
                params.put(fromDateParam, fromDate);
            }
            if (toDate != null) {
                params.put(toDateParam, toDate);
            }
            params.put(channelIdsParam, channelIds);

            JSONRPC2Request req = new JSONRPC2Request("getChannelsProgram", params, generateNonce());

            // Traffic is logged in two steps. The request is logged with a null response before
            // send, and the response with a null request after it, so the request is in the log
            // even if send throws.
            logRpcTraffic(req, null, url);

            JSONRPC2Response response = connection.send(req);
            // Logged even when send returned null, before the branches below decide the outcome.
            logRpcTraffic(null, response, url);

            if (response != null && response.getResult() != null) {
                return ChannelParser.parse(response.getResult().toString());
            } else if (response != null && response.getError() != null) {
                ErrorData errData = MediaParser.parseErrorData(response.getError().toString());
                throw new RpcException(ApiErrorCode.GET_CHANNELS_PROGRAM_GM_EXCEPTION, errData.getCode(), userId,
                                       "getChannelsProgram", req.toString(), response.getError().toString(), errData.getMessage(), new Exception());

            } else {

                throw new RpcException(ApiErrorCode.GET_CHANNELS_PROGRAM_EMPTY_RESPONSE, "getChannelsProgram",
                                       "RESPONSE_IS_NULL", new Exception());
            }

        } catch (JSONRPC2SessionException jsone) {
            jsone.printStackTrace();
            throw new RpcException(ApiErrorCode.GET_CHANNELS_PROGRAM_JSONRPC2_ERROR, "getChannelsProgram",
                                   jsone.getMessage(), jsone);
        } catch (MalformedURLException mue) {
            mue.printStackTrace();
            throw new RpcException(ApiErrorCode.GET_CHANNELS_PROGRAM_MALFORMED_URL, "getChannelsProgram",
                                   mue.getMessage(), mue);
        } catch (Exception e) {
            if (e instanceof RpcException) {
                throw (RpcException) e;
            }
            e.printStackTrace();
            throw new RpcException(ApiErrorCode.GET_CHANNELS_PROGRAM_UNKNOWN_EXCEPTION,
                                   "getChannelsProgram", e.getMessage(), e);
        }
    }

    /*
     GET CATEGORY CONTENT
     */
    public CategoryContent getCategoryContent(int id, List<Filter> filters, Collection collection,
                                              int offsetId, int limit) {
        // Sends the same kind of request as getCategoryContentWithFlatNavigation but without the
        // id check. Any Exception, error response or missing result becomes a null return.
        try {
            String url = ConfigurationCache.getInstance().getCategoryContentUrl();
            JSONRPC2Session connection = createConnection(new URL(url));
            Map<String, Object> params = new HashMap<String, Object>();
            params.put(catidParam, id);
            params.put(authDataParam, buildSessionTokenParams(navigationService, "getCategoryContent"));
            // The headers map is put inline because this method reports no errors and needs no
            // user id.
            params.put("message", buildCommonHeaders());

            if (offsetId >= 0) {
                params.put(offsetParam, offsetId);
            }
            if (limit >= 0) {
                params.put(limitParam, limit);
            }

            if (filters != null) {
                params.put(filtersParam, toFilterParams(filters));
            }

            if (collection != null) {
                params.put(collectionParam, toCollectionParams(collection));
            }

            // Device info is attached only when getDeviceInfo returns a non-empty map. The version
            // in this class always fills two entries, so here the key is always sent.
            Map<String, String> deviceInfo = getDeviceInfo();
            if (deviceInfo != null && !deviceInfo.isEmpty()) {
                params.put(deviceIdParam, deviceInfo);
            }

            JSONRPC2Request req = new JSONRPC2Request("getCategoryContent", params, generateNonce());

            JSONRPC2Response response = connection.send(req);
            logRpcTraffic(req, response, url);

            if (response != null && response.getResult() != null) {
                CategoryContent cc = CategoryContentParser.parse(response.getResult().toString());
                // All items are cached in MediaDefCache before the content is returned.
                MediaDefCache.getInstance().cacheAll(cc.getResults());
                return cc;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Null here stands for every failure, so callers cannot tell an error response from a
        // network failure.
        return null;
    }


    /*
     GET MEDIA RELATED CONTENT
     */
    public CategoryContent getMediaRelatedContent(int cpid, String mediaId, int offsetId,
                                                  int limit) throws RpcException {

        // Only null is refused. An empty mediaId is sent, whereas getMedia also rejects empty ids.
        if (mediaId == null) {
            Exception nsee = new Exception();
            throw new RpcException(ApiErrorCode.GET_MEDIA_RELATED_CONTENT_MISSING_PARAMETER, "getMediaRelatedContent",
                                   "MISSING_MEDIA_ID", nsee);
        }

        try {
            String url = ConfigurationCache.getInstance().getMediaRelatedContentUrl();
            JSONRPC2Session connection = createConnection(new URL(url));
            Map<String, Object> params = new HashMap<String, Object>();

            params.put(cpidParam, cpid);
            params.put(authDataParam, buildSessionTokenParams(navigationService, "getMediaRelatedContent"));
            Map<String, String> baseData = buildCommonHeaders();
            String userId = baseData.get(idParam);

            params.put("message", baseData);
            params.put(mediaIdParam, mediaId);

            if (offsetId >= 0) {
                params.put(offsetParam, offsetId);
            }
            if (limit >= 0) {
                params.put(limitParam, limit);
            }

            // The same device block as the category content calls.
            Map<String, String> deviceInfo = getDeviceInfo();
            if (deviceInfo != null && !deviceInfo.isEmpty()) {
                params.put(deviceIdParam, deviceInfo);
            }

            JSONRPC2Request req = new JSONRPC2Request("getMediaRelatedContent", params, generateNonce());

            // Paging and device keys are optional; cpid and mediaId are always sent.
            JSONRPC2Response response = connection.send(req);
            logRpcTraffic(req, response, url);

            if (response != null && response.getResult() != null) {
                CategoryContent cc = CategoryContentParser.parse(response.getResult().toString());
                // Related items are cached like other content before return.
                MediaDefCache.getInstance().cacheAll(cc.getResults());
                return cc;
            } else if (response != null && response.getError() != null) {
                ErrorData errData = MediaParser.parseErrorData(response.getError().toString());
                throw new RpcException(ApiErrorCode.GET_MEDIA_RELATED_CONTENT_GM_EXCEPTION, errData.getCode(), userId,
                                       "getMediaRelatedContent", req.toString(), response.getError().toString(), errData.getMessage(), new Exception());

            } else {
                throw new RpcException(ApiErrorCode.GET_MEDIA_RELATED_CONTENT_EMPTY_RESPONSE, "getMediaRelatedContent",
                                       "RESPONSE_IS_NULL", new Exception());
            }

        } catch (JSONRPC2SessionException jsone) {
            throw new RpcException(ApiErrorCode.GET_MEDIA_RELATED_CONTENT_JSONRPC2_ERROR, "getMediaRelatedContent",
                                   jsone.getMessage(), jsone);
        } catch (MalformedURLException mue) {
            throw new RpcException(ApiErrorCode.GET_MEDIA_RELATED_CONTENT_MALFORMED_URL, "getMediaRelatedContent",
                                   mue.getMessage(), mue);
        } catch (Exception e) {
            if (e instanceof RpcException) {
                throw (RpcException) e;
            }
            e.printStackTrace();
            throw new RpcException(ApiErrorCode.GET_MEDIA_RELATED_CONTENT_UNKNOWN_EXCEPTION, "getMediaRelatedContent",
                                   e.getMessage(), e);
        }
    }


    /*
     GET CHANNELS TREE NAVIGATION
     */
    public List<Filter> getChannelsTreeNavigation(ViewMode viewMode) throws RpcException {

        // A null viewMode is checked here before the switch, unlike getChannels, so it surfaces as
        // an RpcException.
        if (viewMode == null) {
            Exception nsee = new Exception();
            throw new RpcException(ApiErrorCode.GET_TV_CHANNELS_TREE_NAVIGATION_MISSING_PARAMETER,
                                   "getTvChannelsTreeNavigation", "MISSING_CHANNEL_TYPE", nsee);
        }

        // Both strings start as null and are set by the switch for the TV and LIVE cases.
        String url = null, rpcMethod = null;
        switch (viewMode) {
            case TV:
                url = ConfigurationCache.getInstance().getTvChannelsTreeNavigationUrl();
                rpcMethod = "getTvChannelsTreeNavigation";
                break;
            case LIVE:
                url = ConfigurationCache.getInstance().getLiveChannelsTreeNavigationUrl();
                rpcMethod = "getLiveChannelsTreeNavigation";
                break;
        }
        try {
            JSONRPC2Session connection = createConnection(new URL(url));
            Map<String, Object> params = new HashMap<String, Object>();

            params.put(authDataParam, buildSessionTokenParams(navigationService, rpcMethod));
            Map<String, String> baseData = buildCommonHeaders();
            String userId = baseData.get(idParam);
            params.put("message", baseData);

            JSONRPC2Request req = new JSONRPC2Request(rpcMethod, params, generateNonce());

            // No paging or filters: the request carries only authData and the headers.
            JSONRPC2Response response = connection.send(req);
            logRpcTraffic(req, response, url);

            if (response != null && response.getResult() != null) {
                // Returns the filter list parsed from the result, as getPacketTreeNavigation does.
                return FilterParser.parseFilters(response.getResult().toString());
            } else if (response != null && response.getError() != null) {
                ErrorData errData = MediaParser.parseErrorData(response.getError().toString());
                // The code pair is chosen by mode, as in getChannels.
                throw new RpcException(((viewMode == ViewMode.TV) ? ApiErrorCode.GET_TV_CHANNELS_TREE_NAVIGATION_GM_EXCEPTION :
                                                ApiErrorCode.GET_LIVE_CHANNELS_TREE_NAVIGATION_GM_EXCEPTION),
                                       errData.getCode(), userId, rpcMethod, req.toString(), response.getError().toString(), errData.getMessage(), new Exception());

            } else {
                throw new RpcException(((viewMode == ViewMode.TV) ? ApiErrorCode.GET_TV_CHANNELS_TREE_NAVIGATION_EMPTY_RESPONSE :
                                                ApiErrorCode.GET_LIVE_CHANNELS_EMPTY_RESPONSE),
                                       rpcMethod, "RESPONSE_IS_NULL", new Exception());
            }

        } catch (JSONRPC2SessionException jsone) {
            throw new RpcException(((viewMode == ViewMode.TV) ? ApiErrorCode.GET_TV_CHANNELS_TREE_NAVIGATION_JSONRPC2_ERROR :
                                            ApiErrorCode.GET_LIVE_CHANNELS_TREE_NAVIGATION_JSONRPC2_ERROR),
                                   rpcMethod, jsone.getMessage(), jsone);
        } catch (MalformedURLException mue) {
            throw new RpcException(((viewMode == ViewMode.TV) ? ApiErrorCode.GET_TV_CHANNELS_TREE_NAVIGATION_MALFORMED_URL :
                                            ApiErrorCode.GET_LIVE_CHANNELS_TREE_NAVIGATION_MALFORMED_URL),
                                   rpcMethod, mue.getMessage(), mue);
        } catch (Exception e) {
            if (e instanceof RpcException) {
                throw (RpcException) e;
            }
            e.printStackTrace();
            throw new RpcException(((viewMode == ViewMode.TV) ? ApiErrorCode.GET_TV_CHANNELS_TREE_NAVIGATION_UNKNOWN_EXCEPTION :
                                            ApiErrorCode.GET_LIVE_CHANNELS_TREE_NAVIGATION_UNKNOWN_EXCEPTION),
                                   rpcMethod, e.getMessage(), e);
        }
    }


    /*
     GET PLATFORMS
     */
    public Platforms getPlatforms() {
        // Sends only the common headers, with no authData. Returns null on an error response, a
        // missing result or any Exception.
        try {
            String url = ConfigurationCache.getInstance().getPlatformsUrl();

            JSONRPC2Session connection = createConnection(new URL(url));
            Map<String, Object> params = new HashMap<String, Object>();

            params.put("message", buildCommonHeaders());

            JSONRPC2Request req = new JSONRPC2Request("getPlatforms", params, generateNonce());

            // The platform list is not cached by this method.
            JSONRPC2Response response = connection.send(req);
            logRpcTraffic(req, response, url);

            if (response != null && response.getResult() != null) {
                return PlatformsJsonParser.parsePlatforms(response.getResult().toString());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }


    /*
     PARAM HELPERS
     */
    private List<HashMap<String, Object>> toFilterParams(List<Filter> filters) {

        // Groups filters by name, keeping input order within each group, then turns each group
        // into a map of "type" to the name and "value" to the list of codes. Example: (genre,
        // drama), (genre, comedy), (year, 2020) give one entry for genre with [drama, comedy] and
        // one for year with [2020]. The order of the entries follows HashMap iteration, not input
        // order.
        HashMap<String, List<Filter>> map = new HashMap<String, List<Filter>>();
        for (Filter f : filters) {
            if (map.containsKey(f.name)) {
                map.get(f.name).add(f);
            } else {
                ArrayList<Filter> list = new ArrayList<Filter>();
                list.add(f);
                map.put(f.name, list);
            }
        }

        // This pass keeps only each filter's code, so two filters with the same name and code give
        // that code twice.
        HashMap<String, List<String>> map2 = new HashMap<String, List<String>>();
        for (Map.Entry<String, List<Filter>> entry : map.entrySet()) {
            String key = entry.getKey();
            List<Filter> entryListFilters = entry.getValue();
            List<String> value = new ArrayList<String>();
            for (Filter f : entryListFilters) {
                value.add(f.code);
            }
            map2.put(key, value);
        }

        // An empty filter list reaches here with empty maps and returns an empty list. A null
        // element in the list throws NullPointerException at f.name in the first loop.
        List<HashMap<String, Object>> result = new ArrayList<HashMap<String, Object>>();

        for (Map.Entry<String, List<String>> entry : map2.entrySet()) {
            String key = entry.getKey();
            List<String> value = entry.getValue();

            HashMap<String, Object> filterParams = new HashMap<String, Object>();
            filterParams.put(typeParam, key);
            filterParams.put(valueParam, value);
            result.add(filterParams);
        }

        return result;
    }

    /**
     * Copies only non-null fields and renames them on the way: collection.type goes under "name",
     * collection.id under "type" and collection.key under "value". A collection with all three
     * null gives an empty map; a null collection gives null.
     */
    private HashMap<String, String> toCollectionParams(Collection collection) {
        if (collection != null) {
            HashMap<String, String> collectionParams = new HashMap<String, String>();
            if (collection.type != null) {
                collectionParams.put(nameParam, collection.type);
            }
            if (collection.id != null) {
                collectionParams.put(typeParam, collection.id);
            }
            if (collection.key != null) {
                collectionParams.put(valueParam, collection.key);
            }
            return collectionParams;
        }
        return null;
    }


    /*
     GET PLAYBACK ITEM
     */
    public PlaybackItem getPlaybackItem(String mediaId, int cpid) throws RpcException {
        // Delegates to requestPlaybackItem with 0 as the third argument, so it shares the
        // prePlayData request and its error codes.
        return requestPlaybackItem(mediaId, cpid, 0);
    }

    /*
    GET PRE PLAY DATA
    */
    public String getPrePlayData(String mediaId, int cpid) throws RpcException {

        // The same prePlayData request as requestPlaybackItem and getPrePlayMedia; this one
        // returns the result without parsing it.
        if (mediaId == null) {
            Exception nsee = new Exception();
            throw new RpcException(ApiErrorCode.PRE_PLAY_DATA_MISSING_PARAMETER, "prePlayData", "MISSING_MEDIA_ID", nsee);
        }

        try {
            Map<String, Object> params = new HashMap<String, Object>();

            String url = ConfigurationCache.getInstance().getPrePlayDataUrl();
            params.put(cpidParam, cpid);
            params.put(authDataParam, buildSessionTokenParams(navigationService, "prePlayData"));
            Map<String, String> baseData = buildCommonHeaders();
            String userId = baseData.get(idParam);
            params.put("message", baseData);
            params.put(mediaIdParam, mediaId);

            JSONRPC2Request req = new JSONRPC2Request("prePlayData", params, generateNonce());

            // The endpoint is the prePlayData URL from ConfigurationCache, shared by all three
            // prePlayData methods.
            JSONRPC2Response response = createConnection(new URL(url)).send(req);

            logRpcTraffic(req, response, url);

            if (response != null && response.getResult() != null) {
                // The caller gets the result's toString text and parses it itself.
                return response.getResult().toString();
            } else if (response != null && response.getError() != null) {
                ErrorData errData = MediaParser.parseErrorData(response.getError().toString());
                throw new RpcException(ApiErrorCode.PRE_PLAY_DATA_GM_EXCEPTION, errData.getCode(), userId,
                                       "prePlayData", req.toString(), response.getError().toString(), errData.getMessage(), new Exception());

            } else {
                throw new RpcException(ApiErrorCode.PRE_PLAY_DATA_EMPTY_RESPONSE, "prePlayData", "RESPONSE_IS_NULL", new Exception());
            }

        } catch (JSONRPC2SessionException jsone) {
            throw new RpcException(ApiErrorCode.PRE_PLAY_DATA_JSONRPC2_ERROR, "prePlayData", jsone.getMessage(), jsone);
        } catch (MalformedURLException mue) {
            throw new RpcException(ApiErrorCode.PRE_PLAY_DATA_MALFORMED_URL, "prePlayData", mue.getMessage(), mue);
        } catch (Exception e) {
            if (e instanceof RpcException) {
                throw (RpcException) e;
            }
            e.printStackTrace();
            throw new RpcException(ApiErrorCode.PRE_PLAY_DATA_UNKNOWN_EXCEPTION, "prePlayData", e.getMessage(), e);
        }
    }

    /**
     * Sends prePlayData and parses the result into a PlaybackItem with the cpgo
     * PlaybackItemParser. Its error codes are the PRE_PLAY_DATA ones, so the code alone does not
     * show which of the three prePlayData methods failed.
     */
    private PlaybackItem requestPlaybackItem(String mediaId, int cpid, int errorCode) throws RpcException {

        if (mediaId == null) {
            Exception nsee = new Exception();
            throw new RpcException(ApiErrorCode.PRE_PLAY_DATA_MISSING_PARAMETER, "prePlayData", "MISSING_MEDIA_ID", nsee);
        }

        try {
            Map<String, Object> params = new HashMap<String, Object>();

            String url = ConfigurationCache.getInstance().getPrePlayDataUrl();
            params.put(cpidParam, cpid);
            params.put(authDataParam, buildSessionTokenParams(navigationService, "prePlayData"));
            Map<String, String> baseData = buildCommonHeaders();
            String userId = baseData.get(idParam);
            params.put("message", baseData);
            params.put(mediaIdParam, mediaId);

            JSONRPC2Request req = new JSONRPC2Request("prePlayData", params, generateNonce());

            // A new session is created inline for the single send.
            JSONRPC2Response response = createConnection(new URL(url)).send(req);

            logRpcTraffic(req, response, url);

            if (response != null && response.getResult() != null) {
                // Parsed without touching MediaDefCache.
                return PlaybackItemParser.parse(response.getResult().toString());
            } else if (response != null && response.getError() != null) {
                ErrorData errData = MediaParser.parseErrorData(response.getError().toString());
                throw new RpcException(ApiErrorCode.PRE_PLAY_DATA_GM_EXCEPTION, errData.getCode(), userId,
                                       "prePlayData", req.toString(), response.getError().toString(), errData.getMessage(), new Exception());

            } else {
                throw new RpcException(ApiErrorCode.PRE_PLAY_DATA_EMPTY_RESPONSE, "prePlayData", "RESPONSE_IS_NULL", new Exception());
            }

        } catch (JSONRPC2SessionException jsone) {
            throw new RpcException(ApiErrorCode.PRE_PLAY_DATA_JSONRPC2_ERROR, "prePlayData", jsone.getMessage(), jsone);
        } catch (MalformedURLException mue) {
            throw new RpcException(ApiErrorCode.PRE_PLAY_DATA_MALFORMED_URL, "prePlayData", mue.getMessage(), mue);
        } catch (Exception e) {
            if (e instanceof RpcException) {
                throw (RpcException) e;
            }
            e.printStackTrace();
            throw new RpcException(ApiErrorCode.PRE_PLAY_DATA_UNKNOWN_EXCEPTION, "prePlayData", e.getMessage(), e);
        }
    }


    /*
     GET PRE PLAY MEDIA
     */
    public PlaybackData getPrePlayMedia(String mediaId, int cpid) throws RpcException {

        // Third variant of the prePlayData call. It parses the same result into PlaybackData from
        // the advert package.
        if (mediaId == null) {
            Exception nsee = new Exception();
            throw new RpcException(ApiErrorCode.PRE_PLAY_DATA_MISSING_PARAMETER, "prePlayData", "MISSING_MEDIA_ID", nsee);
        }

        try {
            Map<String, Object> params = new HashMap<String, Object>();

            String url = ConfigurationCache.getInstance().getPrePlayDataUrl();
            params.put(cpidParam, cpid);
            params.put(authDataParam, buildSessionTokenParams(navigationService, "prePlayData"));
            Map<String, String> baseData = buildCommonHeaders();
            String userId = baseData.get(idParam);
            params.put("message", baseData);
            params.put(mediaIdParam, mediaId);

            JSONRPC2Request req = new JSONRPC2Request("prePlayData", params, generateNonce());

            // Request building is identical to the two other prePlayData methods.
            JSONRPC2Response response = createConnection(new URL(url)).send(req);

            logRpcTraffic(req, response, url);

            if (response != null && response.getResult() != null) {
                // The fully qualified name is needed because the imported PlaybackItemParser from
                // the cpgo parser package already takes the simple name.
                return pl.prinodex.advert.response.PlaybackItemParser.parseString(response.getResult().toString());
            } else if (response != null && response.getError() != null) {
                ErrorData errData = MediaParser.parseErrorData(response.getError().toString());
                throw new RpcException(ApiErrorCode.PRE_PLAY_DATA_GM_EXCEPTION, errData.getCode(), userId,
                                       "prePlayData", req.toString(), response.getError().toString(), errData.getMessage(), new Exception());

            } else {
                throw new RpcException(ApiErrorCode.PRE_PLAY_DATA_EMPTY_RESPONSE, "prePlayData", "RESPONSE_IS_NULL", new Exception());
            }

        } catch (JSONRPC2SessionException jsone) {
            throw new RpcException(ApiErrorCode.PRE_PLAY_DATA_JSONRPC2_ERROR, "prePlayData", jsone.getMessage(), jsone);
        } catch (MalformedURLException mue) {
            throw new RpcException(ApiErrorCode.PRE_PLAY_DATA_MALFORMED_URL, "prePlayData", mue.getMessage(), mue);
        } catch (Exception e) {
            if (e instanceof RpcException) {
                throw (RpcException) e;
            }
            e.printStackTrace();
            throw new RpcException(ApiErrorCode.PRE_PLAY_DATA_UNKNOWN_EXCEPTION, "prePlayData", e.getMessage(), e);
        }
    }


    /*
     GET CATEGORY CONTENT WITH FLAT NAVIGATION
     */
    public CategoryContent getCategoryContentWithFlatNavigation(int categoryId, List<Filter> filters, Collection collection,
                                                                int offsetId, int limit) throws RpcException {

        // Negative ids are refused with ID_LESS_THAN_ZERO; zero is sent.
        if (categoryId < 0) {
            Exception nsee = new Exception();
            throw new RpcException(ApiErrorCode.GET_CC_FLAT_NAVIGATION_MISSING_PARAMETER,
                                   "getCategoryContentWithFlatNavigation", "ID_LESS_THAN_ZERO", nsee);
        }

        try {
            String url = ConfigurationCache.getInstance().getCategoryContentWithFlatNavigationUrl();
            JSONRPC2Session connection = createConnection(new URL(url));
            Map<String, Object> params = new HashMap<String, Object>();
            params.put(catidParam, categoryId);
            params.put(authDataParam, buildSessionTokenParams(navigationService, "getCategoryContentWithFlatNavigation"));
            Map<String, String> baseData = buildCommonHeaders();
            String userId = baseData.get(idParam);
            params.put("message", baseData);

            if (offsetId >= 0) {
                params.put(offsetParam, offsetId);
            }
            if (limit >= 0) {
                params.put(limitParam, limit);
            }

            if (filters != null) {
                params.put(filtersParam, toFilterParams(filters));
            }

            if (collection != null) {
                params.put(collectionParam, toCollectionParams(collection));
            }

            // The device block is added after filters and collection, just before the request is
            // built.
            Map<String, String> deviceInfo = getDeviceInfo();
            if (deviceInfo != null && !deviceInfo.isEmpty()) {
                params.put(deviceIdParam, deviceInfo);
            }

            JSONRPC2Request req = new JSONRPC2Request("getCategoryContentWithFlatNavigation", params, generateNonce());

            // Send and log follow the same order as the other content calls.
            JSONRPC2Response response = connection.send(req);
            logRpcTraffic(req, response, url);

            if (response != null && response.getResult() != null) {
                CategoryContent cc = CategoryContentParser.parse(response.getResult().toString());
                MediaDefCache.getInstance().cacheAll(cc.getResults());
                // Content is cached in MediaDefCache before return, as in getCategoryContent.
                return cc;
            } else if (response != null && response.getError() != null) {
                ErrorData errData = MediaParser.parseErrorData(response.getError().toString());
                throw new RpcException(ApiErrorCode.GET_CC_FLAT_NAVIGATION_GM_EXCEPTION, errData.getCode(), userId,
                                       "getCategoryContentWithFlatNavigation", req.toString(), response.getError().toString(), errData.getMessage(), new Exception());

            } else {
                throw new RpcException(ApiErrorCode.GET_CC_FLAT_NAVIGATION_EMPTY_RESPONSE,
                                       "getCategoryContentWithFlatNavigation", "RESPONSE_IS_NULL", new Exception());
            }

        } catch (JSONRPC2SessionException jsone) {
            throw new RpcException(ApiErrorCode.GET_CC_FLAT_NAVIGATION_JSONRPC2_ERROR, "getCategoryContentWithFlatNavigation",
                                   jsone.getMessage(), jsone);
        } catch (MalformedURLException mue) {
            throw new RpcException(ApiErrorCode.GET_CC_FLAT_NAVIGATION_MALFORMED_URL, "getCategoryContentWithFlatNavigation",
                                   mue.getMessage(), mue);
        } catch (Exception e) {
            if (e instanceof RpcException) {
                throw (RpcException) e;
            }
            e.printStackTrace();
            throw new RpcException(ApiErrorCode.GET_CC_FLAT_NAVIGATION_UNKNOWN_EXCEPTION, "getCategoryContentWithFlatNavigation",
                                   e.getMessage(), e);
        } catch (OutOfMemoryError e) {
            // OutOfMemoryError is an Error, not an Exception, so the catch above never sees it.
            // Here it triggers a garbage-collection request and the main activity's low-memory
            // handling, then becomes an RpcException with the OUT_OF_MEMORY_ERRROR code.
            System.gc();
            // The low-memory handler of MainActivity runs on the thread that made this call.
            MainActivity.getInstance().onLowMemory();
            throw new RpcException(ApiErrorCode.OUT_OF_MEMORY_ERRROR, "getCategoryContentWithFlatNavigation", e.getMessage(), new Exception());
        }
    }


    /*
     GET STAFF RECOMMENDATIONS
     */
    public CategoryContent getStaffRecommendations(int offsetId, int limit) throws RpcException {

        // There are no id or collection parameters. The request is fixed to type "homepage" and
        // takes only paging.
        try {
            String url = ConfigurationCache.getInstance().getStaffRecommendationsUrl();
            JSONRPC2Session connection = createConnection(new URL(url));
            Map<String, Object> params = new HashMap<String, Object>();

            params.put(authDataParam, buildSessionTokenParams(navigationService, "getStaffRecommendations"));
            Map<String, String> baseData = buildCommonHeaders();
            String userId = baseData.get(idParam);

            params.put("message", baseData);
            // The "type" key gets the literal string "homepage", taken from homepageParam.
            params.put(typeParam, homepageParam);

            if (offsetId >= 0) {
                params.put(offsetParam, offsetId);
            }
            if (limit >= 0) {
                params.put(limitParam, limit);
            }

            JSONRPC2Request req = new JSONRPC2Request("getStaffRecommendations", params, generateNonce());

            JSONRPC2Response response = connection.send(req);
            logRpcTraffic(req, response, url);

            if (response != null && response.getResult() != null) {
                CategoryContent cc = CategoryContentParser.parse(response.getResult().toString());
                MediaDefCache.getInstance().cacheAll(cc.getResults());
                // Recommended items are cached like the other content lists.
                return cc;
            } else if (response != null && response.getError() != null) {
                ErrorData errData = MediaParser.parseErrorData(response.getError().toString());
                throw new RpcException(ApiErrorCode.GET_STAFF_RECOMMENDATIONS_GM_EXCEPTION, errData.getCode(), userId,
                                       "getStaffRecommendations", req.toString(), response.getError().toString(), errData.getMessage(), new Exception());

            } else {
                throw new RpcException(ApiErrorCode.GET_STAFF_RECOMMENDATIONS_EMPTY_RESPONSE, "getStaffRecommendations",
                                       "RESPONSE_IS_NULL", new Exception());
            }

        } catch (JSONRPC2SessionException jsone) {
            throw new RpcException(ApiErrorCode.GET_STAFF_RECOMMENDATIONS_JSONRPC2_ERROR, "getStaffRecommendations",
                                   jsone.getMessage(), jsone);
        } catch (MalformedURLException mue) {
            throw new RpcException(ApiErrorCode.GET_STAFF_RECOMMENDATIONS_MALFORMED_URL, "getStaffRecommendations",
                                   mue.getMessage(), mue);
        } catch (Exception e) {
            if (e instanceof RpcException) {
                throw (RpcException) e;
            }
            e.printStackTrace();
            throw new RpcException(ApiErrorCode.GET_STAFF_RECOMMENDATIONS_UNKNOWN_EXCEPTION, "getStaffRecommendations",
                                   e.getMessage(), e);
        }
    }


    /**
     * Converts each string with Integer.valueOf, so ["3", "17"] becomes [3, 17]. A non-numeric or
     * out-of-range string throws NumberFormatException, and a null list throws
     * NullPointerException; getCategories catches both and returns null.
     */
    private static List<Integer> toIntegerList(List<String> catids) {
        List<Integer> list = new ArrayList<Integer>();
        for (String id : catids) {
            list.add(Integer.valueOf(id));
        }
        return list;
    }

    /**
     * Builds the device block that three content calls send under "deviceId". It always holds
     * "value" set to CpGoProcess.getUniqueDeviceId() and "type" set to "other". It is protected,
     * and its callers still guard against a null or empty map.
     */
    protected Map<String, String> getDeviceInfo() {
        Map<String, String> values = new HashMap<String, String>();
        values.put("value", CpGoProcess.getUniqueDeviceId());
        values.put("type", "other");
        return values;
    }
}
