package com.opera.max.ui.v2.cards;

import androidx.transition.Transition;

/**
 * Asks the host to animate its next layout change with the given transition (null for the default).
 */
public interface ResultCallback {
    void onResult(Transition p);
}
