/*
 * A popup menu whose entries are found by walking the inflated view tree once. A click on an entry
 * updates its checked state, tells the listener and closes the menu. show detaches the menu from
 * its parent, wraps it in a focusable PopupWindow below an anchor and can follow that anchor while
 * its view tree scrolls. onDismissed undoes that registration, clears popup and anchor, and tells
 * the listener.
 */
package com.opera.max.ui.menu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

/**
 * A popup menu inflated from a layout whose children are SmartMenuItemViews. attachTo makes a view
 * open it on click; picking an entry tells the listener and closes the menu.
 */
public class SmartMenu extends LinearLayout {
    public interface ItemSelectedListener {
        void onItemSelected(int id);

        default void onMenuShown() {
        }

        default void onMenuDismissed() {
        }
    }

    private ItemSelectedListener listener;
    private PopupWindow popup;
    private View anchor;
    private boolean trackAnchorPosition = true;

    /**
     * Passing -1 for width and height keeps the popup's size and only moves it back under the
     * anchor after a scroll.
     */
    private final ViewTreeObserver.OnScrollChangedListener anchorTracker = () -> {
        if (popup != null && anchor != null) {
            popup.update(anchor, -1, -1);
        }
    };

    public SmartMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        bindItems(this);
    }

    /**
     * The method recurses into nested groups so that entries inside sub-layouts also get the click
     * handler.
     */
    private void bindItems(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); ++i) {
            View child = group.getChildAt(i);
            if (child instanceof SmartMenuItemView) {
                child.setOnClickListener(v -> onItemClicked((SmartMenuItemView) v));
            } else if (child instanceof ViewGroup) {
                bindItems((ViewGroup) child);
            }
        }
    }

    private void onItemClicked(SmartMenuItemView item) {
        // A grouped entry is always set to checked, so tapping the checked entry of a group leaves
        // it checked. A lone checkable entry toggles: if it is checked, it becomes unchecked.
        if (item.isCheckableAttr()) {
            setItemChecked(item.getId(), item.getGroupId() != -1 || !item.isChecked());
        }
        if (listener != null) {
            listener.onItemSelected(item.getId());
        }
        // Dismissing comes last, so the listener sees the updated check state before
        // onMenuDismissed follows.
        dismiss();
    }

    public void setItemSelectedListener(ItemSelectedListener listener) {
        this.listener = listener;
    }

    public void setTrackAnchorPosition(boolean track) {
        this.trackAnchorPosition = track;
    }

    /**
     * Makes a click on the anchor open the menu below it.
     */
    public void attachTo(View anchor) {
        anchor.setOnClickListener(this::show);
    }

    public void show(View anchor) {
        // PopupWindow.dismiss calls the dismiss listener at once, so the old anchor's scroll
        // listener is removed before the new anchor is stored.
        dismiss();
        // A view can have only one parent, so the menu leaves its inflation parent before it
        // becomes the popup's content.
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
        this.anchor = anchor;
        // The final true makes the popup focusable; with setOutsideTouchable, a touch outside
        // closes it.
        popup = new PopupWindow(this, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popup.setOutsideTouchable(true);
        popup.setOnDismissListener(this::onDismissed);
        if (trackAnchorPosition) {
            anchor.getViewTreeObserver().addOnScrollChangedListener(anchorTracker);
        }
        popup.showAsDropDown(anchor);
        if (listener != null) {
            listener.onMenuShown();
        }
    }

    public void dismiss() {
        if (popup != null) {
            popup.dismiss();
        }
    }

    /**
     * This runs for every dismissal, whether it comes from dismiss, an item click or an outside
     * touch.
     */
    private void onDismissed() {
        if (anchor != null) {
            anchor.getViewTreeObserver().removeOnScrollChangedListener(anchorTracker);
        }
        popup = null;
        anchor = null;
        if (listener != null) {
            listener.onMenuDismissed();
        }
    }

    /**
     * Checking an entry of a group unchecks the other entries of that group.
     */
    public void setItemChecked(int id, boolean checked) {
        // If the id is missing, or the view is not an entry, the call does nothing.
        View view = findViewById(id);
        if (!(view instanceof SmartMenuItemView)) {
            return;
        }
        SmartMenuItemView item = (SmartMenuItemView) view;
        // Only checking clears the group. The whole group, target included, is unchecked first and
        // the target is then set, so afterwards the target is the only checked entry of that group
        // in this menu.
        if (checked && item.getGroupId() != -1) {
            uncheckGroup(this, item.getGroupId());
        }
        item.setChecked(checked);
    }

    private void uncheckGroup(ViewGroup group, int groupId) {
        for (int i = 0; i < group.getChildCount(); ++i) {
            View child = group.getChildAt(i);
            if (child instanceof SmartMenuItemView) {
                if (((SmartMenuItemView) child).getGroupId() == groupId) {
                    ((SmartMenuItemView) child).setChecked(false);
                }
            } else if (child instanceof ViewGroup) {
                uncheckGroup((ViewGroup) child, groupId);
            }
        }
    }

    public void setItemEnabled(int id, boolean enabled) {
        View view = findViewById(id);
        if (view != null) {
            view.setEnabled(enabled);
        }
    }
}
