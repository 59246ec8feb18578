/*
 * Builds and runs a settings screen made of rounded card sections, each holding rows for plan,
 * notifications, data-savings quality, privacy and help. onCreateView builds rows through
 * createRow and createToggleRow and groups them via getSectionHolder into card sections that are
 * inflated on first use. It then attaches the cards in SettingsSection declaration order and runs
 * updateSectionVisibility to set titles, dividers and spacing. A notification toggle that first
 * needs a permission, a system setting or a dialog is refused and parked in pendingAlert and
 * pendingAlertCode; onResume checks whether the blocker has cleared and replays the row click
 * after a 400 ms delay. Plan and quality listeners are registered when the view is created and
 * removed in onDestroyView, where the row fields are also nulled.
 */
package com.opera.max.ui.grace;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Outline;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.opera.max.BoostApplication;
import com.opera.max.ads.AdManager;
import com.opera.max.ui.grace.intro.IntroductionActivity;
import com.opera.max.ui.dashboard.AboutActivity;
import com.opera.max.ui.dashboard.AppSettings;
import com.opera.max.ui.dashboard.FeatureHintManager;
import com.opera.max.ui.dashboard.PremiumActivity;
import com.opera.max.ui.dashboard.SettingsFacade;
import com.opera.max.ui.dashboard.UiTracker;
import com.opera.max.ui.dashboard.UiUtils;
import com.opera.max.ui.v2.custom.FeatureHintLayout;
import com.opera.max.ui.v2.custom.SmoothFlingNestedScrollView;
import com.opera.max.ui.v2.timeline.DataMode;
import com.opera.max.util.AdTiming;
import com.opera.max.util.DrawableHelper;
import com.opera.max.util.FeatureFlags;
import com.opera.max.util.PromoStringKey;
import com.opera.max.util.ResourceMapper;
import com.opera.max.util.StringKeys;
import com.opera.max.util.TextUtil;
import com.opera.max.web.BoostManager;
import com.opera.max.web.NotificationHelper;
import com.opera.max.web.PlanManager;
import com.opera.max.web.UsageAccessHelper;

import dialogs.AppDialogs;
import app.seldevo.PlanUtils;
import quality.QualityPicker;
import quality.QualityUtils;
import compression.CompressionSettings;
import res.Colors;
import res.Dimens;
import res.Drawables;
import res.Ids;
import res.Layouts;
import res.Strings;
import app.ui.ActivityUtils;
import app.ui.StringUtils;
import app.ui.UrlLauncher;
import app.ui.listeners.WifiNavigation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Also acts as QualityPicker.Provider: providerFor gives the picker the mobile or Wi-Fi callbacks
 * according to the key that showPicker was called with.
 */
public class SettingsFragment extends Fragment implements QualityPicker.Provider {

    /**
     * Gives a rounded-rectangle outline over the whole view, using the section corner radius.
     * SectionHolder pairs it with setClipToOutline so row backgrounds and highlights are clipped
     * to the rounded card. One instance is shared by every section because it keeps no state.
     */
    private static class RoundedOutlineProvider extends ViewOutlineProvider {
        @Override
        public void getOutline(View view, Outline outline) {
            // The radius and size are read on each call, so the rectangle always starts at the
            // view's top-left corner and spans its current laid-out width and height.
            Resources resources = view.getResources();
            float radius = resources.getDimension(Dimens.sectionCornerRadius);
            int width = view.getWidth();
            int height = view.getHeight();
            outline.setRoundRect(0, 0, width, height, radius);
        }
    }

    /**
     * Callbacks to the hosting activity. onAttach keeps the host only when the activity implements
     * this interface. onSettingsCreated is called from onCreate and onSettingsStarted from
     * onDestroy.
     */
    public interface SettingsHost {
        void onSettingsCreated(@NonNull SettingsFragment fragment);
        void onSettingsStarted(@NonNull SettingsFragment fragment);
    }

    /**
     * Groups sections for titling. A group title is shown only above the first visible card of
     * that group, and never above the very first visible card.
     */
    private enum SectionGroup {
        General(Strings.generalTitle),
        Savings(Strings.savingsTitle),
        /**
         * Network's title resource is looked up through ResourceMapper once, when the enum is
         * initialised.
         */
        Network(ResourceMapper.getStringId(PromoStringKey.SS_NETWORK_MBODY)),
        Privacy(Strings.privacyTitle),
        Help(Strings.helpTitle);

        private final int titleRes;

        /**
         * The General group never shows a title, and neither does a group whose resource id is
         * zero.
         */
        boolean hasTitle() {
            return titleRes != 0 && titleRes != Strings.generalTitle;
        }

        SectionGroup(int titleRes) {
            this.titleRes = titleRes;
        }
    }

    /**
     * Declaration order here is the on-screen order of the cards. onCreateView and
     * updateSectionVisibility both walk values() in this order, whatever order the rows were added
     * in. Several sections share a group, so PrivacyAds, PrivacyConsents and PrivacyUserData
     * appear as separate cards under one Privacy title.
     */
    private enum SettingsSection {
        GeneralPlan(SectionGroup.General),
        GeneralNotifications(SectionGroup.General),
        Savings(SectionGroup.Savings),
        Network(SectionGroup.Network),
        PrivacyAds(SectionGroup.Privacy),
        PrivacyConsents(SectionGroup.Privacy),
        PrivacyUserData(SectionGroup.Privacy),
        Help(SectionGroup.Help);

        final SectionGroup category;

        SettingsSection(SectionGroup category) {
            this.category = category;
        }
    }

    /**
     * Click handler for rows built by createRow. It receives the row so the handler can reach the
     * row's views and context.
     */
    interface RowClickListener {
        void onClick(SettingRow row);
    }

    /**
     * Keeps one ad unit's status line in step with AdManager. addPrivacyRows makes one per enabled
     * ad unit, and onResume refreshes them through refreshRowUpdaters.
     */
    static class AdStatusUpdater {
        private final SettingRow row;
        private final AdManager.AdUnit unit;
        /**
         * Last state applied to the row. It starts as null, so the constructor's first refresh
         * writes the label whenever the unit reports a state.
         */
        private AdManager.AdUnit.State state;

        AdStatusUpdater(SettingRow row, AdManager.AdUnit unit) {
            this.row = row;
            this.unit = unit;
            refresh();
        }

        /**
         * Touches the views only when the state object differs from the last one applied. Hidden
         * or blocked units hide the status line. Otherwise consent-required is checked before
         * update-required, and any other state shows as active.
         */
        void refresh() {
            AdManager.AdUnit.State lastState = state;
            state = unit.getState();
            if (state != lastState) {
                if (state.isHidden() || state.isBlocked()) {
                    row.statusText.setVisibility(View.GONE);
                } else {
                    row.statusText.setVisibility(View.VISIBLE);
                    if (state.isRequiresConsent()) {
                        row.statusText.setText(Strings.adConsentRequired);
                    } else if (state.isRequiresUpdate()) {
                        row.statusText.setText(Strings.adUpdateRequired);
                    } else {
                        row.statusText.setText(Strings.adStatusActive);
                    }
                }
            }
        }
    }

    /**
     * View lookups for one inflated settingRow layout. Every row type uses this layout and shows
     * or hides the subtitle, status and toggle parts as it needs.
     */
    static class SettingRow {
        final View root;
        final View highlight;
        final AppCompatImageView icon;
        final TextView titleText;
        final TextView subtitleText;
        final TextView statusText;
        final ToggleButton toggle;
        final FeatureHintLayout hintLayout;

        SettingRow(View root) {
            this.root = root;
            highlight = root.findViewById(Ids.highlight);
            titleText = root.findViewById(Ids.title);
            subtitleText = root.findViewById(Ids.subtitle);
            statusText = root.findViewById(Ids.status);
            toggle = root.findViewById(Ids.toggle);
            icon = root.findViewById(Ids.icon);
            hintLayout = root.findViewById(Ids.featureHint);
        }
    }

    /**
     * One inflated section card: an optional title and the container that rows are added to.
     */
    private static class SectionHolder {

        final View root;
        final TextView title;
        final ViewGroup rowContainer;

        SectionHolder(View root, ViewOutlineProvider provider) {
            this.root = root;
            title = root.findViewById(Ids.sectionTitle);
            rowContainer = root.findViewById(Ids.sectionRows);
            // Clipping the rows to the shared rounded outline keeps the card corners rounded
            // whatever the row backgrounds draw.
            rowContainer.setOutlineProvider(provider);
            rowContainer.setClipToOutline(true);
        }
    }

    /**
     * One entry per ad-unit row. It is cleared with the other view references so updaters never
     * outlive their views.
     */
    private final List<AdStatusUpdater> adStatusUpdaters = new ArrayList<>();
    /**
     * Refreshes both savings status lines when any of the six image, video or audio quality keys
     * changes. Other keys and a null key are ignored.
     */
    private final AppSettings.SettingsListenerAdapter qualityListener = new AppSettings.SettingsListenerAdapter() {
        @Override
        public void onQualityChanged(AppSettings.QualityKey qualityKey, int quality) {
            if (qualityKey != null) {
                switch (qualityKey) {
                    case IMAGE_QUALITY_ON_MOBILE:
                    case IMAGE_QUALITY_ON_WIFI:
                    case VIDEO_QUALITY_ON_MOBILE:
                    case VIDEO_QUALITY_ON_WIFI:
                    case AUDIO_QUALITY_ON_MOBILE:
                    case AUDIO_QUALITY_ON_WIFI:
                        updateQualityLabels();
                        break;
                    default:
                        break;
                }
            }
        }
    };
    /**
     * Plan changes refresh the plan summary and the charging-screen row. The listener is
     * registered in onCreateView only when one of those rows exists.
     */
    private final PlanManager.PlanListener planListener = this::updatePlanAndCharging;
    /**
     * Picker callbacks for mobile data. They convert between the stored integer quality indices
     * and CompressionSettings levels, always in image, video, audio order.
     */
    private final QualityPicker.Callbacks mobileQualityProvider = new QualityPicker.Callbacks() {
        @Override
        public CompressionSettings.Level[] getDefaultLevels() {

            // While boost is active, the defaults come from the OEM state held by BoostManager.
            // Otherwise they come from AppSettings constants, with audio fixed at index 3, which
            // buildStatusText labels as high.
            BoostManager boostManager = BoostManager.getInstance(BoostApplication.getAppContext());
            if (boostManager.isBoostActive()) {
                BoostManager.OemFlags state = boostManager.getState();
                return QualityUtils.levels(
                        SettingsFacade.levelFromIndex(state.defaultImageQualityMobile),
                        SettingsFacade.levelFromIndex(state.defaultVideoQualityMobile),
                        SettingsFacade.levelFromIndex(state.defaultAudioQualityMobile)
                );
            }
            return QualityUtils.levels(
                    SettingsFacade.levelFromIndex(AppSettings.defaultImageQualityMobile),
                    SettingsFacade.levelFromIndex(AppSettings.defaultVideoQualityMobile),
                    SettingsFacade.levelFromIndex(3)
            );
        }

        @Override
        public String getTitle(Context context) {
            return context.getString(Strings.mobileSavingsTitle);
        }

        @Override
        public CompressionSettings.Level[] getCurrentLevels() {
            AppSettings settings = SettingsFacade.getSettings();
            return QualityUtils.levels(
                    SettingsFacade.levelFromIndex(settings.getQuality(AppSettings.QualityKey.IMAGE_QUALITY_ON_MOBILE)),
                    SettingsFacade.levelFromIndex(settings.getQuality(AppSettings.QualityKey.VIDEO_QUALITY_ON_MOBILE)),
                    SettingsFacade.levelFromIndex(settings.getQuality(AppSettings.QualityKey.AUDIO_QUALITY_ON_MOBILE))
            );
        }

        // Writes each medium separately, converting the levels back to indices. qualityListener
        // refreshes the labels when the settings report the change.
        @Override
        public void applyLevels(CompressionSettings.Level[] levels) {
            AppSettings settings = SettingsFacade.getSettings();
            settings.setQuality(AppSettings.QualityKey.IMAGE_QUALITY_ON_MOBILE,
                    SettingsFacade.indexOfLevel(QualityUtils.getImageLevel(levels))
            );
            settings.setQuality(AppSettings.QualityKey.VIDEO_QUALITY_ON_MOBILE,
                    SettingsFacade.indexOfLevel(QualityUtils.getVideoLevel(levels))
            );
            settings.setQuality(AppSettings.QualityKey.AUDIO_QUALITY_ON_MOBILE,
                    SettingsFacade.indexOfLevel(QualityUtils.getAudioLevel(levels))
            );
        }
    };

    /**
     * Same conversion as the mobile callbacks, but against the Wi-Fi quality keys and the Wi-Fi
     * defaults.
     */
    private final QualityPicker.Callbacks wifiQualityProvider = new QualityPicker.Callbacks() {
        @Override
        public CompressionSettings.Level[] getDefaultLevels() {
            BoostManager boostManager = BoostManager.getInstance(BoostApplication.getAppContext());
            if (boostManager.isBoostActive()) {
                BoostManager.OemFlags state = boostManager.getState();
                return QualityUtils.levels(
                        SettingsFacade.levelFromIndex(state.defaultImageQualityWifi),
                        SettingsFacade.levelFromIndex(state.defaultVideoQualityWifi),
                        SettingsFacade.levelFromIndex(state.defaultAudioQualityWifi)
                );
            }
            return QualityUtils.levels(
                    SettingsFacade.levelFromIndex(AppSettings.defaultImageQualityWifi),
                    SettingsFacade.levelFromIndex(AppSettings.defaultVideoQualityWifi),
                    SettingsFacade.levelFromIndex(3)
            );
        }

        @Override
        public String getTitle(Context context) {
            return context.getString(Strings.wifiSavingsTitle);
        }

        @Override
        public CompressionSettings.Level[] getCurrentLevels() {
            AppSettings settings = SettingsFacade.getSettings();
            return QualityUtils.levels(
                    SettingsFacade.levelFromIndex(settings.getQuality(AppSettings.QualityKey.IMAGE_QUALITY_ON_WIFI)),
                    SettingsFacade.levelFromIndex(settings.getQuality(AppSettings.QualityKey.VIDEO_QUALITY_ON_WIFI)),
                    SettingsFacade.levelFromIndex(settings.getQuality(AppSettings.QualityKey.AUDIO_QUALITY_ON_WIFI))
            );
        }

        @Override
        public void applyLevels(CompressionSettings.Level[] levels) {
            AppSettings settings = SettingsFacade.getSettings();
            settings.setQuality(AppSettings.QualityKey.IMAGE_QUALITY_ON_WIFI,
                    SettingsFacade.indexOfLevel(QualityUtils.getImageLevel(levels))
            );
            settings.setQuality(AppSettings.QualityKey.VIDEO_QUALITY_ON_WIFI,
                    SettingsFacade.indexOfLevel(QualityUtils.getVideoLevel(levels))
            );
            settings.setQuality(AppSettings.QualityKey.AUDIO_QUALITY_ON_WIFI,
                    SettingsFacade.indexOfLevel(QualityUtils.getAudioLevel(levels))
            );
        }
    };

    private final RoundedOutlineProvider outlineProvider = new RoundedOutlineProvider();
    /**
     * Raw map from SettingsSection to SectionHolder, filled on demand by getSectionHolder. A
     * missing key means no row was ever added to that section.
     */
    private final Map sectionViews = new HashMap();

    /**
     * Null when the activity does not implement SettingsHost; the host callbacks are then skipped.
     */
    private SettingsHost host;

    /**
     * Parent for the section cards. getSectionHolder also uses it as the inflate parent, so it
     * must be set before any rows are added.
     */
    private LinearLayout container;
    private SmoothFlingNestedScrollView scrollView;
    // 0: none, 1: waiting for permission dialog, 2: waiting for notification settings, 3: waiting for app blocking dialog
    private int pendingAlertCode = 0;
    private SettingRow planRow;
    private SettingRow chargingScreenRow;
    private SettingRow notificationRow;
    private SettingRow backgroundAlertsRow;
    private SettingRow mobileSavingsRow;
    /**
     * The notification row whose toggle was refused and should be replayed on resume.
     * pendingAlertCode says what has to clear first.
     */
    private NotificationSettings.NotificationSettingType pendingAlert;
    private SettingRow wifiSavingsRow;
    /**
     * Passed to QualityPicker.showPicker when a savings row is clicked. showPendingAlert sets it
     * only around a programmatic click and resets it straight after.
     */
    private boolean pendingHighlight;

    /**
     * Builds one line of three icon-and-label pairs for image, video and audio. Each pair starts
     * with three non-breaking spaces, and an icon span covers the first of them; pairs are
     * separated by three plain spaces. Example: if the off label has three characters and image is
     * at 0, the text so far is 3 + 3 + 3 = 9 characters. Three more non-breaking spaces make 12,
     * so the video icon covers 9 to 10, that is length-3 to length-2.
     */
    private CharSequence buildQualitySummary(DataMode mode) {
        Context context = getContext();
        if (context == null) {
            // Without a context (fragment detached), an empty summary is returned instead.
            return "";
        }

        AppSettings settings = SettingsFacade.getSettings();
        int image;
        int video;
        int audio;

        // Any mode other than Mobile reads the Wi-Fi keys.
        if (mode == DataMode.Mobile) {
            image = settings.getQuality(AppSettings.QualityKey.IMAGE_QUALITY_ON_MOBILE);
            video = settings.getQuality(AppSettings.QualityKey.VIDEO_QUALITY_ON_MOBILE);
            audio = settings.getQuality(AppSettings.QualityKey.AUDIO_QUALITY_ON_MOBILE);
        } else {
            image = settings.getQuality(AppSettings.QualityKey.IMAGE_QUALITY_ON_WIFI);
            video = settings.getQuality(AppSettings.QualityKey.VIDEO_QUALITY_ON_WIFI);
            audio = settings.getQuality(AppSettings.QualityKey.AUDIO_QUALITY_ON_WIFI);
        }

        int iconSize = Dimens.qualityIconSize;
        SpannableStringBuilder builder = new SpannableStringBuilder();

        // Icons get the off colour only at index 0; any other index gets the on colour, matching
        // the label colours from buildStatusText.
        Drawable imageDrawable = DrawableHelper.getTintedDrawable(
                context,
                Drawables.imageQuality,
                iconSize,
                image == 0
                        ? Colors.stateOff
                        : Colors.stateOn
        );

        // The image span draws in place of the first character. The other two non-breaking spaces
        // give a gap before the label without allowing a line break between icon and label.
        builder.append("\u00a0\u00a0\u00a0");
        builder.setSpan(
                new TextUtil.CachedBoundsImageSpan(imageDrawable),
                0,
                1,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        );
        builder.append(buildStatusText(context, image));
        // Plain spaces between pairs are break points, so a narrow line wraps between pairs rather
        // than inside one.
        builder.append("   ");
        builder.append("\u00a0\u00a0\u00a0");

        Drawable videoDrawable = DrawableHelper.getTintedDrawable(
                context,
                Drawables.videoQuality,
                iconSize,
                video == 0
                        ? Colors.stateOff
                        : Colors.stateOn
        );

        builder.setSpan(
                new TextUtil.CachedBoundsImageSpan(videoDrawable),
                builder.length() - 3,
                builder.length() - 2,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        );
        builder.append(buildStatusText(context, video));
        builder.append("   ");
        builder.append("\u00a0\u00a0\u00a0");

        Drawable audioDrawable = DrawableHelper.getTintedDrawable(
                context,
                Drawables.audioQuality,
                iconSize,
                audio == 0
                        ? Colors.stateOff
                        : Colors.stateOn
        );

        builder.setSpan(
                new TextUtil.CachedBoundsImageSpan(audioDrawable),
                builder.length() - 3,
                builder.length() - 2,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        );
        builder.append(buildStatusText(context, audio));
        return builder;
    }

    private static void launchIntroduction(Context context, SettingRow row) {
        IntroductionActivity.launch(context);
    }

    private static void launchAbout(Context context, SettingRow row) {
        AboutActivity.launch(context);
    }

    /**
     * Shows the ad unit's consent screen in the default style. Nothing happens when the fragment
     * has no activity.
     */
    private void showAdsConsent(AdManager.AdUnit unit, SettingRow row) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            unit.showConsent(
                    activity,
                    AdManager.AdUnit.ConsentStyle.getDefault()
            );
        }
    }

    private static void showNotice(String text, SettingRow row) {
        UrlLauncher.open(
                row.root.getContext(),
                text,
                0
        );
    }

    /**
     * Toggle listener for the consent row. It stores the inverse of isChecked(), since the toggle
     * handlers here treat isChecked() as the state before the flip, and it always accepts.
     */
    private static boolean applyAlertToggle(ToggleButton button) {
        SettingsFacade.setVpnEnabled(!button.isChecked());
        return true;
    }

    /**
     * Same pattern for the secondary consent row, writing through SettingsFacade.setEnabled.
     */
    private static boolean applySavingsToggle(ToggleButton button) {
        SettingsFacade.setEnabled(!button.isChecked());
        return true;
    }

    private static void showMessage(String text, SettingRow row) {
        UrlLauncher.open(
                row.root.getContext(),
                text,
                0
        );
    }

    private static void onRowClicked(RowClickListener listener, SettingRow row, View view) {
        listener.onClick(row);
    }

    /**
     * Wraps a row's ToggleCheckListener. A false from the listener is passed back unchanged and
     * leaves the status text alone. When the change is accepted, the status text shows the
     * opposite of isChecked(), which is the new state if isChecked() still holds the old one, as
     * the toggle handlers assume.
     */
    private boolean onToggleChanged(ToggleButton.ToggleCheckListener listener, SettingRow row, ToggleButton toggleBtn) {
        if (listener != null && !listener.onToggle(toggleBtn)) {
            return false;
        }
        boolean checked = toggleBtn.isChecked();
        row.statusText.setText(
                getString(!checked
                        ? Strings.stateOn
                        : Strings.stateOff)
        );
        return true;
    }

    /**
     * Clicking anywhere on a toggle row flips its toggle, which in turn runs the listener set in
     * createToggleRow.
     */
    private static void toggleRow(SettingRow row, View view) {
        row.toggle.toggle();
    }

    /**
     * Opens the picker under the "wifi.settings" key. providerFor maps every key except
     * "mobile.settings" to the Wi-Fi callbacks.
     */
    private void openWifiSettings(SettingRow row) {
        QualityPicker.showPicker(
                this,
                "wifi.settings",
                pendingHighlight
        );
    }

    private static void openPremium(View v) {
        PremiumActivity.start(v.getContext());
    }

    private static void openChargeScreenSettings(Context context, SettingRow row) {
        ChargeScreenSettingsActivity.launch(context);
    }

    private static void openAccountSettings(View v) {
        WifiNavigation.openWifiAlerts(v.getContext());
    }

    /**
     * Handles the notification toggle. Turning it on (isChecked() false) is refused while a
     * permission is still needed or notifications are disabled. In those cases the permission
     * dialog or the settings prompt is shown and the alert is parked with code 1 or 2 so onResume
     * can retry. Code 1 is recorded only when showPermissionDialog reports that it showed the
     * dialog, but the toggle is refused either way. Turning it off writes Disabled only while
     * notifications are enabled, yet it is accepted in both cases.
     */
    private boolean onMasterNotificationToggle(Context context, ToggleButton toggleBtn) {
        // The savings-notification hint is hidden on any use of this toggle, whether the change is
        // accepted or not.
        FeatureHintManager.Feature.SavingsNotificationSetting.hide(context);
        boolean checked = toggleBtn.isChecked();
        if (!checked) {
            if (StringKeys.needsPermission()) {
                if (StringKeys.showPermissionDialog(getActivity(), StringKeys.StringKeyType.MasterNotification)) {
                    pendingAlert = NotificationSettings.NotificationSettingType.MasterNotification;
                    pendingAlertCode = 1;
                }
                return false;
            }
            if (!NotificationHelper.getInstance().refreshEnabled()) {
                StringKeys.showSettingsPrompt(context, StringKeys.StringKeyType.MasterNotification);
                pendingAlert = NotificationSettings.NotificationSettingType.MasterNotification;
                pendingAlertCode = 2;
                return false;
            }
            SettingsFacade.setNotificationState(AppSettings.NotificationState.PinnedToTop);
        } else if (NotificationHelper.getInstance().refreshEnabled()) {
            SettingsFacade.setNotificationState(AppSettings.NotificationState.Disabled);
        }
        return true;
    }

    /**
     * Same flow as the notification toggle, with one more gate. After the permission check (code
     * 1) and the notification-settings check (code 2), the app-management dialog from AppDialogs
     * may still be shown (code 3). Turning it off writes false only when usage access is granted
     * and notifications are enabled; otherwise it is accepted without writing.
     */
    private boolean onBackgroundAlertsToggle(Context context, ToggleButton toggleBtn) {
        boolean checked = toggleBtn.isChecked();
        if (!checked) {
            if (StringKeys.needsPermission()) {
                if (StringKeys.showPermissionDialog(getActivity(), StringKeys.StringKeyType.BgDataUsageAlerts)) {
                    pendingAlert = NotificationSettings.NotificationSettingType.BackgroundDataAlerts;
                    pendingAlertCode = 1;
                }
                return false;
            }
            if (!NotificationHelper.getInstance().refreshEnabled()) {
                StringKeys.showSettingsPrompt(context, StringKeys.StringKeyType.BgDataUsageAlerts);
                pendingAlert = NotificationSettings.NotificationSettingType.BackgroundDataAlerts;
                pendingAlertCode = 2;
                return false;
            }
            if (AppDialogs.showIfNeeded(getActivity(), AppDialogs.Type.APP_MANAGEMENT)) {
                pendingAlert = NotificationSettings.NotificationSettingType.BackgroundDataAlerts;
                pendingAlertCode = 3;
                return false;
            }
            SettingsFacade.setBackgroundUsageAlerts(context, true);
        } else if (!UsageAccessHelper.getInstance().isPermissionMissing()) {
            if (NotificationHelper.getInstance().refreshEnabled()) {
                SettingsFacade.setBackgroundUsageAlerts(context, false);
            }
        }
        return true;
    }

    /**
     * Opens the picker under the "mobile.settings" key, which providerFor maps to the mobile
     * callbacks.
     */
    private void openMobileSettings(SettingRow row) {
        QualityPicker.showPicker(this, "mobile.settings", pendingHighlight);
    }

    /**
     * Runs on plan changes. The plan summary is rebuilt, and the charging row is shown only while
     * freemium is active.
     */
    private void updatePlanAndCharging() {
        if (planRow != null) {
            View root = planRow.root;
            Context context = root.getContext();
            planRow.statusText.setText(buildPlanSummary(context));
        }
        if (chargingScreenRow != null) {
            int visibility = PlanManager.getInstance().isFreemiumActive() ? View.VISIBLE : View.GONE;
            int currentVis = chargingScreenRow.root.getVisibility();
            // The section layout is recomputed only when the charging row's visibility actually
            // changes, because hiding a row can change which row is first or last in its card.
            if (visibility != currentVis) {
                chargingScreenRow.root.setVisibility(visibility);
                updateSectionVisibility();
            }
        }
    }


    /**
     * Runs from the delayed runnable posted in onResume. The container check skips the replay if
     * the view was destroyed during the 400 ms delay. pendingHighlight is cleared in both cases.
     */
    private void resumePendingAlert(NotificationSettings.NotificationSettingType type) {
        if (container != null) {
            performPendingAlert(type);
        }
        pendingHighlight = false;
    }

    /**
     * Delayed resync posted by onResume. isPendingAlert is the toggle state captured at resume
     * time, and the row is clicked only if the toggle still shows that state, so a change the user
     * makes within the delay is not overridden. animate is true when another alert was replayed in
     * the same resume, which suppresses the flash and the toast.
     */
    private void updateBackgroundAlerts(boolean isPendingAlert, NotificationSettings.NotificationSettingType type) {
        if (backgroundAlertsRow != null && isPendingAlert == backgroundAlertsRow.toggle.isChecked()) {
            applyAlert(NotificationSettings.NotificationSettingType.BackgroundDataAlerts, type != null);
        }
    }

    private void updateMasterNotification(boolean isPendingAlert, NotificationSettings.NotificationSettingType type) {
        if (notificationRow != null && isPendingAlert == notificationRow.toggle.isChecked()) {
            applyAlert(
                    NotificationSettings.NotificationSettingType.MasterNotification,
                    type != null
            );
        }
    }

    /**
     * Replays a parked or requested alert with animate false, so applyAlert flashes the row and
     * may show a toast.
     */
    private void performPendingAlert(NotificationSettings.NotificationSettingType type) {
        applyAlert( type, false);
    }

    /**
     * Drops every reference tied to the view. It runs at the start of onCreateView and at the end
     * of onDestroyView, so cached cards and updaters are never reused with a new view.
     */
    private void clearViewReferences() {
        planRow = null;
        notificationRow = null;
        backgroundAlertsRow = null;
        mobileSavingsRow = null;
        wifiSavingsRow = null;
        chargingScreenRow = null;
        scrollView = null;
        container = null;
        sectionViews.clear();
        adStatusUpdaters.clear();
    }


    /**
     * Clicks the row for type, which flips a toggle row or opens the savings picker. The toast is
     * chosen from the toggle state before the click. Example: background alerts off, usage access
     * granted and notifications enabled gives the enabled toast; background alerts on with usage
     * access missing gives the disabled toast. When animate is false, the highlight flashes and
     * any chosen toast is shown; otherwise the click happens with no feedback.
     */
    private void applyAlert(NotificationSettings.NotificationSettingType type, boolean animate) {
        Context context = getContext();
        if (type != null && context != null) {
            SettingRow target = null;
            int feedbackRes = 0;
            switch (type) {
                case MasterNotification: {
                    if (notificationRow != null) {
                        target = notificationRow;
                        if (!notificationRow.toggle.isChecked() && NotificationHelper.getInstance().refreshEnabled()) {
                            feedbackRes = Strings.notificationEnabledToast;
                        }
                    }
                    break;
                }
                case BackgroundDataAlerts: {
                    if (backgroundAlertsRow != null) {
                        target = backgroundAlertsRow;
                        boolean checked = backgroundAlertsRow.toggle.isChecked();
                        if (!checked && !UsageAccessHelper.getInstance().isPermissionMissing() && NotificationHelper.getInstance().refreshEnabled()) {
                            feedbackRes = Strings.backgroundAlertsEnabledToast;
                        } else if (checked && (UsageAccessHelper.getInstance().isPermissionMissing() || !NotificationHelper.getInstance().refreshEnabled())) {
                            feedbackRes = Strings.backgroundAlertsDisabledToast;
                        }
                    }
                    break;
                }
                // The savings targets may be null: the mobile row exists only if the network was
                // connected when the view was built.
                case MobileSavings: {
                    target = mobileSavingsRow;
                    break;
                }
                case WiFiSavings: {
                    target = wifiSavingsRow;
                    break;
                }
                default:
                    break;
            }
            if (target != null) {
                target.root.performClick();
                if (!animate) {
                    animateAlpha(target);
                    if (feedbackRes != 0) {
                        Toast.makeText(
                                ActivityUtils.createThemedContext(context),
                                feedbackRes,
                                Toast.LENGTH_LONG
                        ).show();
                    }
                }
            }
        }
    }

    /**
     * Plain row with no description.
     */
    private SettingRow addSimpleRow(LayoutInflater inflater, ViewGroup parent, CharSequence title, int iconRes, RowClickListener listener) {
        return createRow(
                inflater,
                parent,
                title,
                null,
                iconRes,
                listener
        );
    }

    /**
     * Help card with the introduction row and the about row; the about title is formatted with the
     * app name.
     */
    private void addHelpRows(LayoutInflater inflater) {
        Context context = inflater.getContext();
        SectionHolder holder = getSectionHolder(SettingsSection.Help, inflater);
        ViewGroup rowContainer = holder.rowContainer;

        createRow(
                inflater,
                rowContainer,
                getString(Strings.introductionTitle),
                null,
                Drawables.introduction,
                row -> launchIntroduction(context, row)
        );

        addSimpleRow(
                inflater,
                rowContainer,
                getString(
                        Strings.aboutTitleFormat,
                        getString(Strings.appName)
                ),
                Drawables.about,
                row -> launchAbout(context, row)
        );
    }

    /**
     * Builds the plan, network, notification and savings rows. Each row type has its own guard, so
     * fields such as planRow or backgroundAlertsRow stay null when skipped, and later code
     * null-checks them.
     */
    private void addGeneralRows(LayoutInflater inflater) {
        Context context = inflater.getContext();

        // The plan and charging-screen rows exist only while BoostManager is not enabled. The
        // charging row starts hidden unless freemium is active, and updatePlanAndCharging changes
        // that later.
        if (!BoostManager.isEnabled()) {
            SectionHolder holder = getSectionHolder(SettingsSection.GeneralPlan, inflater);
            ViewGroup rowContainer = holder.rowContainer;

            planRow = new SettingRow(inflater.inflate(Layouts.settingRow, rowContainer, false));
            planRow.titleText.setText(ResourceMapper.getStringId(PromoStringKey.DREAM_YOUR_PLAN_MBODY));
            planRow.icon.setImageResource(Drawables.plan);
            planRow.subtitleText.setVisibility(View.VISIBLE);
            planRow.subtitleText.setText(ResourceMapper.getStringId(PromoStringKey.DREAM_USE_PREMIUM_FEATURES_AND_REMOVE_ADS_SELECT_A_PLAN_THAT_FITS_YOUR_NEEDS_SBODY));
            planRow.statusText.setVisibility(View.VISIBLE);
            planRow.statusText.setText(buildPlanSummary(context));
            planRow.root.setOnClickListener(SettingsFragment::openPremium);
            rowContainer.addView(planRow.root);

            chargingScreenRow = createRow(
                    inflater,
                    rowContainer,
                    getString(ResourceMapper.getStringId(PromoStringKey.DREAM_PREMIUM_CHARGING_SCREEN_TMBODY)),
                    null,
                    Drawables.chargingScreen,
                    row -> openChargeScreenSettings(context, row)
            );
            chargingScreenRow.root.setVisibility(
                    PlanManager.getInstance().isFreemiumActive() ? View.VISIBLE : View.GONE
            );
        }

        // Network card with the Wi-Fi alerts row, added only when the first FeatureFlags check
        // passes.
        if (FeatureFlags.isNotSamsungGoMode()) {
            SectionHolder holder = getSectionHolder(SettingsSection.Network, inflater);
            ViewGroup rowContainer = holder.rowContainer;

            SettingRow row = new SettingRow(inflater.inflate(Layouts.settingRow, rowContainer, false));
            row.titleText.setText(ResourceMapper.getStringId(PromoStringKey.SS_MANAGE_WI_FI_ALERTS_HEADER));
            row.icon.setImageResource(Drawables.wifiAlerts);
            row.subtitleText.setVisibility(View.VISIBLE);
            row.subtitleText.setText(ResourceMapper.getStringId(PromoStringKey.SS_MANAGE_YOUR_SETTINGS_FOR_WI_FI_ALERTS));
            row.root.setOnClickListener(SettingsFragment::openAccountSettings);
            rowContainer.addView(row.root);
        }

        if (FeatureFlags.isNotSamsungGoPrivacy()) {
            notificationRow = createToggleRow(
                    inflater,
                    getSectionHolder(SettingsSection.GeneralNotifications, inflater).rowContainer,
                    getString(ResourceMapper.getStringId(PromoStringKey.TS_DATA_CONTROL_NOTIFICATION_MBODY)),
                    getString(ResourceMapper.getStringId(PromoStringKey.SS_SHOW_A_NOTIFICATION_ALL_THE_TIME_WITH_DATA_CONTROL_SHORTCUTS_FOR_SAMSUNG_MAX_SBODY)),
                    Drawables.notifications,
                    SettingsFacade.getNotificationState().isPinnedToTop(),
                    button -> onMasterNotificationToggle(context, button)
            );

            // Ties the row's hint layout to the SavingsNotificationSetting hint. onCreateView
            // defers that hint, onDestroyView pauses it, and the toggle handler hides it.
            notificationRow.hintLayout.setFeatureSet(new FeatureHintManager.HintCondition(
                    Collections.singleton(FeatureHintManager.Feature.SavingsNotificationSetting), 1));
        }

        // The background alerts row appears only in the compact layout and in editions other than
        // lite. It starts as on only when the setting is on and usage access is granted, the same
        // test onResume uses to resync it.
        if (UiUtils.shouldUseCompactLayout(context) && !FeatureFlags.getEdition().isLite()) {
            boolean enabled = SettingsFacade.isBackgroundAlertsOn(context) && !UsageAccessHelper.getInstance().isPermissionMissing();
            backgroundAlertsRow = createToggleRow(
                    inflater,
                    getSectionHolder(SettingsSection.GeneralNotifications, inflater).rowContainer,
                    getString(Strings.backgroundAlertsTitle),
                    getString(Strings.backgroundAlertsDescription),
                    Drawables.backgroundAlerts,
                    enabled,
                    button -> onBackgroundAlertsToggle(context, button)
            );
        }

        // The mobile savings row depends on connectivity when the view is built. It is not added
        // later if the network connects while the screen is open.
        if (UiUtils.isNetworkConnected(context)) {
            SectionHolder holder = getSectionHolder(SettingsSection.Savings, inflater);
            mobileSavingsRow = createRow(
                    inflater,
                    holder.rowContainer,
                    getString(Strings.mobileSavingsTitle),
                    null,
                    Drawables.mobileSavings,
                    this::openMobileSettings
            );
            mobileSavingsRow.statusText.setVisibility(View.VISIBLE);
            setTopPadding(
                    mobileSavingsRow.statusText,
                    Dimens.statusTopPadding
            );
        }

        // The Wi-Fi savings row is always added; getSectionHolder returns the same Savings card
        // used above if it already exists.
        SectionHolder holder = getSectionHolder(SettingsSection.Savings, inflater);
        wifiSavingsRow = createRow(
                inflater,
                holder.rowContainer,
                getString(Strings.wifiSavingsTitle),
                null,
                Drawables.wifiSavings,
                this::openWifiSettings
        );
        wifiSavingsRow.statusText.setVisibility(View.VISIBLE);
        setTopPadding(
                wifiSavingsRow.statusText,
                Dimens.statusTopPadding
        );
        // Fills both savings status lines now that the rows exist.
        updateQualityLabels();
    }

    /**
     * Flashes the row highlight: alpha goes from 0 to 1 over 400 ms, then back once, for 800 ms in
     * all, ending transparent. Rows without a highlight view are skipped.
     */
    private void animateAlpha(SettingRow row) {
        if (row != null) {
            View highlight = row.highlight;
            if (highlight != null) {
                ObjectAnimator animator = ObjectAnimator.ofFloat(
                        highlight,
                        "alpha",
                        0.0F,
                        1.0F
                );

                animator.setDuration(400L);
                animator.setInterpolator(new LinearInterpolator());
                animator.setRepeatCount(1);
                animator.setRepeatMode(ValueAnimator.REVERSE);

                animator.start();
            }
        }
    }

    /**
     * Inflates a row without attaching it, fills the title, icon and optional subtitle, attaches
     * it to parent and returns it. Without a listener the row is made non-clickable.
     */
    private SettingRow createRow(LayoutInflater inflater, ViewGroup parent, CharSequence title, CharSequence description, int iconRes, RowClickListener listener) {
        SettingRow row = new SettingRow(inflater.inflate(Layouts.settingRow, parent, false));
        row.titleText.setText(title);
        row.icon.setImageResource(iconRes);
        if (description != null) {
            row.subtitleText.setVisibility(View.VISIBLE);
            row.subtitleText.setText(description);
        }
        if (listener != null) {
            row.root.setOnClickListener(view -> onRowClicked(listener, row, view));
        } else {
            row.root.setClickable(false);
        }
        parent.addView(row.root);
        return row;
    }

    /**
     * Toggle row. The initial state is set through setCheckedDirect, and the status line starts as
     * On or Off from enabled. A click on the row body flips the toggle, and the listener goes
     * through onToggleChanged so the status text follows accepted changes.
     */
    private SettingRow createToggleRow(LayoutInflater inflater, ViewGroup parent, CharSequence title, CharSequence description, int iconRes, boolean enabled, ToggleButton.ToggleCheckListener listener) {
        SettingRow row = new SettingRow(inflater.inflate(Layouts.settingRow, parent, false));
        row.titleText.setText(title);
        row.icon.setImageResource(iconRes);
        if (description != null) {
            row.subtitleText.setVisibility(View.VISIBLE);
            row.subtitleText.setText(description);
        }

        row.toggle.setVisibility(View.VISIBLE);
        row.toggle.setCheckedDirect(enabled);
        row.statusText.setText(getString(enabled
                ? Strings.stateOn
                : Strings.stateOff));
        row.toggle.setToggleListener(button -> onToggleChanged(listener, row, button));
        row.root.setOnClickListener(view -> toggleRow(row, view));
        parent.addView(row.root);
        return row;
    }

    /**
     * Privacy cards: one row per enabled ad unit with its status updater, the collected-data and
     * delete-account links when the web feature is on and the URL is not null, and consent toggles
     * gated by SettingsFacade.
     */
    private void addPrivacyRows(LayoutInflater inflater) {
        for (AdManager.AdUnit unit : (List<AdManager.AdUnit>) AdManager.getAdUnits()) {
            if (unit.isEnabled()) {
                SettingRow row = addSimpleRow(
                        inflater,
                        getSectionHolder(SettingsSection.PrivacyAds, inflater).rowContainer,
                        getString(unit.getTitleRes()),
                        unit.getIconRes(),
                        clicked -> showAdsConsent(unit, clicked)
                );
                adStatusUpdaters.add(new AdStatusUpdater(row, unit));
            }
        }
        if (FeatureFlags.isWebFeatureEnabled()) {
            String privacyUrl = AdTiming.getPrivacyUrl();
            if (privacyUrl != null) {
                createRow(
                        inflater,
                        getSectionHolder(SettingsSection.PrivacyUserData, inflater).rowContainer,
                        getString(ResourceMapper.getStringId(PromoStringKey.DREAM_COLLECTED_DATA_TMBODY)),
                        getString(ResourceMapper.getStringId(PromoStringKey.DREAM_MANAGE_YOUR_DATA_AND_CONTROL_HOW_ITS_USED)),
                        Drawables.collectedData,
                        row -> showNotice(privacyUrl, row)
                );
            }
        }
        // Consent toggle, only while VPN is enabled. Its initial state is the main switch and its
        // listener writes setVpnEnabled.
        if (SettingsFacade.isVpnEnabled()) {
            SectionHolder holder = getSectionHolder(SettingsSection.PrivacyConsents, inflater);
            createToggleRow(
                    inflater,
                    holder.rowContainer,
                    getString(Strings.consentTitle),
                    null,
                    Drawables.consent,
                    SettingsFacade.isMainSwitchOn(),
                    SettingsFragment::applyAlertToggle
            );
        }

        // Secondary consent toggle, only when isUnsupported() is true. It takes its initial state
        // from the main switch as well.
        if (SettingsFacade.isUnsupported()) {
            SectionHolder holder = getSectionHolder(SettingsSection.PrivacyConsents, inflater);
            createToggleRow(
                    inflater,
                    holder.rowContainer,
                    getString(Strings.secondaryConsentTitle),
                    getString(Strings.secondaryConsentDescription),
                    Drawables.secondaryConsent,
                    SettingsFacade.isMainSwitchOn(),
                    SettingsFragment::applySavingsToggle
            );
        }
        if (FeatureFlags.isWebFeatureEnabled()) {
            String deleteUrl = AdTiming.getDeleteUrl();
            if (deleteUrl != null) {
                createRow(
                        inflater,
                        getSectionHolder(SettingsSection.PrivacyUserData, inflater).rowContainer,
                        getString(ResourceMapper.getStringId(PromoStringKey.DREAM_DELETE_SAMSUNG_MAX_ACCOUNT_TMBODY)),
                        null,
                        Drawables.deleteAccount,
                        row -> showMessage(deleteUrl, row)
                );
            }
        }
    }

    /**
     * Returns the cached card for a section, inflating it on first use with container as the
     * layout parent but not attached. onCreateView attaches the cached cards afterwards in enum
     * order. The title text is set here only for titled groups; whether it shows is decided later
     * by updateSectionVisibility.
     */
    private SectionHolder getSectionHolder(SettingsSection category, LayoutInflater inflater) {
        SectionHolder holder = (SectionHolder) sectionViews.get(category);
        if (holder == null) {
            View view = inflater.inflate(Layouts.settingsSection, container, false);
            holder = new SectionHolder(view, outlineProvider);
            if (category.category.hasTitle()) {
                holder.title.setText(category.category.titleRes);
            }
            sectionViews.put(category, holder);
        }
        return holder;
    }

    /**
     * Text for the plan row. For PremiumPlus the name from PlanUtils is used when it is not empty,
     * otherwise a fixed string. Plans not listed fall back to the basic text.
     */
    private static String buildPlanSummary(Context context) {
        switch (PlanManager.getInstance().getCurrentPlan()) {
            case Freemium:
                return context.getString(ResourceMapper.getStringId(PromoStringKey.DREAM_PREMIUM_M_PLAN_SBODY));
            case Premium: {
                return context.getString(ResourceMapper.getStringId(PromoStringKey.DREAM_DELUXE_M_PLAN_SBODY));
            }
            case PremiumPlus: {
                String current = PlanUtils.getCurrentPlanName();
                return StringUtils.isEmpty(current)
                        ? context.getString(Strings.premiumPlusPlanName)
                        : current;
            }
            default:
                return context.getString(ResourceMapper.getStringId(PromoStringKey.DREAM_BASIC_M_PLAN_SBODY));
        }
    }

    /**
     * Maps a quality index to a coloured label: 0 is Off in the off colour, 1 is low, 2 is medium,
     * and every other value, 3 included, is high, all in the on colour.
     */
    private static CharSequence buildStatusText(Context context, int level) {
        switch (level) {
            case 0:
                return TextUtil.applyStyles(
                        context.getString(Strings.stateOff),
                        new ForegroundColorSpan(ContextCompat.getColor(context, Colors.stateOff))
                );
            case 1:
                return TextUtil.applyStyles(
                        context.getString(Strings.qualityLow),
                        new ForegroundColorSpan(ContextCompat.getColor(context, Colors.stateOn))
                );
            case 2:
                return TextUtil.applyStyles(
                        context.getString(Strings.qualityMedium),
                        new ForegroundColorSpan(ContextCompat.getColor(context, Colors.stateOn))
                );
            default:
                return TextUtil.applyStyles(
                        context.getString(Strings.qualityHigh),
                        new ForegroundColorSpan(ContextCompat.getColor(context, Colors.stateOn))
                );
        }
    }

    /**
     * Rebuilds the whole screen each time a view is created. References are cleared, rows are
     * built (creating cards on demand), cards are attached in SettingsSection order, the layout is
     * finished by updateSectionVisibility, and then the listeners are registered.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        clearViewReferences();
        View view = inflater.inflate(Layouts.settingsFragment, container, false);
        this.container = view.findViewById(Ids.sectionsContainer);
        scrollView = view.findViewById(Ids.scrollView);
        // With saving disabled, the scroll view does not save or restore its own state, so the
        // framework does not bring back an earlier scroll position.
        scrollView.setSaveEnabled(false);
        addGeneralRows(inflater);
        addPrivacyRows(inflater);
        addHelpRows(inflater);
        // Attaching by walking the enum rather than the map keeps the card order fixed, since
        // HashMap iteration order is not defined.
        SettingsSection[] sortedSections = SettingsSection.values();
        int length = sortedSections.length;
        int index = 0;
        while (index < length) {
            SettingsSection sectionHolder = sortedSections[index];
            SectionHolder holder = (SectionHolder) sectionViews.get(sectionHolder);
            if (holder != null) {
                this.container.addView(holder.root);
            }
            index++;
        }
        updateSectionVisibility();
        SettingsFacade.getSettings().addListener(qualityListener);
        FeatureHintManager.Feature.SavingsNotificationSetting.defer(inflater.getContext());
        UiTracker.getInstance().recordShown(UiTracker.TrackedCard.SETTINGS_SCREEN);
        // Registration uses the same test that onDestroyView checks before removal. Both see the
        // same rows because the fields are cleared only after removal.
        if (planRow != null || chargingScreenRow != null) {
            PlanManager.getInstance().addPlanListener(planListener);
        }
        return view;
    }

    /**
     * No effect when no view currently exists.
     */
    public void scrollToTop() {
        if (scrollView != null) {
            scrollView.scrollTo(0, 0);
        }
    }

    /**
     * Recomputes card visibility and row spacing. In each card, every visible row except the first
     * gets a divider and the spacers are reset; if more than one row is visible, the first row
     * gets a top spacer and the last a bottom spacer. Cards with no visible rows are hidden.
     * Example: with General, Savings, PrivacyAds and PrivacyConsents visible, General shows no
     * title, Savings does, and PrivacyConsents does not repeat the Privacy title shown over
     * PrivacyAds.
     */
    private void updateSectionVisibility() {
        Set visitedCategories = new HashSet();
        SettingsSection[] sections = SettingsSection.values();
        int length = sections.length;
        int index = 0;
        while (index < length) {
            SettingsSection key = sections[index];
            SectionHolder holder = (SectionHolder) sectionViews.get(key);
            if (holder != null) {
                View firstRow = null;
                View lastRow = null;
                int childCount = holder.rowContainer.getChildCount();
                int position = 0;
                while (position < childCount) {
                    View child = holder.rowContainer.getChildAt(position);
                    if (child != null && child.getVisibility() == View.VISIBLE) {
                        // Rows that are not VISIBLE are skipped entirely, so a hidden row never
                        // counts as first or last.
                        int visibility = firstRow != null ? View.VISIBLE : View.GONE;
                        child.findViewById(Ids.divider).setVisibility(visibility);
                        child.findViewById(Ids.topSpace).setVisibility(View.GONE);
                        child.findViewById(Ids.bottomSpace).setVisibility(View.GONE);
                        if (firstRow == null) {
                            firstRow = child;
                        }
                        lastRow = child;
                    }
                    position++;
                }
                if (firstRow == null) {
                    holder.root.setVisibility(View.GONE);
                } else {
                    holder.root.setVisibility(View.VISIBLE);
                    int titleVisibility = View.GONE;
                    // visitedCategories is empty only for the first visible card, so that card
                    // never shows a title.
                    if (key.category.hasTitle() && !visitedCategories.isEmpty() && !visitedCategories.contains(key.category)) {
                        titleVisibility = View.VISIBLE;
                    }
                    holder.title.setVisibility(titleVisibility);
                    visitedCategories.add(key.category);
                    if (firstRow != lastRow) {
                        firstRow.findViewById(Ids.topSpace).setVisibility(View.VISIBLE);
                        lastRow.findViewById(Ids.bottomSpace).setVisibility(View.VISIBLE);
                    }
                }
            }
            index++;
        }
    }

    /**
     * Either row may be missing; each one present has its summary rebuilt from the current
     * settings.
     */
    private void updateQualityLabels() {
        if (mobileSavingsRow != null) {
            mobileSavingsRow.statusText.setText(buildQualitySummary(DataMode.Mobile));
        }
        if (wifiSavingsRow != null) {
            wifiSavingsRow.statusText.setText(buildQualitySummary(DataMode.Wifi));
        }
    }

    /**
     * Replaces only the top padding with a dimension resource converted to pixels, keeping the
     * existing values for the other sides.
     */
    private void setTopPadding(View view, int paddingRes) {
        int paddingTop = getResources().getDimensionPixelSize(paddingRes);
        int paddingBottom = view.getPaddingBottom();
        view.setPadding(
                view.getPaddingLeft(),
                paddingTop,
                view.getPaddingEnd(),
                paddingBottom
        );
    }

    /**
     * Re-reads the ad unit states. It is called from onResume so consent changes made in another
     * screen show on return.
     */
    private void refreshRowUpdaters() {
        for (AdStatusUpdater row : adStatusUpdaters) {
            row.refresh();
        }
    }

    @Override
    public void onDestroyView() {
        // Removal must run before clearViewReferences, because it checks the same row fields that
        // decided registration.
        super.onDestroyView();
        if (planRow != null || chargingScreenRow != null) {
            PlanManager.getInstance().removePlanListener(planListener);
        }
        FeatureHintManager.Feature.SavingsNotificationSetting.pause(getContext());
        SettingsFacade.getSettings().removeListener(qualityListener);
        clearViewReferences();
    }

    /**
     * First re-checks the ad statuses. A parked alert then goes ahead when its blocker has
     * cleared: code 0 always, 1 when no permission is needed any more, 2 when notifications are
     * enabled, and 3 when usage access is no longer missing. It is then cleared and replayed after
     * 400 ms; otherwise it stays parked for the next resume. Each notification toggle whose
     * display disagrees with the stored setting is resynced after 400 ms, skipping the type just
     * replayed so its row is not clicked twice.
     */
    @Override
    public void onResume() {
        super.onResume();
        refreshRowUpdaters();
        NotificationSettings.NotificationSettingType completed = null;
        if (pendingAlert != null) {
            boolean shouldAnimate = pendingAlertCode == 0;
            if (!shouldAnimate) {
                shouldAnimate = pendingAlertCode == 1 && !StringKeys.needsPermission();
            }
            if (!shouldAnimate) {
                shouldAnimate = pendingAlertCode == 2 && NotificationHelper.getInstance().refreshEnabled();
            }
            if (!shouldAnimate) {
                shouldAnimate = pendingAlertCode == 3 && !UsageAccessHelper.getInstance().isPermissionMissing();
            }
            if (shouldAnimate) {
                NotificationSettings.NotificationSettingType alert = pendingAlert;
                completed = alert;
                pendingAlert = null;
                pendingAlertCode = 0;
                // Handler() with no arguments uses the current thread's looper. onResume runs on
                // the main thread, so the runnable runs there too.
                new Handler().postDelayed(() -> resumePendingAlert(alert), 400L);
            }
        }
        // Holds the type replayed in this resume, or null, for the resync checks below and for the
        // lambdas that capture it.
        final NotificationSettings.NotificationSettingType resumed = completed;
        if (backgroundAlertsRow != null && resumed != NotificationSettings.NotificationSettingType.BackgroundDataAlerts) {
            boolean enabled = backgroundAlertsRow.toggle.isChecked();
            if (enabled != (SettingsFacade.isBackgroundAlertsOn(getContext()) && !UsageAccessHelper.getInstance().isPermissionMissing())) {
                new Handler().postDelayed(() -> updateBackgroundAlerts(enabled, resumed), 400L);
            }
        }
        if (notificationRow != null && resumed != NotificationSettings.NotificationSettingType.MasterNotification) {
            boolean enabled = notificationRow.toggle.isChecked();
            if (enabled != SettingsFacade.getNotificationState().isPinnedToTop()) {
                new Handler().postDelayed(() -> updateMasterNotification(enabled, resumed), 400L);
            }
        }
    }

    /**
     * Public way to jump to a row. When the fragment is added, the alert runs at once, with the
     * highlight flag set only for the duration of the click. Otherwise it is parked with code 0,
     * so the next onResume replays it without any checks. A null type is ignored.
     */
    public void showPendingAlert(NotificationSettings.NotificationSettingType type, boolean highlight) {
        if (type != null) {
            if (isAdded()) {
                pendingHighlight = highlight;
                performPendingAlert(type);
                pendingHighlight = false;
            } else {
                pendingHighlight = highlight;
                pendingAlert = type;
                pendingAlertCode = 0;
            }
        }
    }

    /**
     * An activity that does not implement SettingsHost leaves host null; the ClassCastException is
     * caught and dropped.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            host = (SettingsHost) activity;
        } catch (ClassCastException e) {
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (host != null) {
            host.onSettingsCreated(this);
        }
    }

    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    /**
     * Calls the host's onSettingsStarted when the fragment is destroyed, if a host exists.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (host != null) {
            host.onSettingsStarted(this);
        }
    }

    /**
     * "mobile.settings" selects the mobile callbacks; any other key, "wifi.settings" included,
     * selects the Wi-Fi callbacks.
     */
    @Override
    public QualityPicker.Callbacks providerFor(@NonNull String key) {
        return StringUtils.equals(key, "mobile.settings") ? mobileQualityProvider : wifiQualityProvider;
    }
}
