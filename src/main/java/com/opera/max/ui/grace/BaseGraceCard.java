package com.opera.max.ui.grace;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import res.Colors;
import res.Drawables;
import res.Layouts;
import res.Strings;
import res.ViewIds;

import app.ui.ActivityUtils;
import app.ui.TintUtils;

import com.opera.max.web.VpnStateManagerUtils;

/**
 * Abstract base for cards that inflate base_enable_card and show an icon, title, status text,
 * toggle and secondary icon. Flipping the toggle calls applyState, which switches the background,
 * tints and status text between enabled and disabled looks. Subclasses can override applyState to
 * add behaviour. They can also get the hosting activity as a VpnPreparationController, and
 * setEnabled passes enabled state on to the interactive children.
 */
public abstract class BaseGraceCard extends FrameLayout {
    protected View background;
    protected AppCompatImageView icon;
    protected TextView titleView;
    protected TextView statusView;
    protected ToggleButton toggle;
    protected AppCompatImageView secondaryIcon;

    public BaseGraceCard(Context context) {
        super(context);
        initViews();
    }

    public BaseGraceCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    /**
     * Static entry point that lets outside code trigger the private toggle handler, with the same
     * result as a user tap.
     */
    public static void dispatchToggleChanged(BaseGraceCard card, CompoundButton buttonView, boolean isChecked) {
        card.onToggleChanged(buttonView, isChecked);
    }

    private void initViews() {
        // Inflates the layout into the card itself. The lookups below depend on base_enable_card
        // containing every one of these ids, or the casts and later calls fail.
        View.inflate(getContext(), Layouts.base_enable_card, this);
        background = findViewById(ViewIds.background);
        icon = (AppCompatImageView) findViewById(ViewIds.icon);
        titleView = (TextView) findViewById(ViewIds.title);
        statusView = (TextView) findViewById(ViewIds.status);
        toggle = (ToggleButton) findViewById(ViewIds.toggle);
        toggle.setOnCheckedChangeListener(this::onToggleChanged);
        secondaryIcon = (AppCompatImageView) findViewById(ViewIds.second_icon);
    }

    private void onToggleChanged(CompoundButton buttonView, boolean isChecked) {
        // applyState is protected and overridable, so a subclass override also runs on each toggle
        // change.
        applyState(isChecked);
    }

    protected void applyState(boolean enabled) {
        // Enabled state uses one activated colour for the icons and all text. Disabled state
        // splits the icon tint, the text colour and a separate label colour for the secondary
        // icon.
        if (enabled) {
            final int color = ContextCompat.getColor(getContext(), Colors.se_grace_card_icon_tint_activated);
            background.setBackgroundResource(Drawables.bg_grace_card_activated);
            TintUtils.setImageTintColor(icon, color);
            titleView.setTextColor(color);
            statusView.setTextColor(color);
            statusView.setText(Strings.str_enabled);
            TintUtils.setImageTintColor(secondaryIcon, color);
        } else {
            final int iconColor = ContextCompat.getColor(getContext(), Colors.se_grace_card_icon_tint_deactivated);
            final int fontColor = ContextCompat.getColor(getContext(), Colors.se_grace_card_deactivated_text);
            background.setBackgroundResource(Drawables.bg_grace_card_deactivated);
            TintUtils.setImageTintColor(icon, iconColor);
            titleView.setTextColor(fontColor);
            statusView.setTextColor(fontColor);
            statusView.setText(Strings.str_disabled);
            final int secondaryIconColor = ContextCompat.getColor(getContext(), Colors.se_grace_card_label_text);
            TintUtils.setImageTintColor(secondaryIcon, secondaryIconColor);
        }
    }

    protected VpnStateManagerUtils.VpnPreparationController getVpnPreparationController() {
        // The controller has to be the host activity itself. Any other host throws a
        // RuntimeException rather than returning null, so callers need no null check.
        Activity activityContext = ActivityUtils.getActivity(getContext());
        if (activityContext instanceof VpnStateManagerUtils.VpnPreparationController) {
            return (VpnStateManagerUtils.VpnPreparationController) activityContext;
        }
        throw new RuntimeException("Use with activity implementing VpnPreparationController");
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Only the background, toggle and secondary icon follow the enabled state. The icon and
        // text views keep their current state.
        super.setEnabled(enabled);
        background.setEnabled(enabled);
        toggle.setEnabled(enabled);
        secondaryIcon.setEnabled(enabled);
    }
}
