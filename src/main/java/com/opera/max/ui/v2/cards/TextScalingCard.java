package com.opera.max.ui.v2.cards;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import com.opera.max.ui.v2.custom.RibbonView;
import res.Ids;
import res.Layouts;

/**
 * Base card whose layout puts an overlay icon over the main image and whose text sizes can switch
 * between font-scaled and fixed units.
 */
public abstract class TextScalingCard extends BaseCard {
    protected AppCompatImageView icon;

    public TextScalingCard(Context context) {
        super(context);
    }

    public TextScalingCard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    @Override // BaseCard
    protected void initViews() {
        // Does not call super: inflates text_scaling_card into this view and fills the shared
        // BaseCard view fields, so subclasses must call it before using them.
        LayoutInflater.from(getContext()).inflate(Layouts.text_scaling_card, this, true);
        this.iconView = (ImageView) findViewById(Ids.card_icon);
        this.icon = (AppCompatImageView) findViewById(Ids.card_overlay_icon);
        this.titleView = (TextView) findViewById(Ids.card_title);
        this.messageView = (TextView) findViewById(Ids.card_message);
        this.primaryButton = (TextView) findViewById(Ids.card_primary_button);
        this.ribbonView = (RibbonView) findViewById(Ids.card_ribbon);
        // Direction 5 is View.TEXT_DIRECTION_LOCALE, so title and message follow the locale's
        // direction rather than their own text.
        this.titleView.setTextDirection(5);
        this.messageView.setTextDirection(5);
    }

    public void setTextScalingEnabled(boolean enabled) {
        // Unit 2 is TypedValue.COMPLEX_UNIT_SP and 1 is COMPLEX_UNIT_DIP, so when enabled the
        // sizes 18, 13 and 15 follow the user's font scale, otherwise they stay fixed. Call after
        // initViews.
        final int n = enabled ? 2 : 1;
        this.titleView.setTextSize(n, 18.0f);
        this.messageView.setTextSize(n, 13.0f);
        this.primaryButton.setTextSize(n, 15.0f);
    }
}
