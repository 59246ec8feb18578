package androidx.recyclerview.widget;

import android.graphics.Rect;
import android.os.Parcelable;
import android.view.View;

import androidx.core.view.ViewCompat;

import com.opera.max.util.MainThread;

// A layout manager for the items of a recycler view on the lock screen.
// In stacked mode the first item is placed at the top, the second item at the
// bottom and the items in between are stacked above the second one; scrolling
// is only possible once the user unlocked.
// In free mode the items scroll like a plain vertical list.
public class LockscreenLayoutManager extends RecyclerView.LayoutManager {
    /**
     * Refreshed from the state at the start of every scroll and layout pass; the position helpers
     * below read it, so they reflect the count of the latest pass only.
     */
    private int itemCount;

    public interface PositionBinder {
        void bind(int position, int offset);
    }

    private boolean stackEnabled = true;
    private boolean userUnlocked = false;
    private boolean stackActive;
    /**
     * Set on the first unlock and never cleared here, so the post below happens at most once. Once
     * set, layoutSecondView places the second view partly on screen instead of at the bottom edge.
     */
    private boolean layoutPending;
    private int lastIndex;
    private int scrollOffset;
    /**
     * Caps how far the second view may slide up in stacked mode before all children scroll. It
     * stays at MAX_VALUE until the first stacked layout sets it.
     */
    private int maxScroll = Integer.MAX_VALUE;
    private Rect itemRect = new Rect();

    public LockscreenLayoutManager() {
        setAutoMeasureEnabled(true);
    }

    public void disableStack() {
        // Acts only on an actual mode change, so repeated calls do nothing.
        if (stackEnabled) {
            stackEnabled = false;
            requestLayout();
        }
    }

    public void enableStack() {
        if (!stackEnabled) {
            stackEnabled = true;
            requestLayout();
        }
    }

    public boolean canScrollDown() {
        View secondView = findViewByPosition(1);
        // Without findViewByPosition(1), the answer falls back to getChildCount() being positive
        // rather than to any view geometry.
        if (secondView == null) {
            return getChildCount() > 0;
        }

        getDecoratedBoundsWithMargins(secondView, itemRect);
        return itemRect.bottom > bottomEdge();
    }

    // Allows scrolling in stacked mode once the user unlocked the device.
    // The first time this happens a new layout is requested.
    public void setUserUnlocked(boolean userUnlocked) {
        this.userUnlocked = userUnlocked;
        // Clearing userUnlocked later does not undo layoutPending. Only the first unlock posts.
        if (userUnlocked && !layoutPending) {
            layoutPending = true;

            MainThread.getInstance().getHandler().post(new Runnable() {
                @Override
                public void run() {
                    requestLayout();
                }
            });
        }
    }

    /**
     * -2 is the wrap-content constant for both dimensions.
     */
    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(-2, -2);
    }

    @Override
    public boolean canScrollVertically() {
        return true;
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        // Stacked mode stays frozen until unlock; free mode scrolls whether or not the user
        // unlocked.
        if (getChildCount() == 0 || (stackEnabled && !userUnlocked)) {
            return 0;
        }

        itemCount = state.getItemCount();

        // A dy of zero takes the backward branch.
        if (dy > 0) {
            return stackEnabled ? slideForward(dy, recycler, state) : scrollForwardFree(dy, recycler, state);
        } else {
            return stackEnabled ? slideBackward(dy, recycler, state) : scrollBackwardFree(dy, recycler, state);
        }
    }

    // Scroll forward in stacked mode.
    private int slideForward(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        View secondView = findViewByPosition(1);
        if (secondView == null) {
            // Can't slide unless we have at least two items on the screen
            onLayoutChildren(recycler, state);
            // A full layout pass runs instead of a slide, and the whole dy is reported as
            // consumed.
            return dy;
        }

        getDecoratedBoundsWithMargins(secondView, itemRect);
        // Worked example: hiddenAmount 300, dy 100, maxScroll 250, scrollOffset 200 gives
        // scrollAmount 100 and bandAmount 50. The second view rises 50, scrollOffset reaches 250,
        // and the remaining 50 goes to offsetChildrenVertical().
        int hiddenAmount = itemRect.bottom - bottomEdge();
        if (hiddenAmount <= 0) {
            return 0;
        }

        // How far do we need to scroll?
        int scrollAmount = Math.min(dy, hiddenAmount);

        // How much of it is taken by moving the second view up?
        int bandAmount = Math.min(maxScroll - scrollOffset, scrollAmount);
        secondView.offsetTopAndBottom(-bandAmount);
        scrollOffset += bandAmount;

        // The rest scrolls all children
        offsetChildrenVertical(-(scrollAmount - bandAmount));
        return scrollAmount;
    }

    // Scroll back in stacked mode.
    private int slideBackward(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        View secondView = findViewByPosition(1);
        if (secondView == null) {
            // Can't slide unless we have at least two items on the screen
            onLayoutChildren(recycler, state);
            return dy;
        }

        int returnValue = 0;

        View firstView = findViewByPosition(0);
        getDecoratedBoundsWithMargins(firstView, itemRect);
        int hiddenAmount = topEdge() - itemRect.top;

        // Prevent scrolling past the top view
        if (hiddenAmount > 0) {
            // The children move back by at most hiddenAmount, so the first view never drops below
            // topEdge(). dy then keeps only the unused part.
            returnValue = Math.max(dy, -hiddenAmount);
            offsetChildrenVertical(-returnValue);
            dy -= returnValue;
        }

        // Move the second view back down
        int bandAmount = Math.min(scrollOffset, -dy);
        // bandAmount is capped by scrollOffset, so the second view never sinks below the spot
        // layout gave it.
        scrollOffset -= bandAmount;
        secondView.offsetTopAndBottom(bandAmount);
        return returnValue - bandAmount;
    }

    // Scroll forward in free mode.
    // 'dy' must be positive when passed in, and the returned scrolled amount
    // will also be positive.
    private int scrollForwardFree(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        View bottomView = findBottommostView();
        getDecoratedBoundsWithMargins(bottomView, itemRect);
        int nextPos = getNextPosition(getPosition(bottomView));

        // Worked example: bottomEdge 1000 and the bottommost view ending at 1040 give an overflow
        // of 40. A dy of 30 just offsets; a dy of 100 needs new views.
        int viewOverflow = itemRect.bottom - bottomEdge();
        if (dy <= viewOverflow) {
            // There is still enough content left in the bottommost view
            // to accommodate our scroll request; just offset all the children.
            offsetChildrenVertical(-dy);
            return dy;
        } else if (nextPos == -1) {
            // We've reached the end; we can't scroll to show any more stuff.
            if (viewOverflow > 0) {
                offsetChildrenVertical(-viewOverflow);
                return viewOverflow;
            }

            return 0;
        } else {
            // Load at most extra 'dy' pixels beyond the bottom edge.
            int lastItemEdge = dy + bottomEdge();

            // Populate some new views
            int amount = Math.min(fillDown(recycler, nextPos, itemRect.bottom, lastItemEdge, 0, false), lastItemEdge)
                    - itemRect.bottom + viewOverflow;
            // With lastItemEdge 1100, fill ending at 1240 gives min(1240, 1100) - 1040 + 40 = 100.
            // Fill ending at 1060 gives only 20 + 40 = 60, a partial scroll.
            offsetChildrenVertical(-amount);
            recycleOffscreen(recycler);
            return amount;
        }
    }

    private View findBottommostView() {
        View bottomView = null;
        // Ties keep the higher index, since the loop runs backwards and compares strictly.
        int bottom = Integer.MIN_VALUE;
        for (int i = getChildCount() - 1; i >= 0; --i) {
            View view = getChildAt(i);
            int viewBottom = getDecoratedTop(view);
            if (viewBottom > bottom) {
                bottom = viewBottom;
                bottomView = view;
            }
        }
        return bottomView;
    }

    // Scroll backward in free mode.
    // 'dy' must be a negative value when passed in, and the return is also negative.
    private int scrollBackwardFree(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        View topView = findTopmostView();
        getDecoratedBoundsWithMargins(topView, itemRect);
        int nextPos = getPrevPosition(getPosition(topView));

        int viewOverflow = topEdge() - itemRect.top;
        if (-dy <= viewOverflow) {
            // There is still enough content above the top edge in the topmost view
            offsetChildrenVertical(-dy);
            return dy;
        } else if (nextPos == -1) {
            // Reached the first view - don't scroll past its top
            if (viewOverflow > 0) {
                offsetChildrenVertical(viewOverflow);
                return -viewOverflow;
            }

            return 0;
        } else {
            // Load at most extra -dy pixels above the top edge
            int lastItemEdge = dy + topEdge();

            // Fill some more views
            int filledTop = fillUp(recycler, nextPos, itemRect.top, lastItemEdge, false);
            // Worked example: topEdge 0, top view at -30, dy -100. lastItemEdge is -100, and fill
            // reaching -230 gives -30 - max(-230, -100) + 30 = 100, returned as -100.
            int amount = itemRect.top - Math.max(filledTop, lastItemEdge) + viewOverflow;
            offsetChildrenVertical(amount);
            recycleOffscreen(recycler);
            return -amount;
        }
    }

    private View findTopmostVisibleView() {
        View topView = null;
        int top = Integer.MAX_VALUE;
        for (int i = getChildCount() - 1; i >= 0; --i) {
            View view = getChildAt(i);
            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) view.getLayoutParams();
            if (lp.isItemRemoved()) {
                continue;
            }

            int viewTop = getDecoratedTop(view);
            if (viewTop < top) {
                top = viewTop;
                topView = view;
            }
        }

        return topView;
    }

    private View findTopmostView() {
        View topView = null;
        int top = Integer.MAX_VALUE;
        for (int i = getChildCount() - 1; i >= 0; --i) {
            View view = getChildAt(i);
            int viewTop = getDecoratedTop(view);
            if (viewTop < top) {
                top = viewTop;
                topView = view;
            }
        }
        return topView;
    }

    private int measureHeight(View view) {
        RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) view.getLayoutParams();
        return getDecoratedMeasuredHeight(view) + lp.topMargin + lp.bottomMargin;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        itemCount = state.getItemCount();

        if (stackEnabled) {
            layoutStacked(recycler, state);
        } else {
            layoutFree(recycler, state);
        }
    }

    // Loads the item at 'pos', measures its height and recycles it again.
    // Returns 0 if the position is out of range.
    private int measureItem(RecyclerView.Recycler recycler, int stateItemCount, int pos) {
        if (pos >= 0 && pos < stateItemCount) {
            View tempView = recycler.getViewForPosition(pos);
            addView(tempView);
            measureChildWithMargins(tempView, 0, 0);

            int amount = measureHeight(tempView);

            removeAndRecycleView(tempView, recycler); // recycle
            return amount;
        } else {
            return 0;
        }
    }

    // The top item is placed at the top of the screen and the second item
    // at the bottom. The items from position 3 on are stacked between them,
    // and the item at position 2 is shown below the stack when not all
    // stacked items fit.
    private void layoutStacked(RecyclerView.Recycler recycler, RecyclerView.State state) {
        // Remember the top of the second view so that the scroll position can be
        // restored after re-layout.
        final int prevSecondTop;
        View lastSecondView = findViewByPosition(1);
        // MAX_VALUE marks that no earlier stacked layout with a second view exists, so nothing is
        // restored afterwards.
        if (stackActive && lastSecondView != null) {
            getDecoratedBoundsWithMargins(lastSecondView, itemRect);
            prevSecondTop = itemRect.top;
        } else {
            prevSecondTop = Integer.MAX_VALUE;
        }

        detachAndScrapAttachedViews(recycler);

        // Needs more than three items. Positions 2 and 3 are read below only when this holds.
        stackActive = isStackable();

        // Load the top item and make sure its top is at topEdge()
        View view = layoutFirstView(recycler, topEdge());
        getDecoratedBoundsWithMargins(view, itemRect);

        final int topBottom = itemRect.bottom;

        // Load the item at position 2 to determine its height
        final int lastMargin;
        final View lastView;
        if (stackActive) {
            lastView = recycler.getViewForPosition(2);
            ViewCompat.setLayoutDirection(lastView, getLayoutDirection());
            measureChildWithMargins(lastView, 0, 0);
            lastMargin = measureHeight(lastView);
        } else {
            lastView = null;
            lastMargin = 0;
        }

        // Height of the first stacked item, plus the margin view if there are more
        int bottomHeight = measureItem(recycler, itemCount, 3);
        // With more than four items at least two are stacked, so room for the position-2 view is
        // reserved below the first one.
        if (itemCount > 4) {
            bottomHeight += lastMargin;
        }

        // Load the bottom item; make sure the bottom edge is at the correct spot
        view = layoutSecondView(recycler, topBottom, bottomEdge(), bottomHeight);
        getDecoratedBoundsWithMargins(view, itemRect);
        int bottomTopTemp = itemRect.top;

        if (stackActive) {
            // Fill the space between the top and the bottom view
            final int lastViewIndex = getStackStartIndex();
            // The first pass keeps only views that fit fully. If it returns topBottom, not even
            // position 3 fit.
            int bottomTop = fillDown(recycler, lastViewIndex, topBottom, bottomTopTemp, lastMargin, true);
            if (bottomTop == topBottom) {
                // Nothing fit; lay out the stack without the limit and move the
                // bottom view below it
                bottomTop = fillDown(recycler, lastViewIndex, topBottom, bottomTopTemp, lastMargin, false);
                // lastIndex is the last position fillDown placed. If it is not the final item, the
                // position-2 view goes below the stack and needs lastMargin.
                if (lastIndex != itemCount - 1) {
                    int newTop = bottomTop + lastMargin;
                    view.offsetTopAndBottom(newTop - bottomTopTemp);
                    bottomTopTemp = newTop;
                } else {
                    view.offsetTopAndBottom(bottomTop - bottomTopTemp);
                    bottomTopTemp = bottomTop;
                }
            }

            // maxScroll is the gap between the stack end and the second view. Example:
            // bottomTopTemp 1500, bottomTop 1200, lastMargin 100 give 200.
            if (lastIndex != itemCount - 1) {
                // Set up the margin view below the stack
                maxScroll = bottomTopTemp - bottomTop - lastMargin;
                int left = getPaddingLeft();
                int right = getWidth() - getPaddingRight();
                // The binder gets the number of stacked items shown and the stack size. Example:
                // itemCount 10 and lastIndex 5 bind (3, 7), showing 3..5 of 3..9. The cast fails
                // unless the view holder of lastView implements PositionBinder.
                addView(lastView);
                ((PositionBinder) mRecyclerView.getChildViewHolder(lastView)).bind(lastIndex - 3 + 1, itemCount - 3);
                layoutDecoratedWithMargins(lastView, left, bottomTop, right, bottomTop + lastMargin);
            } else {
                view = lastView; // return to recycle pool
                addView(view);
                removeAndRecycleView(view, recycler);
                maxScroll = bottomTopTemp - bottomTop;
            }
        } else {
            maxScroll = bottomTopTemp - topBottom;
        }

        // Layout just placed the second view afresh, so no slide is in effect; the restore below
        // rebuilds it through scrollVerticallyBy().
        scrollOffset = 0;

        // Restore the previous position of the second view by scrolling
        if (prevSecondTop != Integer.MAX_VALUE && prevSecondTop != bottomTopTemp) {
            // Example: the second view was at 900 and is now at 1400, so scrollVerticallyBy(500) slides it up
            // again. This has no effect while locked, since scrollVerticallyBy() returns 0.
            scrollVerticallyBy(bottomTopTemp - prevSecondTop, recycler, state);
        }
    }

    private int getStackStartIndex() {
        // -1 makes fillDown place nothing, which is the case with three items or fewer.
        return itemCount <= 3 ? -1 : 3;
    }

    // Lays out the views in free mode, keeping the topmost visible view in place.
    private void layoutFree(RecyclerView.Recycler recycler, RecyclerView.State state) {
        View topView = findTopmostVisibleView();
        if (topView == null) {
            // Starts with the first item; an empty list fills nothing.
            fillDown(recycler, itemCount > 0 ? 0 : -1, topEdge(), bottomEdge(), 0, false);
            return;
        }

        int pos = getPosition(topView);
        getDecoratedBoundsWithMargins(topView, itemRect);
        detachAndScrapAttachedViews(recycler);
        fillDown(recycler, pos, itemRect.top, bottomEdge(), 0, false);
        fillUp(recycler, getPrevPosition(pos), itemRect.top, topEdge(), false);
    }

    // Lays out views upwards starting at 'bottom' until 'topLimit' is reached.
    // If updateLastIndex is true, a view that doesn't fit completely is not laid out.
    // Returns the top of the topmost laid out view.
    private int fillUp(RecyclerView.Recycler recycler, int startPos, int bottom, int topLimit, boolean updateLastIndex) {
        // Stays -1 if no view is placed.
        lastIndex = -1;

        int left = getPaddingLeft();
        int right = getWidth() - getPaddingRight();
        int top = bottom;
        int pos = startPos;

        while (pos != -1) {
            // The last placed view may reach past topLimit unless updateLastIndex is set.
            if (topLimit >= top) {
                break;
            }

            View child = recycler.getViewForPosition(pos);
            addView(child, 0);
            measureChildWithMargins(child, 0, 0);
            int height = measureHeight(child);

            if (updateLastIndex && top - height < topLimit) {
                // the view would only be partially shown
                removeAndRecycleView(child, recycler);
                break;
            }

            lastIndex = pos;

            top -= height;
            layoutDecoratedWithMargins(child, left, top, right, top + height);

            pos = getPrevPosition(pos);
        }

        return top;
    }

    private void recycleOffscreen(RecyclerView.Recycler recycler) {
        // recycle items that have fully moved off screen
        int topEdge = topEdge();
        int bottomEdge = bottomEdge();

        for (int i = getChildCount() - 1; i >= 0; --i) {
            View child = getChildAt(i);
            if (getDecoratedTop(child) > bottomEdge || getDecoratedBottom(child) < topEdge) {
                removeAndRecycleView(child, recycler);
            }
        }
    }

    // The stack needs at least four items.
    private boolean isValidPosition(int pos) {
        return itemCount > 3
                && pos < itemCount;
    }

    // Get the next position downwards, or -1 if there is none
    private int getNextPosition(int pos) {
        // Stacked mode walks 3..itemCount-1 only. Free mode orders 0, then the stack, then 1, and
        // with three items or fewer just 0, 1. Position 2 is never reached in free mode.
        if (stackEnabled) {
            if (isFooterPosition(pos)) {
                return -1;
            } else if (isValidPosition(pos)) {
                return pos + 1;
            } else {
                return -1;
            }
        } else {
            if (pos == 0) {
                return isStackable() ? 3 : 1;
            } else if (pos == 1) {
                return -1;
            } else if (isFooterPosition(pos)) {
                return 1;
            } else if (isValidPosition(pos)) {
                return pos + 1;
            } else {
                return -1;
            }
        }
    }

    // Get the previous position upwards, or -1 if there is none
    private int getPrevPosition(int pos) {
        // Stacked upward walks stop at position 3. In free mode, going up from 1 lands on the last
        // stacked item.
        if (stackEnabled) {
            if (isHeaderPosition(pos)) {
                return -1;
            } else if (isValidPosition(pos)) {
                return pos - 1;
            } else {
                return -1;
            }
        } else {
            if (pos == 0) {
                return -1;
            } else if (pos == 1) {
                return isStackable() ? itemCount - 1 : 0;
            } else if (isHeaderPosition(pos)) {
                return 0;
            } else if (isValidPosition(pos)) {
                return pos - 1;
            } else {
                return -1;
            }
        }
    }

    private boolean isStackable() {
        return itemCount > 3;
    }

    // First item of the stack.
    private boolean isHeaderPosition(int pos) {
        return isStackable()
                && pos == 3;
    }

    // Last item of the stack.
    private boolean isFooterPosition(int pos) {
        return isStackable()
                && pos == itemCount - 1;
    }

    private boolean isMiddlePosition(int pos) {
        return pos >= 3
                && pos < itemCount - 1;
    }

    // Lays out views downwards starting at 'top' until 'bottomLimit' is reached,
    // keeping 'lastMargin' free below middle positions.
    // If updateLastIndex is true, a view that doesn't fit completely is not laid out.
    // Returns the bottom of the last laid out view.
    private int fillDown(RecyclerView.Recycler recycler, int pos, int top, int bottomLimit, int lastMargin, boolean updateLastIndex) {
        // Stays -1 if no view is placed, which includes a starting pos of -1.
        lastIndex = -1;

        int left = getPaddingLeft();
        int right = getWidth() - getPaddingRight();
        int bottom = top;

        // Only stacked items other than the last keep lastMargin free below them, so a spot for
        // the position-2 view remains.
        int adjustedLastMargin = isMiddlePosition(pos) ? lastMargin : 0;
        while (pos != -1) {
            if (bottom + adjustedLastMargin >= bottomLimit) {
                break;
            }

            View child = recycler.getViewForPosition(pos);
            addView(child);
            measureChildWithMargins(child, 0, 0);
            int height = measureHeight(child);

            // A view that would cross bottomLimit, counting the margin, is handed back to the
            // recycler and filling stops.
            if (updateLastIndex && bottomLimit < bottom + height + adjustedLastMargin) {
                removeAndRecycleView(child, recycler);
                break;
            }

            lastIndex = pos;

            bottom += height;
            layoutDecoratedWithMargins(child, left, bottom - height, right, bottom);

            pos = getNextPosition(pos);
            adjustedLastMargin = isMiddlePosition(pos) ? lastMargin : 0;
        }

        return bottom;
    }

    private View layoutFirstView(RecyclerView.Recycler recycler, int top) {
        View firstView = recycler.getViewForPosition(0);
        addView(firstView);
        measureChildWithMargins(firstView, 0, 0);

        int height = measureHeight(firstView);
        layoutDecoratedWithMargins(firstView, getPaddingLeft(), top, getWidth() - getPaddingRight(), top + height);
        return firstView;
    }

    // The second view is placed at the bottom, but never above 'top'.
    private View layoutSecondView(RecyclerView.Recycler recycler, int top, int bottom, int margin) {
        View view = recycler.getViewForPosition(1);
        addView(view);
        measureChildWithMargins(view, 0, 0);

        int left = getPaddingLeft();
        int right = getWidth() - getPaddingRight();

        if (layoutPending) {
            int height = measureHeight(view);
            int available = bottom - top;

            // Only half of the view is kept above the bottom edge if there
            // isn't enough room for the view and the margin
            int visibleHeight = height;
            if (height + margin > available) {
                // Example: a height of 300 leaves 150 above the bottom edge.
                visibleHeight = (int) (height * 0.5f);
            }

            // Never placed above top, even if the view then extends past bottom.
            int childTop = Math.max(top, bottom - visibleHeight);
            layoutDecoratedWithMargins(view, left, childTop, right, childTop + height);
        } else {
            // Place the view just below the bottom edge
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) view.getLayoutParams();
            Rect decorInsets = layoutParams.mDecorInsets;
            layoutDecoratedWithMargins(view, left, bottom - layoutParams.topMargin - layoutParams.bottomMargin
                    - decorInsets.top - decorInsets.bottom, right, bottom);
        }
        return view;
    }

    private int topEdge() {
        return getPaddingTop();
    }

    private int bottomEdge() {
        return getHeight() - getPaddingBottom();
    }

    @Override
    public Parcelable onSaveInstanceState() {
        return super.onSaveInstanceState();
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        super.onRestoreInstanceState(state);
    }
}
