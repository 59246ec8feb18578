/*
 * View click listener installed on the Wi-Fi card title by setupClickAction; each click goes to
 * WifiMetadataCard.onOpenWifiSettingsClick, which requests location permission.
 */
package com.opera.max.ui.v2.cards;

import android.view.View;

public final class WifiMetadataCardClickListener implements View.OnClickListener {
    public final WifiMetadataCard card;

    public WifiMetadataCardClickListener(WifiMetadataCard card) { this.card = card; }

    @Override
    public final void onClick(View v) { WifiMetadataCard.onOpenWifiSettingsClick(card, v); }
}
