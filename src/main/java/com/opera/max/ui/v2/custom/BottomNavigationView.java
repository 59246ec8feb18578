/*
 * A bottom navigation bar. After inflation it attaches one shared click listener to its buttons
 * and hides the buttons that country, privacy, layout or feature-flag checks turn off. Clicks are
 * passed to the registered OnNavigationItemListener with the clicked view's id and whether that id
 * equals the selected one. Clicking does not move the selection, so the caller must call
 * setSelectedItem to shift the activated highlight. BottomNavigationButton is the child type: it
 * builds its icon and label from styled attributes and mirrors the activated state onto both.
 */
package com.opera.max.ui.v2.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import app.resources.Styleable;

import com.opera.max.ui.dashboard.UiUtils;
import com.opera.max.util.FeatureFlags;
import com.opera.max.util.PromoStringKey;
import com.opera.max.util.ResourceMapper;
import com.opera.max.web.BoostManager;
import com.opera.max.web.CountryManager;

public final class BottomNavigationView extends FrameLayout {
    private int selectedId;
    /**
     * Shared by every button. Reselection is judged against selectedId as it stood before any
     * setSelectedItem call. With no listener set, clicks are dropped.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (listener != null) {
                listener.onNavigationItemSelected(v.getId(), selectedId == v.getId());
            }
        }
    };
    private OnNavigationItemListener listener;

    public BottomNavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    void setVisible(boolean visible) {
        setVisibleAnimated(visible, 0);
    }

    void setVisibleAnimated(boolean visible, long durationMs) {
    }

    /**
     * Ids with no matching view are ignored. The old view is deactivated and selectedId reset to 0
     * only if the old view is found, and the new id is recorded only if its view exists. Example:
     * after selecting a real button, selecting an id that is not a child leaves nothing activated
     * and selectedId at 0.
     */
    public void setSelectedItem(int id) {
        // Selecting the id that is already selected changes nothing, so it stays activated.
        if (id != selectedId) {
            View v = findViewById(selectedId);
            if (v != null) {
                v.setActivated(false);
                selectedId = 0;
            }
            v = findViewById(id);
            if (v != null) {
                v.setActivated(true);
                selectedId = id;
            }
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        findViewById(ResourceIds.bottom_nav_home).setOnClickListener(clickListener);

        // When CountryManager reports unavailable, the location button is hidden and gets no
        // listener. Otherwise its label text comes from ResourceMapper's settings string mapping.
        if (!CountryManager.isAvailable()) {
            findViewById(ResourceIds.bottom_nav_location).setVisibility(View.GONE);
        } else {
            // The cast requires the layout to declare this id as a BottomNavigationButton. Its
            // private label field is reachable here because the button is a nested class.
            BottomNavigationButton item = (BottomNavigationButton) findViewById(ResourceIds.bottom_nav_location);
            item.label.setText(ResourceMapper.getSettingsStringId(PromoStringKey.DREAM_LOCATION_TMBODY));
            item.setOnClickListener(clickListener);
        }

        findViewById(ResourceIds.bottom_nav_图表).setOnClickListener(clickListener);
        findViewById(ResourceIds.bottom_nav_购物车).setOnClickListener(clickListener);

        if (BoostManager.isPrivacyDisabled()) {
            findViewById(ResourceIds.bottom_nav_function).setVisibility(View.GONE);
        } else {
            BottomNavigationButton item = (BottomNavigationButton) findViewById(ResourceIds.bottom_nav_function);
            item.label.setText(ResourceMapper.getSettingsStringId(PromoStringKey.DREAM_PRIVACY_TAB));
            item.setOnClickListener(clickListener);
        }

        // The savings button is kept only in the compact layout and only when
        // isNotSamsungGoSavings is false. Otherwise it is hidden and gets no listener.
        if (!UiUtils.shouldUseCompactLayout(getContext()) || FeatureFlags.isNotSamsungGoSavings()) {
            findViewById(ResourceIds.bottom_nav_savings).setVisibility(View.GONE);
        } else {
            findViewById(ResourceIds.bottom_nav_savings).setOnClickListener(clickListener);
        }

        // The more button is forced visible and wired only when isNotSamsungGoSavings is false.
        // Otherwise it keeps its layout visibility and has no listener.
        if (!FeatureFlags.isNotSamsungGoSavings()) {
            View view = findViewById(ResourceIds.bottom_nav_more);
            view.setVisibility(View.VISIBLE);
            view.setOnClickListener(clickListener);
        }
    }

    public void setListener(OnNavigationItemListener listener) {
        this.listener = listener;
    }

    public interface OnNavigationItemListener {
        void onNavigationItemSelected(int id, boolean reselected);
    }

    public static class BottomNavigationButton extends FeatureHintLayout {
        private final ImageView icon;
        private final TextView label;

        public BottomNavigationButton(Context context, AttributeSet attrs) {
            this(context, attrs, 0);
        }

        public BottomNavigationButton(Context context, AttributeSet attrs, int defStyleAttr) {
            this(context, attrs, defStyleAttr, 0);
        }

        public BottomNavigationButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
            super(context, attrs, defStyleAttr, defStyleRes);

            final int drawableResId;
            final CharSequence text;

            // Text and icon are read before the TypedArray is recycled. A missing icon attribute
            // yields 0, which leaves the icon view without an image.
            final TypedArray a = context.obtainStyledAttributes(attrs, Styleable.BottomNavigationButton, defStyleAttr, defStyleRes);
            text = a.getText(Styleable.BottomNavigationButton_text);
            drawableResId = a.getResourceId(Styleable.BottomNavigationButton_icon, 0);
            a.recycle();

            // Because this button is passed as the root, the layout is attached to it. The
            // returned view is the button itself, and the id lookups search its new children.
            final View view = LayoutInflater.from(context).inflate(ResourceIds2.bottom_navigation_button, this);
            label = (TextView) view.findViewById(ResourceIds.item_label);
            label.setText(text);
            icon = (ImageView) view.findViewById(ResourceIds.item_icon);
            if (drawableResId != 0) {
                icon.setImageResource(drawableResId);
            }
        }

        @Override
        public void setActivated(boolean activated) {
            super.setActivated(activated);
            label.setSelected(activated);
            icon.setSelected(activated);
        }
    }
}
