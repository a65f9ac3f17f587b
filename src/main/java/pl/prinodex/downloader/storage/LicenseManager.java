/*
 * Obtains and checks DRM licenses for playback items. Each request path runs through
 * checkLicenseCoreInternal. It builds two parameter arrays from the selected stream, a DRM part
 * and a request part. ModelFactory turns them into a request and a session, and HandlerFactory
 * picks a parser. LicenseProvider then either fetches a license or processes a ready response.
 * With a LicenseCallback the outcome goes to onValidLicense, onInvalidLicense or onError; without
 * one the license is returned and failures are thrown as LicenseException. hasValidLicense instead
 * checks a stored license, using a parser chosen by the same stream selection.
 */
package pl.prinodex.downloader.storage;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import pl.prinodex.ads.breaks.ResourceInfoImpl;
import pl.prinodex.ads.provider.Source;
import pl.prinodex.adapter.advert.MediaSource3;
import pl.prinodex.adapter.advert.PlaybackData;
import pl.prinodex.commonutils.DebugLog;
import pl.prinodex.downloader.DownloadManager;
import pl.prinodex.drm.LegacyLicenseParser;
import pl.prinodex.license.BaseLicense;
import pl.prinodex.license.LicenseParser;
import pl.prinodex.license.LicenseProvider;
import pl.prinodex.license2.JsonResponseParser;
import pl.prinodex.licensefetcher.HandlerFactory;
import pl.prinodex.licensefetcher.ModelFactory;
import pl.prinodex.player.quality.StreamSelector;
import pl.prinodex.session.ContentInfo;
import pl.prinodex.session.Params;

public class LicenseManager {

    private static final String logTag = "LicenseUtils";

    /**
     * sectionVideo and sectionVideoDefault are both 0, and the two Mobile constants are both 1, so
     * either name selects the same case in addRequestSection.
     */
    private static final int sectionVideo = 0;
    private static final int sectionMobile = 1;
    private static final int sectionVideoDefault = 0;
    private static final int sectionMobileDefault = 1;

    /**
     * Wraps the underlying exception when there is no callback to report it to.
     */
    @SuppressWarnings("serial")
    public static class LicenseException extends Exception{
        public LicenseException(final Exception e){
            super(e);
        }
    }

    /**
     * Callback do licencjonowania
     */
    public interface LicenseCallback{
        /**
         * Receives null when the provider returned no license.
         */
        void onError(Exception e);
        /**
         * Receives null when the request parameters could not be turned into a request but the
         * stream can still play without a license.
         */
        void onValidLicense(BaseLicense license);
        void onInvalidLicense(BaseLicense license);
    }


    /**
     * Sprawdza licencję dla podanego materiału, wynik przekazuje do licenseCallback
     * @param downloadManagerCallback
     * @param ctx
     * @param item
     * @param isOnline
     * @param licenseCallback
     */
    public static void checkLicense(DownloadManager.Callback downloadManagerCallback,
                                    Context ctx, PlaybackData item, boolean isOnline, LicenseCallback licenseCallback){
        // With a callback, the core reports failures through it; any exception that still escapes,
        // for example from building parameters, is printed and not rethrown.
        try{
            checkLicenseCoreInternal(downloadManagerCallback, ctx, item, isOnline, licenseCallback, null, null, null, false, null);
        } catch (Exception e){
            e.printStackTrace();
        }
    }


    /**
     * @param downloadManagerCallback
     * @param ctx
     * @param playbackItem
     * @param isOnline
     * @param contentInfo
     * @param uuid
     * @param licenseCallback
     */
    public static void checkLicense(DownloadManager.Callback downloadManagerCallback,
        Context ctx, PlaybackData playbackItem, boolean isOnline,
        ContentInfo contentInfo, UUID uuid, LicenseCallback licenseCallback){
        try{
            // Passing contentInfo makes the request part come from buildPlaybackArgs instead of
            // buildLicenseRequestArgs.
            checkLicenseCoreInternal(downloadManagerCallback, ctx, playbackItem, isOnline, licenseCallback, uuid, null, null, false, contentInfo);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Synchronous variant: there is no callback, so the license is returned and failures are
     * thrown. A non-null uuid with isPseudoMediaSource false asks for an offline Widevine license.
     * bytes is passed as the key set id, and its presence also switches a request flag from 1 to
     * 0.
     */
    public static BaseLicense requestLicense(DownloadManager.Callback downloadManagerCallback, Context ctx, PlaybackData playbackItem, boolean isOnline, UUID uuid, byte[] bytes, boolean isPseudoMediaSource) throws Exception {
        BaseLicense license = checkLicenseCoreInternal(downloadManagerCallback, ctx, playbackItem, isOnline, null, uuid, bytes, null, isPseudoMediaSource, null);
        return license;
    }

    /**
     * Processes a license response fetched elsewhere instead of requesting one. isOnline is fixed
     * to true, and no uuid or key set id is passed.
     */
    public static BaseLicense requestLicense(DownloadManager.Callback downloadManagerCallback, Context ctx, PlaybackData playbackItem, String licenseResponse) throws Exception {
        BaseLicense license = checkLicenseCoreInternal(downloadManagerCallback, ctx, playbackItem, true, null, null, null, licenseResponse, false, null);
        return license;
    }

    /**
     *
     * @param downloadManagerCallback
     * @param ctx
     * @param playbackItem
     * @param isOnline
     * @param licenseCallback
     * @param uuid
     * @param keySetId
     * @param licenseResponse
     * @param isPseudoMediaSource
     * @param contentInfo
     * @throws Exception
     */
    private static BaseLicense checkLicenseCoreInternal(DownloadManager.Callback downloadManagerCallback,
                                             Context ctx, PlaybackData playbackItem, boolean isOnline, LicenseCallback licenseCallback,
                                             UUID uuid, byte[] keySetId, String licenseResponse, boolean isPseudoMediaSource, ContentInfo contentInfo) throws Exception{

        DebugLog.debug(logTag, "checkLicenseCoreInternal - playbackItem: " + ((playbackItem != null && playbackItem.metadata != null) ? playbackItem.metadata.title : "null") + " download: " + isOnline + " licenseResposne: "+ licenseResponse );
        // params.get(0) is the DRM part and params.get(1) is the request part; buildRequestParams
        // fixes this order.
        List<Object[]> params = buildRequestParams(downloadManagerCallback, playbackItem, uuid, keySetId, isOnline, contentInfo);

        ModelFactory modelFactory = new ModelFactory();
        HandlerFactory handlerFactory = new HandlerFactory();

        Source request;
        Params session;
        LicenseParser licenseParser;

        try{
            request = modelFactory.createRequest(params.get(0));
            session = modelFactory.createSession(params.get(1));
            licenseParser = handlerFactory.createParser(request, session);
            DebugLog.debug(logTag, "checkLicenseCoreInternal - requests and parsers created successfully");
        } catch (Exception e){
            DebugLog.debug(logTag, "checkLicenseCoreInternal - exception");
            e.printStackTrace();

            if (playbackItem != null) {
                // Setting the default token here also changes the caller's item.
                if (playbackItem.sessionToken == null) {
                    playbackItem.sessionToken = "320p";
                }

                MediaSource3 externalSource = StreamSelector.selectStream(playbackItem, playbackItem.sessionToken);

                if (((externalSource.drm != null && externalSource.drm.pseudoInfo != null && externalSource.drm.pseudoInfo.token != null)
                        || (externalSource.tags != null && externalSource.tags.contains("widevine")))
                        || (externalSource.url == null)) {
                    if (licenseCallback == null) {
                        throw new LicenseException(e);
                    } else {
                        DebugLog.debug(logTag, "checkLicenseCoreInternal - fetch error");
                        licenseCallback.onError(e);
                    }
                } else {
                    DebugLog.debug(logTag, "checkLicenseCoreInternal - there is no license to be checked, but we are able to play the material");
                    if (licenseCallback != null) {
                        licenseCallback.onValidLicense((BaseLicense) null);
                    }
                }
            } else {
                if (licenseCallback == null) {
                    throw new LicenseException(e);
                } else {
                    DebugLog.debug(logTag, "checkLicenseCoreInternal - fetch error");
                    licenseCallback.onError(e);
                }
            }

            return null;
        }

        try {
            BaseLicense license;
            // Without a ready response the provider fetches a license, which needs a non-null
            // downloadManagerCallback for the user agent. Example: a uuid with isPseudoMediaSource
            // false gives isWidevineOffline true; a null uuid gives false.
            if(licenseResponse == null) {
                boolean isWidevineOffline = uuid != null && !isPseudoMediaSource;
                license = LicenseProvider.getInstance(ctx)
                        .requestLicense(request, session,
                                downloadManagerCallback.getUserAgent(), licenseParser, isWidevineOffline);
            } else {
                license = LicenseProvider.getInstance(ctx)
                        .processLicenseResponse(licenseResponse, request, session, licenseParser);
            }
            // Without a callback, the license is returned as it is, even if it is null or invalid.
            // With a callback, the outcome is reported and the method returns null.
            if (licenseCallback == null) {
                return license;
            } else {
                if (license != null) {
                    if (license.isValid()) {
                        licenseCallback.onValidLicense(license);
                    } else {
                        licenseCallback.onInvalidLicense(license);
                    }
                } else {
                    licenseCallback.onError(null);
                }
            }
        } catch (Exception e) {
            // This also catches exceptions thrown inside onValidLicense or onInvalidLicense, which
            // then reach onError.
            e.printStackTrace();
            if (licenseCallback == null) {
                throw new LicenseException(e);
            } else {
                licenseCallback.onError(e);
            }
        }

        return null;
    }

    /**
     * Buduje listę parametrów licencyjnych
     * params[0] - DRM
     * params[1] - LicenseRequest
     * @param playbackItem
     * @param keySetId
     * @param isOnline
     * @return
     */
    private static List<Object[]> buildRequestParams(DownloadManager.Callback downloadManagerCallback, PlaybackData playbackItem,
                                                     UUID uuid, byte[] keySetId, boolean isOnline, ContentInfo contentInfo){

        List<Object[]> params = new ArrayList<Object[]>();
        params.add(buildDrmParams(playbackItem, uuid, keySetId));
        params.add(buildLicenseArgs(downloadManagerCallback, playbackItem, keySetId, isOnline, contentInfo));
        return params;
    }

    /**
     * Buduje tablice parametrów do DRM
     * @param playbackItem
     * @return
     */
    private static Object[] buildDrmParams(PlaybackData playbackItem, UUID uuid, byte[] keySetId){
        // A source with a pseudo token yields one ResourceInfoImpl holding the token and the key
        // id. Any other source yields uuid and keySetId, either of which may be null. If no source
        // is selected, the array is empty.
        List<Object> params = new ArrayList<Object>();
        String firstBitrate = "320p";
        if (playbackItem != null && playbackItem.sessionToken != null) {
            firstBitrate = playbackItem.sessionToken;
            // A 384p token is replaced by 320p both locally and on the item. buildDrmParams runs
            // before buildLicenseArgs, so the request part also sees 320p.
            if (firstBitrate.equals("384p")) {
                firstBitrate = "320p";
                playbackItem.sessionToken = "320p";
            }
        }
        MediaSource3 source = StreamSelector.selectStream(playbackItem, firstBitrate);
        if(source != null) {
            if (source.drm != null && source.drm.pseudoInfo != null && source.drm.pseudoInfo.token != null) {
                ResourceInfoImpl resourceInfo = new ResourceInfoImpl();
                resourceInfo.setSecondaryName(source.drm.pseudoInfo.token);
                resourceInfo.setPrimaryName(source.keyId);
                params.add(resourceInfo);
            } else {
                params.add(uuid);
                params.add(keySetId);
            }
        }
        return params.toArray();
    }

    /**
     * Buduje paramertry dla LicenseRequest
     * @param playbackItem
     * @param keySetId
     * @param isOnline
     * @param contentInfo
     * @return
     */
    private static Object[] buildLicenseArgs(DownloadManager.Callback downloadManagerCallback, PlaybackData playbackItem,
            byte[] keySetId, boolean isOnline, ContentInfo contentInfo){
        // Reads the token as buildDrmParams left it. With contentInfo the playback layout is used,
        // otherwise the request layout. If no source is selected, an empty array goes on to
        // createSession.
        String firstBitrate = "320p";
        if(playbackItem != null && playbackItem.sessionToken != null) {
            firstBitrate = playbackItem.sessionToken;
        }
        MediaSource3 source = StreamSelector.selectStream(playbackItem, firstBitrate);
        if(source != null) {
            if(contentInfo != null) {
                return buildPlaybackArgs(playbackItem, contentInfo, source, firstBitrate, isOnline);
            }
            return buildLicenseRequestArgs(source, downloadManagerCallback, playbackItem, keySetId, isOnline, firstBitrate);
        }
        return new Object[0];
    }

    /**
     * Starts with title, duration and four contentInfo values. Widevine-tagged sources then add
     * license url, mime type, key id, 0, bitrate and playback type. Other sources add the pseudo
     * token, bitrate, playback type and 1 or 0 for isOnline. metadata, tags and the matching drm
     * info must be present.
     */
    private static Object[] buildPlaybackArgs(PlaybackData playbackItem, ContentInfo contentInfo, MediaSource3 source, String firstBitrate, boolean isOnline) {
        List<Object> params = new ArrayList<Object>();
        params.add(playbackItem.metadata.title);
        params.add(playbackItem.metadata.duration);
        params.add(contentInfo.getProfile());
        params.add(contentInfo.getBandwidth());
        params.add(contentInfo.getSegmentLength());
        params.add(contentInfo.getFramerate());
        if(source.tags.contains("widevine")) {
            String widevineLicenseUrl = source.drm.widevineInfo.licenseUrl;
            String mimeType = source.mimeType;
            String keyId =  source.keyId;
            params.add(widevineLicenseUrl);
            params.add(mimeType);
            params.add(keyId);
            params.add(0);
            params.add(firstBitrate);
            params.add(contentInfo.getPlaybackType());
        } else {
            String pseudoLicenseUrl = source.drm.pseudoInfo.token;
            params.add(pseudoLicenseUrl);
            params.add(firstBitrate);
            params.add(contentInfo.getPlaybackType());
            params.add(isOnline ? 1 : 0);
        }
        return params.toArray();
    }

    private static Object[] buildLicenseRequestArgs(MediaSource3 source, DownloadManager.Callback downloadManagerCallback, PlaybackData playbackItem, byte[] keySetId, boolean isOnline, String firstBitrate) {
        List<Object> params = new ArrayList<Object>();
        MediaSource3.Drm drm = source.drm;
        // Pseudo-token sources give: fixed client id, video section, null, mobile section. Other
        // sources give: video section, mobile section, 0 when a key set id exists or 1 when not,
        // the mime type for widevine-tagged sources, then the key set id. Both layouts end with
        // the bitrate.
        if (drm != null && drm.pseudoInfo != null && drm.pseudoInfo.token != null) {
            params.add("CLIENT_ID_PLACEHOLDER");
            addRequestSection(downloadManagerCallback, playbackItem, isOnline, params, sectionVideo);
            params.add(null);
            addRequestSection(downloadManagerCallback, playbackItem, isOnline, params, sectionMobile);
        } else {
            if (source.tags.contains("widevine") ) {
                // Widevine-tagged sources always use 320p, and this is also written back to the
                // item.
                firstBitrate = "320p";
                playbackItem.sessionToken = firstBitrate;
            }
            addRequestSection(downloadManagerCallback, playbackItem, isOnline, params, sectionVideo);
            addRequestSection(downloadManagerCallback, playbackItem, isOnline, params, sectionMobile);
            params.add(keySetId != null ? 0 : 1);
            if (source.tags.contains("widevine") ) {
                params.add(source.mimeType);
            }
            params.add(keySetId);
        }
        params.add(firstBitrate);
        return params.toArray();
    }

    /**
     * License framework expects request params in number of groups. There are two groups: video and mobile.
     * This methods adds one group to output list.
     * @param downloadManagerCallback
     * @param playbackItem
     * @param isOnline
     * @param params output list where group data will be stored
     * @param type int value indicating that we want to add either "video" or "mobile" group
     */
    private static void addRequestSection(DownloadManager.Callback downloadManagerCallback, PlaybackData playbackItem, boolean isOnline, List<Object> params, int type) {
        // The video section adds title, duration, machine id and the fixed value 2. The mobile
        // section adds "mobile", 1 or 0 for isOnline, login and password. Any other type adds
        // nothing.
        switch(type){
            case sectionVideoDefault:
                params.add(playbackItem.metadata.title);
                params.add(playbackItem.metadata.duration);
                params.add(downloadManagerCallback.getMachineId());
                int verificationStrategy = 2;
                params.add(verificationStrategy);
                break;
            case sectionMobileDefault:
                params.add("mobile");
                params.add(isOnline ? 1 :0);
                params.add(downloadManagerCallback.getLogin());
                params.add(downloadManagerCallback.getPassword());
                break;
        }
    }

    /**
     * Uses only a stored license: returns true when one exists for mediaIdentifier and is valid,
     * and false when no stream can be selected or nothing is stored.
     */
    public static boolean hasValidLicense(Context ctx, PlaybackData playbackData, BaseLicense.MediaIdentifier mediaIdentifier) {
        LicenseParser licenseParser = createLicenseRequest(playbackData);
        if (licenseParser == null) {
            return false;
        }
        LicenseProvider licenseProvider = LicenseProvider.getInstance(ctx);
        BaseLicense baseLicense = licenseProvider.loadStoredLicense(mediaIdentifier, licenseParser);
        return baseLicense != null && baseLicense.isValid();
    }

    /**
     * Applies the same 384p-to-320p rewrite as buildDrmParams. It then picks the JSON parser for
     * pseudo-token sources and the legacy parser for others.
     */
    private static LicenseParser createLicenseRequest(PlaybackData playbackItem){
        String firstBitrate = "320p";
        if (playbackItem != null && playbackItem.sessionToken != null) {
            firstBitrate = playbackItem.sessionToken;
            if (firstBitrate.equals("384p")) {
                firstBitrate = "320p";
                playbackItem.sessionToken = "320p";
            }
        }
        MediaSource3 source = StreamSelector.selectStream(playbackItem, firstBitrate);
        if (source != null) {
            if (source.drm != null && source.drm.pseudoInfo != null && source.drm.pseudoInfo.token != null) {
                return new JsonResponseParser();
            } else {
                return new LegacyLicenseParser();
            }
        }

        return null;
    }
}
