/*
 * Frame layout that draws a feature hint icon over its children whenever its hint condition is
 * satisfied or an optional promo trigger fires. The condition comes from XML attributes or
 * setFeatureSet, the trigger from setDynFeatures, and the icon anchors on the child with
 * featureHintWidgetId or on the layout itself. Listeners exist only while attached:
 * onAttachedToWindow registers this layout with the condition and binds the trigger,
 * onDetachedFromWindow undoes both, and the setters swap them only while attached. Every callback
 * and setter just invalidates, and dispatchDraw evaluates both sources again on each redraw.
 */
package com.opera.max.ui.v2.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.opera.max.ui.dashboard.FeatureHintManager;
import com.opera.max.ui.dashboard.PromoStateStore;
import com.opera.max.ui.v2.FeatureHintAttributes;
import com.opera.max.ui.v2.FeatureHintAttributes.FeatureHintSet;

/**
 * Frame that draws the feature hint icon over its hint widget (or itself) while its feature set,
 * or the promos given by setDynFeatures, call for a hint.
 */
public class FeatureHintLayout extends FrameLayout implements FeatureHintManager.HintListener, PromoStateStore.Callback {

    private FeatureHintManager.HintCondition featureSet;
    private PromoStateStore.PromoTrigger dynFeatures;
    private int featureHintWidgetId;

    public FeatureHintLayout(Context context) {
        super(context);
        featureSet = FeatureHintAttributes.DEFAULT;
        // -1 means no hint widget, so the icon anchors on the layout itself.
        featureHintWidgetId = -1;
    }

    public FeatureHintLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FeatureHintLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public FeatureHintLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        featureSet = FeatureHintAttributes.get(context).getFeatureSet(attrs);
        featureHintWidgetId = FeatureHintAttributes.get(context).getFeatureHintWidgetId(attrs);
        setWillNotDraw(false);
    }

    public FeatureHintSet getFeatureSet() {
        return FeatureHintSet.of(featureSet);
    }

    public void setFeatureSet(FeatureHintManager.HintCondition featureSet) {
        // A detached layout holds no listener, so only an attached one moves its listener from the
        // old condition to the new one.
        if (isAttachedToWindow())
            this.featureSet.setListener(null);
        // A null argument falls back to DEFAULT, which keeps featureSet non-null for attach,
        // detach and dispatchDraw.
        this.featureSet = featureSet != null ? featureSet : FeatureHintAttributes.DEFAULT;
        if (isAttachedToWindow())
            this.featureSet.setListener(this);
        invalidate();
    }

    public void setDynFeatures(PromoStateStore.PromoTrigger dynFeatures) {
        // The old trigger is unbound only while attached, since bind happens only then.
        if (isAttachedToWindow() && this.dynFeatures != null)
            this.dynFeatures.unbind();
        this.dynFeatures = dynFeatures;
        if (isAttachedToWindow() && dynFeatures != null)
            dynFeatures.bind(this);
        invalidate();
    }

    public void setFeatureHintWidgetId(int featureHintWidgetId) {
        this.featureHintWidgetId = featureHintWidgetId;
        invalidate();
    }

    @Override
    public void onChanged() {
        invalidate();
    }

    @Override
    public void run() {
        // Promo trigger callback; like onChanged it only schedules a redraw, where both sources
        // are read again.
        invalidate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        featureSet.setListener(this);
        if (dynFeatures != null)
            dynFeatures.bind(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        featureSet.setListener(null);
        if (dynFeatures != null)
            dynFeatures.unbind();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children are drawn first so the icon lands on top of them.
        super.dispatchDraw(canvas);

        if (featureSet.isSatisfied() || (dynFeatures != null && dynFeatures.check())) {
            // An id that matches no view in this subtree also falls back to the layout itself.
            View widget = featureHintWidgetId != -1 ? findViewById(featureHintWidgetId) : null;
            FeatureHintManager.getInstance(getContext()).drawIcon(canvas, widget != null ? widget : this, this);
        }
    }
}
