package com.opera.max.ui.v2;

import app.ui.listeners.BaseActivity;

/**
 * A screen whose content is a column of cards (the VIP lounge) or card-styled fragments (the Wi-Fi
 * flow). The screen itself creates its cards and drives their lifecycle.
 */
public abstract class CardHostActivity extends BaseActivity {
}
