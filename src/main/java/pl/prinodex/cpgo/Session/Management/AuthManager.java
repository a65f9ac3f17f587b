/*
 * Keeps the signed-in account's state in one process-wide instance: credentials, the user and
 * session data from the last login, PIN and parental-control flags, the device list and a
 * request-id counter. Network calls such as login, logout, session refresh, rules, PIN and device
 * calls run on new background threads through AuthClient. They report back through AuthCallback or
 * RefreshCallback on that worker thread. A successful login goes through setAuthResult, which
 * fills the session fields, persists the PIN and age limit, and restarts SessionTimer. Credentials
 * and a serialized AuthResult are kept in shared preferences, so a later start can sign in again
 * or reuse a still-valid session.
 */
package pl.prinodex.cpgo.Session.Management;

import android.util.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import pl.prinodex.cpgo.Common.AppLog;
import pl.prinodex.cpgo.General.CpGoProcess;
import pl.prinodex.cpgo.General.SessionTimer;
import pl.prinodex.cpgo.Media.AuthResult;
import pl.prinodex.cpgo.Media.Result;
import pl.prinodex.cpgo.Media.Rule;
import pl.prinodex.cpgo.parser.AuthParser;
import pl.prinodex.cpgo.parser.DeviceConfigParser;
import pl.prinodex.cpgo.request.RequestQueue;
import pl.prinodex.cpgo.Utils.AppUtils;
import pl.prinodex.cpgo.Utils.Errors.ApiResolver;
import pl.prinodex.cpgo.Utils.Errors.RpcException;
import pl.prinodex.cpgo.Utils.Network.NetworkUtils;
import pl.prinodex.cpgo.Utils.helpers.DateUtils;
import pl.prinodex.cpgo.Utils.helpers.SharedPreferencesUtils;

/**
 * Callers reach the single instance through getInstance; the constructor is private.
 */
public class AuthManager {

    private static final String TAG = "h";

    /**
     * Upper bound on login attempts in loginWithCredentials, so one call makes at most three
     * requests.
     */
    private static final int MAX_RETRIES = 3;

    /**
     * Last result stored by setAuthResult; logout also overwrites it with the logout response.
     */
    private AuthResult authResult;

    private Integer userId;
    private String userName;
    private String userEmail;
    private String sessionToken;
    private String sessionKey;
    private int sessionExpireTime;
    private List<String> accessGroups;

    private boolean accountFlag;

    private boolean adult = false;

    private ArrayList<Rule> rules;

    /**
     * Reset to zero each time session data is applied; nothing shown here increments it.
     */
    private int errorCount = 0;

    private String pin;
    private boolean pinRequired = false;
    private boolean pinVerified = false;

    private String login;
    private String password;

    /**
     * Device list from loadDevices; each successful load replaces it with a new list.
     */
    private ArrayList<DeviceConfigParser.DeviceItem> devices;
    /**
     * The device from the last applied login result; getDeviceId, getDeviceToken and setDeviceName
     * dereference it, so they need a login result to have been applied first.
     */
    private DeviceConfigParser.DeviceItem device;
    /**
     * Limit taken from the first device-limit entry that lists "mobile"; stays 0 until
     * applyDeviceConfig finds one.
     */
    private int deviceLimit;

    /**
     * Base UUID for nextRequestId, created lazily and dropped by resetRequestId.
     */
    private String requestId;
    private int requestCounter = 0;

    /**
     * The JVM initializes the holder class, and so the instance, once, on its first access.
     */
    private static class InstanceHolder {
        private static final AuthManager INSTANCE = new AuthManager();
    }

    /**
     * Both callbacks are invoked on the worker thread that ran the request, not on the caller's
     * thread.
     */
    public interface AuthCallback {
        void onSuccess();
        void onError(int retrySeconds, Object data);
    }

    public interface RefreshCallback {
        void onRefreshSuccess(AuthParser.Session session);
        void onError(int retrySeconds, Object data);
    }

    private AuthManager() {
    }

    /**
     * Each call has a side effect: when offline and a network listener is registered, it notifies
     * the listener with false before returning the instance. Methods that call getInstance several
     * times can therefore notify it several times.
     */
    public static AuthManager getInstance() {
        if (!NetworkUtils.isConnected() && NetworkUtils.getListener() != null) {
            NetworkUtils.getListener().onNetworkStateChanged(false);
        }
        return InstanceHolder.INSTANCE;
    }

    /**
     * Copies stored login and password into the instance only when both are present. It returns
     * true in that case without contacting the server. Touching InstanceHolder.INSTANCE here
     * creates the instance if it did not exist yet.
     */
    public static boolean restoreCredentials() {
        String storedLogin = SharedPreferencesUtils.getString("user_login", null);
        String storedPassword = SharedPreferencesUtils.getString("user_pwd", null);

        if (storedLogin != null && storedPassword != null) {
            if (InstanceHolder.INSTANCE != null) {
                InstanceHolder.INSTANCE.setLogin(storedLogin);
                InstanceHolder.INSTANCE.setPassword(storedPassword);
            }
            return true;
        }

        return false;
    }

    public boolean getPinRequired() {
        return pinRequired;
    }

    public boolean getPinVerified() {
        return pinVerified;
    }

    public void setPinRequired(boolean required) {
        pinRequired = required;
    }

    public void setPinVerified(boolean verified) {
        pinVerified = verified;
    }

    /**
     * Fills only the missing credentials from preferences, and each stored value is taken
     * independently. It then logs in with whatever is set, which may still be null if nothing was
     * stored.
     */
    public void loginWithStoredCredentials(final AuthCallback callback, final RequestQueue.TaskListener listener) {
        if (getInstance().getLogin() == null || getInstance().getPassword() == null) {
            String storedLogin = SharedPreferencesUtils.getString("user_login", null);
            String storedPassword = SharedPreferencesUtils.getString("user_pwd", null);

            if (storedLogin != null) {
                getInstance().setLogin(storedLogin);
            }
            if (storedPassword != null) {
                getInstance().setPassword(storedPassword);
            }
        }

        loginWithCredentials(getInstance().getLogin(), getInstance().getPassword(), callback, listener);
    }

    /**
     * When offline, listener.onStop runs and the callback is never called. Otherwise the listener
     * is started and the request runs on a new thread. Up to MAX_RETRIES attempts are made, with a
     * random pause after each failed one. The first response that has both a user and a session is
     * applied and reported as success.
     */
    public void loginWithCredentials(final String loginValue, final String passwordValue, final AuthCallback callback, final RequestQueue.TaskListener listener) {
        if (!NetworkUtils.isConnected()) {
            listener.onStop();
            return;
        }
        listener.onStart();

        new Thread(new Runnable() {
            public void run() {
                RpcException exception = null;
                AuthResult result = null;
                boolean isFirstAttempt = true;
                // held before the answer: a login that must first accept the rules goes on with them
                login = loginValue;
                password = passwordValue;

                // A response with a missing user or session throws nothing, so the loop just tries
                // again. Without an exception, the last result decides the error text at the end.
                for (int attempt = 0; attempt < MAX_RETRIES; attempt++) {
                    // The listener is completed after every attempt
                    try {
                        if (attempt > 0) {
                            AppLog.wtf(TAG, "Login retry #" + attempt);
                        }
                        // Each attempt sends the values passed in, not the login and password
                        // fields.
                        result = AuthClient.getInstance().login(loginValue, passwordValue);
                        // User and session must both be present, because applySessionData reads
                        // from both without checks.
                        if (result != null && result.getUser() != null && result.getSession() != null) {
                            AppLog.verbose(TAG, "Login success!");
                            setAuthResult(result);
                            callback.onSuccess();
                            listener.onComplete();
                            return;
                        }
                    } catch (BaseRpcService.RpcProtocolException e) {
                        AppLog.info(TAG, "Exception: " + e.getMessage());
                        exception = new RpcException(ApiResolver.ApiErrorCode.AUTH_LOGIN_EXCEPTION, e.getCode(), e.getDescription(), "login", e.getUrl(), e.getRequestId(), e.getMessage(), e, isFirstAttempt);
                    } catch (BaseRpcService.RpcAuthException e) {
                        AppLog.info(TAG, "Exception: " + e.getMessage());
                        exception = new RpcException(ApiResolver.ApiErrorCode.AUTH_LOGIN_EXCEPTION, e.getCode(), e.getDescription(), "login", e.getUrl(), e.getRequestId(), e.getMessage(), e, isFirstAttempt);
                    } catch (BaseRpcService.ServiceError e) {
                        AppLog.info(TAG, "Exception: " + e.getMessage());
                        exception = new RpcException(ApiResolver.ApiErrorCode.AUTH_LOGIN_EXCEPTION, e.getCode(), e.getDescription(), "login", e.getUrl(), e.getRequestId(), e.getMessage(), e, isFirstAttempt);
                        // Server code 13401 stops further retries
                        if (e.code == 13401) {
                            AppLog.verbose(TAG, "break after first request");
                            break;
                        }
                    } finally {
                        listener.onComplete();
                    }

                    // isFirstAttempt stays true through attempts 0 and 1 and is cleared only after
                    // attempt 1. Only an exception raised on the third attempt is built with
                    // false.
                    if (attempt > 0) {
                        isFirstAttempt = false;
                    }
                    // This pause also runs after the final failed attempt, before the error is
                    // reported. The 13401 break skips it.
                    AppUtils.sleepQuietly(AppUtils.randomDelayMillis());
                }

                // Reached after all attempts fail or after the 13401 break. The last caught
                // exception wins over an incomplete result.
                AppLog.info(TAG, "Login failed");
                if (exception != null) {
                    callback.onError(exception.getServerCode(), exception);
                } else {
                    // Only the last attempt's result is examined: null means no response object,
                    // otherwise user or session was missing.
                    String errorMessage = result == null ? "Login Error. Result is null." : "Login Error. User or Session is null.";
                    callback.onError(0, errorMessage);
                }
            }
        }).start();
    }

    /**
     * The timer is restarted only when SessionTimer accepts the value. A rejected value leaves any
     * running timer untouched and is only logged.
     */
    private void updateExpiration(int expirationTime) {
        if (SessionTimer.getInstance().checkExpiration(expirationTime)) {
            SessionTimer.getInstance().stopTimer();
            SessionTimer.getInstance().startTimer(expirationTime);
        } else {
            AppLog.info(TAG, "WRONG EXPIRATION TIME - IT MAY BE LOWER THAN ACCEPTABLE VALUE");
        }
    }

    /**
     * Persists the age limit from the login result; the parental-controls object must be non-null.
     */
    private void saveParentalControls(AuthParser.ParentalControls parentalControls) {
        int age = parentalControls.getAge();
        AppLog.verbose(TAG, "Saving parental controls age limit to shared preferences: " + Integer.toString(age));
        SharedPreferencesUtils.putInt("settings_parental_control", age);
    }

    private void savePin(String pinValue) {
        AppLog.verbose(TAG, "Pin from auth data received");
        SharedPreferencesUtils.putString("stored_pin", pinValue);
    }

    /**
     * Offline, credentials and the stored session are wiped locally and the callback still gets
     * onError. Online, both a zero and a non-zero status wipe them. Only a thrown error leaves
     * them in place.
     */
    public void logout(final AuthCallback callback) {
        if (!NetworkUtils.isConnected()) {
            clearCredentials();
            clearSessionData();
            callback.onError(0, null);
            return;
        }
        new Thread(new Runnable() {
            public void run() {
                try {
                    // Replaces the login AuthResult with the logout response, so getAuthResult no
                    // longer returns the login data afterwards.
                    authResult = AuthClient.getInstance().logout();
                    if (authResult != null && authResult.getStatus().intValue() == 0) {
                        // Clears only the preferences. In-memory fields such as sessionToken,
                        // userId and device keep their values.
                        clearCredentials();
                        clearSessionData();
                        callback.onSuccess();
                    } else {
                        clearCredentials();
                        clearSessionData();
                        callback.onError(0, null);
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                    if (e instanceof RpcException) {
                        callback.onError(0, ((RpcException) e).getUserErrorCode());
                    } else {
                        callback.onError(0, null);
                    }
                }
            }
        }).start();
    }

    /**
     * Fetches a new session on a worker thread and stores its id, key and expiry. Unlike a login,
     * it does not restart SessionTimer or touch user, PIN or device data.
     */
    public void refreshSession(final RefreshCallback callback) {
        if (!NetworkUtils.isConnected()) {
            callback.onError(0, null);
            return;
        }
        // The outer catch only covers failures while creating or starting the thread. Errors
        // inside the request are handled by the inner catch and reported through the callback.
        try {
            new Thread(new Runnable() {
                public void run() {
                    try {
                        AuthParser.Session session = AuthClient.getInstance().getSession2();
                        if (session != null) {
                            sessionToken = session.getId();
                            sessionKey = session.getKey();
                            sessionExpireTime = session.getKeyExpirationTime();
                            callback.onRefreshSuccess(session);
                        } else {
                            callback.onError(0, null);
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                        if (e instanceof RpcException) {
                            callback.onError(0, ((RpcException) e).getUserErrorCode());
                        } else {
                            callback.onError(0, null);
                        }
                    }
                }
            }).start();
        } catch (Throwable e) {
            AppLog.info(TAG, "Throwable in refresh session: " + AppLog.getStackTrace(e));
        }
    }

    /**
     * Compares server time in milliseconds with the stored expiry in seconds. For example, an
     * expiry of 1000 s becomes 1,000,000 ms, and the session counts as expired once server time
     * reaches that value. An expiry of 0, as before any login, always reads as expired for
     * non-negative server time.
     */
    public boolean isSessionExpired() {
        // The value is widened to long before the multiply by 1000, because a seconds value near
        // the int limit would overflow if multiplied as an int.
        long sessionEndTime = (long) this.sessionExpireTime;
        return ConfigurationCache.getInstance().getServerTimeMillis() >= sessionEndTime * 1000;
    }

    public int getSessionExpireTime() {
        return sessionExpireTime;
    }

    /**
     * Offline returns onError at once. Otherwise it asks the server for rules not yet accepted,
     * and success means the server returned a non-null list, which may be empty.
     */
    public void loadRules(final AuthCallback callback) {
        if (!NetworkUtils.isConnected()) {
            callback.onError(0, null);
            return;
        }
        // getRules sees this empty list, not null, while the request is still running.
        rules = new ArrayList<>();
        new Thread(new Runnable() {
            public void run() {
                try {
                    rules = AuthClient.getInstance().getUnacceptedRules();
                } catch (Throwable e) {
                    e.printStackTrace();
                    if (e instanceof RpcException) {
                        callback.onError(0, ((RpcException) e).getUserErrorCode());
                    } else {
                        callback.onError(0, null);
                    }
                    return;
                }
                if (rules != null) {
                    AppLog.info(TAG, rules.toString());
                    callback.onSuccess();
                    return;
                }
                callback.onError(0, null);
            }
        }).start();
    }

    public ArrayList<Rule> getRules() {
        return rules;
    }

    /**
     * The ids are sent as given; any result with status 0 counts as success, and there is no
     * offline check before the thread starts.
     */
    public void acceptRules(final ArrayList<Integer> rulesIds, final AuthCallback callback) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    Result result = AuthClient.getInstance().acceptRules(rulesIds);
                    if (result != null && result.getStatus().intValue() == 0) {
                        callback.onSuccess();
                    } else {
                        callback.onError(0, null);
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                    if (e instanceof RpcException) {
                        callback.onError(0, ((RpcException) e).getUserErrorCode());
                    } else {
                        callback.onError(0, null);
                    }
                }
            }
        }).start();
    }

    /**
     * Runs synchronously on the caller's thread. It compares case-insensitively with the PIN saved
     * by savePin at login. A null entry or no stored PIN reports CODE_UNKNOWN_ERROR, the same code
     * as a wrong PIN.
     */
    public void checkStoredPin(String enteredPin, AuthCallback callback) {
        AppLog.verbose(TAG, "Check stored pin");
        String storedPin = SharedPreferencesUtils.getString("stored_pin", null);

        // Both values must be non-null, so a missing stored PIN always fails rather than matching
        // a null entry.
        if (enteredPin != null && storedPin != null && enteredPin.equalsIgnoreCase(storedPin)) {
            AppLog.verbose(TAG, "check stored pin success!");
            callback.onSuccess();
            return;
        }
        AppLog.info(TAG, "check stored pin fail");
        callback.onError(0, AuthClient.CODE_UNKNOWN_ERROR);
    }

    /**
     * Status 0 is success. The other known codes are passed through as the error data so the UI
     * can tell a wrong PIN, an unset PIN and a lockout apart. Any thrown error falls back to
     * checkStoredPin.
     */
    public void checkPin(final String pin, final AuthCallback callback) {
        AppLog.verbose(TAG, "Check pin");
        new Thread(new Runnable() {
            public void run() {
                // Server time is read before the request, so the lockout length is measured from
                // when the check started.
                long serverTime = DateUtils.getServerTime().getTime();
                try {
                    Result result = AuthClient.getInstance().checkPin(pin);
                    if (result != null && result.getStatus().intValue() == 0) {
                        AppLog.verbose(TAG, "checkPIN success");
                        callback.onSuccess();
                    } else if (result != null && result.getStatus() == AuthClient.CODE_UNKNOWN_ERROR) {
                        AppLog.verbose(TAG, "checkPIN failed, bad PIN. Status: " + result.getStatus());
                        callback.onError(0, AuthClient.CODE_UNKNOWN_ERROR);
                    } else if (result != null && result.getStatus() == AuthClient.CODE_JSONRPC2_ERROR) {
                        AppLog.verbose(TAG, "checkPIN failed, unset PIN. Status: " + result.getStatus());
                        callback.onError(0, AuthClient.CODE_JSONRPC2_ERROR);
                    } else if (result != null && result.getStatus() == AuthClient.CODE_NO_RESPONSE) {
                        // Milliseconds to whole minutes with integer division, truncated. For
                        // example, a lockout 150,000 ms ahead gives 150 s and then 2 minutes, and
                        // a lockout 59,000 ms ahead gives 0.
                        int minutes = (int) (((result.getLockOutExpirationTime() - serverTime) / 1000) / 60);
                        AppLog.verbose(TAG, "checkPIN failed, blocked for " + Integer.toString(minutes) + " min.");
                        callback.onError(minutes, AuthClient.CODE_NO_RESPONSE);
                    } else {
                        callback.onError(0, null);
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                    // Fall back to the locally stored PIN
                    AuthManager.this.checkStoredPin(pin, callback);
                }
            }
        }).start();
    }

    /**
     * Sends the new PIN to the server only; the locally stored PIN used by checkStoredPin changes
     * only on the next login.
     */
    public void setPin(final String pin, final AuthCallback callback) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    Result result = AuthClient.getInstance().setPin(pin);
                    if (result != null && result.getStatus().intValue() == 0) {
                        callback.onSuccess();
                    } else {
                        callback.onError(0, null);
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                    if (e instanceof RpcException) {
                        callback.onError(0, ((RpcException) e).getUserErrorCode());
                    } else {
                        callback.onError(0, null);
                    }
                }
            }
        }).start();
    }

    /**
     * Sends the age limit together with this device's unique id; the value saved in preferences is
     * updated only by the next login.
     */
    public void setParentalControls(final Integer ageLimit, final AuthCallback callback) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    String deviceId = CpGoProcess.getUniqueDeviceId();
                    Result result = AuthClient.getInstance().setParentalControls(deviceId, ageLimit);
                    if (result != null && result.getStatus().intValue() == 0) {
                        callback.onSuccess();
                    } else {
                        callback.onError(0, null);
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                    if (e instanceof RpcException) {
                        callback.onError(0, ((RpcException) e).getUserErrorCode());
                    } else {
                        callback.onError(0, null);
                    }
                }
            }
        }).start();
    }

    /**
     * On a non-null config, the device list is replaced first and then the device limit is taken
     * from the same config before success is reported.
     */
    public void loadDevices(final AuthCallback callback) {
        new Thread(new Runnable() {
            public void run() {
                DeviceConfigParser.DeviceConfig deviceConfig = null;
                try {
                    deviceConfig = AuthClient.getInstance().getDeviceList();
                    if (deviceConfig != null) {
                        // A new ArrayList is built from the returned collection, so the stored
                        // list is its own object.
                        setDevices(new ArrayList<DeviceConfigParser.DeviceItem>(deviceConfig.getDevices()));
                        applyDeviceConfig(deviceConfig);
                        callback.onSuccess();
                        return;
                    }
                    callback.onError(0, null);
                } catch (Throwable e) {
                    e.printStackTrace();
                    if (e instanceof RpcException) {
                        callback.onError(0, ((RpcException) e).getUserErrorCode());
                    } else {
                        callback.onError(0, null);
                    }
                }
            }
        }).start();
    }

    public ArrayList<DeviceConfigParser.DeviceItem> getDevices() {
        return devices;
    }

    public void setDevices(ArrayList<DeviceConfigParser.DeviceItem> list) {
        devices = list;
    }

    public int getDeviceLimit() {
        return deviceLimit;
    }

    /**
     * Stops at the first entry whose type list contains "mobile". If none matches, deviceLimit
     * keeps its previous value. For example, with entries [tv]→2 and [mobile, tablet]→5, the limit
     * becomes 5.
     */
    public void applyDeviceConfig(DeviceConfigParser.DeviceConfig deviceConfig) {
        for (Pair<List<String>, Integer> pair : deviceConfig.getDeviceLimits()) {
            List<String> types = pair.first;
            if (types.contains("mobile")) {
                deviceLimit = pair.second;
                return;
            }
        }
    }

    /**
     * On success, the new name is also written to the current device object so getDeviceId
     * reflects it without reloading.
     */
    public void setDeviceName(final String deviceName, final String newName, final AuthCallback callback) {
        new Thread(new Runnable() {
            public void run() {
                try {
                    Result result = AuthClient.getInstance().setDeviceName(deviceName, newName);
                    if (result != null && result.getStatus().intValue() == 0) {
                        device.setName(newName);
                        callback.onSuccess();
                    } else {
                        callback.onError(0, null);
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                    if (e instanceof RpcException) {
                        callback.onError(0, ((RpcException) e).getUserErrorCode());
                    } else {
                        callback.onError(0, null);
                    }
                }
            }
        }).start();
    }

    /**
     * Returns the current device's name, which setDeviceName updates.
     */
    public String getDeviceId() {
        return device.getName();
    }

    public String getDeviceToken() {
        return device.getIdValue();
    }

    public Integer getUserId() {
        return userId;
    }

    public void setUserId(Integer userId) {
        this.userId = userId;
    }

    /**
     * Falls back lazily to the stored login and caches it in the field. getPassword has no such
     * fallback.
     */
    public String getLogin() {
        if (login == null) {
            login = SharedPreferencesUtils.getString("user_login", null);
        }
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserEmail() {
        return userEmail;
    }

    public void setUserEmail(String userEmail) {
        this.userEmail = userEmail;
    }

    public String getSessionToken() {
        return sessionToken;
    }

    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }

    public String getSessionKey() {
        return sessionKey;
    }

    public void setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
    }

    public int getExpireTimeValue() {
        return sessionExpireTime;
    }

    public List<String> getAccessGroups() {
        return accessGroups;
    }

    public boolean isSessionFresh() {
        return true;
    }

    /**
     * Same behaviour as restoreCredentials but called on an instance. Both values must be stored,
     * or neither field is changed.
     */
    public boolean restoreLogin() {
        String savedLogin = SharedPreferencesUtils.getString("user_login", null);
        String savedPassword = SharedPreferencesUtils.getString("user_pwd", null);

        if (savedLogin != null && savedPassword != null) {
            getInstance().setLogin(savedLogin);
            getInstance().setPassword(savedPassword);
            return true;
        }
        return false;
    }

    /**
     * Writes the current login and password, either of which may be null, under the keys that
     * restore and clearCredentials use.
     */
    public void saveCredentials() {
        SharedPreferencesUtils.putString("user_login", getInstance().getLogin());
        SharedPreferencesUtils.putString("user_pwd", getInstance().getPassword());
    }

    /**
     * Writes null under both keys, so later reads with a null default see no stored credentials.
     */
    public void clearCredentials() {
        SharedPreferencesUtils.putString("user_login", (String) null);
        SharedPreferencesUtils.putString("user_pwd", (String) null);
    }

    public boolean getAdult() {
        return adult;
    }

    /**
     * The attempt count and timestamp live in preferences rather than fields, so they survive
     * process restarts. Both default to 0.
     */
    public int getPinAttempts() {
        return SharedPreferencesUtils.getInt("user_check_pin_attempt", 0);
    }

    public void setPinAttempts(int value) {
        SharedPreferencesUtils.putInt("user_check_pin_attempt", value);
    }

    public long getPinTimestamp() {
        return SharedPreferencesUtils.getLong("user_check_pin_timestamp", 0);
    }

    public void setPinTimestamp(long value) {
        SharedPreferencesUtils.putLong("user_check_pin_timestamp", value);
    }

    /**
     * Creates the UUID once and reuses it until resetRequestId clears it.
     */
    private String getRequestId() {
        if (requestId != null) {
            return requestId;
        }
        requestId = UUID.randomUUID().toString();
        return requestId;
    }

    /**
     * Appends a counter padded to at least three digits. For example, counter 7 gives
     * "<uuid>-007", and counter 1000 gives "<uuid>-1000". The counter is incremented after the id
     * is built.
     */
    public String nextRequestId() {
        String id = getRequestId() + String.format("-%03d", requestCounter);
        requestCounter++;
        return id;
    }

    /**
     * The next nextRequestId call creates a new UUID and starts again at 000.
     */
    public void resetRequestId() {
        requestId = null;
        requestCounter = 0;
    }

    /**
     * Sends one tracking event for a login already in the stored set and another for a new one.
     * New logins are added, and the set is written back either way.
     */
    public void recordLogin(String loginValue) {
        Set<String> loginSet = SharedPreferencesUtils.getStringSet("login_set");
        if (loginSet.contains(loginValue)) {
            CpGoProcess.getInstance().trackEvent("Interfejs/Login/Kolejny", null);
        } else {
            loginSet.add(loginValue);
            CpGoProcess.getInstance().trackEvent("Interfejs/Login/Pierwszy", null);
        }
        SharedPreferencesUtils.putStringSet("login_set", loginSet);
    }

    /**
     * A null result is stored as is and leaves the session fields unchanged.
     */
    public void setAuthResult(AuthResult result) {
        authResult = result;
        if (result != null) {
            applySessionData(result);
        }
    }

    /**
     * Requires non-null user, session and parental controls in the result. The in-memory fields
     * are filled first, then the PIN and age limit are persisted, and the session timer is
     * restarted with the new key expiry.
     */
    private void applySessionData(AuthResult result) {
        userId = result.getUser().getId();
        userName = result.getUser().getName();
        userEmail = result.getUser().getLogin();
        accessGroups = result.getAccessGroups();
        sessionToken = result.getSession().getId();
        sessionKey = result.getSession().getKey();
        sessionExpireTime = result.getSession().getKeyExpirationTime();
        // adult mirrors whether the user has a PIN, as reported by the server.
        adult = result.getUser().isHasPin();
        pin = result.getUser().getPin();
        device = result.getDevice();

        saveParentalControls(result.getParentalControls());
        savePin(pin);
        updateExpiration(sessionExpireTime);
        errorCount = 0;
    }

    public AuthResult getAuthResult() {
        return authResult;
    }

    public void saveSessionData(AuthResult result) {
        SharedPreferencesUtils.putObject("sessionData", result);
    }

    public boolean hasSessionData() {
        return loadSessionData() != null;
    }

    /**
     * Returns the saved AuthResult only when its session key expiry passes isSessionFresh. A stale
     * entry is cleared. A saved entry with no session is returned as null but left stored. Any
     * exception while reading is logged and yields null.
     */
    public AuthResult loadSessionData() {
        try {
            AuthResult data = SharedPreferencesUtils.getObject("sessionData", AuthResult.class);
            if (data != null && data.getSession() != null) {
                long sessionExpiry = data.getSession().getKeyExpirationTime();
                if (isSessionFresh(sessionExpiry)) {
                    return data;
                }
                clearSessionData();
            }
        } catch (Exception e) {
            AppLog.info(getClass().getSimpleName(), "EXCEPTION DURING GETTING ACCOUNT DATA FROM MEMORY: " + AppLog.getStackTrace(e));
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Expiry is in seconds, and zero or negative means not fresh. The decision is left to
     * SessionTimer.exceedsMargin with server time and a 120 s margin. For example, an expiry of
     * 500 s is passed as 500,000 ms with a 120,000 ms margin.
     */
    public boolean isSessionFresh(long expiryTimeInSeconds) {
        if (expiryTimeInSeconds <= 0) {
            return false;
        }
        long serverTime = ConfigurationCache.getInstance().getServerTimeMillis();
        long expiryTimeInMillis = expiryTimeInSeconds * 1000;
        long safetyMargin = 120 * 1000;
        return SessionTimer.getInstance().exceedsMargin(expiryTimeInMillis, serverTime, safetyMargin);
    }

    /**
     * Clears only the persisted "sessionData" entry, by storing null; fields in memory keep their
     * values.
     */
    private void clearSessionData() {
        saveSessionData(null);
    }
}
