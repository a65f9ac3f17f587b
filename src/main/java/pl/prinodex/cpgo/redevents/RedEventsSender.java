/*
 * Turns one tracker hit into a JSON message, keeps the session id shared by later hits, and posts
 * the message over HTTP. sendHit adds the time, user, device data, tracker mode and mode detail,
 * then calls buildJson. postAsync then picks the endpoint from RedEventsConfig and queues the post
 * on RedEventsTracker's single-thread executor. buildJson derives a new session id when the caller
 * flags a first event, and that id is reused until the next first event.
 */
package pl.prinodex.cpgo.redevents;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import pl.prinodex.cpgo.Common.AppLog;
import pl.prinodex.cpgo.Common.cache.UserAgent;
import pl.prinodex.cpgo.Session.Management.AuthManager;
import pl.prinodex.cpgo.Utils.AppUtils;
import pl.prinodex.cpgo.Utils.helpers.DateUtils;

public class RedEventsSender {

	private static final boolean ENABLED = false;
	private static final String LOG_TAG = "RED_EVENTS_HIT";
	
	private static final String HTTP_PREFIX = "http://";
	private static final String HTTPS_PREFIX = "https://";

	private String sdkVersion= "1.1.0_hf4";
	/**
	 * Static, so every sender instance shares one session id; it stays null until the first event.
	 */
	private static String sessionId;
	
	/**
	 * builds JSON string with passed parameters,
	 * each one sent under the key of the same name
	 *
	 * @param firstEvent - starts a new session id
	 * @param isAdClicked - not sent
	 * 
	 * @return JSON string
	 */
	public static String buildJson(int vl, int uid, int ct, String dc, int sc,
			String tm, int sh, String dm, String sm, Integer dr, String cid,
			String lid, String pl, String cl, String dv, int ss,
			boolean firstEvent, String os, boolean isAdClicked, String et,
			String dt, String qt, int ai, String ua, String pr) {
		JSONObject jsonObject = new JSONObject();
		try {
			// The session id is the MD5 of the concatenated uid, platform, time, content id and
			// content type. For example, uid 5, "Android", time T, "c1" and 2 give the input
			// "5AndroidTc12".
			if (firstEvent)
				sessionId = md5(uid + pl + tm + cid + ct);
			if (sessionId == null)
				AppUtils.logError("RED_EVENTS_SESSION_ID_NULL", new RuntimeException());

			// Source mode is capped at 16 characters; the other caps match RecoHitSender: platform
			// and client 15, model and ua 32, dv 20, os 30.
			if (sm!=null && sm.length()>16) sm = sm.substring(0, 16);
			if (pl!= null && pl.length()>15) pl = pl.substring(0, 15);
			if (dm!=null && dm.length()>32) dm = dm.substring(0, 32);
			if (cl!=null && cl.length()>15) cl = cl.substring(0, 15);
			if (dv!=null && dv.length()>20) dv = dv.substring(0, 20);
			if (os!=null && os.length()>30) os = os.substring(0, 30);
			if (ua!=null && ua.length()>32) ua = ua.substring(0, 32);
			
			jsonObject.put(HitParamKeys.VERSION_LABEL, String.valueOf(vl));
			jsonObject.put(HitParamKeys.UID, String.valueOf(uid));
			jsonObject.put(HitParamKeys.CONTENT_TYPE, String.valueOf(ct));
			jsonObject.put(HitParamKeys.DEVICE_CLASS, dc);
			// A negative sc or dr and a null sm or lid are sent as explicit JSON null rather than
			// left out. dr is unboxed here, so a null dr throws NullPointerException out of this
			// method.
			jsonObject.put(HitParamKeys.SCREEN_CODE, sc < 0 ? JSONObject.NULL : String.valueOf(sc));
			jsonObject.put(HitParamKeys.TIMESTAMP, tm);
			jsonObject.put(HitParamKeys.SCREEN_HEIGHT, String.valueOf(sh));
			jsonObject.put(HitParamKeys.DEVICE_MODEL, dm);
			jsonObject.put(HitParamKeys.SOURCE_MODE, sm == null ? JSONObject.NULL : sm);
			jsonObject.put(HitParamKeys.DEVICE_RESOLUTION, dr < 0 ? JSONObject.NULL : String.valueOf(dr));
			jsonObject.put(HitParamKeys.CONTENT_ID, cid);
			jsonObject.put(HitParamKeys.LIVE_ID, lid == null ? JSONObject.NULL : lid);
			jsonObject.put(HitParamKeys.PLATFORM, pl);
			jsonObject.put(HitParamKeys.CLIENT, cl);
			jsonObject.put(HitParamKeys.DEVICE_VERSION, dv);
			if (ss>=0) jsonObject.put(HitParamKeys.SUB_SESSION, String.valueOf(ss));
			jsonObject.put(HitParamKeys.SESSION_ID,sessionId);
			jsonObject.put(HitParamKeys.OS, os);
			jsonObject.put(HitParamKeys.EVENT_TYPE, et);
			jsonObject.put(HitParamKeys.DEVICE_TYPE, dt);
			jsonObject.put(HitParamKeys.QUERY_TIME, qt);
			jsonObject.put(HitParamKeys.PROVIDER, pr);
			if (ai>=0) jsonObject.put(HitParamKeys.APP_ID, ai);
			jsonObject.put(HitParamKeys.USER_AGENT, ua);

		} catch (JSONException ex) {
		}

		return jsonObject.toString();
	}

	/**
	 * sends Red Events hit
	 * 
	 * @param id - sent as content id
	 * @param ev - sent as version label
	 * @param ed - sent as live id
	 * @param el - sent as source mode
	 * @param adclick - sent as screen code
	 * @param priority - sent as device resolution
	 * @param isFirstEvent - starts a new session id
	 * @param timeDeviationMs - not sent
	 * @param et - event type
	 * @param qt - sent under the qt key
	 * @param ct - content type
	 * @param p - sent under the pr key
	 */
	public void sendHit(String id, int ev, String ed, String el, int adclick,
			Integer priority, boolean isFirstEvent, boolean timeDeviationMs,String et,String qt,int ct, String p) {
		
		// Mode detail is -1 unless the tracker mode is 30 to 33, and buildJson leaves ai out when
		// it is negative.
		int app_id= RedEventsTracker.getInstance().getModeDetail();
		
		String nowservertime = DateUtils.formatDateSafe(Calendar.getInstance().getTime(), "yyyy-MM-dd HH:mm:ss.SSS000Z");
		nowservertime = nowservertime.substring(0, nowservertime.length() - 2);
		int uid = AuthManager.getInstance().getUserId();
        // The stats string from RedEventsConfig.configure is sent as ua; the generic user agent is
        // used only while that string is null.
        String userAgent = RedEventsConfig.getInstance().getStatsUrl();
        if (userAgent == null) {
            userAgent = UserAgent.getUserAgent();
        }
		
		// Screen height is always 0, and the tracker mode (default 2) is sent as the sub-session.
		String jsonMessage = buildJson(ev,
				uid, ct, 
				"CF",
				adclick, 
				nowservertime, 
				0, 
				DeviceInfo.getModel(),
				el,
				priority, 
				id, 
				ed,
				"Android",
				sdkVersion,
				DeviceInfo.getManufacturer(),
				RedEventsTracker.getInstance().getMode(),
				isFirstEvent,
				DeviceInfo.getOsVersion(),
				timeDeviationMs,
				et,
				DeviceInfo.getDeviceType(),
				qt,
				app_id, 
				userAgent, 
				p);
		
		postAsync(jsonMessage);
	}
	


	/**
	 * Posts JSON passed as argument on the configured url;
	 * if that url is null or empty then posts JSON on the default url
	 */
	public void postAsync(final String json) {
		Runnable dispatcherRunnable = new Runnable() {

			public void run() {
				if (json != null) {
					String configUrl = RedEventsConfig.getInstance().getUrl();
					String hitUrl;
					if (configUrl == null || configUrl.length() <= 0) {
						// With no configured URL, "4/" is appended to the prefix, so the default
						// ".../v" becomes ".../v4/".
						hitUrl = NetworkConstants.REDEVENTS_URL_PREFIX + NetworkConstants.VERSION_4 + NetworkConstants.SEPARATOR;
					} else {
						if (configUrl.endsWith(NetworkConstants.SEPARATOR)) {
							hitUrl = configUrl + "v4/";
						} else {
							hitUrl = configUrl + "/v4/";
						}
						if (!hitUrl.startsWith(HTTP_PREFIX) && !hitUrl.startsWith(HTTPS_PREFIX)) {
							hitUrl = HTTP_PREFIX + hitUrl;
						}
					}
					try {
						post(hitUrl, json);
					} catch (Exception e) {
						// silent exception...
					}
				}
			}
		};
		Thread thread = new Thread(dispatcherRunnable);
		// Sharing the tracker's single-thread executor makes posts run one at a time in the order
		// they were queued.
		RedEventsTracker.getInstance().getExecutor().execute(thread);
	}

    /**
     * Sends the same request as RecoHitSender.postJson but reads the reply; any reply other than
     * "OK" (case ignored) is logged, and failures are printed, not retried.
     */
    private void post(String url, String json) {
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
                return;
            }

            String result = response.body().string();
            if (!result.equalsIgnoreCase("OK")) {
                AppLog.info(LOG_TAG, "" + result);
            } 
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

	private static String md5(String s) {
		MessageDigest digest;
		try {
			digest = MessageDigest.getInstance("MD5");
			digest.update(s.getBytes());
			byte messageDigest[] = digest.digest();

			// Create Hex String
			StringBuffer hexString = new StringBuffer();
			// Turns each byte into two hex digits. Adding 0x100 forces three digits and
			// substring(1) drops the leading 1, so 0x0A gives 266, then "10a", then "0a".
			for (int i = 0; i < messageDigest.length; i++)
				hexString.append(Integer.toString(
						(messageDigest[i] & 0xFF) + 0x100, 16).substring(1));
			return hexString.toString();

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		// Reached only when MD5 is unavailable, which leaves the session id null.
		return null;
	}

}
