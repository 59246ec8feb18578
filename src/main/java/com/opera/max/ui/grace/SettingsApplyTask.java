/*
 * Deferred action for a SettingsFragment: it captures an on/off flag and a notification setting
 * type, and when run passes all three to SettingsFragment.handleMasterNotification.
 */
package com.opera.max.ui.grace;

public final class SettingsApplyTask implements Runnable {
    public final boolean enable;
    public final NotificationSettings.NotificationSettingType settingType;
    public final SettingsFragment fragment;

    public SettingsApplyTask(SettingsFragment settingsFragment, boolean enable, NotificationSettings.NotificationSettingType notificationSettingType) {
        this.fragment = settingsFragment;
        this.enable = enable;
        // No null check is made on the setting type here; it is forwarded as given.
        this.settingType = notificationSettingType;
    }

    @Override // java.lang.Runnable
    public final void run() {
        SettingsFragment.handleMasterNotification(this.fragment, this.enable, this.settingType);
    }
}
