/*
 * An Android Handler that passes each message it receives to a MessageListener on the thread of
 * its looper. Exceptions thrown by the listener are logged and swallowed. release detaches the
 * listener and then quits that looper through a posted task, so the thread's message loop ends
 * once the task is reached.
 */
package pl.prinodex.cpgo.Common.dispatch;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import pl.prinodex.cpgo.Common.AppLog;
import pl.prinodex.cpgo.Utils.AppUtils;

public class ThreadMessageDispatcher extends Handler {

    private static final String TAG = "ThreadMessageDispatcher";

    // read before "enabled" is initialized, so it holds the default value
    private static final boolean debug = ThreadMessageDispatcher.enabled;
    public static boolean enabled = true;

    private MessageListener listener;

    /**
     * With no explicit looper this binds to the calling thread's looper, so that thread must
     * already have one.
     */
    public ThreadMessageDispatcher(MessageListener listener) {
        this.listener = listener;

    }

    public ThreadMessageDispatcher(Looper looper, MessageListener listener) {
        super(looper);
        this.listener =  listener;
    }

    public void release() {
        listener = null;
        // The task runs on this handler's own looper thread, so Looper.myLooper() inside it is the
        // looper to stop. Messages queued before it are still handled, but with the listener
        // already null they are dropped.
        post(new QuitLooperTask());
    }

    @Override
    public void handleMessage(Message msg) {

        try {
            if( listener != null ) {
                listener.onMessage(msg);
            }
        }catch (Throwable t) {
            AppUtils.logError("ThreadMessageDispatcher exeption", t);
        }
        super.handleMessage(msg);
    }

    class QuitLooperTask implements Runnable {
        @Override
        public void run() {
            try {
                Looper.myLooper().quit();
            } catch (Throwable t) {
                if (debug) AppLog.info(TAG, "error", t);
            }

        }
    }
}
