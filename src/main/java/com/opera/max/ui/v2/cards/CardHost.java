package com.opera.max.ui.v2.cards;

import cardbase.CardOwner;

/**
 * Adds no members to CardOwner; cards implement it to be hosted.
 */
public interface CardHost extends CardOwner {
}
