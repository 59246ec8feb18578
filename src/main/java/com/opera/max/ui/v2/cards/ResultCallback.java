package com.opera.max.ui.v2.cards;

import model.SelectedProvider;

/**
 * Callback that receives a single SelectedProvider result.
 */
public interface ResultCallback {
    void onResult(SelectedProvider p);
}
