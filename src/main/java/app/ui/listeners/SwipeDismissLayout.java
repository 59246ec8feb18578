/*
 * Lets the user drag the first child sideways and either fling it off-screen or release it so it
 * slides back into place. onInterceptTouchEvent and onTouchEvent both feed a GestureDetector and
 * move the child with dragChild once the finger passes the touch slop. On release they start
 * snapBack, unless a fling has already started flingOut. Both animations run on an OverScroller
 * that onDraw steps, setting the child's translationX each frame. When a fling ends, the slide-out
 * listener is called through a posted runnable.
 */
package app.ui.listeners;

import android.content.Context;
import android.graphics.Canvas;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.OverScroller;

public class SwipeDismissLayout extends FrameLayout {
    private GestureDetector gestureDetector;
    /**
     * onDraw advances the scroller only while one of these two flags is true.
     */
    private boolean isSnappingBack;
    private boolean isDismissing;
    /**
     * Set once movement passes the slop; onInterceptTouchEvent returns it, so it decides when this
     * layout takes the gesture from its children.
     */
    private boolean isDragging;
    private boolean isTouchingChild;
    /**
     * The down x minus the child's translation, so the grab point stays under the finger. A down
     * at 300 with translation 50 gives 250, and a move to 320 then sets translation 70.
     */
    private int dragStartOffset;
    private int touchSlop;
    private OverScroller scroller;

    public interface SlideOutListener {
        void onSlideOut();
    }

    private SlideOutListener slideOutListener;

    private final Runnable scrollRunnable = new Runnable() {
        @Override
        public void run() {
            notifySlideOut();
        }
    };

    public SwipeDismissLayout(Context context) {
        super(context);
        init();
    }

    private void notifySlideOut() {
        SlideOutListener listener = this.slideOutListener;
        if (listener != null) {
            listener.onSlideOut();
        }
    }

    private void init() {
        // ViewGroups skip onDraw by default, and the animations depend on it running.
        this.setWillNotDraw(false);
        ViewConfiguration vc = ViewConfiguration.get(this.getContext());
        this.touchSlop = vc.getScaledTouchSlop();
        this.gestureDetector = new GestureDetector(this.getContext(), new FlingListener());
    }

    private void snapBack(View view) {
        if (view.getTranslationX() == 0) {
            return;
        }
        this.isSnappingBack = true;
        int translation = (int) view.getTranslationX();
        // Scrolls from the current translation back to 0 over 1000 ms; a translation of 120
        // scrolls by -120.
        int slackRemaining = 0 - translation;
        int animTimeMs = 1000;
        this.scroller = new OverScroller(this.getContext());
        this.scroller.startScroll(translation, 0, slackRemaining, 0, animTimeMs);
        androidx.core.view.ViewCompat.postInvalidateOnAnimation(this);
    }

    private void flingOut(View child, int speed) {
        this.isDismissing = true;
        // A positive speed targets the child's left edge at the parent's right edge; zero or
        // negative targets its right edge at the parent's left edge.
        int translation = (int) child.getTranslationX();
        // target translation that moves the child fully off-screen in the fling direction
        int slackRemaining = speed > 0 ? (this.getWidth() - child.getLeft()) :
                -(child.getWidth() + child.getLeft());
        this.scroller = new OverScroller(this.getContext(), new LinearInterpolator());
        // The speed is clamped to 500..5000 px/s, and the duration is distance over speed. With
        // the parent 1080 wide, child left 0, translation 100 and velocity 2000, the target is
        // 1080, the distance 980 and the duration 490 ms; a velocity of 9000 counts as 5000.
        int animSpeed = Math.min(5000, Math.abs(speed));
        animSpeed = Math.max(500, animSpeed);
        // time=distance/speed (in milliseconds)
        int animTimeMs = Math.abs(slackRemaining - translation) * 1000 / animSpeed;
        this.scroller.startScroll(translation, 0, slackRemaining - translation, 0, animTimeMs);
        androidx.core.view.ViewCompat.postInvalidateOnAnimation(this);
    }

    // Clears the snap-back / fling-out animation state.
    public void resetState() {
        this.isSnappingBack = false;
        this.isDismissing = false;
        this.scroller = null;
    }

    /**
     * Moves the child with the finger once the drag has passed the touch slop.
     */
    public void dragChild(MotionEvent event, View child) {
        // Ignored unless ACTION_DOWN landed inside the child.
        if (!this.isTouchingChild) {
            return;
        }
        int eventX = (int) event.getX();
        int translation = eventX - dragStartOffset;
        if (!this.isDragging) {
            // decide if we should let gesture pass to a child view
            int pixelSlack = this.touchSlop;
            // Once past the slop, dragging lasts until the gesture ends or a new one starts, and
            // the child jumps straight to the full offset: with slop 16, a 20 px move sets
            // translation 20.
            if (pixelSlack < Math.abs(translation)) {
                this.isDragging = true;
            } else {
                // ignore the gesture
                return;
            }
        }
        child.setTranslationX(translation);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!(this.isSnappingBack || this.isDismissing) || this.getChildCount() <= 0) {
            return;
        }
        View child = this.getChildAt(0);
        // While the scroller runs, each frame moves the child and requests the next frame.
        if (scroller.computeScrollOffset()) {
            child.setTranslationX(scroller.getCurrX());
            androidx.core.view.ViewCompat.postInvalidateOnAnimation(this);
        } else {
            if (this.isDismissing) {
                // Posting defers the listener until after this draw pass; a finished snap-back
                // calls nothing.
                post(scrollRunnable);
            }
            this.resetState();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (this.getChildCount() == 0) {
            return false;
        }
        // The detector sees every event, including the down, so it can recognize a fling across
        // the whole gesture.
        gestureDetector.onTouchEvent(event);
        View child = this.getChildAt(0);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                this.isDragging = false;
                this.isTouchingChild = false;
                // getX and getY include the translation, so a half-swiped child is grabbed where
                // it is drawn. A down outside the child returns false and leaves isTouchingChild
                // false, so onTouchEvent ignores the rest of that gesture.
                float x = child.getX();
                float y = child.getY();
                float eventX = event.getX();
                float eventY = event.getY();
                // ensure that we're touching the child
                if (eventX < x || eventX > x + child.getWidth()) {
                    return false;
                }
                if (eventY < y || eventY > y + child.getHeight()) {
                    return false;
                }
                this.isTouchingChild = true;
                // Together with the resetState below, grabbing a moving child stops it where it is
                // and drags it on from there.
                dragStartOffset = (int) (eventX - child.getTranslationX());

                // touch started on the child: abort any running animation
                this.resetState();
                break;
            }
            case MotionEvent.ACTION_MOVE:
                this.dragChild(event, child);
                break;
            case MotionEvent.ACTION_CANCEL: // intentional fallthrough
            case MotionEvent.ACTION_UP:
                this.isTouchingChild = false;
                // The detector has already run on this event, so a fling ending here has set
                // isDismissing and the snap-back is skipped.
                if (!this.isDismissing) {
                    this.snapBack(child);
                }
                break;
        }
        // Returning true once dragging sends the remaining events to onTouchEvent instead of the
        // child.
        return this.isDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Events are handled only for a gesture that began on the child.
        if (!(isTouchingChild && this.getChildCount() != 0)) {
            return false;
        }
        gestureDetector.onTouchEvent(event);
        View child = this.getChildAt(0);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                this.dragChild(event, child);
                break;
            case MotionEvent.ACTION_CANCEL: // intentional fallthrough
            case MotionEvent.ACTION_UP:
                this.isDragging = false;
                this.isTouchingChild = false;
                if (!this.isDismissing) {
                    this.snapBack(child);
                }
                break;
        }
        // Every event of such a gesture is consumed.
        return true;
    }

    private class FlingListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Any fling sends the child out, whatever its length; only the sign of velocityX picks
            // the side, and velocityY is ignored.
            if (getChildCount() > 0) {
                View child = getChildAt(0);
                flingOut(child, (int) velocityX);
                return true;
            }
            return false;
        }
    }

    /**
     * A null listener is allowed, and notifySlideOut then skips the call.
     */
    public void setSlideOutListener(SlideOutListener listener) {
        this.slideOutListener = listener;
    }
}
