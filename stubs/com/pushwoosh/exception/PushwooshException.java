/*
 * Stand-in for the Pushwoosh SDK exception (com.pushwoosh.exception.PushwooshException), part of
 * the push SDK core that is not served. Push stand-in: carries the reason a push call failed.
 */
package com.pushwoosh.exception;

public class PushwooshException extends Exception {

	public PushwooshException(String message) {
		super(message);
	}
}
