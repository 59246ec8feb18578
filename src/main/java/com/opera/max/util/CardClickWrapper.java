package com.opera.max.util;

/**
 * The texts about risky apps and leaked domains, whose wording ResourceMapper picks.
 */
public enum CardClickWrapper {
    v2_n_risky_apps,
    v2_risky_apps_notif_msg,
    v2_domain_leaked_notif_msg
}
