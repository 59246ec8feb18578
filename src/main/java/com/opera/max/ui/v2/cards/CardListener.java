package com.opera.max.ui.v2.cards;

import container.CardContainer;

/**
 * Adds no members; any CardListener is simply a CardContainer.
 */
public interface CardListener extends CardContainer {}
