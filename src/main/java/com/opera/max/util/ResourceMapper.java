/*
 * Turns enum keys into integer string resource ids using plain switch statements: one lookup for
 * card-click wrapper keys and one for promo string keys. Each lookup starts from a fallback id and
 * overwrites it only when a case matches, so a key without a case yields the fallback rather than
 * an error. getStringId and resolve both forward unchanged to getSettingsStringId, so all three
 * return the same id for the same key. Nothing is cached or shared between calls; each call simply
 * walks its switch once.
 */
package com.opera.max.util;

import app.resources.ResourceIds;
import app.resources.ResourceIdsQuaternary;

/**
 * Holds only static lookups and no state; being abstract, it is not instantiated directly.
 */
public abstract class ResourceMapper {
    /**
     * Maps only three CardClickWrapper values; every other value returns the fallback id, and a
     * null argument throws NullPointerException as soon as the enum switch reads it.
     */
    public static int getRiskyAppsStringId(CardClickWrapper cardClickWrapper) {
        // The fallback comes from the same ResourceIdsQuaternary table as the three mapped ids, so
        // this method never returns an id from ResourceIds.
        int stringId = ResourceIdsQuaternary.defaultString;

        // There is no default branch: a wrapper value without a case keeps the fallback instead of
        // failing, so a newly added value needs its own case here to get its own text.
        switch (cardClickWrapper) {
            // Key and resource are named differently here, so searching the resources for the
            // key's own name will not find the title it resolves to.
            case v2_n_risky_apps: {
                stringId = ResourceIdsQuaternary.riskyAppsTitle;
                break;
            }
            // The two notification message keys map to separate ids; swapping these cases would
            // show the domain-leak message for risky apps and the other way round.
            case v2_risky_apps_notif_msg: {
                stringId = ResourceIdsQuaternary.riskyAppsNotifMessage;
                break;
            }
            case v2_domain_leaked_notif_msg: {
                stringId = ResourceIdsQuaternary.domainLeakedNotifMessage;
                break;
            }
        }

        // Single exit point: each case only overwrites the local and breaks, so any logic added
        // after the switch applies to every key alike.
        return stringId;
    }

    /**
     * Alias that forwards unchanged to getSettingsStringId, so a mapping change made there is seen
     * through this method as well.
     */
    public static int getStringId(PromoStringKey promoStringKey) {
        return getSettingsStringId(promoStringKey);
    }

    /**
     * Second alias with the same forwarding, so getStringId, resolve and getSettingsStringId
     * always agree for a given key.
     */
    public static int resolve(PromoStringKey promoStringKey) {
        return getSettingsStringId(promoStringKey);
    }

    /**
     * Each case writes exactly one ResourceIds constant and then breaks, so no key falls through
     * into the next case and each matched key yields one id.
     */
    public static int getSettingsStringId(PromoStringKey promoStringKey) {
        // Keys that have no case below, including constants added to PromoStringKey later, resolve
        // to this fallback rather than raising an error.
        int stringId = ResourceIds.defaultString;
        // A null key makes the enum switch throw NullPointerException before any case is tried.
        switch (promoStringKey) {
            // For most SS_ keys the resource constant has the same spelling as the key, so each
            // pair can be checked by eye.
            case SS_MANAGE_WI_FI_ALERTS_HEADER: {
                stringId = ResourceIds.SS_MANAGE_WI_FI_ALERTS_HEADER;
                break;
            }
            case SS_MANAGE_YOUR_SETTINGS_FOR_WI_FI_ALERTS: {
                stringId = ResourceIds.SS_MANAGE_YOUR_SETTINGS_FOR_WI_FI_ALERTS;
                break;
            }
            case SS_THIS_APP_IS_NOT_SAVING_DATA_BECAUSE_PRIVACY_PROTECTION_IS_NOT_ENABLED_FOR_IT: {
                stringId = ResourceIds.SS_THIS_APP_IS_NOT_SAVING_DATA_BECAUSE_PRIVACY_PROTECTION_IS_NOT_ENABLED_FOR_IT;
                break;
            }
            case SS_TO_SAVE_DATA_ENABLE_THE_DATA_SAVING_MODES_FOR_THIS_APP_PRIVACY_PROTECTION_WILL_ALSO_BE_ENABLED_FOR_IT: {
                stringId = ResourceIds.SS_TO_SAVE_DATA_ENABLE_THE_DATA_SAVING_MODES_FOR_THIS_APP_PRIVACY_PROTECTION_WILL_ALSO_BE_ENABLED_FOR_IT;
                break;
            }
            // Enabled and disabled texts are separate ids in separate cases; mixing the two up
            // would show the opposite state to the user.
            case SS_PRIVACY_PROTECTION_ENABLED_FOR_PS_TPOP: {
                stringId = ResourceIds.SS_PRIVACY_PROTECTION_ENABLED_FOR_PS_TPOP;
                break;
            }
            case SS_PRIVACY_PROTECTION_DISABLED_FOR_PS_TPOP: {
                stringId = ResourceIds.SS_PRIVACY_PROTECTION_DISABLED_FOR_PS_TPOP;
                break;
            }
            // DREAM_ keys follow the same rule: the resource constant is spelled like the key
            // unless a case below shows otherwise.
            case DREAM_DOWNGRADED_TO_BASIC_PLAN_TMBODY: {
                stringId = ResourceIds.DREAM_DOWNGRADED_TO_BASIC_PLAN_TMBODY;
                break;
            }
            // Here the resource name replaces part of the key's wording with APP, so key and
            // resource have to be matched by meaning rather than by exact text.
            case DREAM_SAMSUNG_MAX_DOWNGRADED_TO_BASIC_PLAN_BECAUSE_PERMISSION_TO_APPEAR_ON_TOP_OF_OTHER_APPS_IS_NEEDED_TPOP: {
                stringId = ResourceIds.DREAM_APP_DOWNGRADED_TO_BASIC_PLAN_BECAUSE_PERMISSION_TO_APPEAR_ON_TOP_OF_OTHER_APPS_IS_NEEDED_TPOP;
                break;
            }
            case DREAM_BEST_LOCATION_HEADER: {
                stringId = ResourceIds.DREAM_BEST_LOCATION_HEADER;
                break;
            }
            // Another renamed pair: only the words before CLOUD differ between key and resource,
            // so a text search across both sides needs the resource spelling.
            case DREAM_IF_YOU_TURN_OFF_PRIVACY_PROTECTION_YOUR_SELECTED_LOCATION_WILL_CHANGE_TO_ONE_SELECTED_AUTOMATICALLY_BY_SAMSUNG_MAX_CLOUD: {
                stringId = ResourceIds.DREAM_IF_YOU_TURN_OFF_PRIVACY_PROTECTION_YOUR_SELECTED_LOCATION_WILL_CHANGE_TO_ONE_SELECTED_AUTOMATICALLY_BY_APP_CLOUD;
                break;
            }
            case DREAM_PREMIUM_CHARGING_SCREEN_TMBODY: {
                stringId = ResourceIds.DREAM_PREMIUM_CHARGING_SCREEN_TMBODY;
                break;
            }
            case DREAM_TURN_OFF_PRIVACY_PROTECTION_Q_HEADER: {
                stringId = ResourceIds.DREAM_TURN_OFF_PRIVACY_PROTECTION_Q_HEADER;
                break;
            }
            case DREAM_LOCATION_TMBODY: {
                stringId = ResourceIds.DREAM_LOCATION_TMBODY;
                break;
            }
            case DREAM_ANDROID_PRIVATE_DNS: {
                stringId = ResourceIds.DREAM_ANDROID_PRIVATE_DNS;
                break;
            }
            // The basic, deluxe and premium plan bodies are distinct ids; the order of these cases
            // does not matter because each matches only its own key.
            case DREAM_BASIC_M_PLAN_SBODY: {
                stringId = ResourceIds.DREAM_BASIC_M_PLAN_SBODY;
                break;
            }
            case DREAM_PRIVACY_VPN_AND_DATA_SAVER_OPT: {
                stringId = ResourceIds.DREAM_PRIVACY_VPN_AND_DATA_SAVER_OPT;
                break;
            }
            case DREAM_DELUXE_M_PLAN_SBODY: {
                stringId = ResourceIds.DREAM_DELUXE_M_PLAN_SBODY;
                break;
            }
            case DREAM_DNS_PROVIDER_HEADER: {
                stringId = ResourceIds.DREAM_DNS_PROVIDER_HEADER;
                break;
            }
            // The increased-privacy disabled and enabled statuses form a pair whose cases must not
            // be swapped, or the opposite status text appears.
            case DREAM_INCREASED_PRIVACY_DISABLED_M_STATUS: {
                stringId = ResourceIds.DREAM_INCREASED_PRIVACY_DISABLED_M_STATUS;
                break;
            }
            case DREAM_INCREASED_PRIVACY_ENABLED_M_STATUS: {
                stringId = ResourceIds.DREAM_INCREASED_PRIVACY_ENABLED_M_STATUS;
                break;
            }
            // The BUTTON34 suffix is part of both names and is carried over unchanged.
            case DREAM_PAY_FOR_THE_AD_FREE_VERSION_BUTTON34: {
                stringId = ResourceIds.DREAM_PAY_FOR_THE_AD_FREE_VERSION_BUTTON34;
                break;
            }
            case DREAM_PREMIUM_M_PLAN_SBODY: {
                stringId = ResourceIds.DREAM_PREMIUM_M_PLAN_SBODY;
                break;
            }
            case DREAM_PRIVACY_TAB: {
                stringId = ResourceIds.DREAM_PRIVACY_TAB;
                break;
            }
            case DREAM_UPGRADE_TO_PREMIUM_HEADER: {
                stringId = ResourceIds.DREAM_UPGRADE_TO_PREMIUM_HEADER;
                break;
            }
            case DREAM_UPGRADE_TO_PREMIUM_OR_PAID_VPN_PLAN_TO_UNLOCK_THIS_FUNCTION: {
                stringId = ResourceIds.DREAM_UPGRADE_TO_PREMIUM_OR_PAID_VPN_PLAN_TO_UNLOCK_THIS_FUNCTION;
                break;
            }
            case DREAM_USE_PREMIUM_FEATURES_AND_REMOVE_ADS_SELECT_A_PLAN_THAT_FITS_YOUR_NEEDS_SBODY: {
                stringId = ResourceIds.DREAM_USE_PREMIUM_FEATURES_AND_REMOVE_ADS_SELECT_A_PLAN_THAT_FITS_YOUR_NEEDS_SBODY;
                break;
            }
            case DREAM_YOUR_PLAN_MBODY: {
                stringId = ResourceIds.DREAM_YOUR_PLAN_MBODY;
                break;
            }
            case SS_ADD_MORE_TIME_TO_STAY_PROTECTED: {
                stringId = ResourceIds.SS_ADD_MORE_TIME_TO_STAY_PROTECTED;
                break;
            }
            case SS_APPS_ON_YOUR_TERMS_SAVE_DATA_AND_DEVICE_STORAGE_AND_ENHANCE_YOUR_PRIVACY_IN_YOUR_FAVOURITE_MINI_APPS: {
                stringId = ResourceIds.SS_APPS_ON_YOUR_TERMS_SAVE_DATA_AND_DEVICE_STORAGE_AND_ENHANCE_YOUR_PRIVACY_IN_YOUR_FAVOURITE_MINI_APPS;
                break;
            }
            case SS_BLOCK_AD_TRACKERS_MASK_YOUR_DNS_AND_ANONYMISE_YOUR_CONNECTION_TO_PROTECT_YOURSELF_ON_PUBLIC_WI_FI_NETWORKS_WHILE_USING_PS: {
                stringId = ResourceIds.SS_BLOCK_AD_TRACKERS_MASK_YOUR_DNS_AND_ANONYMISE_YOUR_CONNECTION_TO_PROTECT_YOURSELF_ON_PUBLIC_WI_FI_NETWORKS_WHILE_USING_PS;
                break;
            }
            case SS_CONNECT_TO_CLOUD_HEADER: {
                stringId = ResourceIds.SS_CONNECT_TO_CLOUD_HEADER;
                break;
            }
            // Renamed pair: the resource constant uses APP where the key has other words before
            // CLOUD.
            case SS_CONNECT_TO_THE_SAMSUNG_MAX_CLOUD_TO_SAVE_DATA_PROTECT_YOUR_PRIVACY_AND_MANAGE_YOUR_APPS: {
                stringId = ResourceIds.SS_CONNECT_TO_THE_APP_CLOUD_TO_SAVE_DATA_PROTECT_YOUR_PRIVACY_AND_MANAGE_YOUR_APPS;
                break;
            }
            // Same renaming as the cloud text above, here for the VPN wording.
            case SS_CONNECT_TO_THE_SAMSUNG_MAX_VPN_TO_SAVE_DATA_AND_MONITOR_YOUR_NETWORK_TRAFFIC: {
                stringId = ResourceIds.SS_CONNECT_TO_THE_APP_VPN_TO_SAVE_DATA_AND_MONITOR_YOUR_NETWORK_TRAFFIC;
                break;
            }
            case SS_KEEP_ON_TOP_OF_THINGS_HEADER: {
                stringId = ResourceIds.SS_KEEP_ON_TOP_OF_THINGS_HEADER;
                break;
            }
            // Besides the renamed words, the article changes from A to AN in the resource name, so
            // a mechanical rename of the key would not produce it.
            case SS_KNOW_WHAT_IS_HAPPENING_WITH_YOUR_DATA_ADD_A_SAMSUNG_MAX_NOTIFICATION_TO_THE_NOTIFICATION_PANEL: {
                stringId = ResourceIds.SS_KNOW_WHAT_IS_HAPPENING_WITH_YOUR_DATA_ADD_AN_APP_NOTIFICATION_TO_THE_NOTIFICATION_PANEL;
                break;
            }
            case SS_MOBILE_DATA_PRIVACY_HEADER: {
                stringId = ResourceIds.SS_MOBILE_DATA_PRIVACY_HEADER;
                break;
            }
            case SS_NETWORK_MBODY: {
                stringId = ResourceIds.SS_NETWORK_MBODY;
                break;
            }
            case SS_PRIVACY_PROTECTION: {
                stringId = ResourceIds.SS_PRIVACY_PROTECTION;
                break;
            }
            case SS_PRIVACY_PROTECTION_DISABLED_HEADER: {
                stringId = ResourceIds.SS_PRIVACY_PROTECTION_DISABLED_HEADER;
                break;
            }
            case SS_PROTECT_YOUR_PRIVACY_HEADER: {
                stringId = ResourceIds.SS_PROTECT_YOUR_PRIVACY_HEADER;
                break;
            }
            case SS_SAVE_DATA_AND_DEVICE_STORAGE_AND_ENHANCE_YOUR_PRIVACY_IN_PS: {
                stringId = ResourceIds.SS_SAVE_DATA_AND_DEVICE_STORAGE_AND_ENHANCE_YOUR_PRIVACY_IN_PS;
                break;
            }
            case SS_SAVE_DATA_AND_DEVICE_STORAGE_ENHANCE_YOUR_PRIVACY_AND_BLOCK_ADS_IN_PS: {
                stringId = ResourceIds.SS_SAVE_DATA_AND_DEVICE_STORAGE_ENHANCE_YOUR_PRIVACY_AND_BLOCK_ADS_IN_PS;
                break;
            }
            case SS_SAVE_DATA_AND_ENHANCE_YOUR_PRIVACY_IN_YOUR_FAVOURITE_GAMES: {
                stringId = ResourceIds.SS_SAVE_DATA_AND_ENHANCE_YOUR_PRIVACY_IN_YOUR_FAVOURITE_GAMES;
                break;
            }
            case SS_SAVE_DATA_AND_ENHANCE_YOUR_PRIVACY_IN_YOUR_FAVOURITE_WEB_APPS: {
                stringId = ResourceIds.SS_SAVE_DATA_AND_ENHANCE_YOUR_PRIVACY_IN_YOUR_FAVOURITE_WEB_APPS;
                break;
            }
            case SS_SECURE_WI_FI_HEADER: {
                stringId = ResourceIds.SS_SECURE_WI_FI_HEADER;
                break;
            }
            // Renamed pair again: the resource ends in FOR_APP_SBODY while the key uses other
            // words in that place.
            case SS_SHOW_A_NOTIFICATION_ALL_THE_TIME_WITH_DATA_CONTROL_SHORTCUTS_FOR_SAMSUNG_MAX_SBODY: {
                stringId = ResourceIds.SS_SHOW_A_NOTIFICATION_ALL_THE_TIME_WITH_DATA_CONTROL_SHORTCUTS_FOR_APP_SBODY;
                break;
            }
            case SS_ULTRA_FAST_ULTRA_LITE_AND_ULTRA_PRIVATE: {
                stringId = ResourceIds.SS_ULTRA_FAST_ULTRA_LITE_AND_ULTRA_PRIVATE;
                break;
            }
            case SS_UPGRADE_OPT: {
                stringId = ResourceIds.SS_UPGRADE_OPT;
                break;
            }
            case TS_DATA_CONTROL_NOTIFICATION_MBODY: {
                stringId = ResourceIds.TS_DATA_CONTROL_NOTIFICATION_MBODY;
                break;
            }
            case DREAM_ULTRA_DATA_SAVING_MODE_ENABLED_MBODY_ABB: {
                stringId = ResourceIds.DREAM_ULTRA_DATA_SAVING_MODE_ENABLED_MBODY_ABB;
                break;
            }
            // v2_ keys map to lower-case resource constants of the same spelling, apart from the
            // renamed ones noted below.
            case v2_privacy_report: {
                stringId = ResourceIds.v2_privacy_report;
                break;
            }
            // The resource name drops the word that follows v2_ in the key; the same pattern
            // recurs for several v2_ keys further down.
            case v2_samsung_privacy_opt_in_card_title: {
                stringId = ResourceIds.v2_privacy_opt_in_card_title;
                break;
            }
            case v2_samsung_tap_to_open_secure_wifi: {
                stringId = ResourceIds.v2_tap_to_open_secure_wifi;
                break;
            }
            case v2_samsung_turn_on_mobile_savings: {
                stringId = ResourceIds.v2_turn_on_mobile_savings;
                break;
            }
            // On and off states come in pairs mapped one-to-one; swapping the two cases would
            // invert the text shown for the current state.
            case v2_wifi_privacy_on: {
                stringId = ResourceIds.v2_wifi_privacy_on;
                break;
            }
            case v2_wifi_privacy_off: {
                stringId = ResourceIds.v2_wifi_privacy_off;
                break;
            }
            case v2_privacy_on: {
                stringId = ResourceIds.v2_privacy_on;
                break;
            }
            case v2_privacy_off: {
                stringId = ResourceIds.v2_privacy_off;
                break;
            }
            // Low, medium and high risk each have their own id, so the key the caller passes alone
            // decides which level is shown.
            case v2_stealth_dialog_low_risk: {
                stringId = ResourceIds.v2_stealth_dialog_low_risk;
                break;
            }
            case v2_stealth_dialog_medium_risk: {
                stringId = ResourceIds.v2_stealth_dialog_medium_risk;
                break;
            }
            case v2_stealth_dialog_high_risk: {
                stringId = ResourceIds.v2_stealth_dialog_high_risk;
                break;
            }
            // v2_protected is a different key from v2_protect further down, and each maps to its
            // own resource.
            case v2_protected: {
                stringId = ResourceIds.v2_protected;
                break;
            }
            case v2_privacy_ending_notif_title: {
                stringId = ResourceIds.v2_privacy_ending_notif_title;
                break;
            }
            // The opt-in card's title and message are separate keys and ids, and both drop the
            // same word after v2_ as the card title above.
            case v2_samsung_mobile_privacy_opt_in_card_title: {
                stringId = ResourceIds.v2_mobile_privacy_opt_in_card_title;
                break;
            }
            case v2_samsung_mobile_privacy_opt_in_card_message: {
                stringId = ResourceIds.v2_mobile_privacy_opt_in_card_message;
                break;
            }
            // The enabled and disabled toasts are a pair in which each key maps to its own id.
            case v2_privacy_enabled_toast: {
                stringId = ResourceIds.v2_privacy_enabled_toast;
                break;
            }
            case v2_privacy_disabled_toast: {
                stringId = ResourceIds.v2_privacy_disabled_toast;
                break;
            }
            case v2_settings_card_confirm_privacy: {
                stringId = ResourceIds.v2_settings_card_confirm_privacy;
                break;
            }
            case v2_samsung_notification_mobile_savings_turned_off: {
                stringId = ResourceIds.v2_notification_mobile_savings_turned_off;
                break;
            }
            // The progress texts for turning on and turning off are kept apart, so the caller
            // picks one based on the direction of the change.
            case v2_notification_privacy_progress_on: {
                stringId = ResourceIds.v2_notification_privacy_progress_on;
                break;
            }
            case v2_notification_privacy_progress_off: {
                stringId = ResourceIds.v2_notification_privacy_progress_off;
                break;
            }
            // The turned-on and turned-off titles and their _text bodies below are four separate
            // keys; which one fits is the caller's decision.
            case v2_notification_privacy_turned_on: {
                stringId = ResourceIds.v2_notification_privacy_turned_on;
                break;
            }
            case v2_notification_privacy_turned_off: {
                stringId = ResourceIds.v2_notification_privacy_turned_off;
                break;
            }
            case v2_notification_privacy_turned_on_text: {
                stringId = ResourceIds.v2_notification_privacy_turned_on_text;
                break;
            }
            case v2_notification_privacy_turned_off_text: {
                stringId = ResourceIds.v2_notification_privacy_turned_off_text;
                break;
            }
            // The _2 suffix is kept on the resource side while the word after v2_ is dropped.
            case v2_samsung_notification_mobile_savings_progress_on_2: {
                stringId = ResourceIds.v2_notification_mobile_savings_progress_on_2;
                break;
            }
            case v2_samsung_notification_mobile_savings_progress_off_2: {
                stringId = ResourceIds.v2_notification_mobile_savings_progress_off_2;
                break;
            }
            // The add-time action, the pass expiry text and the in-progress text map to three
            // separate ids.
            case v2_add_time: {
                stringId = ResourceIds.v2_add_time;
                break;
            }
            case v2_mn_pass_expires: {
                stringId = ResourceIds.v2_mn_pass_expires;
                break;
            }
            case v2_adding_time_progress: {
                stringId = ResourceIds.v2_adding_time_progress;
                break;
            }
            // PS in these names is carried unchanged into the resource constants.
            case DREAM_ADD_PRIVACY_PROTECTION_TIME_HEADER: {
                stringId = ResourceIds.DREAM_ADD_PRIVACY_PROTECTION_TIME_HEADER;
                break;
            }
            case DREAM_YOUR_PRIVACY_PROTECTION_EXPIRES_IN_PS: {
                stringId = ResourceIds.DREAM_YOUR_PRIVACY_PROTECTION_EXPIRES_IN_PS;
                break;
            }
            case DREAM_PS_ADDED_TO_PRIVACY_PROTECTION_TIME_HEADER: {
                stringId = ResourceIds.DREAM_PS_ADDED_TO_PRIVACY_PROTECTION_TIME_HEADER;
                break;
            }
            // Location prompts come as header and body variants, and as plain and precise
            // variants; each combination is its own key and id, each renamed with APP.
            case DREAM_ALLOW_SAMSUNG_MAX_TO_ACCESS_YOUR_LOCATION_ANYTIME_Q_HEADER: {
                stringId = ResourceIds.DREAM_ALLOW_APP_TO_ACCESS_YOUR_LOCATION_ANYTIME_Q_HEADER;
                break;
            }
            case DREAM_SAMSUNG_MAX_NEEDS_YOUR_LOCATION_TO_READ_THE_NAMES_OF_THE_WI_FI_NETWORKS_YOU_CONNECT_TO_SHOW_YOUR_WI_FI_CONNECTION_HISTORY_MSG: {
                stringId = ResourceIds.DREAM_APP_NEEDS_YOUR_LOCATION_TO_READ_THE_NAMES_OF_THE_WI_FI_NETWORKS_YOU_CONNECT_TO_SHOW_YOUR_WI_FI_CONNECTION_HISTORY_MSG;
                break;
            }
            case DREAM_ALLOW_SAMSUNG_MAX_TO_ACCESS_YOUR_LOCATION_ANYTIME: {
                stringId = ResourceIds.DREAM_ALLOW_APP_TO_ACCESS_YOUR_LOCATION_ANYTIME;
                break;
            }
            // Precise-location body text, distinct from the plain-location body above.
            case DREAM_ALLOW_SAMSUNG_MAX_TO_ACCESS_YOUR_PRECISE_LOCATION_ANYTIME: {
                stringId = ResourceIds.DREAM_ALLOW_APP_TO_ACCESS_YOUR_PRECISE_LOCATION_ANYTIME;
                break;
            }
            // Precise-location header, kept apart from the plain header so a dialog can pair it
            // with the matching body.
            case DREAM_ALLOW_SAMSUNG_MAX_TO_ACCESS_YOUR_PRECISE_LOCATION_ANYTIME_HEADER: {
                stringId = ResourceIds.DREAM_ALLOW_APP_TO_ACCESS_YOUR_PRECISE_LOCATION_ANYTIME_HEADER;
                break;
            }
            case DREAM_SAMSUNG_MAX_NEEDS_YOUR_PRECISE_LOCATION_TO_READ_THE_NAMES_OF_THE_WI_FI_NETWORKS_YOU_CONNECT_TO_MSG: {
                stringId = ResourceIds.DREAM_APP_NEEDS_YOUR_PRECISE_LOCATION_TO_READ_THE_NAMES_OF_THE_WI_FI_NETWORKS_YOU_CONNECT_TO_MSG;
                break;
            }
            case v2_protect: {
                stringId = ResourceIds.v2_protect;
                break;
            }
            case DREAM_VPN_PLAN_TMBODY: {
                stringId = ResourceIds.DREAM_VPN_PLAN_TMBODY;
                break;
            }
            case DREAM_COLLECTED_DATA_TMBODY: {
                stringId = ResourceIds.DREAM_COLLECTED_DATA_TMBODY;
                break;
            }
            case DREAM_MANAGE_YOUR_DATA_AND_CONTROL_HOW_ITS_USED: {
                stringId = ResourceIds.DREAM_MANAGE_YOUR_DATA_AND_CONTROL_HOW_ITS_USED;
                break;
            }
            // Renamed pair: the resource uses APP in the account-deletion text where the key has
            // other words.
            case DREAM_DELETE_SAMSUNG_MAX_ACCOUNT_TMBODY: {
                stringId = ResourceIds.DREAM_DELETE_APP_ACCOUNT_TMBODY;
                break;
            }
            case DREAM_PRIVACY_PROTECTION_NOT_SUPPORTED_FOR_THIS_APP: {
                stringId = ResourceIds.DREAM_PRIVACY_PROTECTION_NOT_SUPPORTED_FOR_THIS_APP;
                break;
            }
            // Notification-permission prompts, renamed like the others; each key still maps to
            // exactly one id.
            case DREAM_ALLOW_SAMSUNG_MAX_TO_SHOW_YOU_NOTIFICATIONS_WHEN_APPS_USE_TOO_MUCH_BACKGROUND_DATA_Q: {
                stringId = ResourceIds.DREAM_ALLOW_APP_TO_SHOW_YOU_NOTIFICATIONS_WHEN_APPS_USE_TOO_MUCH_BACKGROUND_DATA_Q;
                break;
            }
            // Phone and tablet wordings are separate keys, so choosing the right one for the
            // device happens in the caller, not here.
            case DREAM_ALLOW_SAMSUNG_MAX_TO_SHOW_YOU_NOTIFICATIONS_WHEN_YOUR_PHONE_CONNECTS_TO_AN_UNTRUSTED_WI_FI_NETWORK_Q: {
                stringId = ResourceIds.DREAM_ALLOW_APP_TO_SHOW_YOU_NOTIFICATIONS_WHEN_YOUR_PHONE_CONNECTS_TO_AN_UNTRUSTED_WI_FI_NETWORK_Q;
                break;
            }
            case DREAM_ALLOW_SAMSUNG_MAX_TO_SHOW_YOU_NOTIFICATIONS_WHEN_YOUR_TABLET_CONNECTS_TO_AN_UNTRUSTED_WI_FI_NETWORK_Q: {
                stringId = ResourceIds.DREAM_ALLOW_APP_TO_SHOW_YOU_NOTIFICATIONS_WHEN_YOUR_TABLET_CONNECTS_TO_AN_UNTRUSTED_WI_FI_NETWORK_Q;
                break;
            }
            case DREAM_ALLOW_SAMSUNG_MAX_TO_SHOW_YOU_NOTIFICATIONS_WITH_DATA_CONTROL_SHORTCUTS_Q: {
                stringId = ResourceIds.DREAM_ALLOW_APP_TO_SHOW_YOU_NOTIFICATIONS_WITH_DATA_CONTROL_SHORTCUTS_Q;
                break;
            }
            case DREAM_SAMSUNG_MAX_NEEDS_YOUR_PERMISSION_TO_SHOW_YOU_NOTIFICATIONS_ABOUT_DATA_USAGE_BY_APPS_WI_FI_CONNECTION_SECURITY_AND_MORE: {
                stringId = ResourceIds.DREAM_APP_NEEDS_YOUR_PERMISSION_TO_SHOW_YOU_NOTIFICATIONS_ABOUT_DATA_USAGE_BY_APPS_WI_FI_CONNECTION_SECURITY_AND_MORE;
                break;
            }
            // Last renamed pair; VPNPLUS appears in both names and only the words before it
            // differ.
            case DREAM_YOU_CAN_ALWAYS_FULLY_REMOVE_THESE_ADS_BY_UPGRADING_TO_ONE_OF_THE_SAMSUNG_MAX_VPNPLUS_PLANS: {
                stringId = ResourceIds.DREAM_YOU_CAN_ALWAYS_FULLY_REMOVE_THESE_ADS_BY_UPGRADING_TO_ONE_OF_THE_APP_VPNPLUS_PLANS;
                break;
            }
        }
        // Returns either the matched id or the fallback; once the switch has read a non-null key,
        // nothing here can fail.
        return stringId;
    }
}
