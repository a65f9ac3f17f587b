/*
 * Static helpers for session setup against a JSON-RPC service. They fill Params objects with
 * session fields, build HMAC-signed session tokens, and create JSON-RPC sessions and timestamped
 * device parameters. Session Params are ApiRequest instances filled by buildSession, and
 * createSessionWithIds adds key and source ids. Token signing and timestamps are independent of
 * the Params path and return plain string maps.
 */
package pl.prinodex.session;

import android.util.Base64;

import com.thetransactioncompany.jsonrpc2.client.ConnectionConfigurator;
import com.thetransactioncompany.jsonrpc2.client.JSONRPC2Session;

import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import pl.prinodex.n.api.ApiRequest;

public class SessionUtils {
   /**
    * Map keys under which session values are stored in Params; DATE_FORMAT is the UTC timestamp
    * pattern.
    */
   public static final String SESSION_ID = "session_id";
   public static final String SESSION_KEY = "session_key";
   public static final String SESSION_KEY_EXPIRATION_TIME = "session_key_expiration_time";
   public static final String UUID_SESSION_KEY = "uuid_session_key";
   public static final String SERVICE_URL = "service_url";
   public static final String KEY_ID = "key_id";
   public static final String SOURCE_ID = "source_id";
   public static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";

   /**
    * Keys of the maps returned by createSignedToken and createTimestampParams.
    */
   private static final String TOKEN_KEY = "sessionToken";
   private static final String ID_KEY = "id";
   private static final String TIMESTAMP_KEY = "timestamp";

   public static Params createSession(String id, int cpid,
                                      String sessionId, String sessionKey, int expirationTime,
                                      String uuidSessionKey, String serviceUrl, String quality, String login, int download) {
      return buildSession(id, cpid, sessionId, sessionKey, expirationTime, uuidSessionKey, serviceUrl, quality,
      login, download);
   }

   /**
    * The argument order differs from createSession: download comes before quality and login here.
    */
   public static Params createSessionWithIds(String id, int cpid,
                                             String sessionId, String sessionKey, int expirationTime,
                                             String uuidSessionKey, String serviceUrl,
                                             String keyId, String sourceId,
                                             int download, String quality, String login) {
      Params params = buildSession(id, cpid, sessionId, sessionKey, expirationTime, uuidSessionKey, serviceUrl, quality,
              login, download);

      params.put(KEY_ID, keyId);
      params.put(SOURCE_ID, sourceId);

      return params;
   }

   /**
    * Shared by both session builders so their common keys always match; the int values are stored
    * as boxed Integers.
    */
   private static Params buildSession(String id, int cpid,
                                      String sessionId, String sessionKey, int expirationTime,
                                      String uuidSessionKey, String serviceUrl, String quality,
                                      String login, int download) {
      final Params params = new ApiRequest();

      params.put("id", id);
      params.put("cpid", cpid);
      params.put(SESSION_ID, sessionId);
      params.put(SESSION_KEY, sessionKey);
      params.put(SESSION_KEY_EXPIRATION_TIME, expirationTime);
      params.put(UUID_SESSION_KEY, uuidSessionKey);
      params.put(SERVICE_URL, serviceUrl);
      params.put("quality", quality);
      params.put("login", login);
      params.put("download", download);

      return params;
   }

   public static Map<String, String> createSignedToken(String deviceId, String deviceSecret,
                                                       String sessionId, String signature, int timestamp) {
      String signedToken = signToken(deviceId, deviceSecret, sessionId, signature, timestamp);
      Map<String, String> token = new HashMap<>();
      token.put(TOKEN_KEY, signedToken);
      return token;
   }

   // token body signed with HMAC-SHA256, key and result in URL-safe Base64 without line wraps
   private static String signToken(String deviceId, String deviceSecret, String sessionId, String signature, int timestamp) {
      try {
         // Token body layout is sessionId|timestamp|deviceId|deviceSecret, for example s1|100|d1|x
         // for those inputs, and the HMAC is appended as a fifth field.
         final String tokenBody = sessionId+"|"+Integer.toString(timestamp)+"|"+deviceId+"|"+ deviceSecret;

         Mac sha256_HMAC = Mac.getInstance("HmacSHA256");

         // The signature argument is not itself signed; it is decoded to the raw HMAC key bytes,
         // so it must be valid URL-safe Base64.
         byte[] sig = Base64.decode(signature, Base64.URL_SAFE + Base64.NO_WRAP);
         SecretKeySpec secret_key = new SecretKeySpec(sig, "HmacSHA256");
         sha256_HMAC.init(secret_key);

         // Encoding as UTF-8 keeps the signed bytes the same whatever the device's default
         // charset.
         byte[] tokenBodyBytes = tokenBody.getBytes("UTF-8");
         byte[] hmacBytes = sha256_HMAC.doFinal(tokenBodyBytes);

         String hmac = Base64.encodeToString(hmacBytes, Base64.URL_SAFE + Base64.NO_WRAP);
         return tokenBody + "|" + hmac;
      } catch (Exception e) {
         e.printStackTrace();
      }
      return "";
   }

   /**
    * The configurator is attached to the session so it can adjust each HTTP connection before a
    * request is sent.
    */
   public static JSONRPC2Session createRequest(URL url, ConnectionConfigurator callback) {
      JSONRPC2Session request = new JSONRPC2Session(url);
      request.setConnectionConfigurator(callback);
      return request;
   }

   /**
    * Pairs the device id with the current UTC timestamp under the id and timestamp keys.
    */
   public static Map<String, String> createTimestampParams(String deviceId) {
      final String timestamp = currentTimestamp();

      Map<String, String> params = new HashMap<>();
      params.put(ID_KEY, deviceId);
      params.put(TIMESTAMP_KEY, timestamp);
      return params;
   }

   public static String currentTimestamp() {
      final TimeZone timeZone = TimeZone.getTimeZone("UTC");
      // SimpleDateFormat holds mutable state, so a new instance per call keeps concurrent calls
      // from sharing one; the UTC zone matches the literal Z in the pattern.
      final DateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT, new Locale("pl_PL"));
      dateFormat.setTimeZone(timeZone);
      return dateFormat.format(new Date());
   }
}
