/*
 * Turns an Event into a JSON request body on the caller's thread, adding clientId, the staging
 * flag and a nested device object from the current ApiConfig. It then queues the HTTP POST on a
 * single background thread, so posts go out one after another in the order sendEvent was called.
 * The config is read once per call and handed to the queued task, so a later setConfig affects
 * only events sent after it. Delivery failures are only logged; the caller has the id as soon as
 * the event is queued.
 */
package pl.prinodex.client;

import android.util.Log;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Posts events as JSON to the collector address of the config, one at a time on a background
 * thread. sendEvent returns the event's id at once, so the caller can chain the next event to it.
 */
public class EventSender {
    private static final String TAG = "EventSender";
    /**
     * Used for both the connect and the read timeout, 15 seconds each.
     */
    private static final int TIMEOUT_MS = 15000;

    private ApiConfig config;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public void setConfig(ApiConfig config) {
        this.config = config;
    }

    /**
     * Returns the id of the event, or null when the event could not be queued.
     */
    public String sendEvent(Event event) {
        if (event == null) return null;
        final ApiConfig conf = this.config;
        // Without a config or a non-empty collector address, nothing is serialized or queued and
        // the caller gets null.
        if (conf == null || conf.getCustomUrl() == null || conf.getCustomUrl().isEmpty()) return null;

        final String body;
        try {
            JSONObject json = event.toJson();
            json.putOpt("clientId", conf.getClientId());
            // Written even when false, unlike the putOpt fields, which drop nulls.
            json.put("staging", conf.isStaging());
            if (conf.getDeviceInfo() != null) {
                JSONObject device = new JSONObject();
                device.putOpt("appId", conf.getDeviceInfo().getAppId());
                device.putOpt("appVersion", conf.getDeviceInfo().getAppVersion());
                device.putOpt("appBuild", conf.getDeviceInfo().getAppBuild());
                json.put("device", device);
            }
            body = json.toString();
        } catch (Exception e) {
            Log.e(TAG, "event not serialized: " + e);
            return null;
        }

        executor.execute(new Runnable() {
            @Override
            public void run() {
                post(conf, body);
            }
        });
        // Returned before the POST runs, so a non-null id does not mean the collector accepted the
        // event.
        return event.getId();
    }

    private void post(ApiConfig conf, String body) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(conf.getCustomUrl()).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            if (conf.getAuthToken() != null) connection.setRequestProperty("Authorization", conf.getAuthToken());
            OutputStream out = connection.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();
            int code = connection.getResponseCode();
            // Any status outside 200–299 is logged as rejected; for example, 204 passes while 301
            // or 500 is logged.
            if (code / 100 != 2) Log.w(TAG, "event rejected: " + code);
        } catch (Exception e) {
            Log.w(TAG, "event not sent: " + e);
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
