/*
 * Reacts to the app menu that AppDailyTimeline shows. Selecting the open-app item starts the
 * stored launch intent through ActivityUtils.startActivitySafely from the stored context. Any
 * other item, and dismissing the menu, does nothing.
 */
package com.opera.max.ui.v2.timeline;

import android.content.Context;
import android.content.Intent;

import com.opera.max.ui.menu.SmartMenu;

import app.ui.ActivityUtils;
import res.Ids;

class MenuItemListener implements SmartMenu.ItemSelectedListener {
    final AppDailyTimeline timeline;
    final Context context;
    final Intent intent;

    MenuItemListener(AppDailyTimeline timeline, Context context, Intent intent) {
        this.timeline = timeline;
        this.context = context;
        this.intent = intent;
    }

    @Override
    public void onItemSelected(int id) {
        if (id == Ids.menu_open_app) {
            ActivityUtils.startActivitySafely(context, intent);
        }
    }

    @Override
    public void onMenuDismissed() {

    }
}
