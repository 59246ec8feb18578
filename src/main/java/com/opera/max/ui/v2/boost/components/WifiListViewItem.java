/*
 * One row of the Wi-Fi list that shows a network's SSID and reports taps along with that network.
 * The name view is looked up in onFinishInflate, so bind only works on a row inflated from a
 * layout.
 */
package com.opera.max.ui.v2.boost.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.opera.max.global.R;
import com.opera.max.web.WifiNetworks;

public class WifiListViewItem extends LinearLayout {

    private TextView nameView;
    private WifiNetworks.WifiNetwork wifi;
    private ItemClickListener clickListener;

    /**
     * One inner listener is registered with the view, and it forwards whichever network bind
     * stored last. A recycled row therefore reports its current network, not an earlier one.
     */
    private OnClickListener internalClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (clickListener != null) {
                clickListener.onItemClick(wifi);
            }
        }
    };

    public WifiListViewItem(Context context) {
        super(context);
    }

    public WifiListViewItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WifiListViewItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        nameView = (TextView) findViewById(R.id.v2_wifi_name);
    }

    public void bind(WifiNetworks.WifiNetwork wifiNetwork){
        wifi = wifiNetwork;
        nameView.setText(wifiNetwork.ssid);
    }

    /**
     * This overloads View.setOnClickListener with a different parameter type. It stores the item
     * listener and points the view's own click handling at internalClickListener.
     */
    public void setOnClickListener(ItemClickListener listener) {
        clickListener = listener;
        super.setOnClickListener(internalClickListener);
    }

    public interface ItemClickListener {
        void onItemClick(WifiNetworks.WifiNetwork wifiNetwork);
    }
}
