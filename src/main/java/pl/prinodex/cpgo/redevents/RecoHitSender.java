/*
 * Builds a recommendation hit as JSON from device data, the signed-in user and configuration, then
 * posts it over HTTP off the calling thread. sendHit gathers the values and calls buildJson, and a
 * qualifying hit goes to sendAsync. sendAsync queues a task on this singleton's single-thread
 * executor, so posts run one at a time in order. Each task reads the recommendation URL, appends
 * "v1/" and calls postJson. Failures are logged or printed rather than thrown to the caller.
 */
package pl.prinodex.cpgo.redevents;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.util.Calendar;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import pl.prinodex.cpgo.Common.AppLog;
import pl.prinodex.cpgo.Common.cache.UserAgent;
import pl.prinodex.cpgo.Session.Management.AuthManager;
import pl.prinodex.cpgo.Session.Management.ConfigurationCache;
import pl.prinodex.cpgo.Utils.helpers.DateUtils;

public class RecoHitSender {

    private static final boolean LOGGING_ENABLED = true;
    private static final String LOG_TAG = "RecoHit";
    
    private static final String STAGING_URL = "http://staging.collector.example/reco/app_staging/v1/";
    private static final String API_VERSION = "v1";
    private static final String PATH_SEPARATOR = "/";
    
    private static RecoHitSender instance;
    private Executor executor;
    
	private String redEventsUrl;
    
    private RecoHitSender() {
    	executor = Executors.newSingleThreadExecutor();
    }
    
    public static RecoHitSender getInstance() {
        if (instance == null) {
            synchronized (RecoHitSender.class) {
                if (instance == null) {
                	instance = new RecoHitSender();
                }
            }
        }
    	return instance;
    }


	/**
	 * A hit is only posted when selectionSource is 30 or more; lower values build the message and then drop
	 * it.
	 */
	public void sendHit(String contentId, int contentType, String sceneId, int selectionSource, int algoId) {
		try {
			// Dropping the last two characters on the next line shortens a four-digit zone offset
			// such as +0200 to +02.
			String nowservertime = DateUtils.formatDateSafe(Calendar.getInstance().getTime(), "yyyy-MM-dd HH:mm:ss.SSS000Z");
			
			nowservertime = nowservertime.substring(0, nowservertime.length() - 2);
			// This is the application identifier plus "/110"; buildJson cuts it to 32 characters
			// and sends it under ua.
			String userAgent = ConfigurationCache.getInstance().getAppIdentifier() + "/110";

			// DeviceInfo normalizes the content type: 0 and 1 are kept, 7 becomes 2, and any other
			// value becomes 1. "CF", "Android" and "1.1.0" are fixed device class, platform and
			// client values, and selectionSource is sent as the sub-session.
			String messageToSend = buildJson(
					AuthManager.getInstance().getUserId().intValue(),
					DeviceInfo.normalizeCode(contentType), 
					"CF",
					nowservertime,
					DeviceInfo.getModel(),
					contentId,
					"Android",
					"1.1.0",
					DeviceInfo.getManufacturer(),
					selectionSource,
					DeviceInfo.getOsVersion(),
					DeviceInfo.getDeviceType(),
					algoId,
					sceneId,
					userAgent
						
				);
			
			if (selectionSource >= 30) {
				sendAsync(messageToSend);
			}
		} catch (Throwable e) {
			if (LOGGING_ENABLED) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Caps text fields before writing them: platform and client to 15 characters, model and user
	 * agent to 32, dv (the manufacturer) to 20, and OS version to 30. For example, a 40-character
	 * model keeps its first 32 characters.
	 */
	private static String buildJson(int uid, int ct, String dc, String tm, String dm, String cid,
			String pl, String cl, String dv, int ss, String os, String dt, int algoId, String sceneId, String userAgent) {
		JSONObject jsonObject = new JSONObject();
		try {
			String prCode = ConfigurationCache.getInstance().getPlatformName();
			if (pl!= null && pl.length()>15) pl = pl.substring(0, 15);
			if (dm!=null && dm.length()>32) dm = dm.substring(0, 32);
			if (cl!=null && cl.length()>15) cl = cl.substring(0, 15);
			if (dv!=null && dv.length()>20) dv = dv.substring(0, 20);
			if (os!=null && os.length()>30) os = os.substring(0, 30);
			if (userAgent!=null && userAgent.length()>32) userAgent = userAgent.substring(0,32);
			
			jsonObject.put(HitParamKeys.UID, String.valueOf(uid));
			jsonObject.put(HitParamKeys.CONTENT_TYPE, String.valueOf(ct));
			jsonObject.put(HitParamKeys.CONTENT_ID, cid);
			// A negative sub-session or algo id leaves that key out of the JSON entirely.
			if (ss>=0) jsonObject.put(HitParamKeys.SUB_SESSION, String.valueOf(ss));
			jsonObject.put(HitParamKeys.SCENE_ID, sceneId);
			jsonObject.put(HitParamKeys.TIMESTAMP, tm);
			jsonObject.put(HitParamKeys.DEVICE_CLASS, dc);
			jsonObject.put(HitParamKeys.PLATFORM, pl);
			jsonObject.put(HitParamKeys.DEVICE_MODEL, dm);
			jsonObject.put(HitParamKeys.CLIENT, cl);
			jsonObject.put(HitParamKeys.DEVICE_VERSION, dv);
			jsonObject.put(HitParamKeys.OS, os);
			jsonObject.put(HitParamKeys.DEVICE_TYPE, dt);
			if (algoId>=0) jsonObject.put(HitParamKeys.APP_ID, algoId);
			jsonObject.put(HitParamKeys.USER_AGENT, userAgent);		
			jsonObject.put(HitParamKeys.PROVIDER, prCode);
		} catch (JSONException ex) {
			AppLog.verbose(LOG_TAG, "getJsonString exception: ", ex);
		}

		return jsonObject.toString();
	}
	
	private void sendAsync(final String json) {
        Runnable dispatcherRunnable = new Runnable() {

            public void run() {
            	AppLog.verbose(LOG_TAG, "jsonMessage = " + json);

            	if (json != null) {
            		redEventsUrl = "http://collector.example/reco/";
            		// The base URL is read again on every post, so a configuration change applies
            		// to the next hit; "v1/" is then appended to it.
            		redEventsUrl = ConfigurationCache.getInstance().getRecommendationUrl();
            		 
            		redEventsUrl += API_VERSION;

            		redEventsUrl += PATH_SEPARATOR;

            		String recoUrl = redEventsUrl;
            		try {
            			AppLog.verbose(LOG_TAG, "RedEvents URL " + recoUrl);

            			postJson(recoUrl, json);
            		} catch (Exception e) {
            			AppLog.verbose(LOG_TAG, "HIT ERROR", e);
            		}
            	}
            }
        };
        // This Thread is never started; the executor calls its run method on the executor's own
        // worker thread.
        Thread thread = new Thread(dispatcherRunnable);
        executor.execute(thread);
    }

    /**
     * Creates a new client for each post, with 10-second connect and read timeouts. The User-Agent
     * header comes from UserAgent and is separate from the ua field in the JSON.
     */
    private void postJson(String url, String json) {
        OkHttpClient client = new OkHttpClient();
        client.setConnectTimeout(10000L, TimeUnit.MILLISECONDS);
        client.setReadTimeout(10000L, TimeUnit.MILLISECONDS);

        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json);

        Request request = new Request.Builder().url(url).post(requestBody)
                .addHeader(NetworkConstants.HEADER_ACCEPT_ENCODING, NetworkConstants.GZIP_ENCODING)
                .addHeader("User-Agent", UserAgent.getUserAgent())
                .build();

        try {
            Response response = client.newCall(request).execute();
            if (response == null || response.body() == null) {
	            AppLog.info(LOG_TAG, "something wrong: " + url + " / " + json);
	        } else {
	            // The reply content is never read; the body is only closed.
	            response.body().close();
	        }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
	
}
