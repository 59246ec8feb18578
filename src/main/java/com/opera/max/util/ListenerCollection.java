package com.opera.max.util;

/**
 * A collection of listeners of type T, which its owner notifies together.
 */
public interface ListenerCollection<T> {
}
