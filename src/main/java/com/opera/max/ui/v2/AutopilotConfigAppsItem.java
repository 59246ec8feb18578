/*
 * A single app row in the autopilot configuration apps list. When the view is inflated from XML,
 * onFinishInflate looks up and caches its child views. bind then fills those cached views from one
 * savings entry, so it must only be called after inflation finishes, or the fields are still null.
 */
package com.opera.max.ui.v2;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import androidx.core.content.ContextCompat;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.opera.max.global.R;
import com.opera.max.util.TextUtil;
import com.opera.max.web.AppIconCache;
import com.opera.max.web.AppSavingsStats;

public final class AutopilotConfigAppsItem extends LinearLayout {

    private TextView appName;
    private TextView savingsText;
    private ImageView icon;
    private CompoundButton checkbox;
    private View spacerView;
    private View dividerView;

    public AutopilotConfigAppsItem(Context context) {
        super(context);
    }

    public AutopilotConfigAppsItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutopilotConfigAppsItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public AutopilotConfigAppsItem(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Each id must exist in the inflated layout with a matching widget type, or the cast or a
        // later call in bind fails.
        appName = (TextView) findViewById(R.id.v2_card_apps_item_name);
        savingsText = (TextView) findViewById(R.id.v2_card_apps_item_savings);
        icon = (ImageView) findViewById(R.id.v2_card_apps_item_image);
        checkbox = (CompoundButton) findViewById(R.id.v2_card_apps_item_checkbox);
        spacerView = findViewById(R.id.v2_autopilot_config_app_item_spacer);
        dividerView = findViewById(R.id.v2_list_divider);
    }

    public void bind(AppIconCache iconProvider, AppSavingsStats.Entry appInfo, boolean isChecked, boolean showBottomSpacer, boolean isLast) {
        // Text
        appName.setText(appInfo.getApp().getLabel());

        // Savings are only shown when they exceed 3%
        if (appInfo.getSavingsRatio() > 0.03f) {
            // The string resource holds a "%1$s" placeholder. The ratio is scaled to a whole
            // percent, so 0.25 becomes "25", and that number is drawn green and bold. A ratio of
            // exactly 0.03 fails the check above and hides the text.
            SpannableStringBuilder savingsUp = new SpannableStringBuilder(getResources().getString(R.string.v2_savings_up_to));
            TextUtil.replacePlaceholder(savingsUp, "%1$s", TextUtil.formatNumber(appInfo.getSavingsRatio() * 100.0, 0).text, new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.v2_boost_green)), new StyleSpan(Typeface.BOLD));
            savingsText.setText(savingsUp);
            savingsText.setVisibility(VISIBLE);
        } else {
            // GONE, not INVISIBLE, so rows without savings collapse instead of keeping an empty
            // text slot.
            savingsText.setVisibility(GONE);
        }

        // Icon
        Drawable drawable = iconProvider.getIcon(appInfo.getApp().getId());
        icon.setImageDrawable(drawable);

        //Checkbox
        checkbox.setChecked(isChecked);

        // The spacer shows only on non-last rows that request it. For example, showBottomSpacer
        // true and isLast false gives a visible spacer.
        spacerView.setVisibility(showBottomSpacer && !isLast ? VISIBLE : GONE);
        // The divider hides only when this is the last row and the spacer flag is set. With
        // showBottomSpacer false, every row keeps its divider.
        dividerView.setVisibility(isLast && showBottomSpacer ? GONE : VISIBLE);
    }
}
