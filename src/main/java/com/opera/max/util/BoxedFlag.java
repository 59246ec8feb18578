package com.opera.max.util;

/**
 * A value in a box, so that the box can be told apart from its value (a null box, a box holding
 * null), and changed from within a callback.
 */
public class BoxedFlag<T> {
    public T value;

    public BoxedFlag(T value) {
        this.value = value;
    }
}
