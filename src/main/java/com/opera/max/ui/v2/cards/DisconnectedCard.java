/*
 * Shows an offline cloud icon with hide and connect buttons, built on BaseCard. Callers attach a
 * separate listener to each button, can drop the connect button, and choose the icon background
 * colour by data mode.
 */
package com.opera.max.ui.v2.cards;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.opera.max.global.R;
import com.opera.max.ui.v2.timeline.DataMode;

public class DisconnectedCard extends BaseCard {
    public DisconnectedCard(Context context) {
        super(context);
    }

    public DisconnectedCard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DisconnectedCard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @SuppressLint("NewApi")
    public DisconnectedCard(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void initViews(Context context) {
        // The base setup runs first, before the icon and buttons inherited from BaseCard are
        // configured here.
        super.initViews(context);

        icon.setImageResource(R.drawable.ic_cloud_off_white_48x48);

        hideButton.setText(R.string.v2_hide);
        connectButton.setText(R.string.v2_connect);
    }

    public void setOnHideClickListener(OnClickListener listener) {
        hideButton.setOnClickListener(listener);
    }

    public void setOnConnectClickListener(OnClickListener listener) {
        connectButton.setOnClickListener(listener);
    }

    /**
     * GONE rather than INVISIBLE, so the button also gives up its layout space; nothing in this
     * class shows it again.
     */
    public void hideConnectButton () {
        connectButton.setVisibility(View.GONE);
    }

    /**
     * Mobile mode gets a blue background and every other value, null included, gets teal.
     */
    public void updateBackground(DataMode dataMode) {
        if (dataMode == DataMode.Mobile) {
            icon.setBackground(TemplateCard.background(getContext(),
                    R.color.v2_material_blue_primary));
        } else {
            icon.setBackground(TemplateCard.background(getContext(),
                    R.color.v2_material_teal_primary));
        }
    }
}
