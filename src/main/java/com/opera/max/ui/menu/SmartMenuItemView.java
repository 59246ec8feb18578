/*
 * Menu row layout that reads two custom attributes when constructed, a checkable flag defaulting
 * to false and a group id defaulting to -1, and finds an optional CompoundButton child once
 * inflation finishes. Checked state is delegated to that button, and isCheckable reports whether
 * the button exists, not the attribute value.
 */
package com.opera.max.ui.menu;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import res.Ids;
import app.resources.Styleable;

public class SmartMenuItemView extends LinearLayout implements SmartMenuItem {
    private boolean checkableAttr;
    private int groupId;

    private CompoundButton checkBox;

    public SmartMenuItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, Styleable.SmartMenuItemView);
        try {
            checkableAttr = a.getBoolean(Styleable.SmartMenuItemView_checkableAttr, false);
            groupId = a.getInteger(Styleable.SmartMenuItemView_groupId, -1);
        } finally {
            a.recycle();
        }
    }

    @Override
    public boolean isCheckableAttr() {
        return checkableAttr;
    }

    @Override
    public int getGroupId() {
        return groupId;
    }

    public boolean isCheckable() {
        return checkBox != null;
    }

    public boolean isChecked() {
        return checkBox != null && checkBox.isChecked();
    }

    public void setChecked(boolean checked) {
        if (checkBox != null) {
            checkBox.setChecked(checked);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Until inflation finishes, or when no child has this id, checkBox is null: isChecked
        // returns false and setChecked does nothing.
        checkBox = (CompoundButton) findViewById(Ids.checkBox);
    }
}
