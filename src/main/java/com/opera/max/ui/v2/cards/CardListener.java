package com.opera.max.ui.v2.cards;

import android.view.View;

/**
 * A card's host: a card asks it to take the card's view away.
 */
public interface CardListener {
    void requestCardRemoval(View view);
}
