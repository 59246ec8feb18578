/*
 * Fills and animates up to five stacked rows (row 0 for a label or title, rows 1–4 for stats) that
 * summarize an app's stats on a splash screen. setStats picks one of three paths: a single fixed
 * 100% row when the stats object is splashable, live counts fetched through WebUsageManager and
 * WebConnectionManager when the app's settings carry any of the flag bits 1, 2, 4 or 8, or
 * inactive placeholder rows taken from the stats object's own flag bits. The two requests report
 * back asynchronously, and m_rendered ensures the loaded counts are drawn once. m_visibleCount
 * records how many leading rows were filled so startAnimation can fade them in one by one, with
 * each fade's end action starting a count-up and the next fade.
 */
package com.opera.max.ui.dashboard;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import model.DeviceInfo;
import model.UrlUtils;

import com.opera.max.ui.v2.custom.CountUpTextView;
import com.opera.max.util.DrawableHelper;
import com.opera.max.util.PromoStringKey;
import com.opera.max.util.ResourceMapper;
import com.opera.max.util.TimeSpan;
import com.opera.max.web.HandlerQueue;
import com.opera.max.web.IntResult;
import com.opera.max.web.TimedTask;
import com.opera.max.web.TrafficFilter;
import com.opera.max.web.WebConnectionManager;
import com.opera.max.web.WebUsage;
import com.opera.max.web.WebUsageManager;
import com.opera.max.webapps.WebAppManager;

import java.util.Collections;

import app.resources.ColorRes;
import app.resources.DimenRes;
import resources.DrawableIds;
import res.LayoutIds;
import com.opera.max.ui.dashboard.StringIds;
import res.ViewIds;

public class UltraAppSplashStatsView extends FrameLayout {

    /**
     * Called when the usage tracker updates; it draws only if the connection request already
     * reports enabled and nothing was drawn yet, because showLoadedStats consumes and releases
     * both requests.
     */
    private class WebUsageNotifier extends WebUsage.Notifier {
        @Override
        public void fire(WebUsage.TrackerBase tracker) {
            if (m_usageRequest != null && m_usageRequest.isEnabled() && !m_rendered) {
                showLoadedStats();
            }
        }
    }

    private WebUsage.SummaryTracker m_statsRequest; // WebUsage request
    private IntResult m_usageRequest; // WebConnection request

    /**
     * Set from the app settings bits 1, 2, 4 and 8 in setStats; they choose which rows the loaded
     * and pending paths fill and make hasAnyFlag true.
     */
    private boolean m_hasPercentage;
    private boolean m_hasPrivacyEnabled;
    private boolean m_hasThirdStat;
    private boolean m_hasFourthStat;

    /**
     * Number of leading rows filled, title row included; animateNext stops once m_animIndex
     * reaches it.
     */
    private int m_visibleCount;
    /**
     * Index of the next row to fade in; stopAnimation sets it to m_visibleCount so any pending
     * step does nothing.
     */
    private int m_animIndex;
    /**
     * Row whose fade is running, read by finishAnimation to start its count-up and cancelled by
     * stopAnimation.
     */
    private View m_animatingView;
    private UrlUtils m_stats;

    /**
     * Becomes true once loaded counts are drawn so later callbacks skip redrawing; loadStats
     * clears it for each new load.
     */
    private boolean m_rendered;

    public UltraAppSplashStatsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(attrs, 0);
    }

    /**
     * Fades row m_animIndex from the alpha 0 set by resetViews to 1 after a 100 ms delay; the end
     * action calls finishAnimation, which calls back here, so rows appear strictly in order.
     */
    private void animateNext() {
        if (m_animIndex < m_visibleCount) {
            View view = (m_animatingView = getStatView(m_animIndex++));
            if (view != null) {
                ViewPropertyAnimator vpa = view.animate();
                vpa.setStartDelay(100).alpha(1).setInterpolator(new LinearInterpolator())
                        .withEndAction(() -> finishAnimation(vpa)).start();
            }
        }
    }

    /**
     * Nulling both fields matters because the callbacks and loadStats test them for null before
     * reading data.
     */
    private void releaseRequests() {
        if (m_statsRequest != null) {
            m_statsRequest.release();
            m_statsRequest = null;
        }
        if (m_usageRequest != null) {
            m_usageRequest.release();
            m_usageRequest = null;
        }
    }

    private AppCompatImageView findIconView(View view) {
        return (AppCompatImageView)view.findViewById(ViewIds.statIcon);
    }

    private TextView findTextView(View view) {
        return (TextView)view.findViewById(ViewIds.statText);
    }

    /**
     * Row 0 is the label/title and rows 1–4 are stats; any other index returns null, which ends
     * the row loops elsewhere in this class.
     */
    private View getStatView(int index) {
        switch (index) {
        case 0:
            return findViewById(ViewIds.statTitle);
        case 1:
            return findViewById(ViewIds.statFirst);
        case 2:
            return findViewById(ViewIds.statSecond);
        case 3:
            return findViewById(ViewIds.statThird);
        case 4:
            return findViewById(ViewIds.statFourth);
        default:
            return null;
        }
    }

    /**
     * A key missing from the totals array counts as zero.
     */
    private long unboxOrZero(Long value) {
        return value == null ? 0L : value.longValue();
    }

    /**
     * Looks only at the low four bits after truncating to a byte, e.g. flags 0x12 keeps bit 2 and
     * returns true, while 0x10 returns false.
     */
    private boolean hasStatBits() {
        if (m_stats == null) {
            return false;
        }
        byte flags = (byte) m_stats.flags;
        return
            (flags & 1) != 0 ||
            (flags & 2) != 0 ||
            (flags & 4) != 0 ||
            (flags & 8) != 0;
    }

    private boolean hasAnyFlag() {
        return (
            m_hasPercentage ||
            m_hasPrivacyEnabled ||
            m_hasThirdStat ||
            m_hasFourthStat
        );
    }

    /**
     * Inflates the row layout into this view, then hides every row and clears m_visibleCount.
     */
    private void initView(AttributeSet attrs, int defStyle) {
        inflate(getContext(), LayoutIds.layoutSplashStats, this);
        resetViews();
    }

    /**
     * Once a row has faded in, a CountUpTextView in it starts counting for the animator's duration
     * before the next row begins.
     */
    private void finishAnimation(ViewPropertyAnimator vpa) {
        TextView statText = m_animatingView != null ? findTextView(m_animatingView) : null;
        if (statText instanceof CountUpTextView) {
            long duration = vpa.getDuration();
            ((CountUpTextView)statText).startCountUp(duration);
        }
        m_animatingView = null;
        animateNext();
    }

    private void showLoadedStats() {
        m_rendered = true;
        // Each take call hands over the request's data; an empty counter or array stands in when a
        // request is gone.
        WebUsage.TrafficCounter counter = m_statsRequest != null ?
            m_statsRequest.takeCounter()
            : WebUsage.TrafficCounter.empty();
        SparseArray<Long> counterSparseArray = m_usageRequest != null
            ? m_usageRequest.takeTotals()
            : new SparseArray<Long>();

        showSummaryLabel();
        // Row 0 is kept for the label or title, and each enabled stat takes the next index, so
        // filled rows stay packed without gaps.
        m_visibleCount = 1;
        boolean showTitle = false;
        int colorRes = ColorRes.colorStatActive;

        if (m_hasPercentage) {
            long received = counter.getNetReceived();
            long total = counter.getTotal();
            // Ratio of received to total bytes, e.g. 30 of 120 gives 0.25, and 100 × 0.25 + 0.5
            // truncates to 25; a zero total gives 0, which makes showCountStat show the status
            // text.
            double percent = total > 0 ? (float)received / (float)total : 0;
            // The title replaces the summary label only if at least one row got a nonzero count.
            showTitle |= showCountStat(m_visibleCount++, DrawableIds.iconPercent,
                colorRes, StringIds.percentCountLabel, (long)(100.0 * percent + 0.5),
                CountUpTextView.NumberFormat2.Percentage, StringIds.percentEnabledStatus);
        }
        if (m_hasPrivacyEnabled) {
            // Adds the totals stored under keys 1, 4, 7 and 10, each defaulting to 0 when absent.
            final int[] idx = new int[] { 1, 4, 7, 10 };
            long value = 0L;
            for (int i = 0; i < idx.length; i++) {
                value += counterSparseArray.get(idx[i], 0L);
            }
            int statusRes = ResourceMapper.getSettingsStringId(PromoStringKey.DREAM_INCREASED_PRIVACY_ENABLED_M_STATUS);
            showTitle |= showCountStat(m_visibleCount++, DrawableIds.iconPrivacy,
                colorRes, StringIds.privacyCountLabel, value,
                CountUpTextView.NumberFormat2.ShortenedNumber, statusRes);
        }
        if (m_hasThirdStat) {
            showTitle |= showCountStat(m_visibleCount++, DrawableIds.iconThird,
                colorRes, StringIds.thirdCountLabel,
                unboxOrZero(counterSparseArray.get(15)),
                CountUpTextView.NumberFormat2.ShortenedNumber, StringIds.thirdEnabledStatus);
        }
        if (m_hasFourthStat) {
            showTitle |= showCountStat(m_visibleCount++, DrawableIds.iconFourth,
                colorRes, StringIds.fourthCountLabel,
                unboxOrZero(counterSparseArray.get(16)),
                CountUpTextView.NumberFormat2.ShortenedNumber, StringIds.fourthEnabledStatus);
        }

        if (showTitle) {
            showTitle();
        }

        // Released after their data was taken so later callbacks find null requests and do
        // nothing.
        releaseRequests();

        // Hides every row after the last filled one, e.g. m_visibleCount 3 hides rows 3 and 4.
        int index = m_visibleCount;
        View view;
        while ((view = getStatView(index++)) != null) {
            view.setVisibility(View.GONE);
            view.setAlpha(0);
        }

    }

    /**
     * Shows inactive-colored status rows for each low bit set in m_stats.flags; callers reach it
     * only with a non-null m_stats.
     */
    private void showBitStats() {
        UrlUtils stats = m_stats;
        showSummaryLabel();
        m_visibleCount = 1;
        int colorRes = ColorRes.colorStatInactive;
        // Bit 1 is checked first, so its row is always index 1.
        if ((stats.flags & 1) != 0) {
            ++m_visibleCount;
            showStat(1, DrawableIds.iconPercent,
                colorRes, StringIds.percentDisabledStatus);
        }
        if ((stats.flags & 2) != 0) {
            int statusRes = ResourceMapper.getSettingsStringId(PromoStringKey.DREAM_INCREASED_PRIVACY_DISABLED_M_STATUS);
            showStat(m_visibleCount++, DrawableIds.iconPrivacy,
                colorRes, statusRes);
        }
        if ((stats.flags & 4) != 0) {
            showStat(m_visibleCount++, DrawableIds.iconThird,
                colorRes, StringIds.thirdDisabledStatus);
        }
        if ((stats.flags & 8) != 0) {
            showStat(m_visibleCount++, DrawableIds.iconFourth,
                colorRes, StringIds.fourthDisabledStatus);
        }
    }

    /**
     * Shown while the requests are pending: enabled status texts without counts, later replaced by
     * showLoadedStats.
     */
    private void showFlagStats() {
        showSummaryLabel();
        m_visibleCount = 1;
        int colorRes = ColorRes.colorStatActive;

        if (m_hasPercentage) {
            ++m_visibleCount;
            showStat(1, DrawableIds.iconPercent, colorRes, StringIds.percentEnabledStatus);
        }
        if (m_hasPrivacyEnabled) {
            int statusRes = ResourceMapper.getSettingsStringId(PromoStringKey.DREAM_INCREASED_PRIVACY_ENABLED_M_STATUS);
            showStat(m_visibleCount++, DrawableIds.iconPrivacy,
                colorRes, statusRes);
        }
        if (m_hasThirdStat) {
            showStat(m_visibleCount++, DrawableIds.iconThird,
                colorRes, StringIds.thirdEnabledStatus);
        }
        if (m_hasFourthStat) {
            showStat(m_visibleCount++, DrawableIds.iconFourth,
                colorRes, StringIds.fourthEnabledStatus);
        }
    }

    /**
     * Does nothing when the row, either resource id or the icon view is missing; otherwise sets a
     * copy of the icon tinted with colorRes at dimenIconSize.
     */
    private void setStatIcon(View statView, int iconRes, int colorRes) {
        if (statView == null || iconRes == 0 || colorRes == 0) {
            return;
        }
        AppCompatImageView iconView = findIconView(statView);
        if (iconView == null) {
            return;
        }
        Drawable d = DrawableHelper.getTintedDrawable(getContext(), iconRes,
            DimenRes.dimenIconSize, colorRes);
        iconView.setImageDrawable(d);
    }

    /**
     * Makes the row visible with a plain status string and tinted icon.
     */
    private void showStat(int index, int iconRes, int colorRes, int stringResId) {
        View statView = getStatView(index);
        if (statView == null) {
            return;
        }
        statView.setVisibility(View.VISIBLE);
        String text = getContext().getString(stringResId);
        TextView textView = findTextView(statView);
        textView.setText(text);
        setStatIcon(statView, iconRes, colorRes);
    }

    /**
     * Returns true only when a nonzero total was placed into a CountUpTextView; a zero total falls
     * back to the status text and returns false, and the count itself starts later in
     * finishAnimation.
     */
    private boolean showCountStat(int index, int iconRes, int colorRes, int singularStringId, long total, CountUpTextView.NumberFormat2 numberFormat, int statusStringId) {
        if (total == 0L) {
            showStat(index, iconRes, colorRes, statusStringId);
            return false;
        }
        View statView = getStatView(index);
        if (statView == null) {
            return false;
        }
        TextView textView = findTextView(statView);
        if (!(textView instanceof CountUpTextView)) {
            return false;
        }
        statView.setVisibility(View.VISIBLE);
        ((CountUpTextView)textView).setValues(singularStringId, total, colorRes, numberFormat);
        setStatIcon(statView, iconRes, colorRes);
        return true;
    }

    /**
     * Overwrites the summary label in row 0 with the fixed stats title.
     */
    private void showTitle() {
        View statView = getStatView(0);
        if (statView == null) {
            return;
        }
        statView.setVisibility(View.VISIBLE);
        findTextView(statView).setText(StringIds.statsTitle);
    }

    /**
     * Writes the stats label followed by a colon into row 0; skipped when there are no stats.
     */
    private void showSummaryLabel() {
        View statView = getStatView(0);
        if (statView == null || m_stats == null) {
            return;
        }
        statView.setVisibility(View.VISIBLE);
        String label = String.format("%s:", m_stats.getLabel(getContext()));
        findTextView(statView).setText(label);
    }

    /**
     * Drops earlier requests and clears m_rendered before starting new ones, so a stale callback
     * cannot draw over the new load.
     */
    private void loadStats(TimeSpan dateRange, int uid) {
        releaseRequests();
        m_rendered = false;

        // Settings without any of the four bits fall back to the inactive placeholders.
        if (!hasAnyFlag()) {
            showBitStats();
        } else {
            WebUsage.UsageFilter screenStatsFilter = WebUsage.UsageFilter.forUid(uid, null);
            m_statsRequest = WebUsageManager.getInstance(getContext())
                .loadUsage(dateRange, screenStatsFilter, new WebUsageNotifier());
            m_statsRequest.setActive(true);

            TrafficFilter trafficFilter = TrafficFilter.createExcluding(uid, null, Collections.singletonList(0));
            m_usageRequest = WebConnectionManager.ensureInstance(getContext())
                .requestInt(dateRange, trafficFilter, new HandlerQueue() {
                // Draws when the usage tracker reports isDirty and nothing was drawn yet, covering
                // the case where the usage data arrived first.
                @Override
                public void onExpired(TimedTask item) {
                    if (m_statsRequest != null && m_statsRequest.isDirty() && !m_rendered) {
                        showLoadedStats();
                    }
                }
            });
            m_usageRequest.setActive(true);

            // If both requests are ready at once, draw immediately; otherwise show the pending
            // placeholders until a callback fires.
            if (m_statsRequest != null && m_usageRequest != null && m_statsRequest.isDirty() && m_usageRequest.isEnabled()) {
                showLoadedStats();
            } else {
                showFlagStats();
            }
        }
    }

    /**
     * Starts the chain at the title row; rows must have been filled by setStats first, since only
     * the first m_visibleCount rows are animated.
     */
    public void startAnimation() {
        m_animIndex = 0;
        animateNext();
    }

    public void stopAnimation() {
        releaseRequests();

        // Parks the index at the end so an end action still in flight cannot start another fade.
        m_animIndex = m_visibleCount;
        if (m_animatingView != null) {
            m_animatingView.animate().cancel();
            m_animatingView = null;
        }
        int index = 0;
        View view;
        // Stops every running count-up so no row keeps updating after the view is stopped.
        while ((view = getStatView(index++)) != null) {
            TextView statText = findTextView(view);
            if (statText instanceof CountUpTextView) {
                ((CountUpTextView)statText).stopCountUp();
            }
        }
    }

    /**
     * True when the stats are splashable, the app settings carry any flag, or the stats carry any
     * low bit.
     */
    public boolean hasContent() {
        return (m_stats != null && m_stats.isSplashable()) || hasAnyFlag() || hasStatBits();
    }

    /**
     * Alpha 0 is the starting point that animateNext fades from.
     */
    public void resetViews() {
        int index = 0;
        View view;
        while ((view = getStatView(index++)) != null) {
            view.setVisibility(View.GONE);
            view.setAlpha(0);
        }
        m_visibleCount = 0;
    }

    /**
     * Resets rows and requests, then takes the splashable, loaded or placeholder path; a null
     * stats object leaves every row hidden.
     */
    public void setStats(UrlUtils stats, TimeSpan dateRange, int uid) {
        resetViews();
        releaseRequests();
        m_stats = stats;

        DeviceInfo settings = stats == null ? null : WebAppManager.getInstance().getSettings(stats.packageName);

        if (stats != null && stats.isSplashable()) {
            // Label row plus one fixed 100% row in the full color.
            m_visibleCount = 2;

            showSummaryLabel();
            View statView = getStatView(1);
            TextView theView;
            if (statView != null) {
                theView = findTextView(statView);
                if (theView instanceof CountUpTextView) {
                    statView.setVisibility(View.VISIBLE);
                    ((CountUpTextView)theView).setValues(StringIds.fullPercentLabel, 100,
                        ColorRes.colorStatFull, CountUpTextView.NumberFormat2.Percentage);
                    setStatIcon(statView, DrawableIds.iconPercent,
                        ColorRes.colorStatFull);
                }
            }
            return;
        }

        // The settings bits 1, 2, 4 and 8 select the same four rows as the stats flag bits do.
        if (settings != null) {
            m_hasPercentage = settings.hasFlag((byte) 1);
            m_hasPrivacyEnabled = settings.hasFlag((byte) 2);
            m_hasThirdStat = settings.hasFlag((byte) 4);
            m_hasFourthStat = settings.hasFlag((byte) 8);
            loadStats(dateRange, uid);
        } else {
            m_hasPercentage = m_hasPrivacyEnabled = m_hasThirdStat = m_hasFourthStat = false;
            if (stats != null) {
                showBitStats();
            }
        }
    }

}
