/*
 * Shows, on a card, the app with the top savings. bind sorts the app usages with SavingsOrder and
 * takes the first one whose app id AppManager does not exclude. It shows a low-savings prompt when
 * there is no such app or when its percent counts as low. Otherwise it fills the prompt template,
 * putting the saved size and percent in place of %1$s and an app icon plus name in place of %2$s.
 * The last percent, app id and AppManager package name are cached, so the spanned text is rebuilt
 * only when one of them changes, and the icon is reloaded only when the app changes.
 */
package com.opera.max.ui.v2.cards;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Spanned;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.text.style.TextAppearanceSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.opera.max.global.R;
import app.ui.ChartFormatter;
import com.opera.max.util.StatsDisplayUtils.DisplayFormat;
import app.ui.StringUtils;
import com.opera.max.web.AppIconProvider;
import com.opera.max.web.AppInfo;
import com.opera.max.web.AppUsage;
import com.opera.max.web.AppManager;

import java.util.Collections;
import java.util.List;

public class SummaryCardViewTopSavings extends LinearLayout implements SummaryCardBinder {
    /**
     * A single shared comparator decides which app counts as the top one.
     */
    private static final SavingsOrder SORT_ORDER = new SavingsOrder();

    private View layout;
    private View emptyLayout;
    private TextView promptView;
    private View lowSavingsPrompt;
    /**
     * These hold the values from the last prompt build and are compared at the start of each
     * rebuild.
     */
    private int lastPercent = -1;
    private int lastAppId = -3;
    private String lastPackage;

    private String promptText;

    private PackageManager packageManager;
    private Rect iconBounds;
    private Drawable defaultIcon;
    private Drawable currentIcon;

    public SummaryCardViewTopSavings(Context context) {
        super(context);
    }

    public SummaryCardViewTopSavings(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SummaryCardViewTopSavings(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        layout = findViewById(R.id.v2_summary_view_top_savings_layout);
        emptyLayout = findViewById(R.id.v2_summary_view_top_savings_empty_layout);

        promptView = (TextView) findViewById(R.id.v2_summary_view_top_savings_prompt);
        lowSavingsPrompt = findViewById(R.id.v2_summary_view_top_savings_low_savings_prompt);

        promptText = getResources().getString(R.string.v2_summary_view_top_savings_prompt);

        // The icon bounds are square. ImageSpan sizes a drawable by its bounds, so every icon
        // shown gets these bounds before use.
        int dim = getResources().getDimensionPixelSize(R.dimen.v2_size_summary_view_top_savings_app_icon);
        iconBounds = new Rect(0, 0, dim, dim);

        defaultIcon = AppIconProvider.getDefaultIcon(getContext());
        defaultIcon.setBounds(iconBounds);
        currentIcon = defaultIcon;
        packageManager = getContext().getPackageManager();
    }

    @Override
    public final void bind(SummaryCardData data) {
        List<AppUsage> apps = data.webUsage != null ? data.webUsage.getAppUsages() : null;
        // A null web usage, or one with no apps, shows the empty layout.
        if (apps != null && !apps.isEmpty()) {
            emptyLayout.setVisibility(View.GONE);
            layout.setVisibility(View.VISIBLE);

            // Collections.sort reorders the list returned by getAppUsages in place.
            Collections.sort(apps, SORT_ORDER);

            AppUsage topSavingsApp = null;
            for (AppUsage a : apps) {
                if (!AppManager.isExcluded(a.getAppId())) {
                    topSavingsApp = a;
                    break;
                }
            }

            if (topSavingsApp == null || SummaryCard.isLowSavings(topSavingsApp.getPercent())) {
                promptView.setVisibility(View.GONE);
                lowSavingsPrompt.setVisibility(View.VISIBLE);
            } else {
                lowSavingsPrompt.setVisibility(View.GONE);
                promptView.setVisibility(View.VISIBLE);

                int percent = topSavingsApp.getPercent();

                boolean percentChanged = lastPercent != percent;
                boolean appChanged = lastAppId != topSavingsApp.getAppId();
                // The text is also rebuilt when the AppManager package name differs from
                // the one used last time.
                boolean localeChanged = !StringUtils.equals(lastPackage, AppManager.getInstance(getContext()).getPackageName());

                // The visibility switch above still takes effect; only the text rebuild is
                // skipped.
                if (!percentChanged && !appChanged && !localeChanged) {
                    return;
                }

                lastPercent = percent;
                lastAppId = topSavingsApp.getAppId();
                lastPackage = AppManager.getInstance(getContext()).getPackageName();

                SpannableStringBuilder savings = new SpannableStringBuilder(promptText);

                // Both placeholders are 4 characters long, hence pos + 4 in the replacements.
                int pos = promptText.indexOf("%1$s");
                assert(pos >= 0);
                if (pos >= 0) {
                    SpannableStringBuilder usageLabel = new SpannableStringBuilder();
                    String sizeLabel = ChartFormatter.format(topSavingsApp.getBytes());
                    CharSequence spanned = ChartFormatter.formatSpanned(sizeLabel);
                    if (spanned != null) {
                        usageLabel.append(spanned);
                    } else {
                        usageLabel.append(sizeLabel);
                    }
                    // The label is the formatted size followed by, for example, " (42%)" for a 42
                    // percent saving. The style span then covers the whole inserted label.
                    usageLabel.append(" (").append(String.valueOf(topSavingsApp.getPercent())).append("%)");
                    savings.replace(pos, pos + 4, usageLabel);
                    savings.setSpan(new TextAppearanceSpan(getContext(), R.style.v2_text_appearance_card_summary_top_savings_savings), pos, pos + usageLabel.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                // The text is searched again because inserting the label shifted later positions
                // by the label length minus 4.
                pos = savings.toString().indexOf("%2$s");
                assert(pos >= 0);
                if (pos >= 0) {
                    // Ids that AppManager reports as no-uid skip the lookup and use the default
                    // name.
                    AppInfo appInfo = AppManager.isNoUid(lastAppId)
                            ? null : AppManager.getInstance(getContext()).getAppByUid(lastAppId);
                    // The first leading non-breaking space is covered by the app icon span
                    String appName = "\u00a0\u00a0" + (appInfo == null ? AppManager.getDefaultName(lastAppId)
                            : appInfo.getLabel());

                    // The second non-breaking space stays as the gap between icon and name, and
                    // the name span covers both spaces.
                    savings.replace(pos, pos + 4, appName);
                    savings.setSpan(new TextAppearanceSpan(getContext(), R.style.v2_text_appearance_card_summary_top_savings_app_name), pos, pos + appName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                    // Changes to the percent or the package reuse currentIcon; only a new app id
                    // reloads it.
                    if (appChanged) {
                        currentIcon = null;

                        // Tethering gets a bundled icon and other installed apps get their package
                        // icon. An uninstalled or unknown app, or a failed lookup, leaves null,
                        // which falls back to defaultIcon.
                        if (appInfo != null && appInfo.isInstalled()) {
                            if (appInfo.isTethering()) {
                                currentIcon = getContext().getResources().getDrawable(R.drawable.v2_icon_tethering);
                            } else {
                                try {
                                    currentIcon = packageManager.getApplicationIcon(appInfo.getPackageName());
                                } catch (PackageManager.NameNotFoundException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        if (currentIcon != null) {
                            currentIcon.setBounds(iconBounds);
                        } else {
                            currentIcon = defaultIcon;
                        }
                    }

                    // The icon replaces the first character at pos, a non-breaking space, and is
                    // aligned to the bottom of the text.
                    savings.setSpan(new ImageSpan(currentIcon, ImageSpan.ALIGN_BOTTOM), pos, pos + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                promptView.setText(savings, TextView.BufferType.SPANNABLE);
            }
        } else {
            // The empty state keeps the cached values and leaves the prompt text as it was.
            layout.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public DisplayFormat getSavingsDiplayFormat() {
        return DisplayFormat.PERCENTS;
    }

}
