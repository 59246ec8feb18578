package com.opera.max.ui.lockscreen;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * Root of the lock screen. An upward swipe over a quarter of its height, on any part that does not
 * take the touch itself, unlocks.
 */
public class LockscreenView extends FrameLayout {
    public interface UnlockedListener {
        void onUnlocked();
    }

    private UnlockedListener unlockedListener;
    private float downY;

    public LockscreenView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setUnlockedListener(UnlockedListener listener) {
        unlockedListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
                if (downY - event.getY() > getHeight() / 4f && unlockedListener != null) {
                    unlockedListener.onUnlocked();
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
