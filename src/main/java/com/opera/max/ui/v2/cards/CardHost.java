package com.opera.max.ui.v2.cards;

/**
 * Cards implement it to be hosted; it adds to CardLifecycle only the name some screens use to
 * hand a card its host.
 */
public interface CardHost extends CardLifecycle {
    /**
     * The same as setHost.
     */
    default void attach(Object host) {
        setHost(host);
    }
}
