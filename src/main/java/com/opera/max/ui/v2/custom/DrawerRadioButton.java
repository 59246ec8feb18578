/*
 * A radio button for a drawer menu. It reads an icon, an icon size and auto_icon from XML, and
 * draws the icon at the start as a square of that size with a shared tint. When auto_icon is true,
 * each setChecked switches the text between the checked and unchecked appearances.
 */
package com.opera.max.ui.v2.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.widget.TextViewCompat;

import app.resources.ColorRes;
import app.resources.Raw;
import app.resources.Styleable;

import com.opera.max.util.DrawableHelper;

import compat.ResourceDrawables;

public class DrawerRadioButton extends AppCompatRadioButton {
    private boolean autoIcon;
    private int iconSize;

    public DrawerRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
        TypedArray ta = context.obtainStyledAttributes(attrs, Styleable.DrawerRadioButton, defStyleAttr, 0);
        int iconId = ta.getResourceId(Styleable.DrawerRadioButton_navigation_icon, 0);
        // The size defaults to 0. With size 0, setIcon clears the start drawable even when an icon
        // resource is given.
        iconSize = ta.getDimensionPixelSize(Styleable.DrawerRadioButton_navigation_icon_size, 0);
        // auto_icon defaults to true when the attribute is absent.
        autoIcon = ta.getBoolean(Styleable.DrawerRadioButton_auto_icon, true);
        ta.recycle();

        setIcon(iconId);
    }

    @Override
    public void setChecked(boolean checked) {
        // With auto_icon false only the checked state changes, not the text appearance.
        if (autoIcon) {
            TextViewCompat.setTextAppearance(this, checked ? Raw.drawer_item_checked : Raw.drawer_item_unchecked);
        }
        super.setChecked(checked);
    }

    public void setIcon(int res) {
        if (res != 0 && iconSize > 0) {
            Drawable drawable = ResourceDrawables.getDrawable(getContext(), res);
            if (drawable != null) {
                // Mutating first keeps the tint from changing other users of the same drawable
                // resource.
                drawable.mutate();
                DrawableCompat.setTintList(drawable, ResourceDrawables.getTint(getContext(), ColorRes.drawer_icon_tint));
                // Bounds must be set explicitly because setCompoundDrawablesRelative draws with
                // the bounds the drawable already has.
                drawable.setBounds(0, 0, iconSize, iconSize);
                setCompoundDrawablesRelative(drawable, null, null, null);
            }
        } else {
            setCompoundDrawablesRelative(null, null, null, null);
        }
    }

    public void setIconDrawable(Drawable drawable) {
        // Resized through DrawableHelper to the same square size. Unlike setIcon, no tint is
        // applied here.
        drawable = DrawableHelper.resizeDrawable(getContext(), drawable, iconSize, iconSize);
        setCompoundDrawablesRelative(drawable, null, null, null);
    }
}
