package pl.prinodex.cpgo.Media;

import java.util.ArrayList;
import java.util.List;

/**
 * API method names and endpoint constants, plus the parsed configuration payload.
 */
public class Configuration {

    /**
     * These strings are sent as method names in API requests, so their spelling must match the
     * server exactly.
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
    public static final String getUserBundlesMethod = "getUserBundles";

    public static final String setUserBundlesMethod = "setUserBundles";

    public static final String getConfigurationMethod = "getConfiguration";

    public static final String getPlatformsMethod = "getPlatforms";

    public static final String addSubscribedCategoryMethod = "addSubscribedCategory";
    public static final String getSubscribedCategoriesMethod = "getSubscribedCategories";
    public static final String getSubscribedCategoriesContentMethod = "getSubscribedCategoriesContent";
    public static final String delSubscribedCategoryMethod = "delSubscribedCategory";

    public static final String getTvChannelsMethod = "getTvChannels";

    public static final String getPseudoLicenseMethod = "getPseudoLicense";

    public static final String getWidevineLicenseMethod = "getWidevineLicense";

    public static final String individualizeObteriaMethod = "individualizeObteria";

    public static final String getMediaRelatedContentMethod = "getMediaRelatedContent";

    public static final String getChannelsProgramMethod = "getChannelsProgram";

    public static final String getChannelsCurrentProgramMethod = "getChannelsCurrentProgram";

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

    public static final String getPacketContentMethod = "getPacketContent";

    public static final String getPacketFlatNavigationMethod = "getPacketFlatNavigation";

    public static final String getPacketContentWithTreeNavigationMethod = "getPacketContentWithTreeNavigation";

    public static final String getPacketBasicNavigationMethod = "getPacketBasicNavigation";

    public static final String getPacketTreeNavigationMethod = "getPacketTreeNavigation";

    public static final String getMediaListMethod = "getMediaList";

    public static final String prePlayDataMethod = "prePlayData";

    public static final String bookmarksCategoryUrl = "https://api.example/bookmarks/category/";

    public static final String bookmarksActionUrl = "https://api.example/bookmarks/action/";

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
     * Fields below hold the parsed configuration response; the two id lists start empty rather
     * than null.
     */
    public int version = 0;
    public Navigation navigation;
    public Services services;
    public List<String> subscribedIds = new ArrayList<>();
    public List<String> acquiredIds = new ArrayList<>();
    public Payments payments;
    public Reporting reporting;
    /**
     * serverTime and sessionExpiration are raw values from the payload; their unit is set by the
     * server.
     */
    public long serverTime;
    public long sessionExpiration;

    /**
     * Paging and kids-mode settings; offset, limit and totalCount default to 0.
     */
    public static class Navigation {
        public KidsMode kidsMode;
        public int offset = 0;
        public int limit = 0;
        public int totalCount = 0;
    }

    /**
     * Per-service settings grouped by area. The numbered fields are read by their names as they
     * stand.
     */
    public static class Services {
        public System system;
        public Auth auth;
        public Navigation navigation;
        public Payments payments;
        public UserContent userContent;
        public Drm drm;
        public PacketBundle packetBundle;

        public static class System {
            public String name;
            public String version;
        }

        /**
         * Ten numbered auth keys, filled from the configuration payload.
         */
        public static class Auth {
            public String authKey01;
            public String authKey02;
            public String authKey03;
            public String authKey04;
            public String authKey05;
            public String authKey06;
            public String authKey07;
            public String authKey08;
            public String authKey09;
            public String authKey10;
        }

        /**
         * Thirty-seven numbered navigation URLs, filled by name from the payload.
         */
        public static class Navigation {
            public String navigationUrl01;
            public String navigationUrl02;
            public String navigationUrl03;
            public String navigationUrl04;
            public String navigationUrl05;
            public String navigationUrl06;
            public String navigationUrl07;
            public String navigationUrl08;
            public String navigationUrl09;
            public String navigationUrl10;
            public String navigationUrl11;
            public String navigationUrl12;
            public String navigationUrl13;
            public String navigationUrl14;
            public String navigationUrl15;
            public String navigationUrl16;
            public String navigationUrl17;
            public String navigationUrl18;
            public String navigationUrl19;
            public String navigationUrl20;
            public String navigationUrl21;
            public String navigationUrl22;
            public String navigationUrl23;
            public String navigationUrl24;
            public String navigationUrl25;
            public String navigationUrl26;
            public String navigationUrl27;
            public String navigationUrl28;
            public String navigationUrl29;
            public String navigationUrl30;
            public String navigationUrl31;
            public String navigationUrl32;
            public String navigationUrl33;
            public String navigationUrl34;
            public String navigationUrl35;
            public String navigationUrl36;
            public String navigationUrl37;
        }

        /**
         * Eleven numbered payment keys from the payload.
         */
        public static class Payments {
            public String paymentKey01;
            public String paymentKey02;
            public String paymentKey03;
            public String paymentKey04;
            public String paymentKey05;
            public String paymentKey06;
            public String paymentKey07;
            public String paymentKey08;
            public String paymentKey09;
            public String paymentKey10;
            public String paymentKey11;
        }

        public static class UserContent {
            public String id;
            public String name;
            public String type;
            public String url;
        }

        /**
         * DRM license and certificate locations with the token that goes with them.
         */
        public static class Drm {
            public String licenseUrl;
            public String certificateUrl;
            public String token;
        }

        public static class PacketBundle {
            public String name;
            public String id;
        }

    }

    /**
     * This top-level Payments differs from Services.Payments: it holds two products instead of
     * keys.
     */
    public static class Payments {
        public MDProduct productOne;
        public MDProduct productTwo;
    }

}
