/*
 * Stand-in for Hawk 1.x's log level (com.orhanobut.hawk.LogLevel; Hawk 1.x is not served). Part of
 * the key-value store stand-in (see Hawk).
 */
package com.orhanobut.hawk;

public enum LogLevel {
    FULL,
    NONE
}
