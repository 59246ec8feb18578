/*
 * A timeline card that stacks a header view and a status view as its two children and flips
 * between them using the loaded flip-in and flip-out animators. Click listeners and bound timeline
 * items are passed on to both children. Loading starts and stops on the status view, and
 * checkAndEnable polls that view for completion.
 */
package com.opera.max.ui.v2.timeline.cards;

import android.animation.AnimatorInflater;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.opera.max.global.R;
import com.opera.max.ui.v2.BaseTimelineCard;
import com.opera.max.ui.v2.timeline.TimelineItem;

public class EnableSavingsCard extends BaseTimelineCard implements TimelineCardCallback {
    private EnableSavingsHeader header;
    private SavingsStatusView statusView;
    /**
     * Set once the flip has happened, so later completed checks don't flip the card again.
     */
    private boolean hasChecked;

    public EnableSavingsCard(Context context) {
        super(context);
        hasChecked = false;
        setUpChildren(context);
    }

    public EnableSavingsCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        hasChecked = false;
        setUpChildren(context);
    }

    private void setUpChildren(Context context) {
        header = new EnableSavingsHeader(context);
        statusView = new SavingsStatusView(context);
        addView(header);
        addView(statusView);
        // These animators drive the flip performed in checkAndEnable.
        setInAnimation(AnimatorInflater.loadAnimator(context, R.animator.v2_flip_in));
        setOutAnimation(AnimatorInflater.loadAnimator(context, R.animator.v2_flip_out));
    }

    public void setButtonListeners(View.OnClickListener onButton, View.OnClickListener onLongPress) {
        header.setButtonListeners(onButton, onLongPress);
        // The status view gets only the click listener, so long presses are handled by the header
        // alone.
        statusView.setListener(onButton);
    }

    public void startLoading() {
        statusView.start(getContext());
    }

    public void stopLoading() {
        statusView.stop();
    }

    /**
     * Returns false until the status view reports completion, and true on every call after that.
     */
    public boolean checkAndEnable(Context context) {
        if (statusView.isComplete()) {
            // Flip to the status view only the first time it reports completion
            if (!hasChecked) {
                flipToNext();
                hasChecked = true;
            }
            return true;
        }
        return false;
    }

    @Override
    public void bindItem(TimelineItem data) {
        header.bindItem(data);
        statusView.bindItem(data);
    }
}
