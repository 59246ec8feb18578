/*
 * Draws a divider drawable under each RecyclerView child that a subclass approves through
 * shouldDrawDivider, and reserves room for it. getItemOffsets sets each item's offsets, and onDraw
 * paints the drawable into the bottom of each approved visible child. Both callbacks ask
 * shouldDrawDivider, so a subclass must answer the same way in both, or dividers will overlap
 * content or leave empty gaps. An optional dimension adds extra space above the first item and
 * below the last one.
 */
package com.opera.max.ui.v2.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public abstract class AbstractDividerItemDecoration extends RecyclerView.ItemDecoration {
    /**
     * When true, onDraw clips to the parent's padding even if the parent does not clip to padding
     * itself.
     */
    private final boolean fullWidth;
    /**
     * Reused for every child in onDraw, so drawing allocates no Rect per frame.
     */
    private final Rect bounds = new Rect();
    private final Drawable divider;
    private final int dividerSize;

    public AbstractDividerItemDecoration(Context context, boolean fullWidth, int dividerId,
                                         int dividerSizeId) {
        this.fullWidth = fullWidth;
        divider = androidx.core.content.ContextCompat.getDrawable(context, dividerId);
        // A zero dimension id turns the first/last padding off, because getItemOffsets skips that
        // branch when dividerSize is 0.
        dividerSize = dividerSizeId != 0 ? context.getResources().getDimensionPixelOffset(dividerSizeId) : 0;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int topPadding = 0;
        int bottomPadding = 0;
        int childPosition;

        // Views being removed or not yet bound report a negative adapter position and get no
        // padding. With dividerSize 8 and 3 items, position 0 gets top 8 and position 2 gets
        // bottom 8, since 2 + 1 equals the item count.
        if (dividerSize != 0 && (childPosition = parent.getChildAdapterPosition(view)) >= 0) {
            if (childPosition == 0)
                topPadding = dividerSize;

            RecyclerView.Adapter adapter = parent.getAdapter();
            if (adapter != null && (childPosition + 1) == adapter.getItemCount()) {
                bottomPadding = dividerSize;
            }
        }

        // When a divider is drawn, its intrinsic height replaces the last item's bottom padding
        // rather than adding to it.
        int dividerHeight = shouldDrawDivider(parent, view) ? divider.getIntrinsicHeight() : bottomPadding;
        outRect.set(0, topPadding, 0, dividerHeight);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (parent.getLayoutManager() == null)
            return;

        c.save();

        int left, right;
        // With clipping on, dividers span only the padded content area and cannot paint over the
        // padding.
        if (fullWidth || parent.getClipToPadding()) {
            left = parent.getPaddingLeft();
            right = parent.getWidth() - parent.getPaddingRight();
            c.clipRect(left, parent.getPaddingTop(), right, parent.getHeight() - parent.getPaddingBottom());
        } else {
            left = 0;
            right = parent.getWidth();
        }

        int count = parent.getChildCount();

        for (int i = 0; i < count; ++i) {
            View child = parent.getChildAt(i);
            if (!shouldDrawDivider(parent, child))
                continue;

            parent.getDecoratedBoundsWithMargins(child, bounds);
            // Adding translationY keeps the divider attached to an item while it moves in an
            // animation.
            int bottom = bounds.bottom + Math.round(child.getTranslationY());
            int top = bottom - divider.getIntrinsicHeight();
            divider.setBounds(left, top, right, bottom);
            divider.draw(c);
        }

        c.restore();
    }

    /**
     * Must return the same answer for a child in getItemOffsets and in onDraw.
     */
    protected abstract boolean shouldDrawDivider(RecyclerView parent, View child);

}
