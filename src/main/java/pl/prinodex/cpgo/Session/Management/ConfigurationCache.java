/*
 * Holds the app's one in-memory Configuration and hands out pieces of it to the rest of the app.
 * fetchConfiguration fills the field in one of three ways: from memory, from the network on a
 * background thread, or, when the network call yields nothing, from a Gson copy kept in shared
 * preferences. Every successful network fetch also rewrites that copy and a separate kids-mode
 * record. Most getters read straight from the field and return null, NOT_SET or a fixed default
 * until a fetch has filled it, so callers need a fetch first. The kids-mode getters instead fall
 * back to the stored kids-mode record, and reset drops only the in-memory copy.
 */
package pl.prinodex.cpgo.Session.Management;

import android.os.SystemClock;

import com.google.gson.Gson;

import java.util.List;

import pl.prinodex.cpgo.Common.AppLog;
import pl.prinodex.cpgo.GUI.Components.MediaGrid.MediaGridUtils;
import pl.prinodex.cpgo.Media.Configuration;
import pl.prinodex.cpgo.Media.Filter;
import pl.prinodex.cpgo.Media.KidsMode;
import pl.prinodex.cpgo.Media.MDProduct;
import pl.prinodex.cpgo.Media.Reporting;
import pl.prinodex.cpgo.Utils.AppUtils;
import pl.prinodex.cpgo.Utils.Errors.RpcException;
import pl.prinodex.cpgo.Utils.Network.NetworkUtils;
import pl.prinodex.cpgo.Utils.helpers.SharedPreferencesUtils;
import pl.prinodex.cpgo.request.RequestQueue;

public class ConfigurationCache {
    private static final String TAG = ConfigurationCache.class.getSimpleName();

    /**
     * Sentinel returned by getRootCategoryId and getMovieCategoryId when no configuration is in
     * memory; callers should compare against this constant rather than against any particular id.
     */
    public static final int NOT_SET = -666;

    /**
     * Null until a fetch or the stored-copy fallback fills it, and null again after reset; it is
     * assigned on the background fetch thread and read by the getters on whatever thread calls
     * them.
     */
    private Configuration cachedConfiguration;

    /**
     * Each call made while offline first reports the disconnected state to the registered network
     * listener, if there is one, so merely obtaining the instance can trigger that callback; the
     * instance itself comes from the holder class.
     */
    public static ConfigurationCache getInstance() {
        if (!NetworkUtils.isConnected()) {
            if(NetworkUtils.getListener() != null) {
                NetworkUtils.getListener().onNetworkStateChanged(false);
            }
        }
        return InstanceHolder.INSTANCE;
    }

    /**
     * Private so the holder's instance is the only one.
     */
    private ConfigurationCache() {
    }

    /**
     * The listener is called without a null check, so it must be non-null; taskListener is
     * optional and gets onStart/onComplete around the work. Offline, only taskListener.onStop is
     * called and the listener hears nothing. With a configuration already in memory the listener
     * is called synchronously on the caller's thread; otherwise both listeners are called from the
     * new fetch thread, not the caller's.
     */
    public void fetchConfiguration(final Listener listener, final RequestQueue.TaskListener taskListener) {
        if (!NetworkUtils.isConnected()) {
            if (taskListener != null) {
                taskListener.onStop();
            }
            return;
        }
        if(taskListener != null) {
            taskListener.onStart();
        }

        // A memory hit skips the network entirely, so a newer server configuration is only fetched
        // after reset has cleared the field.
        if(cachedConfiguration != null) {
            listener.onConfigurationLoaded(cachedConfiguration);
            if(taskListener != null) {
                taskListener.onComplete();
            }
        } else {
            // A new thread is started per cache miss, so two calls made before the first finishes
            // each start their own request.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The blocking network call; its result replaces the field even when null,
                        // which is what sends the flow into the stored-copy fallback below.
                        cachedConfiguration = NavigationApi.getInstance().getConfiguration();

                        if (cachedConfiguration != null) {
                            // Persisting before notifying keeps the preferences copy current even
                            // if the listener then throws; such a throw is caught below and also
                            // produces onConfigurationError.
                            saveConfiguration(cachedConfiguration);
                            // cacheKidsMode skips a configuration lacking kids mode settings.
                            cacheKidsMode(cachedConfiguration);
                            listener.onConfigurationLoaded(cachedConfiguration);
                            if(cachedConfiguration.navigation != null) {
                                // The root category id is registered with MediaGridUtils only
                                // after the listener has run, and only when the navigation section
                                // is present.
                                MediaGridUtils.addId(cachedConfiguration.navigation.rootCategoryId);
                            }
                        } else {
                            // when configuration is null (some error occurred during fetching)
                            // try to load previously cached configuration
                            cachedConfiguration = loadCachedConfiguration();
                            if (cachedConfiguration != null) {
                                listener.onConfigurationLoaded(cachedConfiguration);
                            } else {
                                // Neither the network nor preferences produced a configuration,
                                // and there is no RpcException to pass, so the error callback
                                // receives null.
                                listener.onConfigurationError((RpcException) null);
                            }
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                        // Only RpcException failures pass their exception on; anything else,
                        // including runtime errors thrown from the listener, is reported as a null
                        // error.
                        if(e instanceof RpcException) {
                            listener.onConfigurationError((RpcException)e);
                        } else {
                            listener.onConfigurationError((RpcException)null);
                        }

                        // error occurred, try to fetch cached configuration
                    } finally {
                        // Runs after the error paths too, so after an exception the field may
                        // still be filled from preferences even though the listener was told of an
                        // error; later getter calls then see that stored configuration.
                        if (cachedConfiguration == null) {
                            cachedConfiguration = loadCachedConfiguration();
                        }
                    }
                    // Reached on both the success and the error paths, so onComplete marks the end
                    // of the attempt rather than a successful load.
                    if(taskListener != null) {
                        taskListener.onComplete();
                    }
                }
            }).start();
        }
    }

    /**
     * Callbacks for fetchConfiguration; on a cache miss they run on the fetch thread, and
     * onConfigurationError may receive null.
     */
    public interface Listener {
        void onConfigurationLoaded(Configuration configuration);

        void onConfigurationError(RpcException e);
    }

    /**
     * The JVM creates INSTANCE on the first access to this class, which happens in the first
     * getInstance call, and class initialisation makes that creation happen exactly once even
     * across threads.
     */
    private static class InstanceHolder {
        private static final ConfigurationCache INSTANCE = new ConfigurationCache();
    }

    // *********************************************************************************************
    // *                                   SAVING & LOADING                                        *
    // *********************************************************************************************

    private void saveConfiguration(Configuration configuration) {
        AppLog.verbose(TAG, "Caching configuration in shared preferences.");
        // Serialises the whole configuration with a fresh Gson; loadCachedConfiguration reads it
        // back under the same key, so the two key strings must stay identical.
        final String json = new Gson().toJson(configuration);
        SharedPreferencesUtils.putString("configuration_cache", json);
    }

    private void cacheKidsMode(Configuration configuration) {
        if (configuration.navigation == null || configuration.navigation.kidsMode == null) {
            return;
        }
        final KidsMode kidsMode = configuration.navigation.kidsMode;
        // Copies kidsCategoryId into level on the kids-mode object of the live configuration, so
        // the in-memory configuration is changed too; getKidsCategoryId reads level back when only
        // this stored record is available.
        kidsMode.level = configuration.navigation.kidsCategoryId;

        // Stored under its own key; loadKidsMode reads this key, not the full configuration JSON.
        SharedPreferencesUtils.putObject("kids_mode_data", kidsMode);
    }

    private KidsMode loadKidsMode() {
        // Callers treat a null result as meaning no stored kids-mode record.
        return SharedPreferencesUtils.getObject("kids_mode_data", KidsMode.class);
    }

    private Configuration loadCachedConfiguration() {
        AppLog.verbose(TAG, "Loading cached configuration.");
        Gson gson = new Gson();
        Configuration result = null;
        // The null default lets a never-saved cache be told apart from stored JSON.
        String json = SharedPreferencesUtils.getString("configuration_cache", null);
        try {
            if (json != null) {
                result = gson.fromJson(json, Configuration.class);
            } else {
                AppLog.info(TAG, "Configuration from cache is null");
                result = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            final String errConfCache  = "stored conf: " + json;
            AppUtils.logErrorWithTag(errConfCache, e, "CONFIGURATION_CACHE");
        }

        return result;
    }

    /**
     * Clears only the in-memory copy; the preferences copies stay, so the next fetchConfiguration
     * goes to the network and the kids-mode getters fall back to the stored record meanwhile.
     */
    public void reset() {
        cachedConfiguration = null;
    }

    // *********************************************************************************************
    // *                                   * CONFIGURATION *                                       *
    // *********************************************************************************************

    public Configuration getConfiguration() {
        // May be null before any fetch, after reset, or when both the network and storage failed.
        return cachedConfiguration;
    }

    /**
     * Like the other URL getters in this class, returns null until a configuration is in memory;
     * these dereference services and its sub-section without further null checks, so a loaded
     * configuration must carry those sections.
     */
    public String getLoginUrl() {
        String result = null;
        if(cachedConfiguration != null) {
            result = cachedConfiguration.services.auth.login;
        }
        return result;
    }

    public String getLogoutUrl() {
        String result = null;
        if(cachedConfiguration != null) {
            result = cachedConfiguration.services.auth.logout;
        }
        return result;
    }

    public String getSessionUrl() {
        String result = null;
        if(cachedConfiguration != null) {
            result = cachedConfiguration.services.auth.getSession;
        }
        return result;
    }

    public String getUnacceptedRulesUrl() {
        String result = null;
        if(cachedConfiguration != null) {
            result = cachedConfiguration.services.auth.getUnacceptedRules;
        }
        return result;
    }

    public String getAcceptRulesUrl() {
        String result = null;
        if(cachedConfiguration != null) {
            result = cachedConfiguration.services.auth.acceptRules;
        }
        return result;
    }

    public String getCheckPinUrl() {
        String result = null;
        if(cachedConfiguration != null) {
            result = cachedConfiguration.services.auth.checkPin;
        }
        return result;
    }

    public String getSetPinUrl() {
        String result = null;
        if(cachedConfiguration != null) {
            result = cachedConfiguration.services.auth.setPin;
        }
        return result;
    }

    public String getSetDeviceNameUrl() {
        String result = null;
        if(cachedConfiguration != null) {
            result = cachedConfiguration.services.auth.setDeviceName;
        }
        return result;
    }

    public String getDeviceListUrl() {
        String result = null;
        if(cachedConfiguration != null) {
            result = cachedConfiguration.services.auth.getDeviceList;
        }
        return result;
    }

    public String getParentalControlsUrl() {
        String result = null;
        if(cachedConfiguration != null) {
            result = cachedConfiguration.services.auth.setParentalControls;
        }
        return result;
    }

    // *********************************************************************************************
    // *                                      SERVICES                                             *
    // *********************************************************************************************
    public String getMediaUrl() {
        String result = null;
        if(cachedConfiguration != null) {
            result = cachedConfiguration.services.navigation.getMedia;
        }
        return result;
    }

    public String getSubCategoriesWithBasicNavigationUrl() {
        String result = null;
        if(cachedConfiguration != null) {
            result = cachedConfiguration.services.navigation.getSubCategoriesWithBasicNavigation;
        }
        return result;
    }

    public String getCategoryUrl() {
        String result = null;
        if(cachedConfiguration != null) {
            result = cachedConfiguration.services.navigation.getCategory;
        }
        return result;
    }

    public String getSubCategoriesUrl() {
        String result = null;
        if(cachedConfiguration != null) {
            result = cachedConfiguration.services.navigation.getSubCategories;
        }
        return result;
    }

    public String getPacketTreeNavigationUrl() {
        String result = null;
        if(cachedConfiguration != null) {
            result = cachedConfiguration.services.navigation.getPacketTreeNavigation;
        }
        return result;
    }

    public String getPacketContentUrl() {
        String result = null;
        if(cachedConfiguration != null) {
            result = cachedConfiguration.services.navigation.getPacketContent;
        }
        return result;
    }

    public String getSearchAutocompleteUrl() {
        String result = null;
        if(cachedConfiguration != null) {
            result = cachedConfiguration.services.navigation.searchAutocomplete;
        }
        return result;
    }

    public String getSearchContentWithTreeNavigationUrl() {
        String result = null;
        if(cachedConfiguration != null) {
            result = cachedConfiguration.services.navigation.searchContentWithTreeNavigation;
        }
        return result;
    }

    public String getCategoryWithBasicNavigationUrl() {
        String result = null;
        if(cachedConfiguration != null) {
            result = cachedConfiguration.services.navigation.getCategoryWithBasicNavigation;
        }
        return result;
    }

    public String getCategoryWithFlatNavigationUrl() {
        String result = null;
        if(cachedConfiguration != null) {
            result = cachedConfiguration.services.navigation.getCategoryWithFlatNavigation;
        }
        return result;
    }

    /**
     * Returns the payments services field shown below, under the name this method carries.
     */
    public String getSupportContact() {
        String result = null;
        if(cachedConfiguration != null) {
            result = cachedConfiguration.services.payments.getOrderStatus;
        }
        return result;
    }

    public String getSupportEmail() {
        String result = null;
        if(cachedConfiguration != null) {
            result = cachedConfiguration.services.payments.buy;
        }
        return result;
    }

    public String getSupportPhone() {
        String result = null;
        if(cachedConfiguration != null) {
            result = cachedConfiguration.services.payments.getVasProducts;
        }
        return result;
    }

    public String getSupportAddress() {
        String result = null;
        if(cachedConfiguration != null) {
            result = cachedConfiguration.services.payments.checkProductAccess;
        }
        return result;
    }

    public String getSupportHours() {
        String result = null;
        if(cachedConfiguration != null) {
            result = cachedConfiguration.services.payments.checkProductsAccess;
        }
        return result;
    }

    public String getSupportWebsite() {
        String result = null;
        if(cachedConfiguration != null) {
            result = cachedConfiguration.services.payments.getAcquiredProducts;
        }
        return result;
    }

    public String getSupportChat() {
        String result = null;
        if(cachedConfiguration != null) {
            result = cachedConfiguration.services.payments.getOrderId;
        }
        return result;
    }

    public String getSupportForum() {
        String result = null;
        if(cachedConfiguration != null) {
            result = cachedConfiguration.services.payments.getProduct;
        }
        return result;
    }

    public String getSupportFaq() {
        String result = null;
        if(cachedConfiguration != null) {
            result = cachedConfiguration.services.payments.getCpWalletsOptionData;
        }
        return result;
    }

    public String getSupportTerms() {
        String result = null;
        if(cachedConfiguration != null) {
            result = cachedConfiguration.services.payments.getOptionData;
        }
        return result;
    }

    public String getSupportPrivacy() {
        String result = null;
        if(cachedConfiguration != null) {
            result = cachedConfiguration.services.payments.getMultipleProducts;
        }
        return result;
    }

    public String getTvChannelsUrl() {
        String result = null;
        if(cachedConfiguration != null) {
            result = cachedConfiguration.services.navigation.getTvChannels;
        }
        return result;
    }

    public String getLiveChannelsUrl() {
        String result = null;
        if(cachedConfiguration != null) {
            result = cachedConfiguration.services.navigation.getLiveChannels;
        }
        return result;
    }

    public String getChannelsProgramUrl() {
        String result = null;
        if(cachedConfiguration != null) {
            result = cachedConfiguration.services.navigation.getChannelsProgram;
        }
        return result;
    }

    public String getCategoryContentUrl() {
        String result = null;
        if(cachedConfiguration != null) {
            result = cachedConfiguration.services.navigation.getCategoryContent;
        }
        return result;
    }

    public String getLiveChannelsTreeNavigationUrl() {
        String result = null;
        if(cachedConfiguration != null) {
            result = cachedConfiguration.services.navigation.getLiveChannelsTreeNavigation;
        }
        return result;
    }

    public String getTvChannelsTreeNavigationUrl() {
        String result = null;
        if(cachedConfiguration != null) {
            result = cachedConfiguration.services.navigation.getTvChannelsTreeNavigation;
        }
        return result;
    }

    public String getPrePlayDataUrl() {
        String result = null;
        if(cachedConfiguration != null) {
            result = cachedConfiguration.services.navigation.prePlayData;
        }
        return result;
    }

    public String getStaffRecommendationsUrl() {
        String result = null;
        if(cachedConfiguration != null) {
            result = cachedConfiguration.services.navigation.getStaffRecommendations;
        }
        return result;
    }

    public String getCategoryContentWithFlatNavigationUrl() {
        String result = null;
        if(cachedConfiguration != null) {
            result = cachedConfiguration.services.navigation.getCategoryContentWithFlatNavigation;
        }
        return result;
    }

    public String getChannelsCurrentProgramUrl() {
        String result = null;
        if(cachedConfiguration != null) {
            result = cachedConfiguration.services.navigation.getChannelsCurrentProgram;
        }
        return result;
    }

    public String getMediaRelatedContentUrl() {
        String result = null;
        if(cachedConfiguration != null) {
            result = cachedConfiguration.services.navigation.getMediaRelatedContent;
        }
        return result;
    }

    /**
     * Estimates the current server time by adding the seconds elapsed since the configuration
     * arrived, measured on the monotonic elapsedRealtime clock, to the server timestamp;
     * receivedElapsedSeconds is subtracted as seconds on that same clock. Example: serverTime
     * 1000, receivedElapsedSeconds 500 and elapsedRealtime 560000 ms give 560 s now, 60 s passed
     * and 1060000 ms. With no configuration, the device wall clock is returned.
     */
    public long getServerTimeMillis() {
        long result = System.currentTimeMillis();
        if(cachedConfiguration != null) {
            // Integer division drops sub-second milliseconds, so the result has whole-second
            // precision.
            long elapsedSeconds = SystemClock.elapsedRealtime() / 1000;
            long passedSeconds = elapsedSeconds - cachedConfiguration.receivedElapsedSeconds;
            long currentServerTimeSeconds = cachedConfiguration.serverTime + passedSeconds;
            result = currentServerTimeSeconds * 1000;
        }
        return result;
    }

    /**
     * Returns the drm services field shown below, under the name this method carries.
     */
    public String getAnalyticsId() {
        String result = null;
        if(cachedConfiguration != null) {
            result = cachedConfiguration.services.drm.getPseudoLicense;
        }
        return result;
    }

    public String getAnalyticsKey() {
        String result = null;
        if(cachedConfiguration != null) {
            result = cachedConfiguration.services.drm.getWidevineLicense;
        }
        return result;
    }

    public String getAnalyticsSecret() {
        String result = null;
        if(cachedConfiguration != null) {
            result = cachedConfiguration.services.drm.individualizeObteria;
        }
        return result;
    }

    /**
     * Reads the payments section directly once a configuration is loaded, so that section must be
     * present.
     */
    public MDProduct getPrimaryProduct() {
        MDProduct product = null;
        if(cachedConfiguration != null) {
            product = cachedConfiguration.payments.cpGoProduct;
        }
        return product;
    }

    public MDProduct getSecondaryProduct() {
        MDProduct product = null;
        if(cachedConfiguration != null) {
            product = cachedConfiguration.payments.noAdsProduct;
        }
        return product;
    }

    /**
     * Fixed value that does not depend on the loaded configuration.
     */
    public String getAppIdentifier() {
        return "cpgo_android";
    }

    /**
     * Fixed value that does not depend on the loaded configuration.
     */
    public String getRecommendationUrl() {
        return "http://recommendations.example/reco/";
    }

    public String getPlatformsUrl() {
        String result = null;
        if(cachedConfiguration != null) {
            result = cachedConfiguration.services.system.getPlatforms;
        }

        return result;
    }

    public List<String> getContactPhones() {
        List<String> result = null;
        if(cachedConfiguration != null) {
            result = cachedConfiguration.contactPhones;
        }

        return result;
    }

    public List<String> getContactMobilePhones() {
        List<String> result = null;
        if(cachedConfiguration != null) {
            result = cachedConfiguration.contactMobilePhones;
        }

        return result;
    }



    public Reporting getReporting() {
        Reporting result = null;
        if(cachedConfiguration != null) {
            result = cachedConfiguration.reporting;
        }

        return result;
    }

    /**
     * Kids mode getters
     */
    public Filter getFilter() {
        Filter filter = null;

        if (cachedConfiguration != null) {
            filter = cachedConfiguration.navigation.kidsMode.filters.get(0);
        } else {
            final KidsMode cachedKidsMode = loadKidsMode();
            if (cachedKidsMode != null) {
                filter = cachedKidsMode.filters.get(0);
            }
        }

        return filter;
    }

    /**
     * Same two-source lookup as getFilter, returning the whole age-group list instead of one
     * entry.
     */
    public List<KidsMode.AgeGroup> getAgeGroups() {
        List<KidsMode.AgeGroup> ageGroups = null;

        if (cachedConfiguration != null) {
            ageGroups = cachedConfiguration.navigation.kidsMode.ageGroups;
        } else {
            final KidsMode cachedKidsMode = loadKidsMode();
            if (cachedKidsMode != null) {
                ageGroups = cachedKidsMode.ageGroups;
            }
        }

        return ageGroups;
    }

    /**
     * Returns NOT_SET when nothing is in memory; unlike the kids-mode getters, it does not consult
     * the stored record.
     */
    public int getRootCategoryId() {
        int rootCategoryId = NOT_SET;
        if(cachedConfiguration != null) {
            rootCategoryId = cachedConfiguration.navigation.rootCategoryId;
        }

        return rootCategoryId;
    }

    public int getMovieCategoryId() {
        int movieCategoryId = NOT_SET;
        if(cachedConfiguration != null) {
            movieCategoryId = cachedConfiguration.navigation.movieCategoryId;
        }

        return movieCategoryId;
    }

    public int getKidsCategoryId() {
        // Defaults to 0 rather than NOT_SET, unlike the other category id getters.
        int kidsCategoryId = 0;
        if (cachedConfiguration != null) {
            kidsCategoryId = cachedConfiguration.navigation.kidsCategoryId;
        } else {
            // Uses level, which cacheKidsMode filled from kidsCategoryId, so this fallback gives
            // the same id the configuration had when it was stored.
            final KidsMode cachedKidsMode = loadKidsMode();
            if (cachedKidsMode != null) {
                kidsCategoryId = cachedKidsMode.level;
            }
        }

        return kidsCategoryId;
    }

    /**
     * Fixed name, returned only when a configuration is loaded and null otherwise.
     */
    public String getPlatformName() {
        String platformName = null;

        if (cachedConfiguration != null) {
            platformName = "cpgo";
        }

        return platformName;
    }

}
