package com.opera.max.util;

/**
 * Takes a yes/no result (a Boolean, or null when there is none); implementations give one of the
 * two names.
 */
public interface BooleanCallback {
    default void accept(Object value) {
        onResult(value);
    }

    default void onResult(Object value) {
        accept(value);
    }
}
