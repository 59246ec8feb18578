/*
 * Shows custom toast views one at a time in an overlay window, in arrival order, and falls back to
 * a platform Toast when Clock.canShowOverlay is false. The head of pending is attached through a
 * fresh SwipeDismissLayout and faded in. A hide runnable posted on the main-thread handler fires
 * after that toast's duration and fades the head out. When the fade ends, animationListener
 * detaches the head and displays the next entry. A swipe reaches onSlideOut, which skips the fade
 * and advances directly.
 */
package app.ui.listeners;

import com.opera.max.global.R;

import android.animation.Animator;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.opera.max.util.FeatureFlags;
import com.opera.max.util.Clock;
import com.opera.max.util.Logger;

import java.util.ArrayList;

public class ActionableToastManager implements SwipeDismissLayout.SlideOutListener {
    /**
     * Created on the first getInstance call and reused afterwards, so every caller shares one
     * queue and one window.
     */
    private static ActionableToastManager sInstance;

    private final Context appContext;
    private final WindowManager windowManager;
    private final Handler handler;
    /**
     * Queue of ToastEntry objects. Whenever the list is not empty, index 0 is the toast currently
     * attached to the window, and later entries wait their turn.
     */
    private final ArrayList pending = new ArrayList<>();
    /**
     * Replaced with a new layout each time a toast is attached, so the instance made in the
     * constructor is discarded at the first show.
     */
    private SwipeDismissLayout container;
    private final FrameLayout.LayoutParams containerParams;
    private final WindowManager.LayoutParams windowParams;
    /**
     * True from the start of a fade-out until that animation ends or is canceled; while it is set,
     * further fade-out requests are ignored.
     */
    private boolean animating;
    private final Animator.AnimatorListener animationListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationCancel(Animator animation) { 
            animating = false;
        }

        @Override
        public void onAnimationEnd(Animator animation) { 
            animating = false;
            // A finished fade-out is what removes the head toast and brings up the next one.
            advanceToastQueue();
        }

        @Override
        public void onAnimationRepeat(Animator animation) {}

        @Override
        public void onAnimationStart(Animator animation) {}
    };
    
    /**
     * Posted on handler for each displayed toast's duration; when run it ends in fadeOutHeadToast.
     */
    private final Runnable hideRunnable = new ToastManagerRunnable(this);
    private static class ToastEntry {
        View view;
        long durationMs;
        final int xOffset;
        final int yOffset;

        ToastEntry(View view, long duration, int xOffset, int yOffset) {
            this.view = view;
            this.durationMs = duration;
            this.xOffset = xOffset;
            this.yOffset = yOffset;
        }
    }

    private ActionableToastManager(Context context) {
        appContext = context.getApplicationContext();
        windowManager = (WindowManager)appContext.getSystemService(Context.WINDOW_SERVICE);
        // Uses the main looper, so hide callbacks and the queue changes they trigger run on the UI
        // thread.
        handler = new Handler(Looper.getMainLooper());
        int margin = appContext.getResources().getDimensionPixelSize(R.dimen.toastMargin);
        containerParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        containerParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
        containerParams.setMargins(margin, 0, margin, 0);
        // 2038 is TYPE_APPLICATION_OVERLAY
        int windowType = FeatureFlags.useApplicationOverlay ? 2038 : WindowManager.LayoutParams.TYPE_PHONE;
        windowParams = new WindowManager.LayoutParams(
                windowType,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT);
        windowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // Makes a full-width window anchored to the bottom and lifted by a 0.02 fraction of the
        // available height; containerParams centers the toast inside it.
        windowParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        windowParams.gravity = Gravity.BOTTOM;
        windowParams.verticalMargin = 0.02f;
        container = new SwipeDismissLayout(appContext);
    }

    public static void runFadeOutHeadToast(ActionableToastManager manager) {
        manager.fadeOutHeadToast();
    }

    private void fadeOutHeadToast() {
        // Skipped when the queue is empty or a fade-out is already running, so a hide callback and
        // another request cannot start two fades.
        if (!pending.isEmpty() && !animating) {
            View view = ((ToastEntry) pending.get(0)).view;
            fadeOutToast(view);
            // Drops any hide still pending, because the end of the fade now drives the advance.
            cancelHideCallback();
        }
    }

    private void cancelHideCallback() {
        handler.removeCallbacks(hideRunnable);
    }

    private void scheduleHide(long delay) {
        // Removing first keeps at most one hide pending, so a new toast's timer replaces any
        // earlier one.
        handler.removeCallbacks(hideRunnable);
        handler.postDelayed(hideRunnable, delay);
    }

    private void addToastToWindow(View view) {
        container = new SwipeDismissLayout(appContext);
        view.setLayoutParams(containerParams);
        container.addView(view);
        container.setSlideOutListener(this);
        windowManager.addView(container, windowParams);
    }

    private void detachToastView(View view) {
        container.removeView(view);
        // The whole window is removed because each container holds exactly one toast.
        windowManager.removeView(container);
        container.setSlideOutListener(null);
    }

    private void cancelToastAnimation(View view) {
        // Clearing the listener before cancel keeps the cancel and end callbacks away from
        // animationListener, whose end handler would otherwise advance the queue a second time;
        // animating is reset here by hand instead.
        view.animate().setListener(null).cancel();
        animating = false;
    }

    private void advanceToastQueue() {
        if (!pending.isEmpty()) {
            // Dismiss comes before display so the finished head leaves index 0 and the next entry
            // becomes the head.
            dismissHeadToast();
            displayHeadToast();
        } else {
            Logger.error("ActionableToastManager", "Trying to clean up after a non-existing toast!");
        }
    }

    private void dismissHeadToast() {
        if (pending.isEmpty()) {
            return;
        }
        ToastEntry entry = (ToastEntry) pending.get(0);
        cancelToastAnimation(entry.view);
        cancelHideCallback();
        detachToastView(entry.view);
        pending.remove(0);
    }

    private void displayHeadToast() {
        if (pending.isEmpty()) {
            return;
        }
        ToastEntry entry = (ToastEntry) pending.get(0);
        // The window position comes from the entry's offsets, measured against the bottom gravity;
        // showToast passes 0 and 0.
        windowParams.x = entry.xOffset;
        windowParams.y = entry.yOffset;
        addToastToWindow(entry.view);
        // The hide timer starts when the toast is attached, so durationMs counts from display, not
        // from queueing; a toast queued behind a 10000 ms one still gets its full time.
        scheduleHide(entry.durationMs);
        fadeInToast(entry.view);
    }

    public static ActionableToastManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ActionableToastManager(context);
        }
        return sInstance;
    }

    private void fadeInToast(View view) {
        view.animate().alpha(1.0f).setDuration(500);
    }

    private void fadeOutToast(View view) {
        view.animate().alpha(0.0f).setDuration(500).setListener(animationListener);
        animating = true;
    }

    @Override
    public void onSlideOut() {
        // A swipe removes the head at once, without the fade-out, and shows the next entry if
        // there is one.
        dismissHeadToast();
        displayHeadToast();
    }

    public void showToast(View view, long duration) {
        showToastWithOffsets(view, duration, 0, 0);
    }

    public void showToastWithOffsets(View view, long duration, int xOffset, int yOffset) {
        if (view == null) {
            Logger.error("ActionableToastManager", "Attempt in showing a null toast");
            return;
        }
        long toastDuration;
        // A zero or negative duration means the 10000 ms default.
        if (duration <= 0) {
            toastDuration = 10000;
        } else {
            toastDuration = duration;
        }
        // When Clock.canShowOverlay is false, the view goes to a platform Toast, which bypasses
        // the queue and the offsets. Durations under 3000 ms map to LENGTH_SHORT (0) and others to
        // LENGTH_LONG (1), so the 10000 ms default shows long.
        if (!Clock.canShowOverlay()) {
            Toast toast = new Toast(appContext);
            toast.setDuration(toastDuration < 3000 ? 0 : 1);
            toast.setView(view);
            toast.show();
        } else {
            pending.add(new ToastEntry(view, toastDuration, xOffset, yOffset));
            // Only an entry added to an empty queue is shown immediately; later ones wait until
            // the head is dismissed by fade or swipe.
            if (pending.size() == 1) {
                displayHeadToast();
            }
        }
    }
}
