/*
 * Binds one row either to a notification or to an item of the app's own. The child views are
 * looked up once after inflation, and each bind call sets every one of them, so a reused row keeps
 * nothing from its previous content. setNotification hides the action button and clears its
 * listener, while setItemData shows the button and wires it to the item's runnable.
 */
package com.opera.max.ui.lockscreen;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.opera.max.global.R;

/**
 * One row of the lock screen list: a notification, or an item of the app's own with an action
 * button.
 */
public class LockscreenNotificationItemView extends LinearLayout {
    private ImageView iconView;
    private TextView headerView;
    private TextView titleView;
    private TextView textView;
    private TextView actionView;

    public LockscreenNotificationItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // This must come after super.onFinishInflate so the children exist; the bind methods use
        // all five views without null checks, so the layout needs every id.
        iconView = findViewById(R.id.notification_icon);
        headerView = findViewById(R.id.notification_header);
        titleView = findViewById(R.id.title);
        textView = findViewById(R.id.description);
        actionView = findViewById(R.id.notification_action);
    }

    /**
     * The header reads app label and post time, as in the status bar.
     */
    void setNotification(NotificationInfo info) {
        iconView.setImageDrawable(info.icon);
        headerView.setText(info.appLabel + " \u00b7 " + DateUtils.getRelativeTimeSpanString(info.postTime));
        titleView.setText(info.title);
        textView.setText(info.text);
        // Clearing the listener drops the reference to a previous item's action when the row is
        // rebound to a notification.
        actionView.setVisibility(GONE);
        actionView.setOnClickListener(null);
    }

    void setItemData(NotificationItemData data) {
        // icon, header and actionText are resource ids, resolved here against the row's context;
        // title and text are set as given.
        iconView.setImageResource(data.icon);
        headerView.setText(data.header);
        titleView.setText(data.title);
        textView.setText(data.text);
        actionView.setText(data.actionText);
        actionView.setVisibility(VISIBLE);
        // The item's runnable is run as it is on a tap, so any item built with an action button
        // needs an action set.
        actionView.setOnClickListener(v -> data.action.run());
    }
}
