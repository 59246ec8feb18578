package com.opera.max.ui.v2.cards;

/**
 * Adds no members to CardLifecycle; cards implement it to be hosted.
 */
public interface CardHost extends CardLifecycle {
}
