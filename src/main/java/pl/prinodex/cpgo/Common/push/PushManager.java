/*
 * A lazily created singleton around Pushwoosh registration. Registering asks for a push token; the
 * answer comes back later in a callback, which logs the token on success or prints the exception
 * on failure. Unregistering asks Pushwoosh to stop notifications. Every exception is printed and
 * never rethrown to the caller.
 */
package pl.prinodex.cpgo.Common.push;

import com.pushwoosh.Pushwoosh;
import com.pushwoosh.exception.PushwooshException;

import pl.prinodex.cpgo.Common.AppLog;

public class PushManager {

    private static String tag = "PushWooshManager";

    private static PushManager instance;

    public static PushManager getInstance() {
        if (instance == null)
            instance = new PushManager();
        return instance;
    }

    public void register() {
        // registerForPush already catches Exception, so this outer catch only adds a second layer.
        try{
            registerForPush();
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    public void registerForPush() {
        try{

            // The lambda runs when Pushwoosh finishes, not before this method returns. On success,
            // result.getData() holds the token.
            Pushwoosh.getInstance().registerForPushNotifications(result -> {
                if (result.isSuccess()) {
                    AppLog.verbose("Pushwoosh", "token: " + result.getData());
                } else {
                    PushwooshException exception = result.getException();
                    AppLog.info(tag, "registerForPushNotifications - exception");

                    if(exception != null) {
                        exception.printStackTrace();
                    }

                }
            });
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    public void unregister() {
        try{
            Pushwoosh.getInstance().unregisterForPushNotifications();
        }catch(Exception e){
            e.printStackTrace();
        }
    }
}
