/*
 * Fills a list with per-app privacy statistics, one row per UidStats, in one of twelve display
 * modes. The Mode picks which counter each row reads (getValue), the badge and strip colors, and
 * how the count is worded (formatValue). setItems records the largest value so that getView can
 * draw each row's strip chart as the app's value against the rest up to that maximum, which scales
 * every bar to the top app. Rows are reused through a ViewHolder stored as the view's tag.
 */
package com.opera.max.ui.v2.cards;

import android.content.Context;
import android.content.Intent;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.opera.max.ui.dashboard.StripChart;

import app.resources.ColorRes;
import res.Drawables;
import res.Ids;
import res.Layouts;
import resources.Plurals;
import app.ui.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PrivacyStatsAdapter extends BaseAdapter {
    /**
     * Chooses which counter to rank apps by: values ending in PROTECTED, BLOCKED or PREVENTED read
     * the protected counters, and the others read the unprotected ones.
     */
    public enum Mode {
        TOP_ALL_PROTECTED,
        TOP_AD_TRACKERS_BLOCKED,
        TOP_HTTP_PROTECTED,
        TOP_DOMAIN_LEAKS_PREVENTED,
        TOP_HTTPS_DNS_PROTECTED,
        TOP_AD_TRACKERS_EXPOSED,
        TOP_ALL_EXPOSED,
        TOP_HTTP_EXPOSED,
        TOP_DOMAIN_LEAKS_EXPOSED,
        TOP_HTTPS_DNS_EXPOSED,
        TOP_PROTECTED,
        TOP_RISKY;

        /**
         * Reads the mode stored by putInto; a null intent, a missing extra or an extra of another
         * type all give defaultValue.
         */
        public static Mode fromIntent(Intent intent, Mode defaultValue) {
            Serializable value = intent != null ?
                    intent.getSerializableExtra("PrivacyStatsAdapter.Mode") : null;
            return value instanceof Mode ? (Mode) value : defaultValue;
        }

        /**
         * True for the six modes that count protected traffic, the same six that the ViewHolder
         * and the constructor give the shield badge and the protected color.
         */
        public boolean isProtectedMode() {
            return this == TOP_ALL_PROTECTED
                    || this == TOP_HTTP_PROTECTED
                    || this == TOP_DOMAIN_LEAKS_PREVENTED
                    || this == TOP_HTTPS_DNS_PROTECTED
                    || this == TOP_PROTECTED
                    || this == TOP_AD_TRACKERS_BLOCKED;
        }

        /**
         * Writes under the same key that fromIntent reads, so the two keys must stay in sync; the
         * cast only selects the Serializable overload of putExtra.
         */
        public void putInto(Intent intent) {
            intent.putExtra("PrivacyStatsAdapter.Mode", (Serializable) this);
        }
    }

    /**
     * Caches a row's child views and styles its badge once per inflated row; the constructor sets
     * itself as the view's tag, which is how getView tells a fresh view from a reused one.
     */
    protected static class ViewHolder {
        public ImageView icon;
        public TextView title;
        public StripChart chart;
        public TextView summary;
        ImageView badge;

        public ViewHolder(View view, Mode mode) {
            icon = (ImageView) view.findViewById(Ids.appIcon);
            title = (TextView) view.findViewById(Ids.appName);
            chart = (StripChart) view.findViewById(Ids.stripChart);
            summary = (TextView) view.findViewById(Ids.appSummary);
            badge = (ImageView) view.findViewById(Ids.badge);
            // Protected modes get a shield in the safe color. TOP_RISKY and
            // TOP_AD_TRACKERS_EXPOSED share the warning icon, and each remaining exposed mode has
            // its own icon, all tinted with the risk color.
            switch (mode) {
                case TOP_ALL_PROTECTED:
                case TOP_AD_TRACKERS_BLOCKED:
                case TOP_HTTP_PROTECTED:
                case TOP_DOMAIN_LEAKS_PREVENTED:
                case TOP_HTTPS_DNS_PROTECTED:
                case TOP_PROTECTED:
                    this.badge.setImageResource(Drawables.shield);
                    this.badge.setColorFilter(ContextCompat.getColor(view.getContext(), ColorRes.safe));
                    break;
                case TOP_RISKY:
                case TOP_AD_TRACKERS_EXPOSED:
                    this.badge.setImageResource(Drawables.warning);
                    this.badge.setColorFilter(ContextCompat.getColor(view.getContext(), ColorRes.risk));
                    break;
                case TOP_ALL_EXPOSED:
                    this.badge.setImageResource(Drawables.exposedAll);
                    this.badge.setColorFilter(ContextCompat.getColor(view.getContext(), ColorRes.risk));
                    break;
                case TOP_HTTP_EXPOSED:
                    this.badge.setImageResource(Drawables.exposedHttp);
                    this.badge.setColorFilter(ContextCompat.getColor(view.getContext(), ColorRes.risk));
                    break;
                case TOP_DOMAIN_LEAKS_EXPOSED:
                    this.badge.setImageResource(Drawables.exposedLeaks);
                    this.badge.setColorFilter(ContextCompat.getColor(view.getContext(), ColorRes.risk));
                    break;
                case TOP_HTTPS_DNS_EXPOSED:
                    this.badge.setImageResource(Drawables.exposedHttpsDns);
                    this.badge.setColorFilter(ContextCompat.getColor(view.getContext(), ColorRes.risk));
                    break;
            }
            view.setTag(this);
        }
    }

    /**
     * These three hold color resource ids, not color values; every use resolves them through
     * ContextCompat.getColor.
     */
    private static final int accentColor = ColorRes.highlight;
    static final int exposedColor = ColorRes.risk;
    static final int protectedColor = ColorRes.safe;

    protected final Context context;
    private final LayoutInflater inflater;
    private final com.opera.max.web.AppManager manager;
    private final com.opera.max.web.AppIconCache iconSource;
    private final Mode mode;
    /**
     * Strip colors for the row chart: index 0 is the app's value, and index 1 is the background
     * for the rest up to maxValue.
     */
    private final int[] colors;

    /**
     * Raw list whose elements must be UidStats, since setItems, getItem and getView all cast them.
     */
    private List items = new ArrayList();
    /**
     * Largest getValue over the current items, or 0 for an empty list; it is the full length of
     * every row's chart.
     */
    private long maxValue;

    public PrivacyStatsAdapter(Context context, com.opera.max.web.AppIconCache iconSource, Mode mode) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.manager = com.opera.max.web.AppManager.getInstance(context);
        this.iconSource = iconSource;
        this.mode = mode;
        // Uses the same six protected modes as Mode.isProtectedMode; every other mode draws the
        // filled strip in the exposed color.
        switch (mode) {
            case TOP_ALL_PROTECTED:
            case TOP_AD_TRACKERS_BLOCKED:
            case TOP_HTTP_PROTECTED:
            case TOP_DOMAIN_LEAKS_PREVENTED:
            case TOP_HTTPS_DNS_PROTECTED:
            case TOP_PROTECTED:
                this.colors = new int[]{
                        ContextCompat.getColor(context, protectedColor),
                        ContextCompat.getColor(context, ColorRes.chartBackground)
                };
                break;
            default:
                this.colors = new int[]{
                        ContextCompat.getColor(context, exposedColor),
                        ContextCompat.getColor(context, ColorRes.chartBackground)
                };
                break;
        }
    }

    /**
     * Protected modes get a styled sentence with the number in the highlight color; exposed modes,
     * and the default, get the requestsExposed plural with the number in the risk color.
     */
    protected CharSequence formatValue(long value) {
        switch (this.mode) {
            case TOP_RISKY:
            case TOP_AD_TRACKERS_EXPOSED:
                return formatQuantity(Plurals.requestsExposed, value, exposedColor);
            case TOP_AD_TRACKERS_BLOCKED:
                return formatStyled(StringUtils.FormatStyle.AdTrackersBlocked, value, accentColor);
            case TOP_DOMAIN_LEAKS_PREVENTED:
                return formatStyled(StringUtils.FormatStyle.LeaksPrevented, value, accentColor);
            case TOP_ALL_PROTECTED:
            case TOP_HTTP_PROTECTED:
            case TOP_HTTPS_DNS_PROTECTED:
            case TOP_PROTECTED:
                return formatStyled(StringUtils.FormatStyle.RequestsProtected, value, accentColor);
            default:
                return formatQuantity(Plurals.requestsExposed, value, exposedColor);
        }
    }

    /**
     * The whole number is colored, and the quantity passed to formatWithStyle is capped at
     * Integer.MAX_VALUE, so a count of 3,000,000,000 still prints in full but picks the plural
     * form for 2147483647.
     */
    private CharSequence formatStyled(StringUtils.FormatStyle formatStyle, long value, int colorRes) {
        SpannableStringBuilder builder = new SpannableStringBuilder(StringUtils.formatNumber(value));
        builder.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this.context, colorRes)),
                0, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return StringUtils.formatWithStyle(this.context, formatStyle,
                (int) Math.min(2147483647L, value), builder);
    }

    /**
     * Looks up the plural text for the value as an int, then replaces its %1$s placeholder with
     * the formatted number wrapped in a color span.
     */
    private CharSequence formatQuantity(int pluralId, long value, int colorRes) {
        SpannableStringBuilder builder = new SpannableStringBuilder(context.getResources()
                .getQuantityText(pluralId, (int) value));
        StringUtils.replacePlaceholder(builder, "%1$s", StringUtils.formatNumber(value),
                new ForegroundColorSpan(ContextCompat.getColor(context, colorRes)));
        return builder;
    }

    /**
     * Keeps the given list without copying it and recomputes maxValue before notifying observers,
     * so redrawn rows scale to the new maximum; for values 40, 100 and 10, maxValue becomes 100.
     */
    public void setItems(List items) {
        this.items = items;
        this.maxValue = 0L;
        for (Object obj : this.items) {
            this.maxValue = Math.max(this.maxValue, getValue((com.opera.max.web.UidTrafficStore.UidStats) obj));
        }
        notifyDataSetChanged();
    }

    /**
     * TOP_ALL_PROTECTED and TOP_PROTECTED both use the protected total, and TOP_RISKY and
     * TOP_AD_TRACKERS_EXPOSED both use the unprotected high counter.
     */
    private long getValue(com.opera.max.web.UidTrafficStore.UidStats stats) {
        switch (this.mode) {
            case TOP_ALL_PROTECTED:
            case TOP_PROTECTED:
                return stats.protectedCounters.total();
            case TOP_AD_TRACKERS_BLOCKED:
                return stats.protectedCounters.high;
            case TOP_HTTP_PROTECTED:
                return stats.protectedCounters.medium;
            case TOP_DOMAIN_LEAKS_PREVENTED:
                return stats.protectedCounters.domainValue();
            case TOP_HTTPS_DNS_PROTECTED:
                return stats.protectedCounters.normal;
            case TOP_RISKY:
                return stats.unprotectedCounters.high;
            case TOP_AD_TRACKERS_EXPOSED:
                return stats.unprotectedCounters.high;
            case TOP_ALL_EXPOSED:
                return stats.unprotectedCounters.total();
            case TOP_HTTP_EXPOSED:
                return stats.unprotectedCounters.medium;
            case TOP_DOMAIN_LEAKS_EXPOSED:
                return stats.unprotectedCounters.domainValue();
            case TOP_HTTPS_DNS_EXPOSED:
                return stats.unprotectedCounters.normal;
            default:
                return stats.protectedCounters.total();
        }
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public com.opera.max.web.UidTrafficStore.UidStats getItem(int position) {
        return (com.opera.max.web.UidTrafficStore.UidStats) this.items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return ((com.opera.max.web.UidTrafficStore.UidStats) this.items.get(position)).uid;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = this.inflater.inflate(Layouts.privacyStatsItem, parent, false);
        }
        // A null tag means the view has no holder yet, so the badge and strip colors are set once
        // per view; reused views keep them because the adapter's mode never changes.
        ViewHolder holder = (ViewHolder) view.getTag();
        if (holder == null) {
            holder = new ViewHolder(view, this.mode);
            holder.chart.setStrips(this.colors);
        }
        com.opera.max.web.UidTrafficStore.UidStats stats =
                (com.opera.max.web.UidTrafficStore.UidStats) this.items.get(position);
        long v = getValue(stats);
        holder.icon.setImageDrawable(this.iconSource.getIcon(stats.uid));
        holder.title.setText(this.manager.getAppName(stats.uid));
        // The two strips split the chart: with maxValue 100 and v 40 they are 40 and 60, and the
        // top app gets v and 0; when every value is 0, both strips are 0.
        holder.chart.setStripValue(0, v);
        holder.chart.setStripValue(1, this.maxValue - v);
        holder.summary.setText(formatValue(v));
        return view;
    }
}
