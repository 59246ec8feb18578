/*
 * Runnable that stores a fragment and a notification setting type and, when run, passes both to
 * SettingsFragment.handlePendingAlert, so the call can happen later than the point where the task
 * is built.
 */
package com.opera.max.ui.grace;

public final class SettingsRunnableTask implements Runnable {
    public final SettingsFragment fragment;
    public final NotificationSettings.NotificationSettingType settingType;

    public SettingsRunnableTask(SettingsFragment settingsFragment, NotificationSettings.NotificationSettingType notificationSettingType) {
        this.fragment = settingsFragment;
        this.settingType = notificationSettingType;
    }

    @Override // java.lang.Runnable
    public final void run() {
        SettingsFragment.handlePendingAlert(this.fragment, this.settingType);
    }
}
