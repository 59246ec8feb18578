/*
 * A clickable LinearLayout that shows a label and, when clicked, opens an anchored dropdown of
 * time-range rows from a TimelineListAdapter that the subclass creates. setUp must run before any
 * click, refresh or mode change, because it creates the adapter and then the popup, whose
 * constructor reads that adapter. Picking a row moves the row's time span through
 * onTimeRangeChanged into setSelectedTime. That updates the adapter's reference time, tells the
 * subclass through onTimeChanged and reports the span to the listener. The enabled state drives
 * the label's text appearance and the divider's visibility.
 */
package com.opera.max.ui.dashboard;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.view.ContextThemeWrapper;

import analytics.Analytics;
import analytics.AnalyticsEvent;
import res.Dimens;
import res.Ids;
import app.resources.Styleable;
import resources.Styles;
import app.ui.listeners.ResultCallback;
import com.opera.max.ui.v2.timeline.DataMode;
import com.opera.max.util.TimeSpan;

public abstract class BasePicker extends LinearLayout implements VisibilityListener {

    // The actual drop down popup view.
    class DropdownPopup extends ListPopupWindow {
        /**
         * Width last applied to the popup; updateWidth only ever enlarges it.
         */
        private int lastWidth;

        DropdownPopup() {
            super(new ContextThemeWrapper(BasePicker.this.getContext(), Styles.popupTheme), null, 0, Styles.popupStyle);
            Drawable background = getBackground();
            Rect bgPadding = new Rect();
            // getPadding returns false when the drawable declares no padding, and only then is the
            // background wrapped in an inset of popupInset pixels.
            if (background != null && !background.getPadding(bgPadding)) {
                final int inset = BasePicker.this.getContext().getResources().getDimensionPixelSize(Dimens.popupInset);
                InsetDrawable insetDrawable = new InsetDrawable(background, inset);
                setBackgroundDrawable(insetDrawable);
            }

            setAnchorView(BasePicker.this);
            // Goes to the superclass directly because this class's setAdapter override throws; the
            // outer adapter field must already be assigned, which setUp ensures by creating it
            // first.
            super.setAdapter(adapter);

            // Empty view
            setPromptView(adapter.getEmptyView());

            setModal(true);
            setInputMethodMode(ListPopupWindow.INPUT_METHOD_NOT_NEEDED);
            setOnItemClickListener(new ItemClickForwarder(this));
            setOnDismissListener(new DismissForwarder(this));
        }

        public static void clearState(DropdownPopup dropdown) {
            dropdown.resetAdapter();
        }

        public static void onItemClick(DropdownPopup dropdown, AdapterView<?> parent,
                View view, int position, long id) {
            dropdown.selectItem(parent, view, position, id);
        }

        /**
         * Measures every row and the empty view with unbounded specs, keeps the widest, adds the
         * background's left and right padding and caps at the screen width; e.g. rows of 200 and
         * 240 px with 16 px padding per side give 272 on a 1080 px screen.
         */
        private int measureContentWidth() {
            int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            View child = null;
            int width = 0;
            int lastType = 0;
            for (int i = 0; i < adapter.getCount(); i++) {
                int itemType = adapter.getItemViewType(i);
                // A view is only recycled between rows of the same view type; on a type change
                // getView receives null and builds a fresh view.
                if (lastType != itemType) {
                    lastType = itemType;
                    child = null;
                }

                child = adapter.getView(i, child, BasePicker.this);
                child.measure(unspecified, unspecified);
                int itemWidth = child.getMeasuredWidth();
                width = Math.max(width, itemWidth);
            }

            adapter.getEmptyView().measure(unspecified, unspecified);
            width = Math.max(width, adapter.getEmptyView().getMeasuredWidth());

            int maxWidth = getResources().getDisplayMetrics().widthPixels;
            Drawable background = getBackground();
            if (background != null) {
                Rect bgPadding = new Rect();
                background.getPadding(bgPadding);
                width += bgPadding.left + bgPadding.right;
            }

            // A zero display width leaves the measured width uncapped.
            if (maxWidth > 0)
                width = Math.min(maxWidth, width);
            return width;
        }

        private void configureList(ListView list) {
            list.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
            adapter.setListView(getListView());

            // A negative index means no row matches, and the list keeps its default position.
            int index = adapter.indexOfReferenceItem();
            if (index >= 0) {
                list.setSelection(index);
            }
        }

        private void selectItem(AdapterView<?> parent, View view, int position, long id) {
            // Rows are WebSubscription objects; the row's time window becomes the new range before
            // the popup closes.
            WebSubscription item = (WebSubscription) adapter.getItem(position);
            onTimeRangeChanged(item.getSource());
            this.dismiss();
        }

        private void resetAdapter() {
            adapter.applyToAll(false);
            adapter.setListView(null);
        }

        void updateWidth() {
            if (isShowing()) {
                int newWidth = measureContentWidth();
                // While open, a narrower measurement is ignored; a wider one is applied and
                // super.show re-lays out the visible popup.
                if (lastWidth < newWidth) {
                    lastWidth = newWidth;
                    setContentWidth(newWidth);
                    super.show();
                }
            }
        }

        @Override
        public void setAdapter(ListAdapter adapter) {
            throw new RuntimeException("Shouldn't be called");
        }

        @Override
        public void show() {
            // Reopening an already visible popup only refreshes its layout; the setup below runs
            // once per opening.
            if (isShowing()) {
                super.show();
            } else {
                adapter.applyToAll(true);
                adapter.refresh();
                lastWidth = measureContentWidth();
                setContentWidth(lastWidth);
                Drawable background = getBackground();
                Rect bgPadding = new Rect();
                if (background != null) {
                    background.getPadding(bgPadding);
                }
                View anchor = getAnchorView();
                int anchorWidth = anchor != null ? anchor.getWidth() : 0;
                // Centres the popup on the anchor: a 300 px content width, a 200 px anchor and 10
                // px padding per side give -(300 - 200 + 20) / 2 = -60.
                int horizontalOffset = -(lastWidth - anchorWidth + bgPadding.left + bgPadding.right) / 2;
                setHorizontalOffset(horizontalOffset);
                super.show();
                // The list view exists only after super.show, so single choice and the initial
                // selection are set here.
                ListView list = getListView();
                if (list != null) {
                    configureList(list);
                }
            }
        }
    }

    private ResultCallback listener;
    private BasePicker.DropdownPopup popup;
    private TimelineListAdapter adapter;

    /**
     * Start of the selected span, -1 until first set, so the first pick with any other start
     * counts as a change.
     */
    private long selectedTime = -1;

    /**
     * -1 means the attribute was absent, and applyTextStyle then leaves the label's style
     * unchanged.
     */
    private int selectedStyleRes = -1;
    private int unselectedStyleRes = -1;

    protected TextView label;
    private View divider;

    protected BasePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        readStyleAttributes(context, attrs);
    }

    private void onTimeRangeChanged(TimeSpan range) {
        // Only starts are compared, so a span with the same start but a different end is ignored
        // and the listener is not called.
        if (selectedTime != range.getStart()) {
            setSelectedTime(range.getStart());
            if (listener != null) {
                listener.onResult(range);
            }
        }
    }

    private void readStyleAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, Styleable.pickerAttrs);
        try {
            selectedStyleRes = a.getResourceId(Styleable.selectedStyleAttr, selectedStyleRes);
            unselectedStyleRes = a.getResourceId(Styleable.unselectedStyleAttr, unselectedStyleRes);
        } finally {
            a.recycle();
        }
    }

    private void applyTextStyle(boolean isEnabled) {
        if (isEnabled) {
            if (selectedStyleRes != -1) {
                label.setTextAppearance(getContext(), selectedStyleRes);
            }
        } else {
            if (unselectedStyleRes != -1) {
                label.setTextAppearance(getContext(), unselectedStyleRes);
            }
        }
    }

    @Override
    public void onAction(Action action) {
        switch (action) {
            case REMOVE: {
                adapter.unregister();
                break;
            }
        }
    }

    protected abstract TimelineListAdapter createAdapter(int appUid, DataMode mode);

    /**
     * Unlike onTimeRangeChanged, this never calls the listener.
     */
    public void setSelectedTime(long time) {
        selectedTime = time;
        adapter.setReferenceTime(selectedTime);
        onTimeChanged(selectedTime);
    }

    protected abstract void onTimeChanged(long time);

    /**
     * Calling setUp again replaces both the adapter and the popup.
     */
    public void setUp(int appUid, DataMode mode) {
        setClickable(true);
        adapter = createAdapter(appUid, mode);
        popup = new DropdownPopup();
    }

    public void setUpDefault(DataMode mode) {
        setUp(-3, mode);
    }

    protected void refreshPopup() {
        this.popup.updateWidth();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (popup != null && popup.isShowing()) {
            popup.dismiss();
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        label = (TextView) findViewById(Ids.pickerLabel);
        divider = findViewById(Ids.pickerDivider);
        applyTextStyle(this.isEnabled());
    }

    @Override
    public boolean performClick() {
        // The popup opens only if no click listener handled the click and it is not already open;
        // the analytics event depends on the subclass and the adapter's mobile mode. True is
        // returned in every case.
        if (!super.performClick() && !popup.isShowing()) {
            if (this instanceof DayPicker) {
                Analytics.logEvent(adapter.isMobileMode() ? AnalyticsEvent.MOBILE_DAILY_PICKER_CLICKED : AnalyticsEvent.WIFI_DAILY_PICKER_CLICKED);
            } else if (this instanceof MonthPicker) {
                Analytics.logEvent(adapter.isMobileMode() ? AnalyticsEvent.MOBILE_MONTHLY_PICKER_CLICKED : AnalyticsEvent.WIFI_MONTHLY_PICKER_CLICKED);
            }

            popup.show();
        }
        return true;
    }

    public void setDataMode(DataMode mode) {
        adapter.setMode(mode);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Runs only when the label's state differs; enabling also marks the label selected and
        // shows the divider. Needs onFinishInflate to have found the label and divider.
        if (enabled != (boolean) label.isEnabled()) {
            label.setEnabled(enabled);
            label.setSelected(enabled);
            divider.setVisibility(enabled ? View.VISIBLE : View.GONE);
            applyTextStyle(enabled);
        }
    }

    public void setListener(ResultCallback listener) {
        this.listener = listener;
    }
}
