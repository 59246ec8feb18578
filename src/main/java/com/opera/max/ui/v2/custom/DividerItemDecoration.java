/*
 * Draws a divider after each RecyclerView child and reserves matching space: below the child when
 * vertical is true, or to its right otherwise. getItemOffsets and both draw passes apply the same
 * skip test. A child is skipped when it is the last item and drawLast is false, when it is a
 * header and drawHeaders is false, or when it sits directly before a footer, is not itself a
 * header, and drawFooters is false. Headers and footers are recognised only when the parent is a
 * HeaderFooterRecyclerView. With any other parent, isHeader and isFooter return false and isLast
 * falls back to the parent's adapter.
 */
package com.opera.max.ui.v2.custom;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

public class DividerItemDecoration extends RecyclerView.ItemDecoration {
    /**
     * When false, the item at the final adapter position gets neither an offset nor a divider.
     */
    private boolean drawLast;
    private boolean drawHeaders;
    /**
     * When false, the item right before the footer gets no divider, so nothing is drawn between
     * the list and its footer.
     */
    private boolean drawFooters;
    private boolean vertical;
    private final Rect bounds;
    private Drawable divider;

    public DividerItemDecoration(Drawable divider, boolean vertical, boolean drawLast) {
        bounds = new Rect();
        drawHeaders = true;
        drawFooters = true;
        this.divider = divider;
        this.vertical = vertical;
        this.drawLast = drawLast;
    }

    private void drawHorizontal(Canvas canvas, RecyclerView parent) {
        canvas.save();
        int left;
        int right;
        // With clipping on, dividers span only the padded width and are cut off at the top and
        // bottom padding while scrolling.
        if (parent.getClipToPadding()) {
            left = parent.getPaddingLeft();
            right = parent.getWidth() - parent.getPaddingRight();
            canvas.clipRect(left, parent.getPaddingTop(), right, parent.getHeight() - parent.getPaddingBottom());
        } else {
            left = 0;
            right = parent.getWidth();
        }

        int count = parent.getChildCount();

        for (int i = 0; i < count; ++i) {
            View child = parent.getChildAt(i);
            // This skip test matches the one in getItemOffsets, so a divider is drawn only where
            // space was reserved. A header directly before the footer is governed by drawHeaders
            // alone.
            if (!drawLast && isLast(child, parent)
                    || !drawHeaders && isHeader(child, parent)
                    || !drawFooters && isFooter(child, parent) && !isHeader(child, parent)) {
                continue;
            }

            parent.getDecoratedBoundsWithMargins(child, bounds);
            // Following translationY keeps the divider with its item during animations. The
            // divider fills the bottom offset that getItemOffsets reserved.
            int bottom = bounds.bottom + Math.round(child.getTranslationY());
            int top = bottom - divider.getIntrinsicHeight();
            divider.setBounds(left, top, right, bottom);
            divider.draw(canvas);
        }

        canvas.restore();
    }

    private void drawVertical(Canvas canvas, RecyclerView parent) {
        canvas.save();
        int top;
        int bottom;
        if (parent.getClipToPadding()) {
            top = parent.getPaddingTop();
            bottom = parent.getHeight() - parent.getPaddingBottom();
            canvas.clipRect(parent.getPaddingLeft(), top, parent.getWidth() - parent.getPaddingRight(), bottom);
        } else {
            top = 0;
            bottom = parent.getHeight();
        }

        int count = parent.getChildCount();

        for (int i = 0; i < count; ++i) {
            View child = parent.getChildAt(i);
            if (!drawLast && isLast(child, parent)
                    || !drawHeaders && isHeader(child, parent)
                    || !drawFooters && isFooter(child, parent) && !isHeader(child, parent)) {
                continue;
            }

            // onDraw has already returned when there is no layout manager, so it is non-null here.
            parent.getLayoutManager().getDecoratedBoundsWithMargins(child, bounds);
            int right = bounds.right + Math.round(child.getTranslationX());
            // The divider fills the right-hand offset reserved by getItemOffsets, shifted by
            // translationX during animations.
            int left = right - divider.getIntrinsicWidth();
            divider.setBounds(left, top, right, bottom);
            divider.draw(canvas);
        }

        canvas.restore();
    }

    private boolean isHeader(View child, RecyclerView parent) {
        // RecyclerView reports positions in the adapter actually installed on it, which is the
        // HeaderFooterAdapter wrapper. That is why the wrapper is asked for the view type.
        int childPosition = parent.getChildAdapterPosition(child);
        RecyclerView.Adapter adapter = null;
        if(parent instanceof HeaderFooterRecyclerView) {
            adapter = ((HeaderFooterRecyclerView)parent).getHeaderFooterAdapter();
        }
        return childPosition != RecyclerView.NO_POSITION && adapter != null && adapter.getItemViewType(childPosition) == HeaderFooterRecyclerView.HeaderFooterAdapter.HEADER_VIEW_TYPE;
    }

    private boolean isLast(View child, RecyclerView parent) {
        int childPosition = parent.getChildAdapterPosition(child);
        RecyclerView.Adapter adapter = null;
        if(parent instanceof HeaderFooterRecyclerView) {
            adapter = ((HeaderFooterRecyclerView)parent).getHeaderFooterAdapter();
        }
        // The wrapper is preferred because HeaderFooterRecyclerView.getAdapter returns the inner
        // adapter. Its count excludes the header and footer, so it would not match wrapper
        // positions.
        if(adapter == null) {
            adapter = parent.getAdapter();
        }
        // With a header, 3 items and a footer, the count is 5, so only position 4 (the footer
        // itself) is last.
        return childPosition != RecyclerView.NO_POSITION && adapter != null && ((childPosition + 1) == adapter.getItemCount());
    }

    private boolean isFooter(View child, RecyclerView parent) {
        int childPosition = parent.getChildAdapterPosition(child);
        RecyclerView.Adapter adapter = null;
        if(parent instanceof HeaderFooterRecyclerView) {
            adapter = ((HeaderFooterRecyclerView)parent).getHeaderFooterAdapter();
        }
        // This is true for the item just before the footer, not for the footer. With a header, 3
        // items and a footer, position 3 qualifies because position 4 has FOOTER_VIEW_TYPE. The
        // bounds check keeps the last position from looking past the end.
        return childPosition != RecyclerView.NO_POSITION && adapter != null && (childPosition + 1) < adapter.getItemCount() && adapter.getItemViewType(childPosition + 1) == HeaderFooterRecyclerView.HeaderFooterAdapter.FOOTER_VIEW_TYPE;

    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (!drawLast && isLast(view, parent)
                || !drawHeaders && isHeader(view, parent)
                || !drawFooters && isFooter(view, parent) && !isHeader(view, parent)) {
            // Skipped items get no extra space, which matches the dividers that onDraw leaves out.
            outRect.setEmpty();
        } else {
            if (vertical) {
                // A vertical list reserves the divider's height below each item.
                outRect.set(0, 0, 0, divider.getIntrinsicHeight());
            } else {
                // A horizontal list reserves the divider's width to the right of each item.
                outRect.set(0, 0, divider.getIntrinsicWidth(), 0);
            }
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (parent.getLayoutManager() == null)
            return;

        // A vertical list needs horizontal divider lines, so vertical selects drawHorizontal. The
        // mapping is inverted on purpose.
        if (vertical) {
            drawHorizontal(c, parent);
        } else {
            drawVertical(c, parent);
        }
    }

    /**
     * Affects both offsets and drawing from the next layout and draw pass.
     */
    public void setDrawFooters(boolean drawFooters) {
        this.drawFooters = drawFooters;
    }


}
