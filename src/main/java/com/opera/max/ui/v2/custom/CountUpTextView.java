/*
 * Shows a number inside a chosen string resource and can animate it counting up from 0 to a
 * target, at 20 ticks per second on the main-thread handler. setValues stores the content type,
 * target, resolved color and number format. startCountUp computes the per-tick step, and each tick
 * calls updateText. updateText caps the value, formats it, sets styled text and posts the next
 * tick until the target is reached. The text comes from two patterns: savings and data_usage fill
 * a %s placeholder, and three other types use a count format.
 */
package com.opera.max.ui.v2.custom;

import android.content.Context;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.TextAppearanceSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;

import app.resources.Raw;
import resources.StringRes;
import app.ui.BitUtils;
import app.ui.StringUtils;

import com.opera.max.util.MainThread;
import com.opera.max.util.TextUtil;

public class CountUpTextView extends AppCompatTextView {
    private boolean animating;
    private int contentType;
    private long currentValue;
    private final Handler handler = MainThread.getInstance().getHandler();
    private long targetValue;
    private int textColor;
    private long stepValue;
    private long durationMs;
    private NumberFormat2 numberFormat;

    private final Runnable tickRunnable = new CountUpTextViewRunnable(this);

    public CountUpTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(attrs, 0);
    }

    public static void tickView(CountUpTextView v) {
        v.tick();
    }

    /**
     * Example: 1500 ms gives 30 ticks, so a target of 600 rises by 20 per tick. Durations under 50
     * ms give 0 ticks, which is forced to 1. A target smaller than the tick count gives a step of
     * 0, which is forced to 1 so the count still moves.
     */
    private void computeStep(long durationMs) {
        // 20 steps per second
        long ticks = durationMs * 20L / 1000L;
        if (ticks == 0) ticks = 1;
        stepValue = targetValue / ticks;
        if (stepValue == 0) stepValue = 1;

        // Resetting to 0 here means every setValues call made while animating replays the count-up
        // from zero.
        currentValue = 0;
    }

    private void cancelTick() {
        // Called before each new post, so at most one tick stays queued.
        handler.removeCallbacks(tickRunnable);
    }

    private void initAttributes(AttributeSet attrs, int defStyle) {
    }

    private void tick() {
        updateText(true);
    }

    private void updateText(boolean run) {
        // Nothing is drawn or scheduled until setValues has supplied a non-zero content type and a
        // format.
        if (contentType == 0 || numberFormat == null)
            return;

        String value;
        // Caps the last step so it cannot overshoot. Example: 590 plus a step of 20 becomes 610
        // and is shown as 600.
        if (currentValue > targetValue) {
            currentValue = targetValue;
        }

        switch (numberFormat) {
            case ShortenedNumber:
                value = StringUtils.formatShortNumber(currentValue);
                break;
            case PlainNumber:
                value = StringUtils.formatNumber(currentValue);
                break;
            case Percentage:
                // The value is divided by 100 first, so 45 is passed as 0.45.
                value = StringUtils.formatPercent(currentValue / 100.0);
                break;
            default:
                value = StringUtils.formatNumber(currentValue);
                break;
        }

        // Only these two resources are filled through a %s placeholder, which receives the
        // highlighted, colored number.
        if (contentType == StringRes.savings || contentType == StringRes.data_usage) {
            SpannableStringBuilder ssb = new SpannableStringBuilder(getResources().getString(contentType));
            StringUtils.replacePlaceholder(ssb, "%s", value,
                    new TextAppearanceSpan(getContext(), Raw.count_highlight),
                    new ForegroundColorSpan(textColor));
            setText(ssb, TextView.BufferType.SPANNABLE);
        } else {
            StringUtils.FormatStyle style = null;
            if (contentType == StringRes.privacy) {
                style = StringUtils.FormatStyle.ImagesBlocked;
            } else if (contentType == StringRes.num_apps_confused) {
                style = StringUtils.FormatStyle.AdsBlocked;
            } else if (contentType == StringRes.requests_private) {
                style = StringUtils.FormatStyle.RequestsProtected;
            }

            if (style != null) {
                // BitUtils.toInt narrows the long to an int for the count format, while the
                // highlighted number text is formatted from the full long.
                CharSequence v = StringUtils.formatCount(getContext(), style, BitUtils.toInt(currentValue),
                        TextUtil.applyStyles(StringUtils.formatNumber(currentValue),
                                new TextAppearanceSpan(getContext(), Raw.count_highlight),
                                new ForegroundColorSpan(textColor)));
                setText(v);
            }
        }

        cancelTick();
        // The value is advanced before the post, so the next tick shows the new number. Once the
        // target is reached, or when run is false, no tick is queued.
        if (run && currentValue < targetValue && stepValue > 0) {
            currentValue += stepValue;
            handler.postDelayed(tickRunnable, 1000 / 20);
        }
    }

    public void setValues(int contentType, long value, int textColor, NumberFormat2 numberFormat) {
        this.contentType = contentType;
        this.targetValue = value;
        // The color argument is a color resource id, resolved here to a color int.
        this.textColor = ContextCompat.getColor(getContext(), textColor);
        this.numberFormat = numberFormat;

        // While animating, new values restart the count from 0 with the saved duration. Otherwise
        // the text shows the current value, capped at the new target, without ticking.
        if (animating) {
            computeStep(durationMs);
        }

        updateText(animating);
    }

    public void startCountUp(long durationMs) {
        animating = true;
        this.durationMs = durationMs;
        computeStep(durationMs);
        updateText(true);
    }

    public void stopCountUp() {
        // Freezes the text at the value last shown. Later setValues calls redraw without starting
        // ticks.
        animating = false;
        cancelTick();
    }

    public enum NumberFormat2 {
        PlainNumber,
        ShortenedNumber,
        Percentage
    }
}
