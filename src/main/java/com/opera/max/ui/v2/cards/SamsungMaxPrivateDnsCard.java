/*
 * Private-DNS card whose setupUi sets a muted icon and the title. The message is either the base
 * text alone or the base and extra texts joined by one space.
 */
package com.opera.max.ui.v2.cards;

import android.content.Context;

import androidx.annotation.Keep;

import app.resources.ColorRes;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;

public class SamsungMaxPrivateDnsCard extends BaseCard {

    @Keep
    public SamsungMaxPrivateDnsCard(Context context) {
        super(context);
    }

    protected void setupUi(boolean showExtra) {
        iconView.setImageResource(ResourceIds2.privateDnsIcon);
        setIconTint(ColorRes.iconTintMuted);
        titleView.setText(ResourceIds.privateDnsTitle);

        if (showExtra) {
            String text = getContext().getString(ResourceIds.privateDnsMessage) + " " +
                    getContext().getString(ResourceIds.privateDnsMessageExtra);
            messageView.setText(text);
        } else {
            messageView.setText(ResourceIds.privateDnsMessage);
        }
    }
}
