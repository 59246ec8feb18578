package channels;

/**
 * The channel set of this version. Channels are made one by one when first needed (see
 * BoostNotificationManager), so there is nothing to set up before that.
 */
public final class NotificationChannels {
    private NotificationChannels() {
    }

    public static void init() {
    }
}
