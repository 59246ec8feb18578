package analytics;

/**
 * Names of the parameters that analytics events carry; the constant name is the key that is sent.
 * The nested enums are the fixed values some parameters take.
 */
public enum AnalyticsParam {
    APP_NAME,
    APP_PACKAGE_NAME,
    PROGRESS,
    ID,
    AB_GROUP,
    USER_ACTION,
    TAG,
    MODE,
    SOURCE,
    TOS,
    CONTEXT,
    ERROR_TYPE,
    ERROR_META;

    /** Drawer items, sent as the USER_ACTION of a drawer selection. */
    public enum Value {
        HOME,
        VIP,
        SETTINGS,
        MOBILE_USAGE,
        WIFI_USAGE,
        PROTECT,
        BLOCKED_APPS,
        NETWORK,
        COUNTRY_SELECTOR,
        COUNTRY_SELECTOR_VIA_CONNECT,
        CONNECT,
        DISCONNECT
    }

    public enum UserAction {
        AGREED,
        POSTPONED
    }

    public enum AccessState {
        ALLOWED,
        DENIED
    }

    public enum ErrorType {
        IMEI_BLOCKED,
        GEO_IP_BLOCKED,
        SERVER_ERROR,
        NETWORK_ERROR
    }
}
