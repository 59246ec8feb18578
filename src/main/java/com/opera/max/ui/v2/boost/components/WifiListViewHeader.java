/*
 * Section header for the Wi-Fi list, whose single text view names the group's security kind.
 * typeView is looked up in onFinishInflate, so setSecurityType only works on a header inflated
 * from a layout.
 */
package com.opera.max.ui.v2.boost.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.opera.max.global.R;
import com.opera.max.web.WifiNetworks;

public class WifiListViewHeader extends LinearLayout {

    private TextView typeView;

    public WifiListViewHeader(Context context) {
        super(context);
    }

    public WifiListViewHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WifiListViewHeader(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        typeView = (TextView) findViewById(R.id.v2_wifi_type);
    }

    public void setSecurityType(WifiNetworks.WifiNetworkGroup.SecurityType securityType) {
        int textId;

        // Saved and Public each get their own label, and every other type falls through to the
        // protected label.
        switch (securityType.getType()) {
            case Saved:
                textId = R.string.v2_wifi_connect_list_wifi_type_saved;
                break;

            case Public:
                textId = R.string.v2_wifi_connect_wifi_type_open;
                break;

            default:
                textId = R.string.v2_wifi_connect_wifi_type_protected;
                break;
        }

        typeView.setText(textId);
    }
}
