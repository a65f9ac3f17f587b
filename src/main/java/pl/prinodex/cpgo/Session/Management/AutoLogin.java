/*
 * Decides how to let a user in: with session data already held by AuthManager it restores it and
 * reports success at once; with only stored credentials it queues a LOGIN request whose listener
 * is the given callback; with neither it replaces the activity with LoginActivity. A null callback
 * makes the method do nothing at all, not even the redirect.
 */
package pl.prinodex.cpgo.Session.Management;

import android.app.Activity;
import android.content.Intent;

import pl.prinodex.cpgo.Common.AppLog;
import pl.prinodex.cpgo.GUI.Activities.LoginActivity;
import pl.prinodex.cpgo.request.AuthRequest;
import pl.prinodex.cpgo.request.RequestQueue;
import pl.prinodex.cpgo.request.RequestTask;

public class AutoLogin {
    private final static String TAG = "Login";

    public static void autoLogin(final Activity activity, AuthManager.AuthCallback callback) {
        if (callback == null) {
            return;
        }

        // Autologin
        if (AuthManager.getInstance().hasSessionData()) {
            // User remembered and we have valid data in memory - just let user in
            AppLog.verbose(TAG, "Has valid session in memory");
            // The return value is ignored on this path; the auth result is then set from
            // loadSessionData(), and onSuccess runs synchronously on the calling thread.
            AuthManager.getInstance().restoreLogin();

            AuthManager.getInstance().setAuthResult(AuthManager.getInstance().loadSessionData());

            callback.onSuccess();
        } else {
            AppLog.verbose(TAG, "Attempt to autologin user from shared preferences");
            if (AuthManager.getInstance().restoreLogin()) {
                // User remembered but we don't have authResult - LOGIN AGAIN
                AuthRequest auth = new AuthRequest.Builder().setListener(callback).build();
                RequestTask task = new RequestTask(RequestTask.RequestType.LOGIN, auth);
                // processNext() starts the queue right away; success or failure reaches the
                // callback later through the AuthRequest listener, not from this method.
                RequestQueue.getInstance().enqueue(task);
                RequestQueue.getInstance().processNext();

            } else if (activity != null) {
                // Exit to login
                AppLog.verbose(TAG, "User autologin fail: no credentials in shared preferences");
                // runOnUiThread runs the block at once when already on the UI thread and otherwise
                // posts it, so this path works from any thread; finish() removes the current
                // activity so going back does not return to it.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Intent i = new Intent(activity, LoginActivity.class);
                        activity.startActivity(i);
                        activity.finish();
                    }
                });
            }
        }
    }
}
