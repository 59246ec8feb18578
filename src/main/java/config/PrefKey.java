package config;

/**
 * Keys of the user properties in Preferences; the name starts the FCM topic of each value.
 */
public enum PrefKey {
    SignedIn,
    SeldeVo
}
