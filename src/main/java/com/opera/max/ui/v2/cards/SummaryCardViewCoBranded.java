/*
 * Shows a partner offer on a card. bind copies the offer's icon, title and summary into the views
 * found in onFinishInflate, and makes the icon open the offer URL when there is one. A null offer,
 * or one that isSameAs reports as the last one bound, leaves the card unchanged.
 */
package com.opera.max.ui.v2.cards;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.opera.max.global.R;
import com.opera.max.Offer;
import com.opera.max.util.StatsDisplayUtils.DisplayFormat;
import app.ui.StringUtils;

public class SummaryCardViewCoBranded extends RelativeLayout implements SummaryCardBinder {
    private ImageView iconView;
    private TextView titleView;
    private TextView summaryView;
    private Offer offer;

    public SummaryCardViewCoBranded(Context context) {
        super(context);
    }

    public SummaryCardViewCoBranded(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SummaryCardViewCoBranded(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        iconView = (ImageView)findViewById(R.id.v2_summary_view_co_branded_icon);
        titleView = (TextView)findViewById(R.id.v2_summary_view_co_branded_title);
        summaryView = (TextView)findViewById(R.id.v2_summary_view_co_branded_summary);
    }

    @Override
    public final void bind(SummaryCardData data) {
        Offer newOffer = data.getOffer();
        if (newOffer != null && !newOffer.isSameAs(offer)) {
            // The offer is stored before the icon check, so an offer without an icon shows nothing
            // yet still counts as bound.
            offer = newOffer;
            Drawable icon = newOffer.icon;
            if (icon != null) {
                iconView.setImageDrawable(icon);
                titleView.setText(newOffer.title);
                summaryView.setText(newOffer.summary);
                String url = newOffer.url;
                if (!StringUtils.isEmpty(url)) {
                    iconView.setOnClickListener(new UrlClickListener(this, url));
                } else {
                    // setOnClickListener turns clickability on even for a null listener, so
                    // clickability is switched off afterwards.
                    iconView.setOnClickListener(null);
                    iconView.setClickable(false);
                }
            }
        }
    }

    @Override
    public DisplayFormat getSavingsDiplayFormat() {
        return DisplayFormat.PERCENTS;
    }
}
