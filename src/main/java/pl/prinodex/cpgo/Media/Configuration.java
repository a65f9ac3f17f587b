/*
 * Holds the configuration data kept by ConfigurationCache, together with the names of the remote
 * API methods the app calls. The String constants give each method's name, which is the constant's
 * name without its Method suffix, and two bookmark URLs. The instance fields hold parsed data:
 * category ids and kids mode in navigation, per-method strings grouped under Services, subscribed
 * and acquired ids, payment products, reporting, server time and session expiry, contact numbers
 * and the media grid setup.
 */
package pl.prinodex.cpgo.Media;

import java.util.ArrayList;
import java.util.List;

public class Configuration {

    /**
     * Auth method names. Services.Auth below has exactly one field for each of these ten names.
     */
    public static final String loginMethod = "login";
    public static final String logoutMethod = "logout";
    public static final String getSessionMethod = "getSession";
    public static final String getUnacceptedRulesMethod = "getUnacceptedRules";
    public static final String acceptRulesMethod = "acceptRules";
    public static final String checkPinMethod = "checkPin";
    public static final String setPinMethod = "setPin";
    public static final String setDeviceNameMethod = "setDeviceName";
    public static final String getDeviceListMethod = "getDeviceList";
    public static final String setParentalControlsMethod = "setParentalControls";
    public static final String getCategoriesMethod = "getCategories";
    public static final String getCategoryMethod = "getCategory";
    public static final String getCategoryContentMethod = "getCategoryContent";
    public static final String getHelpMethod = "getHelp";
    /**
     * Bundle read and write methods, mirrored by the two fields of Services.PacketBundle.
     */
    public static final String getUserBundlesMethod = "getUserBundles";

    public static final String setUserBundlesMethod = "setUserBundles";

    /**
     * This and getPlatforms match the two fields of Services.System.
     */
    public static final String getConfigurationMethod = "getConfiguration";

    public static final String getPlatformsMethod = "getPlatforms";

    /**
     * Subscribed-category methods. Services.UserContent has one field for each of the four.
     */
    public static final String addSubscribedCategoryMethod = "addSubscribedCategory";
    public static final String getSubscribedCategoriesMethod = "getSubscribedCategories";
    public static final String getSubscribedCategoriesContentMethod = "getSubscribedCategoriesContent";
    public static final String delSubscribedCategoryMethod = "delSubscribedCategory";

    public static final String getTvChannelsMethod = "getTvChannels";

    /**
     * DRM methods, one for each field of Services.Drm.
     */
    public static final String getPseudoLicenseMethod = "getPseudoLicense";

    public static final String getWidevineLicenseMethod = "getWidevineLicense";

    public static final String individualizeObteriaMethod = "individualizeObteria";

    public static final String getMediaRelatedContentMethod = "getMediaRelatedContent";

    public static final String getChannelsProgramMethod = "getChannelsProgram";

    public static final String getChannelsCurrentProgramMethod = "getChannelsCurrentProgram";

    /**
     * Category and subcategory variants by navigation style, flat, tree or basic, through
     * getMedia. Each has a field of the same name in Services.Navigation.
     */
    public static final String getCategoryContentWithFlatNavigationMethod = "getCategoryContentWithFlatNavigation";
    public static final String getCategoryContentWithTreeNavigationMethod = "getCategoryContentWithTreeNavigation";
    public static final String getSubCategoriesMethod = "getSubCategories";
    public static final String getSubCategoriesWithFlatNavigationMethod = "getSubCategoriesWithFlatNavigation";
    public static final String getSubCategoriesWithTreeNavigationMethod = "getSubCategoriesWithTreeNavigation";
    public static final String getSubCategoriesWithBasicNavigationMethod = "getSubCategoriesWithBasicNavigation";
    public static final String getCategoryWithTreeNavigationMethod = "getCategoryWithTreeNavigation";
    public static final String getCategoryWithBasicNavigationMethod = "getCategoryWithBasicNavigation";
    public static final String getCategoryWithFlatNavigationMethod = "getCategoryWithFlatNavigation";
    public static final String getMediaMethod = "getMedia";

    public static final String searchContentMethod = "searchContent";

    public static final String searchContentWithTreeNavigationMethod = "searchContentWithTreeNavigation";

    /**
     * Payment and order methods. Services.Payments has a field for each of the eleven names from
     * here through getOrderStatus.
     */
    public static final String checkProductAccessMethod = "checkProductAccess";
    public static final String checkProductsAccessMethod = "checkProductsAccess";
    public static final String getProductMethod = "getProduct";
    public static final String getMultipleProductsMethod = "getMultipleProducts";
    public static final String getVasProductsMethod = "getVasProducts";

    public static final String getAcquiredProductsMethod = "getAcquiredProducts";

    public static final String getOrderIdMethod = "getOrderId";
    public static final String getCpWalletsOptionDataMethod = "getCpWalletsOptionData";
    public static final String getOptionDataMethod = "getOptionData";
    public static final String buyMethod = "buy";
    public static final String getOrderStatusMethod = "getOrderStatus";

    /**
     * Packet content and navigation variants, each matched by a field in Services.Navigation.
     */
    public static final String getPacketContentMethod = "getPacketContent";

    public static final String getPacketFlatNavigationMethod = "getPacketFlatNavigation";

    public static final String getPacketContentWithTreeNavigationMethod = "getPacketContentWithTreeNavigation";

    public static final String getPacketBasicNavigationMethod = "getPacketBasicNavigation";

    public static final String getPacketTreeNavigationMethod = "getPacketTreeNavigation";

    public static final String getMediaListMethod = "getMediaList";

    public static final String prePlayDataMethod = "prePlayData";

    /**
     * These two are full URLs ending in a slash, not method names, and no Services field mirrors
     * them.
     */
    public static final String bookmarksCategoryUrl = "https://api.example/bookmarks/category/";

    public static final String bookmarksActionUrl = "https://api.example/bookmarks/action/";

    /**
     * Custom content methods; the staff, TV and live channel names below likewise have same-named
     * fields in Services.Navigation.
     */
    public static final String getCustomContentMethod = "getCustomContent";

    public static final String getCustomContentListsMethod = "getCustomContentLists";

    /**
     * see getCustomContentMethod
     */
    public static final String getCustomContentWithTreeNavigationMethod = "getCustomContentWithTreeNavigation";

    public static final String getStaffRecommendationsMethod = "getStaffRecommendations";
    public static final String getTvChannelsBasicNavigationMethod = "getTvChannelsBasicNavigation";
    public static final String getTvChannelsFlatNavigationMethod = "getTvChannelsFlatNavigation";
    public static final String getTvChannelsTreeNavigationMethod = "getTvChannelsTreeNavigation";


    public static final String getLiveChannelsMethod = "getLiveChannels";
    public static final String getLiveChannelsBasicNavigationMethod = "getLiveChannelsBasicNavigation";
    public static final String getLiveChannelsFlatNavigationMethod = "getLiveChannelsFlatNavigation";
    public static final String getLiveChannelsTreeNavigationMethod = "getLiveChannelsTreeNavigation";

    public static final String searchAutocompleteMethod = "searchAutocomplete";

    /**
     * Stays 0 until it is set.
     */
    public int version = 0;
    /**
     * Inside this class the simple name Navigation means the nested Configuration.Navigation, not
     * the Navigation type of the Media package.
     */
    public Navigation navigation;
    public Services services;
    /**
     * These lists start empty, so they read as non-null unless something replaces them.
     */
    public List<String> subscribedIds = new ArrayList<>();
    public List<String> acquiredIds = new ArrayList<>();
    /**
     * Resolves to Configuration.Payments, the product pair, not to Services.Payments.
     */
    public Payments payments;
    public Reporting reporting;
    public long serverTime;
    public long sessionExpiration;
    /** Device monotonic clock (seconds) when serverTime was received. */
    public long receivedElapsedSeconds;
    /**
     * Both contact lists start empty.
     */
    public List<String> contactPhones = new ArrayList<>();
    public List<String> contactMobilePhones = new ArrayList<>();
    public MediaGridConfig mediaGridConfig;

    public static class MediaGridConfig {
        /**
         * Has no initialiser, so it is null until filled.
         */
        public List<Collection> collections;
    }

    /**
     * Root, movie and kids category ids plus kids mode settings. The paging numbers default to 0.
     */
    public static class Navigation {
        public KidsMode kidsMode;
        public int rootCategoryId;
        public int movieCategoryId;
        public int kidsCategoryId;
        public int offset = 0;
        public int limit = 0;
        public int totalCount = 0;
    }

    /**
     * One string per remote method, grouped by service, with each field named exactly like the
     * method name it belongs to.
     */
    public static class Services {
        public System system;
        public Auth auth;
        /**
         * Inside Services, Navigation and Payments resolve to its own nested classes, and System
         * shadows java.lang.System, so code in Services must write java.lang.System to reach the
         * platform class.
         */
        public Navigation navigation;
        public Payments payments;
        public UserContent userContent;
        public Drm drm;
        public PacketBundle packetBundle;

        public static class System {
            public String getConfiguration;
            public String getPlatforms;
        }

        public static class Auth {
            public String login;
            public String logout;
            public String getSession;
            public String getUnacceptedRules;
            public String acceptRules;
            public String checkPin;
            public String setPin;
            public String setDeviceName;
            public String getDeviceList;
            public String setParentalControls;
        }

        public static class Navigation {
            public String getMedia;
            public String getPacketBasicNavigation;
            public String prePlayData;
            public String getCategoryWithTreeNavigation;
            public String getStaffRecommendations;
            public String getCategoryWithBasicNavigation;
            public String getTvChannelsFlatNavigation;
            public String getTvChannels;
            public String getCustomContentWithTreeNavigation;
            public String getSubCategoriesWithBasicNavigation;
            public String getSubCategoriesWithTreeNavigation;
            public String getCategoryWithFlatNavigation;
            public String getPacketContent;
            public String getSubCategories;
            public String getCustomContentLists;
            public String getTvChannelsTreeNavigation;
            public String getPacketContentWithTreeNavigation;
            public String getLiveChannelsFlatNavigation;
            public String searchAutocomplete;
            public String searchContentWithTreeNavigation;
            public String getCategory;
            public String getCategoryContent;
            public String getLiveChannelsBasicNavigation;
            public String getHelp;
            public String getLiveChannelsTreeNavigation;
            public String getCustomContent;
            public String getPacketFlatNavigation;
            public String getChannelsProgram;
            public String searchContent;
            public String getTvChannelsBasicNavigation;
            public String getPacketTreeNavigation;
            public String getChannelsCurrentProgram;
            public String getSubCategoriesWithFlatNavigation;
            public String getLiveChannels;
            public String getCategoryContentWithTreeNavigation;
            public String getCategoryContentWithFlatNavigation;
            public String getMediaRelatedContent;
        }

        public static class Payments {
            public String getOrderStatus;
            public String buy;
            public String getVasProducts;
            public String checkProductAccess;
            public String checkProductsAccess;
            public String getAcquiredProducts;
            public String getOrderId;
            public String getProduct;
            public String getCpWalletsOptionData;
            public String getOptionData;
            public String getMultipleProducts;
        }

        public static class UserContent {
            public String addSubscribedCategory;
            public String getSubscribedCategories;
            public String getSubscribedCategoriesContent;
            public String delSubscribedCategory;
        }

        public static class Drm {
            public String getPseudoLicense;
            public String getWidevineLicense;
            public String individualizeObteria;
        }

        public static class PacketBundle {
            public String getUserBundles;
            public String setUserBundles;
        }

    }

    /**
     * Two MDProduct entries reached through the top-level payments field.
     */
    public static class Payments {
        public MDProduct noAdsProduct;
        public MDProduct cpGoProduct;
    }

}
