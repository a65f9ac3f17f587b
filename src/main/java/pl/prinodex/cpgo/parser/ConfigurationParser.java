/*
 * Reads the server configuration JSON into a Configuration using a Jackson streaming parser. parse
 * opens the parser and hands the root object to readConfiguration, which sends each known
 * top-level key to a reader for that sub-object. The services block fans out to one reader per
 * service group, and each service entry those readers recognise is reduced by readUrl to the URL
 * of its "1.0" version. Each object reader is called with the parser on its START_OBJECT, goes
 * field by field until the matching END_OBJECT, and skips the value of any key it does not know.
 * The String constants are the JSON keys these readers match.
 */
package pl.prinodex.cpgo.parser;

import android.os.SystemClock;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

import pl.prinodex.cpgo.Media.Configuration;
import pl.prinodex.cpgo.Media.KidsMode;

public class ConfigurationParser {

    /**
     * Keys inside services.auth and services.payments, each reduced to a URL by readUrl.
     * BUILD_METHOD and FORCE_UPDATE_METHOD are used differently: they name the build field and the
     * top-level forceUpdate object.
     */
    public static final String CHECK_PIN_METHOD = "checkPin";
    public static final String SET_PIN_METHOD = "setPin";
    public static final String SET_DEVICE_NAME_METHOD = "setDeviceName";
    public static final String GET_DEVICE_LIST_METHOD = "getDeviceList";
    public static final String SET_PARENTAL_CONTROLS_METHOD = "setParentalControls";
    public static final String FORCE_UPDATE_METHOD = "forceUpdate";
    public static final String BUILD_METHOD = "build";
    public static final String GET_ORDER_STATUS_METHOD = "getOrderStatus";
    public static final String BUY_METHOD = "buy";
    public static final String GET_VAS_PRODUCTS_METHOD = "getVasProducts";
    public static final String CHECK_PRODUCT_ACCESS_METHOD = "checkProductAccess";
    public static final String CHECK_PRODUCTS_ACCESS_METHOD = "checkProductsAccess";
    public static final String GET_ACQUIRED_PRODUCTS_METHOD = "getAcquiredProducts";
    public static final String GET_ORDER_ID_METHOD = "getOrderId";
    public static final String GET_PRODUCT_METHOD = "getProduct";
    public static final String GET_CP_WALLETS_OPTION_DATA_METHOD = "getCpWalletsOptionData";
    public static final String GET_OPTION_DATA_METHOD = "getOptionData";
    public static final String GET_MULTIPLE_PRODUCTS_METHOD = "getMultipleProducts";

    /**
     * Keys inside services.navigation, plus getPlatforms, which readSystem matches. Each value is
     * a versioned object that readUrl reduces to a single URL.
     */
    public static final String GET_MEDIA_METHOD = "getMedia";
    public static final String GET_PLATFORMS_METHOD = "getPlatforms";
    public static final String GET_PACKET_BASIC_NAVIGATION_METHOD = "getPacketBasicNavigation";
    public static final String PRE_PLAY_DATA_METHOD = "prePlayData";
    public static final String GET_CATEGORY_WITH_TREE_NAVIGATION_METHOD = "getCategoryWithTreeNavigation";
    public static final String GET_STAFF_RECOMMENDATIONS_METHOD = "getStaffRecommendations";
    public static final String GET_CATEGORY_WITH_BASIC_NAVIGATION_METHOD = "getCategoryWithBasicNavigation";
    public static final String GET_TV_CHANNELS_FLAT_NAVIGATION_METHOD = "getTvChannelsFlatNavigation";
    public static final String GET_TV_CHANNELS_METHOD = "getTvChannels";
    public static final String GET_CUSTOM_CONTENT_WITH_TREE_NAVIGATION_METHOD = "getCustomContentWithTreeNavigation";
    public static final String GET_SUB_CATEGORIES_WITH_BASIC_NAVIGATION_METHOD = "getSubCategoriesWithBasicNavigation";
    public static final String GET_SUB_CATEGORIES_WITH_TREE_NAVIGATION_METHOD ="getSubCategoriesWithTreeNavigation";
    public static final String GET_CATEGORY_WITH_FLAT_NAVIGATION_METHOD = "getCategoryWithFlatNavigation";
    public static final String GET_PACKET_CONTENT_METHOD = "getPacketContent";
    public static final String GET_SUB_CATEGORIES_METHOD = "getSubCategories";
    public static final String GET_CUSTOM_CONTENT_LISTS_METHOD = "getCustomContentLists";
    public static final String GET_TV_CHANNELS_TREE_NAVIGATION_METHOD = "getTvChannelsTreeNavigation";
    public static final String GET_PACKET_CONTENT_WITH_TREE_NAVIGATION_METHOD = "getPacketContentWithTreeNavigation";
    public static final String GET_LIVE_CHANNELS_FLAT_NAVIGATION_METHOD = "getLiveChannelsFlatNavigation";
    public static final String SEARCH_AUTOCOMPLETE_METHOD = "searchAutocomplete";
    public static final String SEARCH_CONTENT_WITH_TREE_NAVIGATION_METHOD = "searchContentWithTreeNavigation";
    public static final String GET_CATEGORY_METHOD = "getCategory";
    public static final String GET_CATEGORY_CONTENT_METHOD = "getCategoryContent";
    public static final String GET_LIVE_CHANNELS_BASIC_NAVIGATION_METHOD = "getLiveChannelsBasicNavigation";
    public static final String GET_HELP_METHOD = "getHelp";
    public static final String GET_LIVE_CHANNELS_TREE_NAVIGATION_METHOD = "getLiveChannelsTreeNavigation";
    public static final String GET_CUSTOM_CONTENT_METHOD = "getCustomContent";
    public static final String GET_PACKET_FLAT_NAVIGATION_METHOD = "getPacketFlatNavigation";
    public static final String GET_CHANNELS_PROGRAM_METHOD = "getChannelsProgram";
    public static final String SEARCH_CONTENT_METHOD = "searchContent";
    public static final String GET_TV_CHANNELS_BASIC_NAVIGATION_METHOD = "getTvChannelsBasicNavigation";
    public static final String GET_PACKET_TREE_NAVIGATION_METHOD = "getPacketTreeNavigation";
    public static final String GET_CHANNELS_CURRENT_PROGRAM_METHOD = "getChannelsCurrentProgram";
    public static final String GET_SUB_CATEGORIES_WITH_FLAT_NAVIGATION_METHOD = "getSubCategoriesWithFlatNavigation";
    public static final String GET_LIVE_CHANNELS_METHOD = "getLiveChannels";
    public static final String GET_CATEGORY_CONTENT_WITH_TREE_NAVIGATION_METHOD = "getCategoryContentWithTreeNavigation";
    public static final String GET_CATEGORY_CONTENT_WITH_FLAT_NAVIGATION_METHOD = "getCategoryContentWithFlatNavigation";
    public static final String GET_MEDIA_RELATED_CONTENT_METHOD = "getMediaRelatedContent";

    /**
     * Keys inside services.drm.
     */
    public static final String GET_PSEUDO_LICENSE_METHOD = "getPseudoLicense";
    public static final String GET_WIDEVINE_LICENSE_METHOD = "getWidevineLicense";
    public static final String INDIVIDUALIZE_OBTERIA_METHOD = "individualizeObteria";

    /**
     * Keys inside services.packet_bundle; GET_CONFIGURATION_METHOD is matched in services.system
     * instead.
     */
    public static final String GET_USER_BUNDLES_METHOD = "getUserBundles";
    public static final String SET_USER_BUNDLES_METHOD = "setUserBundles";
    public static final String GET_CONFIGURATION_METHOD = "getConfiguration";

    /**
     * Keys inside services.user_content.
     */
    public static final String ADD_SUBSCRIBED_CATEGORY_METHOD = "addSubscribedCategory";
    public static final String GET_SUBSCRIBED_CATEGORIES_METHOD = "getSubscribedCategories";
    public static final String GET_SUBSCRIBED_CATEGORIES_CONTENT_METHOD = "getSubscribedCategoriesContent";
    public static final String DEL_SUBSCRIBED_CATEGORY_METHOD = "delSubscribedCategory";

    /**
     * Keys of the top-level payments object, each read as a product by MediaParser.readMDProduct.
     */
    public static final String NO_ADS_PRODUCT_KEY = "noAdsProduct";
    public static final String CP_GO_PRODUCT_KEY = "cpGoProduct";

    /**
     * Top-level keys. PAYMENTS_KEY and NAVIGATION_KEY have the same text as SERVICES_PAYMENTS_KEY
     * and SERVICES_NAVIGATION_KEY, but each switch only sees keys at its own nesting level, so the
     * two pairs never collide.
     */
    public static final String PAYMENTS_KEY = "payments";
    public static final String CONTACT_PHONES_KEY = "contactPhones";
    public static final String CONTACT_MOBILE_PHONES_KEY = "contactMobilePhones";
    public static final String REPORTING_KEY = "reporting";
    public static final String TIME_KEY = "time";
    public static final String NAVIGATION_KEY = "navigation";

    /**
     * readUrl keeps only the entry whose key equals VERSION_VALUE and, inside it, the field named
     * URL_KEY.
     */
    public static final String VERSION_VALUE = "1.0";
    public static final String URL_KEY = "url";

    /**
     * The top-level services key and the group keys inside it, each dispatched by readServices to
     * its own reader.
     */
    public static final String SERVICES_KEY = "services";
    public static final String AUTH_KEY = "auth";
    public static final String SERVICES_PAYMENTS_KEY = "payments";
    public static final String USER_CONTENT_KEY = "user_content";
    public static final String DRM_KEY = "drm";
    public static final String SYSTEM_KEY = "system";
    public static final String SERVICES_NAVIGATION_KEY = "navigation";
    public static final String PACKET_BUNDLE_KEY = "packet_bundle";

    /**
     * Keys of the top-level navigation object and of its kidsMode child object.
     */
    public static final String ROOT_CATEGORY_ID_KEY = "rootCategoryId";
    public static final String MOVIE_CATEGORY_ID_KEY = "movieCategoryId";
    public static final String KIDS_CATEGORY_ID_KEY = "kidsCategoryId";
    public static final String KIDS_MODE_KEY = "kidsMode";
    public static final String AGE_GROUPS_KEY = "ageGroups";
    public static final String TV_CHANNELS_FILTERS_KEY = "tvChannelsFilters";

    /**
     * Keys of each age-group object in kidsMode.ageGroups.
     */
    public static final String DESCRIPTION_KEY = "description";
    public static final String FILTERS_KEY = "filters";
    public static final String GENRES_KEY = "genres";

    /**
     * Keys inside services.auth, matched by readAuth alongside the PIN, device and
     * parental-control keys.
     */
    public static final String LOGIN_KEY = "login";
    public static final String LOGOUT_KEY = "logout";
    public static final String GET_SESSION_KEY = "getSession";
    public static final String GET_UNACCEPTED_RULES_KEY = "getUnacceptedRules";
    public static final String ACCEPT_RULES_KEY = "acceptRules";


    /**
     * Whether reading returns or throws, finally closes the parser unless it is already closed.
     * AUTO_CLOSE_SOURCE makes that close also close the reader built over the content string.
     */
    public static Configuration parse(String content) throws IOException {
        JsonParser parser;
        JsonFactory jsonFactory = new JsonFactory();
        parser = null;
        try {
            parser = jsonFactory.createParser(content);
            parser.enable(JsonParser.Feature.AUTO_CLOSE_SOURCE);
            // Moves onto the root START_OBJECT that readConfiguration expects. The token is not
            // checked.
            parser.nextToken(); // START_OBJECT
            return readConfiguration(parser);
        } finally {
            if(parser != null && !parser.isClosed())
                parser.close();
        }
    }

    private static Configuration readConfiguration(JsonParser parser) throws IOException {
        Configuration configuration = new Configuration();

        // Each iteration starts on a FIELD_NAME, records the name and steps onto the value, so
        // every case below begins on the value's first token, such as START_OBJECT for a nested
        // object. The loop ends on the root's END_OBJECT.
        while (parser.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = parser.getCurrentName();
            parser.nextToken();

            switch (fieldName) {
                case SERVICES_KEY : {
                    configuration.services = readServices(parser);
                    break;
                }

                case TIME_KEY : {
                    // The server time is stored together with the device uptime at the moment of
                    // parsing, in whole seconds. elapsedRealtime counts milliseconds since boot
                    // and does not jump when the wall clock is changed, so 125,400 ms is stored as
                    // 125 after integer division.
                    configuration.serverTime = parser.getValueAsLong();
                    configuration.receivedElapsedSeconds = SystemClock.elapsedRealtime() / 1000;
                    break;
                }

                // The nested navigation object holds category ids and kids-mode settings. It is
                // read by readConfigurationNavigation, not by readServicesNavigation.
                case NAVIGATION_KEY : {
                    configuration.navigation = readConfigurationNavigation(parser);
                    break;
                }
                case PAYMENTS_KEY: {
                    configuration.payments = readConfigurationPayments(parser);
                    break;
                }
                case CONTACT_PHONES_KEY:{
                    // The parser sits on the array's START_ARRAY. Each element's text is appended
                    // in array order, duplicates included, until END_ARRAY; an empty array adds
                    // nothing.
                    while (parser.nextToken() != JsonToken.END_ARRAY) {
                        configuration.contactPhones.add(parser.getText());
                    }
                    break;
                }
                case CONTACT_MOBILE_PHONES_KEY:{
                    // Same array walk as contactPhones, filling the mobile list.
                    while (parser.nextToken() != JsonToken.END_ARRAY) {
                        configuration.contactMobilePhones.add(parser.getText());
                    }
                    break;
                }
                case REPORTING_KEY:{
                    configuration.reporting = ReportingParser.parse(parser);
                    break;
                }

                // The top-level forceUpdate object is read only for its build number, which is
                // stored as version.
                case FORCE_UPDATE_METHOD:{
                    configuration.version = readBuildVersion(parser);
                    break;
                }
                // skipChildren consumes an unknown object or array up to its closing token and
                // does nothing for a scalar, so the loop stays aligned on the next field name.
                default: parser.skipChildren();
            }
        }
        return configuration;
    }

    /**
     * Reads the top-level payments object. Both product keys go to MediaParser.readMDProduct with
     * the parser on the product's value; a product key that is missing leaves its field as
     * Configuration.Payments created it.
     */
    private static Configuration.Payments readConfigurationPayments(JsonParser parser) throws IOException {
        Configuration.Payments payments = new Configuration.Payments();

        while (parser.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = parser.getCurrentName();
            parser.nextToken();

            switch (fieldName) {
                case NO_ADS_PRODUCT_KEY:
                    payments.noAdsProduct = MediaParser.readMDProduct(parser);
                    break;

                case CP_GO_PRODUCT_KEY:
                    payments.cpGoProduct = MediaParser.readMDProduct(parser);
                    break;

                default:
                    parser.skipChildren();
            }
        }
        return payments;
    }

    /**
     * Reads the top-level navigation object into category ids and kids mode. A missing id key
     * leaves the field at its initial value.
     */
    private static Configuration.Navigation readConfigurationNavigation(JsonParser parser) throws IOException {
        Configuration.Navigation navigation = new Configuration.Navigation();

        while (parser.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = parser.getCurrentName();
            parser.nextToken();

            switch (fieldName) {
                case ROOT_CATEGORY_ID_KEY:{

                    // getValueAsInt also parses a numeric string, so "12" gives 12, while a value
                    // that cannot be converted gives 0.
                    navigation.rootCategoryId = parser.getValueAsInt();
                    break;
                }

                case MOVIE_CATEGORY_ID_KEY: {
                    navigation.movieCategoryId = parser.getValueAsInt();
                    break;
                }

                case KIDS_CATEGORY_ID_KEY: {
                    navigation.kidsCategoryId = parser.getValueAsInt();
                    break;
                }

                // The parser is on kidsMode's START_OBJECT, which readKidsMode consumes through
                // its END_OBJECT.
                case KIDS_MODE_KEY: {
                    navigation.kidsMode = readKidsMode(parser);
                    break;
                }
                default: parser.skipChildren();

            }
        }

        return navigation;
    }

    /**
     * Builds the kids-mode settings: each ageGroups element is an object read by readAgeGroup and
     * added in array order, and tvChannelsFilters goes to FilterParser.readUniqueFilters.
     */
    private static KidsMode readKidsMode(JsonParser parser) throws IOException {
        KidsMode kidsMode = new KidsMode();

        while (parser.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = parser.getCurrentName();
            parser.nextToken();

            switch (fieldName) {
                case AGE_GROUPS_KEY:{

                    // nextToken lands on each element's START_OBJECT, and readAgeGroup consumes it
                    // through the matching END_OBJECT. The next call therefore reaches the
                    // following element or END_ARRAY, so two group objects add two entries.
                    while (parser.nextToken() != JsonToken.END_ARRAY) {
                        kidsMode.ageGroups.add(readAgeGroup(parser));
                    }

                    break;
                }

                case TV_CHANNELS_FILTERS_KEY: {
                    kidsMode.filters = FilterParser.readUniqueFilters(parser);
                    break;
                }

                default: parser.skipChildren();

            }
        }

        return kidsMode;
    }

    /**
     * Reads one age group: description becomes name, genres become tags, and filters go through
     * FilterParser.readUniqueFilters; other keys are skipped.
     */
    private static KidsMode.AgeGroup readAgeGroup(JsonParser parser) throws IOException {
        KidsMode.AgeGroup ageGroup = new KidsMode.AgeGroup();

        while (parser.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = parser.getCurrentName();
            parser.nextToken();

            switch (fieldName) {
                case DESCRIPTION_KEY: {
                    ageGroup.name = parser.getValueAsString();
                    break;
                }
                case GENRES_KEY: {

                    // Genre strings are appended to tags in array order, with duplicates kept.
                    while (parser.nextToken() != JsonToken.END_ARRAY) {
                        ageGroup.tags.add(parser.getValueAsString());
                    }
                    break;
                }
                case FILTERS_KEY: {
                    ageGroup.filters = FilterParser.readUniqueFilters(parser);
                    break;
                }
                default: parser.skipChildren();
            }
        }

        return ageGroup;
    }

    /**
     * Returns the build number from the forceUpdate object, or 0 when it has no build key. If
     * build appears twice, the later value wins.
     */
    private static int readBuildVersion(JsonParser parser) throws IOException {
        int build = 0;

        while (parser.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = parser.getCurrentName();
            parser.nextToken();

            switch (fieldName) {
                case BUILD_METHOD: {
                    build = parser.getValueAsInt();
                    break;
                }
            }

            // This runs after every field, matched or not. It skips a nested value so the loop
            // stays on field names, and it does nothing on the scalar build value; this takes the
            // place of the default branch used by the other readers.
            parser.skipChildren();
        }

        return build;
    }

    /**
     * Dispatches each group under services to its reader, with the parser on that group's
     * START_OBJECT. A group missing from the JSON leaves its field as Configuration.Services
     * created it.
     */
    private static Configuration.Services readServices(JsonParser parser) throws IOException {
        Configuration.Services services = new Configuration.Services();
        while (parser.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = parser.getCurrentName();
            parser.nextToken();

            switch (fieldName) {
                case AUTH_KEY : {
                    services.auth = readAuth(parser);
                    break;
                }
                // Although the key is "payments", this reads service endpoints through
                // readServicesPayments, not the product object read at the top level.
                case SERVICES_PAYMENTS_KEY : {
                    services.payments = readServicesPayments(parser);
                    break;
                }
                case SERVICES_NAVIGATION_KEY : {
                    services.navigation = readServicesNavigation(parser);
                    break;
                }
                case PACKET_BUNDLE_KEY : {
                    services.packetBundle = readPacketBundle(parser);
                    break;
                }
                case SYSTEM_KEY : {
                    services.system = readSystem(parser);
                    break;
                }
                case USER_CONTENT_KEY : {
                    services.userContent = readUserContent(parser);
                    break;
                }

                case DRM_KEY : {
                    services.drm = readDrm(parser);
                    break;
                }

                default: parser.skipChildren();
            }
        }
        return services;
    }

    /**
     * Reads the drm group. Each known method name is mapped to its URL through readUrl, which
     * gives null when the entry has no "1.0" version.
     */
    private static Configuration.Services.Drm readDrm(JsonParser parser) throws IOException {
        Configuration.Services.Drm drm = new Configuration.Services.Drm();

        while (parser.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = parser.getCurrentName();
            parser.nextToken();

            switch (fieldName) {
                case GET_PSEUDO_LICENSE_METHOD:
                    drm.getPseudoLicense = readUrl(parser);
                    break;

                case GET_WIDEVINE_LICENSE_METHOD:
                    drm.getWidevineLicense = readUrl(parser);
                    break;

                case INDIVIDUALIZE_OBTERIA_METHOD:
                    drm.individualizeObteria = readUrl(parser);
                    break;

                default:
                    parser.skipChildren();

            }
        }

        return drm;
    }

    /**
     * Reads the auth group. Each of the ten recognised keys is reduced by readUrl to the URL of
     * its "1.0" version, and any other key is skipped.
     */
    private static Configuration.Services.Auth readAuth(JsonParser parser) throws IOException {
        Configuration.Services.Auth auth = new Configuration.Services.Auth();
        while (parser.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = parser.getCurrentName();
            parser.nextToken();

            switch (fieldName) {
                case LOGIN_KEY: {
                    auth.login = readUrl(parser);
                    break;
                }
                case LOGOUT_KEY : {
                    auth.logout = readUrl(parser);
                    break;
                }

                case GET_SESSION_KEY: {
                    auth.getSession = readUrl(parser);
                    break;
                }

                case GET_UNACCEPTED_RULES_KEY: {
                    auth.getUnacceptedRules = readUrl(parser);
                    break;
                }

                case ACCEPT_RULES_KEY: {
                    auth.acceptRules = readUrl(parser);
                    break;
                }

                case CHECK_PIN_METHOD : {
                    auth.checkPin = readUrl(parser);
                    break;
                }
                case SET_PIN_METHOD : {
                    auth.setPin = readUrl(parser);
                    break;
                }
                case SET_DEVICE_NAME_METHOD : {
                    auth.setDeviceName = readUrl(parser);
                    break;
                }
                case GET_DEVICE_LIST_METHOD : {
                    auth.getDeviceList = readUrl(parser);
                    break;
                }
                case SET_PARENTAL_CONTROLS_METHOD : {
                    auth.setParentalControls = readUrl(parser);
                    break;
                }
                default: parser.skipChildren();
            }
        }
        return auth;
    }

    /**
     * Reads the payments group of services. Each of the eleven recognised keys becomes one URL
     * through readUrl.
     */
    private static Configuration.Services.Payments readServicesPayments(JsonParser parser) throws IOException {

        Configuration.Services.Payments payments = new Configuration.Services.Payments();

        while (parser.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = parser.getCurrentName();
            parser.nextToken();

            switch (fieldName) {
                case GET_ORDER_STATUS_METHOD:{
                    payments.getOrderStatus = readUrl(parser);
                    break;
                }
                case BUY_METHOD:{
                    payments.buy = readUrl(parser);
                    break;
                }
                case GET_VAS_PRODUCTS_METHOD:{
                    payments.getVasProducts = readUrl(parser);
                    break;
                }
                case CHECK_PRODUCT_ACCESS_METHOD:{
                    payments.checkProductAccess = readUrl(parser);
                    break;
                }
                case CHECK_PRODUCTS_ACCESS_METHOD:{
                    payments.checkProductsAccess = readUrl(parser);
                    break;
                }
                case GET_ACQUIRED_PRODUCTS_METHOD:{
                    payments.getAcquiredProducts = readUrl(parser);
                    break;
                }
                case GET_ORDER_ID_METHOD:{
                    payments.getOrderId = readUrl(parser);
                    break;
                }
                case GET_PRODUCT_METHOD:{
                    payments.getProduct = readUrl(parser);
                    break;
                }
                case GET_CP_WALLETS_OPTION_DATA_METHOD:{
                    payments.getCpWalletsOptionData = readUrl(parser);
                    break;
                }
                case GET_OPTION_DATA_METHOD:{
                    payments.getOptionData = readUrl(parser);
                    break;
                }
                case GET_MULTIPLE_PRODUCTS_METHOD:{
                    payments.getMultipleProducts = readUrl(parser);
                    break;
                }
                default: parser.skipChildren();
            }
        }
        return payments;
    }

    /**
     * Reads the system group, which holds the configuration endpoint and the platforms endpoint.
     */
    private static Configuration.Services.System readSystem(JsonParser parser) throws IOException {
        Configuration.Services.System system = new Configuration.Services.System();
        while (parser.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = parser.getCurrentName();
            parser.nextToken();

            switch (fieldName) {
                case GET_CONFIGURATION_METHOD:{
                    system.getConfiguration = readUrl(parser);
                    break;
                }
                case GET_PLATFORMS_METHOD:{
                    system.getPlatforms = readUrl(parser);
                    break;
                }
                default: parser.skipChildren();
            }
        }
        return system;
    }

    /**
     * Reads the user_content group, which holds the subscribed-category endpoints.
     */
    private static Configuration.Services.UserContent readUserContent(JsonParser parser) throws IOException {
        Configuration.Services.UserContent userContent = new Configuration.Services.UserContent();

        while (parser.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = parser.getCurrentName();
            parser.nextToken();

            switch (fieldName) {
                case ADD_SUBSCRIBED_CATEGORY_METHOD : {
                    userContent.addSubscribedCategory = readUrl(parser);
                    break;
                }
                case GET_SUBSCRIBED_CATEGORIES_METHOD : {
                    userContent.getSubscribedCategories = readUrl(parser);
                    break;
                }
                case GET_SUBSCRIBED_CATEGORIES_CONTENT_METHOD : {
                    userContent.getSubscribedCategoriesContent = readUrl(parser);
                    break;
                }
                case  DEL_SUBSCRIBED_CATEGORY_METHOD : {
                    userContent.delSubscribedCategory = readUrl(parser);
                    break;
                }
                default: parser.skipChildren();
            }
        }
        return userContent;
    }

    /**
     * Reads the packet_bundle group, which holds the get and set user-bundle endpoints.
     */
    private static Configuration.Services.PacketBundle readPacketBundle(JsonParser parser) throws IOException {
        Configuration.Services.PacketBundle packetBundle = new Configuration.Services.PacketBundle();

        while (parser.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = parser.getCurrentName();
            parser.nextToken();

            switch (fieldName) {
                case GET_USER_BUNDLES_METHOD : {
                    packetBundle.getUserBundles = readUrl(parser);
                    break;
                }
                case SET_USER_BUNDLES_METHOD : {
                    packetBundle.setUserBundles = readUrl(parser);
                    break;
                }
                default: parser.skipChildren();
            }
        }
        return packetBundle;
    }

    /**
     * Reads the navigation group of services, which holds the content, category, channel, packet
     * and search endpoints. Each is reduced to a URL by readUrl, and keys not listed here are
     * skipped.
     */
    private static Configuration.Services.Navigation readServicesNavigation(JsonParser parser) throws IOException {

        Configuration.Services.Navigation navigation = new Configuration.Services.Navigation();

        while (parser.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = parser.getCurrentName();
            parser.nextToken();

            switch (fieldName) {
                case GET_MEDIA_METHOD : {
                    navigation.getMedia = readUrl(parser);
                    break;
                }
                case GET_PACKET_BASIC_NAVIGATION_METHOD : {
                    navigation.getPacketBasicNavigation = readUrl(parser);
                    break;
                }
                case PRE_PLAY_DATA_METHOD : {
                    navigation.prePlayData = readUrl(parser);
                    break;
                }
                case GET_CATEGORY_WITH_TREE_NAVIGATION_METHOD : {
                    navigation.getCategoryWithTreeNavigation = readUrl(parser);
                    break;
                }
                case GET_STAFF_RECOMMENDATIONS_METHOD : {
                    navigation.getStaffRecommendations = readUrl(parser);
                    break;
                }
                case GET_CATEGORY_WITH_BASIC_NAVIGATION_METHOD : {
                    navigation.getCategoryWithBasicNavigation = readUrl(parser);
                    break;
                }
                case GET_TV_CHANNELS_FLAT_NAVIGATION_METHOD : {
                    navigation.getTvChannelsFlatNavigation = readUrl(parser);
                    break;
                }
                case GET_TV_CHANNELS_METHOD : {
                    navigation.getTvChannels = readUrl(parser);
                    break;
                }
                case GET_CUSTOM_CONTENT_WITH_TREE_NAVIGATION_METHOD : {
                    navigation.getCustomContentWithTreeNavigation = readUrl(parser);
                    break;
                }
                case GET_SUB_CATEGORIES_WITH_BASIC_NAVIGATION_METHOD : {
                    navigation.getSubCategoriesWithBasicNavigation = readUrl(parser);
                    break;
                }
                case GET_SUB_CATEGORIES_WITH_TREE_NAVIGATION_METHOD : {
                    navigation.getSubCategoriesWithTreeNavigation = readUrl(parser);
                    break;
                }
                case GET_CATEGORY_WITH_FLAT_NAVIGATION_METHOD : {
                    navigation.getCategoryWithFlatNavigation = readUrl(parser);
                    break;
                }
                case GET_PACKET_CONTENT_METHOD : {
                    navigation.getPacketContent = readUrl(parser);
                    break;
                }
                case GET_SUB_CATEGORIES_METHOD : {
                    navigation.getSubCategories = readUrl(parser);
                    break;
                }
                case GET_CUSTOM_CONTENT_LISTS_METHOD : {
                    navigation.getCustomContentLists = readUrl(parser);
                    break;
                }
                case GET_TV_CHANNELS_TREE_NAVIGATION_METHOD : {
                    navigation.getTvChannelsTreeNavigation = readUrl(parser);
                    break;
                }
                case GET_PACKET_CONTENT_WITH_TREE_NAVIGATION_METHOD : {
                    navigation.getPacketContentWithTreeNavigation = readUrl(parser);
                    break;
                }
                case GET_LIVE_CHANNELS_FLAT_NAVIGATION_METHOD : {
                    navigation.getLiveChannelsFlatNavigation = readUrl(parser);
                    break;
                }
                case SEARCH_AUTOCOMPLETE_METHOD : {
                    navigation.searchAutocomplete = readUrl(parser);
                    break;
                }
                case SEARCH_CONTENT_WITH_TREE_NAVIGATION_METHOD : {
                    navigation.searchContentWithTreeNavigation = readUrl(parser);
                    break;
                }
                case GET_CATEGORY_METHOD : {
                    navigation.getCategory = readUrl(parser);
                    break;
                }
                case GET_CATEGORY_CONTENT_METHOD : {
                    navigation.getCategoryContent = readUrl(parser);
                    break;
                }
                case GET_LIVE_CHANNELS_BASIC_NAVIGATION_METHOD : {
                    navigation.getLiveChannelsBasicNavigation = readUrl(parser);
                    break;
                }
                case GET_HELP_METHOD : {
                    navigation.getHelp = readUrl(parser);
                    break;
                }
                case GET_LIVE_CHANNELS_TREE_NAVIGATION_METHOD : {
                    navigation.getLiveChannelsTreeNavigation = readUrl(parser);
                    break;
                }
                case GET_CUSTOM_CONTENT_METHOD : {
                    navigation.getCustomContent = readUrl(parser);
                    break;
                }
                case GET_PACKET_FLAT_NAVIGATION_METHOD : {
                    navigation.getPacketFlatNavigation = readUrl(parser);
                    break;
                }
                case GET_CHANNELS_PROGRAM_METHOD : {
                    navigation.getChannelsProgram = readUrl(parser);
                    break;
                }
                case SEARCH_CONTENT_METHOD : {
                    navigation.searchContent = readUrl(parser);
                    break;
                }
                case GET_TV_CHANNELS_BASIC_NAVIGATION_METHOD : {
                    navigation.getTvChannelsBasicNavigation = readUrl(parser);
                    break;
                }
                case GET_PACKET_TREE_NAVIGATION_METHOD : {
                    navigation.getPacketTreeNavigation = readUrl(parser);
                    break;
                }
                case GET_CHANNELS_CURRENT_PROGRAM_METHOD : {
                    navigation.getChannelsCurrentProgram = readUrl(parser);
                    break;
                }
                case GET_SUB_CATEGORIES_WITH_FLAT_NAVIGATION_METHOD : {
                    navigation.getSubCategoriesWithFlatNavigation = readUrl(parser);
                    break;
                }
                case GET_LIVE_CHANNELS_METHOD : {
                    navigation.getLiveChannels = readUrl(parser);
                    break;
                }
                case GET_CATEGORY_CONTENT_WITH_TREE_NAVIGATION_METHOD : {
                    navigation.getCategoryContentWithTreeNavigation = readUrl(parser);
                    break;
                }
                case GET_CATEGORY_CONTENT_WITH_FLAT_NAVIGATION_METHOD : {
                    navigation.getCategoryContentWithFlatNavigation = readUrl(parser);
                    break;
                }
                case GET_MEDIA_RELATED_CONTENT_METHOD : {
                    navigation.getMediaRelatedContent = readUrl(parser);
                    break;
                }
                default: parser.skipChildren();
            }
        }
        return navigation;
    }

    // Reads the "url" of the "1.0" version entry of a service method.
    private static String readUrl(JsonParser parser) throws IOException {
        // Stays null unless a "1.0" entry with a url field is found. For example,
        // {"0.9":{"url":"a"},"1.0":{"url":"b"}} returns b, while {"0.9":{"url":"a"}} returns null.
        String url = null;

        while (parser.nextToken() != JsonToken.END_OBJECT) {
            // For a FIELD_NAME token, getText returns the field name, so this matches the
            // getCurrentName calls in the other readers.
            String fieldName = parser.getText();
            parser.nextToken();

            switch (fieldName) {
                case VERSION_VALUE : {

                    // Walks the fields of the "1.0" object up to its END_OBJECT; if url is
                    // repeated, the last value is kept.
                    while (parser.nextToken() != JsonToken.END_OBJECT) {
                        String internalFieldName = parser.getText();
                        parser.nextToken();

                        switch (internalFieldName){
                            case URL_KEY : {
                                // getText returns the text of any scalar token, so a numeric url
                                // is kept as its digits.
                                url = parser.getText();
                                break;
                            }
                            default: parser.skipChildren();
                        }
                    }

                    break;
                }
                // Other version keys are skipped whole, so their url fields never overwrite the
                // result.
                default: parser.skipChildren();
            }
        }
        return url;
    }
}
