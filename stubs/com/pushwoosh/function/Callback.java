/*
 * Stand-in for the Pushwoosh SDK callback (com.pushwoosh.function.Callback), part of the push SDK
 * core that is not served. Receives the Result of an asynchronous push call.
 */
package com.pushwoosh.function;

import com.pushwoosh.exception.PushwooshException;

public interface Callback<T, E extends PushwooshException> {

	void process(Result<T, E> result);
}
