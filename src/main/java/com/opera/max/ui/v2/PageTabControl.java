package com.opera.max.ui.v2;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;
import androidx.viewpager.widget.ViewPager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

/**
 * Horizontally scrolling strip of tab headers kept in step with a ViewPager. It draws the
 * indicator, bottom line, shadow and separators itself in onDraw.
 */
public class PageTabControl extends HorizontalScrollView {

    /**
     * Callback interface that will be invoked when the tabs of this control change.
     *
     */
    public interface TabListener {
        /**
         * Called when a tab is about to be scrolled to.
         *
         * @param position The position of the tab which is about to be scrolled to.
         * @param tab The View that represents to the selected tab.
         */
        void onTabScrollStarted(int position, View tab);

        /**
         * Called when a tab has settled in its selected position due to a user, or automatic touch interaction.
         *
         * @param position The position of the tab which has become settled in its final position.
         * @param tab The View that represents the selected tab.
         */
        void onTabSettled(int position, View tab);

        /**
         * Called when a tab has set its position to the specified position.
         *
         * @param position The position of the tab which has changed.
         */
        void onTabChanged(int position);
    }

    /**
     * Interface that is used to populate the tab's headers with views.
     *
     */
    public interface TabAdapter {
        /**
         * Returns the number of tabs for the control.
         * @return The number of tabs.
         */
        int getCount();

        /**
         * Gets a {@link View} that represents the tab at the specified position.
         *
         * @param parent The containing {@link ViewGroup}.
         * @param position the position in the tab list of the tab that will be displayed.
         * @return The view for the tab, or null to leave the tab out.
         */
        View getView(ViewGroup parent, int position);
    }

    /**
     * State of this control kept across instance state saving and restoring.
     *
     */
    private static class SavedState extends BaseSavedState {
        private int tabWidth;
        private int reserved;
        private int indicatorColor;
        private int bottomLineColor;
        private int bottomLineShadowColor;
        private int separatorColor;
        private float indicatorHeight;
        private float bottomLineHeight;
        private float separatorPadding;

        private SavedState(Parcelable superState) {
            super(superState);
        }

        /**
         * Fields must be read in exactly the order writeToParcel writes them, because a Parcel
         * carries no field names.
         */
        private SavedState(Parcel in) {
            super(in);
            tabWidth = in.readInt();
            reserved = in.readInt();
            indicatorColor = in.readInt();
            bottomLineColor = in.readInt();
            bottomLineShadowColor = in.readInt();
            separatorColor = in.readInt();
            indicatorHeight = in.readFloat();
            bottomLineHeight = in.readFloat();
            separatorPadding = in.readFloat();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(tabWidth);
            dest.writeInt(reserved);
            dest.writeInt(indicatorColor);
            dest.writeInt(bottomLineColor);
            dest.writeInt(bottomLineShadowColor);
            dest.writeInt(separatorColor);
            dest.writeFloat(indicatorHeight);
            dest.writeFloat(bottomLineHeight);
            dest.writeFloat(separatorPadding);
        }

        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return fromParcel(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return newArrayOf(size);
            }

            public SavedState fromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArrayOf(int size) {
                return new SavedState[size];
            }
        };
    }

    // Default values
    private int indicatorColor = 0xffffffff;
    private int bottomLineColor = 0xff89b700;
    private int bottomLineShadowColor = 0x1a000000;
    private int separatorColor = 0x1a000000;
    /**
     * These four are dp values until the constructor converts them to pixels. For example, 4dp at
     * density 2.0 becomes 8px.
     */
    private float indicatorHeight = 4.0f;
    private float bottomLineHeight = 1.0f;
    private float separatorWidth = 1.0f;
    private float separatorPadding = 8.0f;

    /**
     * Tab width modes: >= 0 is a fixed width in px, MATCH_PARENT splits the parent width evenly,
     * WRAP_CONTENT leaves each tab at its own width, -3 gives half the parent width and -4 gives a
     * third, or 1/3.5 when there are more than three tabs.
     */
    private int tabWidth = LayoutParams.WRAP_CONTENT;

    private TabAdapter adapter;

    private int currentPosition;
    private float positionOffset;
    private int scrollState;
    private int touchSlop;
    /**
     * Set when tabs are rebuilt and consumed in onLayout, because tab bounds are known only after
     * layout.
     */
    private boolean needsScrollToTab;

    private final Paint paint = new Paint();
    private final LinearLayout tabContainer;
    private final LinearLayout.LayoutParams tabLayoutParams;

    private final PageChangeListener pageChangeListener = new PageChangeListener();
    private ViewPager viewPager;
    private TabListener tabListener;

    private View pressedTab;

    private boolean dragging;
    private float touchDownX;
    /**
     * True after a tab tap until the pager reaches the chosen page. While it is set, page
     * scrolling does not auto-scroll the strip.
     */
    private boolean selectionPending;

    public PageTabControl(Context context) {
        this(context, null);
    }

    public PageTabControl(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PageTabControl(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        // Fill viewport stretches the container to the visible width. setWillNotDraw(false) is
        // needed because a ViewGroup otherwise skips onDraw.
        setFillViewport(true);
        setWillNotDraw(false);

        tabContainer = new LinearLayout(context);
        tabContainer.setOrientation(LinearLayout.HORIZONTAL);
        tabContainer.setLayoutParams(new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // The container is forced LTR so that child index order matches the left-to-right geometry
        // used by drawing and hit testing. Each tab gets its own direction in addTabView.
        tabContainer.setLayoutDirection(LAYOUT_DIRECTION_LTR);
        addView(tabContainer, 0, new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        tabLayoutParams = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0.0f);

        // The theme's activated highlight is the default indicator color. The XML attribute below
        // overrides it when present.
        TypedArray a = context.getTheme().obtainStyledAttributes(new int[] {
            android.R.attr.colorActivatedHighlight
        });
        try {
            indicatorColor = a.getColor(0, indicatorColor);
        } finally {
            a.recycle();
        }

        // Converted before reading XML, because getDimension already returns pixels and must not
        // be converted again.
        final DisplayMetrics dm = getResources().getDisplayMetrics();
        indicatorHeight = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                indicatorHeight, dm);
        bottomLineHeight = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                bottomLineHeight, dm);
        separatorWidth = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                separatorWidth, dm);
        separatorPadding = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                separatorPadding, dm);

        // Custom attributes
        a = context.obtainStyledAttributes(attrs, com.opera.max.global.R.styleable.PageTabControl);
        try {
            // Indices are positions in the PageTabControl styleable array and must follow its
            // declaration order.
            indicatorColor = a.getColor(0, indicatorColor);
            bottomLineColor = a.getColor(2, bottomLineColor);
            bottomLineShadowColor = a.getColor(3, bottomLineShadowColor);
            separatorColor = a.getColor(4, separatorColor);
            // getLayoutDimension also accepts match_parent and wrap_content, which map to the
            // negative modes.
            tabWidth = a.getLayoutDimension(5, tabWidth);
            indicatorHeight = a.getDimension(6, indicatorHeight);
            bottomLineHeight = a.getDimension(7, bottomLineHeight);
            separatorPadding = a.getDimension(8, separatorPadding);
        } finally {
            a.recycle();
        }

        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * Sets the {@link ViewPager} that will be observed by this control and the adapter that provides the tab views.
     */
    public void setViewPager(ViewPager viewPager, TabAdapter tabAdapter) {
        this.viewPager = viewPager;
        // Replaces any page change listener already set on the pager. populateTabs below requires
        // the pager to be set.
        this.viewPager.setOnPageChangeListener(pageChangeListener);
        this.adapter = tabAdapter;
        populateTabs();
    }

    /**
     * Calling this method causes {@code PageTabControl} to recreate the tab views and refresh its visual representation.
     */
    public void refreshTabs() {
        populateTabs();
        requestLayout();
        invalidate();
    }

    /**
     * Sets the scalability mode of the tabs. The tab width is how wide each individual tab is.
     *
     * @param mode One of {@link LayoutParams#MATCH_PARENT}, {@link LayoutParams#WRAP_CONTENT}, -3, -4 or a non-negative value.
     */
    public void setTabWidth(int mode) {
        if (mode != tabWidth) {
            tabWidth = mode;
            requestLayout();
        }
    }

    /**
     * Sets the color of the current tab indicator.
     *
     * @param color The color that will be used to draw the tab indicator line.
     */
    public void setIndicatorColor(int color) {
        if (this.indicatorColor != color) {
            this.indicatorColor = color;
            invalidate();
        }
    }

    public void setBottomLineColor(int color) {
        if (bottomLineColor != color) {
            bottomLineColor = color;
            invalidate();
        }
    }

    public void setBottomLineShadow(int color) {
        if (this.bottomLineShadowColor != color) {
            this.bottomLineShadowColor = color;
            invalidate();
        }
    }

    public void setSeparatorColor(int color) {
        if (this.separatorColor != color) {
            this.separatorColor = color;
            invalidate();
        }
    }

    public void setListener(TabListener tabListener) {
        this.tabListener = tabListener;
    }

    /**
     * Takes pixels, not dp.
     */
    public void setIndicatorHeight(int indicatorHeightPx) {
        if (this.indicatorHeight != indicatorHeightPx) {
            this.indicatorHeight = indicatorHeightPx;
            invalidate();
        }
    }

    public void setBottomLineHeight(int bottomLineHeight) {
        if (this.bottomLineHeight != bottomLineHeight) {
            this.bottomLineHeight = bottomLineHeight;
            invalidate();
        }
    }

    private void addTabView(View view) {
        // The tab takes this control's resolved direction, or the locale direction before
        // resolution, since the container itself is fixed LTR.
        view.setLayoutDirection(isLayoutDirectionResolved() ? getLayoutDirection() : View.LAYOUT_DIRECTION_LOCALE);
        tabContainer.addView(view);
    }

    /**
     * Out-of-range positions are ignored.
     */
    public void setCurrentTab(int position) {
        if (position >= 0 && position < getTabCount()) {
            viewPager.setCurrentItem(position);
            selectionPending = true;
        }
    }

    private void updateTabWidths(int parentWidth) {
        // Copied so the shared template keeps WRAP_CONTENT. All tabs then share this one instance.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(tabLayoutParams);
        if (tabWidth >= 0) {
            lp.width = tabWidth;
        } else if (tabWidth == LayoutParams.MATCH_PARENT) {
            // The child-count check avoids division by zero. Example: 1080px across 4 tabs gives
            // 270px each.
            lp.width = tabContainer.getChildCount() != 0 ? (int)(parentWidth / tabContainer.getChildCount()) : parentWidth;
        } else if (tabWidth == -3) {
            // Each tab takes half of the parent width
            lp.width = parentWidth / 2;
        } else if (tabWidth == -4) {
            // Three tabs fit the parent width, three and a half when there are more than three tabs
            float num_tab = tabContainer.getChildCount() > 3 ? 3.5f : 3.0f;
            // Example: 1080px with 5 tabs gives 1080 / 3.5 = 308px; with 3 tabs it gives 360px.
            lp.width = (int)(parentWidth / num_tab);
        }

        final int count = tabContainer.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = tabContainer.getChildAt(i);
            child.setLayoutParams(lp);
        }
    }

    /**
     * Rebuilds all tab views. Null views are skipped, so container indices can fall behind adapter
     * positions. Only the pager's current tab is enabled, and the enabled state marks the selected
     * tab.
     */
    private void populateTabs() {
        tabContainer.removeAllViews();
        for (int i = 0; i < getTabCount(); i++) {
            View view = getAdapter().getView(this, i);
            if (view != null) {
                addTabView(view);
                view.setEnabled(i == viewPager.getCurrentItem());
            }
        }
        currentPosition = viewPager.getCurrentItem();
        needsScrollToTab = true;
        requestLayout();
    }

    private int getTabCount() {
        return adapter == null ? 0 : getAdapter().getCount();
    }

    private TabAdapter getAdapter() {
        return adapter;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Modes that depend on the parent width are resolved here from the available width minus
        // horizontal padding, before children are measured.
        if (tabWidth != LayoutParams.WRAP_CONTENT) {
            // Tab widths other than wrap content are set before measuring.
            updateTabWidths(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec) - getPaddingLeft() - getPaddingRight());
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        if (needsScrollToTab) {
            needsScrollToTab = false;
            scrollToCurrentTab();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        final int height = getHeight();
        final int bottom = height - getPaddingBottom();
        final int tabCount = getTabCount();

        // Do not bother drawing if we have no tabs to draw
        if (tabCount == 0) {
            return;
        }

        final int left = getPaddingLeft();
        final int right = getPaddingRight();
        // The canvas is in content coordinates, so the clip to the padded visible area is shifted
        // by the scroll offset.
        canvas.clipRect(left + getScrollX(), 0, getWidth() + getScrollX() - right, bottom);

        int position = currentPosition;
        float positionOffset = this.positionOffset;
        // Stored offsets lie in (-0.5, 0.5]. A negative offset is turned back into the previous
        // tab plus a forward offset. For example, position 2 with -0.3 becomes position 1 with
        // 0.7.
        if (positionOffset < 0.0f) {
            position--;
            positionOffset += 1.0f;
        }

        paint.setColor(indicatorColor);

        // Now draw the tab indicator for the current selected position
        View currentTab = tabContainer.getChildAt(position);
        float tabLeft = currentTab.getLeft();
        float tabRight = currentTab.getRight();

        // If there is an offset, shift the indicator towards the next tab and resize it towards the next tab's width
        if (positionOffset > 0.0f && position + 1 < tabCount) {
            View nextTab = tabContainer.getChildAt(position + 1);
            // Example: a current tab 200px wide, a next tab 300px wide and offset 0.5 give a shift
            // of 100 and a delta of 50. The indicator moves 100px right and widens to 250px.
            int widthDelta = (int) (((float) (nextTab.getRight() - nextTab.getLeft()) - currentTab.getWidth()) * positionOffset);
            int shift = (int) (positionOffset * currentTab.getWidth());

            tabRight = shift + widthDelta + tabRight;
            tabLeft = shift + tabLeft;
        }

        // Draw the indicator line
        canvas.drawRect(left + tabLeft, bottom - indicatorHeight, left + tabRight, bottom - bottomLineHeight, paint);

        // Draw the bottom border line
        paint.setColor(bottomLineColor);
        canvas.drawRect(left + tabLeft, bottom - bottomLineHeight, left + tabRight, bottom, paint);

        // Draw bottom line shadow
        paint.setColor(bottomLineShadowColor);
        canvas.drawRect(left, bottom - bottomLineHeight, left + tabLeft, bottom, paint);
        // The shadow covers the bottom line on both sides of the indicator, out to the container's
        // full width.
        canvas.drawRect(left + tabRight, bottom - bottomLineHeight, left + tabContainer.getWidth(), bottom, paint);

        // Next, draw the dividers in the tab strip.
        final int dividerTop = getPaddingTop();
        paint.setColor(separatorColor);

        final int dividerCount = tabContainer.getChildCount();
        // No separator before the first tab. Each separator sits at a tab's left edge, inset
        // vertically by separatorPadding.
        for (int i = 1/*skip first*/; i < dividerCount; i++) {
            View tab = tabContainer.getChildAt(i);

            canvas.drawRect(left + tab.getLeft(),
                    dividerTop + separatorPadding,
                    left + tab.getLeft() + separatorWidth,
                    bottom - separatorPadding, paint);
        }
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // Assumes the state was produced by onSaveInstanceState of this class.
        SavedState savedState = (SavedState)state;
        super.onRestoreInstanceState(savedState.getSuperState());
        tabWidth = savedState.tabWidth;
        indicatorColor = savedState.indicatorColor;
        bottomLineColor = savedState.bottomLineColor;
        bottomLineShadowColor = savedState.bottomLineShadowColor;
        separatorColor = savedState.separatorColor;
        indicatorHeight = savedState.indicatorHeight;
        bottomLineHeight = savedState.bottomLineHeight;
        separatorPadding = savedState.separatorPadding;
        requestLayout();
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState savedState = new SavedState(superState);
        savedState.tabWidth = tabWidth;
        savedState.indicatorColor = indicatorColor;
        savedState.bottomLineColor = bottomLineColor;
        savedState.bottomLineShadowColor = bottomLineShadowColor;
        savedState.separatorColor = separatorColor;
        savedState.indicatorHeight = indicatorHeight;
        savedState.bottomLineHeight = bottomLineHeight;
        savedState.separatorPadding = separatorPadding;
        return savedState;
    }

   /**
     * Scrolls the control so that the current tab, shifted by the current page offset, is fully visible.
     */
    private void scrollToCurrentTab() {
        // Uses the same normalization and interpolation as onDraw, so the scroll follows the drawn
        // indicator.
        int position = currentPosition;
        float offset = positionOffset;
        if (offset < 0.0f) {
            position--;
            offset += 1.0f;
        }
        if (position < tabContainer.getChildCount()) {
            View currentChild = tabContainer.getChildAt(position);
            float childLeft = currentChild.getLeft();
            float childRight = currentChild.getRight();
            if (offset > 0.0f && position + 1 < tabContainer.getChildCount()) {
                View nextChild = tabContainer.getChildAt(position + 1);
                int widthDelta = (int) (((float) (nextChild.getRight() - nextChild.getLeft()) - currentChild.getWidth()) * offset);
                int shift = (int) (offset * currentChild.getWidth());
                childLeft = shift + childLeft;
                childRight = shift + widthDelta + childRight;
            }
            // Scrolls only when the tab is partly hidden: it aligns the tab's left edge, or its
            // right edge against the visible width less padding.
            if (childLeft < getScrollX()) {
                scrollTo((int)childLeft, getScrollY());
            } else if (childRight > getScrollX() + getWidth() - getPaddingRight() - getPaddingLeft()) {
                scrollTo((int)childRight - getWidth() + getPaddingRight() + getPaddingLeft(), getScrollY());
            }
        }
    }

    /**
     * Returns the tab index number for the specified (view local) location.
     *
     * @param x The x-coordinate to be tested.
     * @param y The y-coordinate to be tested.
     * @return The tab index number if specified coordinates represent a tab, -1 otherwise.
     */
    private int getTabIndexAt(float x, float y) {
        for (int i = 0; i < tabContainer.getChildCount(); i++) {
            View tab = tabContainer.getChildAt(i);
            Rect r = new Rect();
            tab.getHitRect(r);
            // Hit rects are in container coordinates. They are shifted by scroll and padding to
            // match view-local touch coordinates.
            r.offset(-getScrollX() + getPaddingLeft(), 0);
            if (r.contains((int)x, (int)y)) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Calling this method will make the tab header, which is located at the specified (view local) location show the press state.
     *
     * @param x The x-coordinate of the location to press.
     * @param y The y-coordinate of the location to press.
     */
    private void pressTabAt(float x, float y) {
        int idx = getTabIndexAt(x, y);
        if (idx >= 0) {
            View newTab = tabContainer.getChildAt(idx);
            releasePressedTab();

            pressedTab = newTab;
            pressedTab.setPressed(true);
            // Moves the press highlight's hotspot to the touch point, only when
            // DebugPreferences.drawHotspot is set.
            if (DebugPreferences.drawHotspot) {
                drawableHotspotChanged(x, y);
            }
        }
    }

    /**
     * Unpressing is delayed by the platform pressed-state duration so short taps still show
     * feedback. It is skipped if the same view was pressed again in the meantime.
     */
    private void releasePressedTab() {
        if (pressedTab != null) {
            final View _pressedTab = pressedTab;
            pressedTab = null;
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (_pressedTab != pressedTab) {
                        _pressedTab.setPressed(false);
                    }
                }
            }, ViewConfiguration.getPressedStateDuration());
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        final int action = ev.getAction();

        // Up and cancel end any drag and are never intercepted.
        if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
            stopDragging();
            return false;
        }

        if (isDragging()) {
            return true;
        }

        switch (action) {
        case MotionEvent.ACTION_MOVE: {
            final float x = ev.getX();
            final float xDiff = Math.abs(x - touchDownX);
            // Horizontal movement past the touch slop starts a drag, which is intercepted from
            // then on.
            if (xDiff > touchSlop) {
                startDragging();
                return true;
            }
            break;
        }
        case MotionEvent.ACTION_DOWN: {
            touchDownX = ev.getX();
            // A touch down outside the current tab, including on no tab (-1), is intercepted so
            // onTouchEvent handles it as a tap. A touch down on the current tab goes to the child.
            if (getTabIndexAt(ev.getX(), ev.getY()) != viewPager.getCurrentItem()) {
                return true;
            }
            break;
        }
        }

        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getAction();
        final float x = ev.getX();

        switch (action) {
        case MotionEvent.ACTION_DOWN: {
            touchDownX = x;
            pressTabAt(ev.getX(), ev.getY());
            break;
        }

        case MotionEvent.ACTION_MOVE: {
            if (!isDragging()) {
                final float xDiff = Math.abs(x - touchDownX);
                if (xDiff > touchSlop) {
                    startDragging();
                }
            }
            break;
        }
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL: {
            // Only a tap without dragging selects a tab. The pressed tab is released in both
            // cases.
            if (!isDragging()) {
                final int idx = getTabIndexAt(ev.getX(), ev.getY());
                if (action == MotionEvent.ACTION_UP && idx >= 0 && idx != currentPosition) {
                    setCurrentTab(idx);
                }
            } else {
                stopDragging();
            }

            releasePressedTab();
            break;
        }
        }

        return super.onTouchEvent(ev);
    }

    private boolean isDragging() {
        return dragging;
    }

    private void stopDragging() {
        dragging = false;
    }

    private void startDragging() {
        dragging = true;
    }

    private class PageChangeListener implements ViewPager.OnPageChangeListener {
        private int pagePrevState;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // An offset past halfway is reported as the next position with a negative offset. For
            // example, 1 with 0.7 becomes 2 with -0.3, so the selection switches at the midpoint.
            if (positionOffset > 0.5f) {
                position++;
                positionOffset -= 1.0f;
            }

            // scrollState holds the last offset in pixels, not a ViewPager state. Scroll start is
            // reported when it changes from 0, which equals SCROLL_STATE_IDLE, to non-zero.
            boolean startTabScrollAnimation = (scrollState == ViewPager.SCROLL_STATE_IDLE) && (positionOffsetPixels != 0);
            scrollState = positionOffsetPixels;
            if (startTabScrollAnimation && tabListener != null) {
                tabListener.onTabScrollStarted(position, tabContainer.getChildAt(position));
            }

            if (currentPosition != position) {
                // getChildAt returns null for indices outside the container, hence the checks.
                View tab = tabContainer.getChildAt(currentPosition);
                if (tab != null) {
                    tab.setEnabled(false);
                }
                tab = tabContainer.getChildAt(position);
                if (tab != null) {
                    tab.setEnabled(true);
                }
                if (tabListener != null) {
                    tabListener.onTabChanged(position);
                }
            }

            currentPosition = position;
            PageTabControl.this.positionOffset = positionOffset;

            // The pending selection ends once the scroll reaches the pager's current item. This
            // keeps the strip from scrolling through the intermediate tabs.
            if (selectionPending) {
                if (position == viewPager.getCurrentItem()) {
                    selectionPending = false;
                }
            }

            if (tabContainer.getChildCount() > 0 && !selectionPending) {
                scrollToCurrentTab();
            }

            invalidate();
        }

        @Override
        public void onPageScrollStateChanged(int position) {
            if (position == ViewPager.SCROLL_STATE_IDLE) {
                selectionPending = false;
                // A settle is reported only on a transition into idle, not when the pager is
                // already idle.
                if (pagePrevState != ViewPager.SCROLL_STATE_IDLE && tabListener != null) {
                    tabListener.onTabSettled(currentPosition, tabContainer.getChildAt(currentPosition));
                }
            }

            pagePrevState = position;
        }

        @Override
        public void onPageSelected(int position) {
            // A page selected while idle, for example a jump without dragging, is reported as
            // settled at once.
            if (pagePrevState == ViewPager.SCROLL_STATE_IDLE && tabListener != null) {
                tabListener.onTabSettled(viewPager.getCurrentItem(), tabContainer.getChildAt(position));
            }
        }
    }

}
