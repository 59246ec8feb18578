package com.opera.max.ui.v2.cards;

/**
 * Calls a screen makes on the card views it holds: setHost once when the card is added (the host
 * may be a CardListener that the card asks to remove it), then onResume / onPause while the screen
 * shows or hides it, and onDestroy when the card goes away.
 */
public interface CardLifecycle {
    void setHost(Object host);

    void onResume();

    void onPause();

    void onDestroy();
}
