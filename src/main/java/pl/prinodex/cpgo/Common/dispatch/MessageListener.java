/*
 * Callback through which ThreadMessageDispatcher hands each message to its owner.
 */
package pl.prinodex.cpgo.Common.dispatch;

import android.os.Message;

public interface MessageListener { void onMessage(Message message); }
