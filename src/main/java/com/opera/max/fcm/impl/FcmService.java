/*
 * Receives FCM messages and turns them into system notifications or stored popup data.
 * onMessageReceived posts each message to the main thread, where processMessage routes it: a
 * message with a notification part is displayed, and a data-only message is treated as a command.
 * Before display, an image may be downloaded on a background AsyncTask; the notification itself is
 * built on the main thread in showNotification and postNotification, with a toast as the fallback
 * when the channel is disabled. Message handling stops when SettingsFacade.isVpnEnabled() is
 * false, and in that state handleIntentOnMainThread consumes incoming message intents before they
 * reach the superclass.
 */
package com.opera.max.fcm.impl;

import resources.AppIcons;
import app.resources.ColorRes;
import resources.DrawableIds;
import app.ui.ActivityUtils;
import common.PlatformFlags;
import com.opera.max.util.IoUtils;
import app.ui.StringUtils;
import app.ui.BitUtils;
import app.ui.PendingIntents;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.SystemClock;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.opera.max.BoostApplication;
import com.opera.max.ui.dashboard.SettingsFacade;
import com.opera.max.util.Logger;
import com.opera.max.util.MainThread;
import com.opera.max.util.TextUtil;
import com.opera.max.web.BoostNotificationManager;
import com.opera.max.web.NotificationHelper;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.json.JSONObject;

@SuppressLint("MissingFirebaseInstanceTokenRefresh")
public class FcmService extends FirebaseMessagingService {
    /**
     * Only logs, and only when a token arrives while the setting is off.
     */
    private static void logTokenGenerated() {
        if (!SettingsFacade.isVpnEnabled()) {
            Logger.log("FCM", "[ERROR] Generated new FCM token when FCM is disabled.");
        }
    }

    /**
     * Codes start at 10000 and grow across service instances so each content PendingIntent stays
     * distinct. With FLAG_UPDATE_CURRENT, a shared code would overwrite the extras of an earlier
     * notification's intent.
     */
    private static int nextRequestCode = 9999;

    /**
     * Looks the name up as a drawable in this app's package. An empty name, or a name with no
     * match (id 0), falls back to the default notification icon.
     */
    private static int getIconResId(Context context, String iconName) {
        int iconResId = 0;
        if (!StringUtils.isEmpty(iconName)) {
            iconResId = context.getResources().getIdentifier(iconName, "drawable", context.getPackageName());
        }
        return iconResId != 0 ? iconResId : DrawableIds.defaultNotificationIcon;
    }

    /**
     * Returns the string resource named by locKey in place of text, formatted with locArgs when
     * there are any. If the key is empty or not found, or formatting throws, the raw text is
     * returned unchanged, possibly null.
     */
    private String getLocalizedText(String text, String locKey, String[] locArgs) {
        if (!StringUtils.isEmpty(locKey)) {
            int id = getResources().getIdentifier(locKey, "string", getPackageName());
            if (id != 0) {
                try {
                    if (locArgs == null || locArgs.length == 0) {
                        text = getResources().getString(id);
                    } else {
                        text = getResources().getString(id, locArgs);
                    }
                } catch (Exception e) {
                }
            }
        }
        return text;
    }

    /**
     * The target is chosen in this order: an explicit action restricted to this package, else a
     * VIEW intent for the link in this package, else the main launch intent with CLEAR_TOP. Every
     * data entry is then copied in as a string extra.
     */
    private PendingIntent buildContentIntent(String action, Uri uri, Map params) {
        Intent intent;
        if (!StringUtils.isEmpty(action)) {
            intent = new Intent(action);
            intent.setPackage(getPackageName());
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } else if (uri != null) {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setPackage(getPackageName());
            intent.setData(uri);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } else {
            intent = BoostNotificationManager.getMainIntent(this, false);
            intent.removeExtra("notification_launched_activity");
            intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }

        for (Object o : params.entrySet()) {
            Map.Entry entry = (Map.Entry) o;
            intent.putExtra((String) entry.getKey(), (String) entry.getValue());
        }

        int requestCode = ++nextRequestCode;
        return PendingIntents.getActivity(this, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | BitUtils.flagMask);
    }

    /**
     * The image URL comes from the notification part when there is one, otherwise from the data
     * key "image". With a URL, the notification waits for the download; without one, it is shown
     * at once with no bitmap.
     */
    private void handleImageNotification(RemoteMessage.Notification notification, Map data) {
        String imageUrl;
        if (notification != null) {
            Uri url = notification.getImageUrl();
            imageUrl = url == null ? null : url.toString();
        } else {
            imageUrl = (String) data.get("image");
        }
        if (imageUrl != null) {
            new BitmapDownloadTask(imageUrl, notification, data).start();
        } else {
            showNotification(notification, data, null);
        }
    }

    /**
     * Serializes the whole remaining data map as JSON and replaces any earlier popup; FcmPopup
     * later reads its keys as FcmPopupData fields.
     */
    private void storePopupData(Map data) {
        if (!SettingsFacade.isVpnEnabled()) {
            return;
        }

        String json = new JSONObject(data).toString();
        SettingsFacade.getSettings().fcmPopupData.setValue(json);
    }

    /**
     * Runs on the main thread through MessageRunnable. A message with a notification part is
     * displayed unless the data has a do_not_show_in_fg key, whatever its value. A data-only
     * message with no entries is ignored. Any throwable is logged rather than propagated.
     */
    private void processMessage(RemoteMessage.Notification notification, Map data) {
        if (!SettingsFacade.isVpnEnabled()) {
            Logger.log("FCM", "[ERROR] Got message when FCM is disabled.");
            return;
        }

        try {
            if (notification != null) {
                if (!data.containsKey("do_not_show_in_fg")) {
                    handleImageNotification(notification, data);
                }
            } else if (!data.isEmpty()) {
                handleCommand(data);
            }
        } catch (Throwable e) {
            Logger.log("FCM", "Failed to process FCM message:" + e.getMessage());
        }
    }

    private void handleCommand(Map data) {
        // Removing command first keeps it out of the stored popup JSON and out of the
        // notification's extras. A missing or unrecognised command does nothing.
        String command = (String) data.remove("command");
        if (command != null) {
            switch (command) {
                case "popup":
                    storePopupData(data);
                    break;
                case "notification":
                    handleImageNotification(null, data);
                    break;
            }
        }
    }

    /**
     * Reached both directly and after the image download, so the setting is checked again at
     * display time.
     */
    private void showNotification(RemoteMessage.Notification notification, Map data, Bitmap bitmap) {
        if (!SettingsFacade.isVpnEnabled()) {
            return;
        }

        // Extract the notification icon resource id
        String icon_name = notification != null ? notification.getIcon() : (String) data.get("icon");
        int icon = getIconResId(this, icon_name);

        // Fill in the notification data with the associated
        // localized strings and arguments, if any.

        String title, body;
        // Data-only messages pass no localization arguments, so their keys resolve to unformatted
        // strings.
        if (notification != null) {
            title = getLocalizedText(notification.getTitle(),
                    notification.getTitleLocalizationKey(),
                    notification.getTitleLocalizationArgs());
            body = getLocalizedText(notification.getBody(),
                    notification.getBodyLocalizationKey(),
                    notification.getBodyLocalizationArgs());

        } else {
            title = getLocalizedText((String) data.get("title"),
                    (String) data.get("title_loc_key"),
                    null);
            body = getLocalizedText((String) data.get("body"),
                    (String) data.get("body_loc_key"),
                    null);
        }

        // Don't show empty notifications.
        if (StringUtils.isEmpty(title) && StringUtils.isEmpty(body)) {
            return;
        }

        // Extract the others.
        String ticker = notification != null ?
                notification.getTicker() : (String) data.get("ticker");

        PendingIntent contentIntent;
        if (notification != null) {
            contentIntent = buildContentIntent(
                    notification.getClickAction(), notification.getLink(), data);

        } else {
            // A missing or empty link leaves the URI null, so the intent falls back to the main
            // launch intent unless click_action is set.
            Uri linkUri = null;
            String link = (String) data.get("link");
            if (!StringUtils.isEmpty(link)) {
                linkUri = Uri.parse(link);
            }
            contentIntent = buildContentIntent(
                    (String) data.get("click_action"), linkUri, data);
        }

        int color = getNotificationColor(this, notification != null ?
                notification.getColor() : (String) data.get("color"));
        // Only the exact string "true" makes a data-only notification sticky; "TRUE" or "1" still
        // auto-cancel.
        boolean autoCancel = notification != null
                ? !notification.getSticky()
                : !StringUtils.equals((String) data.get("sticky"), "true");
        // A tag in the data overrides the tag of the notification part.
        String tag = (String) data.get("tag");
        if (notification != null && tag == null) {
            tag = notification.getTag();
        }
        if (StringUtils.isEmpty(tag)) {
            // Without a tag, the uptime in milliseconds makes a new one per call, such as
            // "FCM-52310", so each message gets its own tag.
            tag = "FCM-" + SystemClock.uptimeMillis();
        }

        // The body is also passed as the toast text, which is used when the channel is disabled.
        postNotification(tag, color, icon, bitmap, title, body, ticker,
                contentIntent, autoCancel, body);
    }

    /**
     * Posts through NotificationHelper when the OverlayAlternative channel is enabled. Otherwise
     * it shows a long toast of the body, or of the title when the body is empty, and nothing when
     * both are empty.
     */
    private static void postNotification(String tag, int color, int icon,
                                         Bitmap bitmap, CharSequence title,
                                         CharSequence text, String tickerText, PendingIntent contentIntent,
                                         boolean autoCancel, CharSequence toastText) {
        Context context = BoostApplication.getAppContext();

        NotificationHelper nm = NotificationHelper.getInstance();
        BoostNotificationManager.ChannelType channelType = BoostNotificationManager.ChannelType.OverlayAlternative;
        boolean enabled = nm.isChannelEnabled(channelType);
        if (enabled) {
            String channelId = BoostNotificationManager.ensureChannel(channelType);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
            // high priority, public visibility
            builder.setSmallIcon(icon)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setColor(color)
                    .setAutoCancel(autoCancel)
                    .setOngoing(false)
                    .setCategory(Notification.CATEGORY_STATUS)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setPriority(NotificationCompat.PRIORITY_HIGH);

            final boolean vibrationPatternExists = !PlatformFlags.skipVibrationPattern;
            if (vibrationPatternExists) {
                builder.setVibrate(new long[]{200, 0});
            }

            // Whether the bitmap is set as the large icon depends on a platform flag, but any
            // bitmap still becomes the expanded big picture. bigLargeIcon(null) hides the large
            // icon in the expanded view.
            if (bitmap != null && PlatformFlags.showLargeIcon) {
                builder.setLargeIcon(bitmap);
            }
            if (bitmap != null) {
                builder.setStyle(new NotificationCompat.BigPictureStyle()
                        .bigLargeIcon((Bitmap) null)
                        .setSummaryText(text)
                        .bigPicture(bitmap));

            } else if (text != null) {
                builder.setStyle(new NotificationCompat.BigTextStyle().bigText(text));
            }

            if (contentIntent != null) {
                builder.setContentIntent(contentIntent);
            }

            if (!StringUtils.isEmpty(tickerText)) {
                builder.setTicker(tickerText);
            }

            // Every notification here uses the same id, so only the tag tells them apart.
            nm.notify(tag, 43, builder.build());

        } else {
            CharSequence fallbackText = TextUtil.isEmpty(toastText) ? title : toastText;
            if (TextUtil.isEmpty(fallbackText)) {
                return;
            }
            Context toastContext = ActivityUtils.createThemedContext(context);
            Toast.makeText(toastContext, fallbackText, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Static entry points that let MessageRunnable and TokenRefreshRunnable reach the private
     * handlers.
     */
    public static void dispatchMessage(FcmService service,
                                       RemoteMessage.Notification notification, Map data) {
        service.processMessage(notification, data);
    }

    public static void dispatchTokenRefresh() {
        logTokenGenerated();
    }


    /**
     * Downloads the image off the main thread and then shows the notification, with or without the
     * bitmap. It holds the message and data until the download finishes.
     */
    private class BitmapDownloadTask {
        private final String imageUrl;
        private final RemoteMessage.Notification message;
        private final Map data;

        BitmapDownloadTask(String imageUrl, RemoteMessage.Notification message, Map data) {
            this.imageUrl = imageUrl;
            this.message = message;
            this.data = data;
        }

        protected Bitmap downloadBitmap(Void... params) {
            HttpURLConnection connection = null;
            InputStream is = null;
            try {
                URL url = new URL(imageUrl);
                connection = (HttpURLConnection) url.openConnection();

                // Connecting and reading each time out after 10 seconds.
                connection.setReadTimeout(10000);
                connection.setConnectTimeout(10000);
                connection.setRequestMethod("GET");
                connection.connect();

                // getContentLengthLong needs API 24 (N); older releases use the int form.
                long contentLength = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                        ConnectionUtils.getContentLength(connection) : connection.getContentLength();

                // A declared length above 1 MiB (1048576 bytes) aborts the download. An unknown
                // length is reported as -1 and passes this check.
                if (contentLength > (1 << 20)) {
                    throw new IOException("Content-Length exceeds max size of " + (1 << 20));
                }

                is = connection.getInputStream();
                return BitmapFactory.decodeStream(is);
            } catch (Throwable e) {
                return null;
            } finally {
                IoUtils.closeQuietly(is);
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        /**
         * Exceptions from building the notification are swallowed here, because this runs outside
         * the try block in processMessage.
         */
        protected void showDownloadedImage(Bitmap image) {
            try {
                showNotification(message, data, image);
            } catch (Exception ignored) {
            }
        }

        /**
         * Must be called on the main thread, as processMessage is, so that onPostExecute delivers
         * back to it. THREAD_POOL_EXECUTOR lets downloads run in parallel instead of one at a time
         * on the serial default executor.
         */
        void start() {
            AsyncTask task = new AsyncTask() {
                @Override
                protected Object doInBackground(Object[] params) {
                    return downloadBitmap((Void[]) params);
                }

                @Override
                protected void onPostExecute(Object o) {
                    showDownloadedImage((Bitmap) o);
                }
            };
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        }
    }

    /**
     * Accepts any value Color.parseColor does, such as "#FF0000". An empty or unparsable value
     * falls back to the app's notification color resource.
     */
    private static int getNotificationColor(Context context, String colorStr) {
        if (!StringUtils.isEmpty(colorStr)) {
            try {
                return Color.parseColor(colorStr);
            } catch (Exception ignored) {

            }
        }
        return ContextCompat.getColor(context, ColorRes.notificationColor);
    }

    @Override
    public boolean handleIntentOnMainThread(Intent intent) {
        // The intent takes the normal path when AppIcons reports suppression, when the intent is
        // null or when the setting is on.
        if (AppIcons.isSuppressed()) return super.handleIntentOnMainThread(intent);

        if (intent == null) {
            return super.handleIntentOnMainThread(intent);
        }
        if (SettingsFacade.isVpnEnabled()) {
            return super.handleIntentOnMainThread(intent);
        }

        // With the setting off, incoming data messages (message_type missing or "gcm") are
        // consumed by returning true, so onMessageReceived never sees them. Other message types
        // still reach the superclass.
        String action = intent.getAction();
        if (StringUtils.equals(
                "com.google.android.c2dm.intent.RECEIVE", action) ||
                StringUtils.equals(
                        "com.google.firebase.messaging.RECEIVE_DIRECT_BOOT", action)) {
            String msgType = intent.getStringExtra("message_type");
            if (msgType == null || StringUtils.equals(msgType, "gcm")) {
                Logger.log("FCM", "[ERROR] Got message when FCM is disabled.");
                return true;
            }
        }

        return super.handleIntentOnMainThread(intent);
    }

    @Override
    public void onMessageReceived(final RemoteMessage remoteMessage) {
        if (AppIcons.isSuppressed()) return;

        try {
            RemoteMessage.Notification notification = remoteMessage.getNotification();
            Map data = remoteMessage.getData();
            MainThread.getInstance().getHandler().post(new MessageRunnable(this, notification, data));
        } catch (Throwable e) {
            Logger.log("FCM", "Failed to process FCM message:" + e.getMessage());
        }
    }

    @Override
    public void onNewToken(final String newToken) {
        if (AppIcons.isSuppressed()) return;

        MainThread.getInstance().getHandler().post(new TokenRefreshRunnable());
    }
}
