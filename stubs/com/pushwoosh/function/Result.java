/*
 * Stand-in for the Pushwoosh SDK call result (com.pushwoosh.function.Result), part of the push SDK
 * core that is not served. Holds either the data of a successful call or its exception.
 */
package com.pushwoosh.function;

import com.pushwoosh.exception.PushwooshException;

public class Result<T, E extends PushwooshException> {

	private final T data;
	private final E exception;

	public Result(T data, E exception) {
		this.data = data;
		this.exception = exception;
	}

	public boolean isSuccess() {
		return exception == null;
	}

	public T getData() {
		return data;
	}

	public E getException() {
		return exception;
	}
}
