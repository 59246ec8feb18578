/*
 * Fills in the parts of a dialog layout hosted by an activity. Each static helper looks up a fixed
 * view id in that activity and sets the view's text, icon, checked state, listener or visibility.
 * The three button setters share one styling routine that picks the background and text colour
 * from a ButtonStyle. Apart from the header toggle, every lookup is cast and used directly, so
 * these helpers must run after the activity's content view holds those ids.
 */
package com.opera.max.ui.v2.dialogs;

import app.resources.ColorRes;
import resources.DrawableRes;
import res.Ids;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.opera.max.ui.dashboard.UiUtils;

public abstract class DialogViews {
    /**
     * Chooses a button's look in styleButton. Normal uses the regular button text colour, while
     * Blue and Green share the inverse text colour on their own backgrounds.
     */
    public enum ButtonStyle {
        Normal,
        Blue,
        Green,
    }

    /**
     * The view found under this id must be a TextView or a subclass, or the cast fails before any
     * styling happens.
     */
    static void setFirstButton(Activity activity, int textResId, final View.OnClickListener listener, ButtonStyle style) {
        TextView button = (TextView) activity.findViewById(Ids.dialog_button_first);
        styleButton(button, textResId, listener, style);
    }

    /**
     * Sets the style-specific background and text colour first, then the text and listener. A null
     * style throws at the switch, and each call replaces the button's earlier listener, so calling
     * again rebinds the button.
     */
    private static void styleButton(TextView button, int textResId, final View.OnClickListener listener, ButtonStyle style) {
        switch (style) {
            case Normal:
                button.setBackgroundResource(DrawableRes.dialog_button_normal);
                // Colours are resolved through the button's own context, so the hosting activity's
                // theme applies to theme-dependent colours.
                button.setTextColor(ContextCompat.getColor(button.getContext(), ColorRes.dialog_button_text));
                break;

            case Blue:
                button.setBackgroundResource(DrawableRes.dialog_button_blue);
                button.setTextColor(ContextCompat.getColor(button.getContext(), ColorRes.dialog_button_text_inverse));
                break;

            case Green:
                button.setBackgroundResource(DrawableRes.dialog_button_green);
                button.setTextColor(ContextCompat.getColor(button.getContext(), ColorRes.dialog_button_text_inverse));
                break;
        }

        // Text and listener do not depend on the style, so they are set once after the switch
        // instead of in each case.
        button.setText(textResId);
        button.setOnClickListener(listener);
    }

    public static void setCheckBox(Activity activity, int textResId, boolean checked,
                                   CompoundButton.OnCheckedChangeListener listener) {
        CheckBox checkBox = (CheckBox) activity.findViewById(Ids.dialog_checkbox);

        checkBox.setText(textResId);
        // The checked state is set before the new listener is attached, so the initial value does
        // not trigger the listener passed in here.
        checkBox.setChecked(checked);
        checkBox.setOnCheckedChangeListener(listener);
        // The checkbox is only ever made visible by this helper, and nothing here hides it again.
        checkBox.setVisibility(View.VISIBLE);
    }
    public static void setSecondButton(Activity activity, int textResId, final View.OnClickListener listener, ButtonStyle style) {
        TextView button = (TextView) activity.findViewById(Ids.dialog_button_second);
        styleButton(button, textResId, listener, style);
    }

    public static void setMessageResId(Activity activity, int textResId) {
        TextView msgTextView = (TextView) activity.findViewById(Ids.dialog_message);
        msgTextView.setText(textResId);
    }

    /**
     * The buffer type decides how the TextView stores the text. For example, SPANNABLE keeps spans
     * editable after they are set.
     */
    public static void setMessageText(Activity activity, CharSequence text, TextView.BufferType bufferType) {
        TextView msgTextView = (TextView) activity.findViewById(Ids.dialog_message);
        msgTextView.setText(text, bufferType);
    }

    public static void setMessageString(Activity activity, String text) {
        // A plain string needs no spans, so it goes through the NORMAL buffer type.
        setMessageText(activity, text, TextView.BufferType.NORMAL);
    }

    public static void setMessageFormatted(Activity activity, int textResId) {
        TextView msgTextView = (TextView) activity.findViewById(Ids.dialog_message);
        // Message text from a resource goes through UiUtils.setExtraLineSpacing instead of a
        // direct setText.
        UiUtils.setExtraLineSpacing(msgTextView, textResId);
    }

    public static void setThirdButton(Activity activity, int textResId, final View.OnClickListener listener, ButtonStyle style) {
        TextView button = (TextView) activity.findViewById(Ids.dialog_button_third);
        styleButton(button, textResId, listener, style);
    }

    public static void setTitle(Activity activity, int textResId) {
        TextView title = (TextView) activity.findViewById(Ids.dialog_title);
        title.setText(textResId);
    }

    /**
     * Both texts come from resource ids. Only the value view is made visible; the title's
     * visibility is left as it is.
     */
    public static void setTitleAndValue(Activity activity, int titleResId, int valueResId) {
        TextView title = (TextView) activity.findViewById(Ids.dialog_title);
        TextView value = (TextView) activity.findViewById(Ids.dialog_value);
        setTextPair(title, titleResId, value, valueResId);
    }

    private static void setTextPair(TextView titleView, int title, TextView valueView, int value) {
        titleView.setText(title);
        valueView.setText(value);
        valueView.setVisibility(View.VISIBLE);
    }

    public static void setIcon(Activity activity, int resId) {
        ImageView icon = (ImageView) activity.findViewById(Ids.dialog_icon);
        icon.setImageResource(resId);
        // Setting an icon also shows it, and this class offers no way to hide it again.
        icon.setVisibility(View.VISIBLE);
    }

    /**
     * This is the only helper that tolerates a missing view: layouts without a header id are left
     * unchanged. GONE, rather than INVISIBLE, frees the header's space when it is hidden.
     */
    public static void setHeaderVisibility(Activity activity, boolean visible) {
        View header = activity.findViewById(Ids.dialog_header);
        if (header != null) {
            header.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

}
