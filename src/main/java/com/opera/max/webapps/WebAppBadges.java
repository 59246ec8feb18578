package com.opera.max.webapps;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

import com.opera.max.BoostApplication;
import com.opera.max.util.ListenerTask;
import com.opera.max.util.TimerRegistry;
import com.opera.max.web.AppManager;

import model.UrlUtils;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Counts of unseen items per web app (the number a web page shows in its title), reported by the
 * web view through BadgeReceiver and kept across restarts. A count goes when the web app is used or
 * when NotificationReceiver clears it.
 */
public final class WebAppBadges {

    public interface BadgeListener {
        void onBadgesChanged();
    }

    private static final String ACTION_SET_BADGE = "com.opera.max.webapps.action.SET_BADGE";
    private static final String ACTION_CLEAR_BADGE = "com.opera.max.webapps.action.CLEAR_BADGE";
    private static final String EXTRA_PACKAGE_NAME = "extra.package.name";
    private static final String EXTRA_COUNT = "extra.badge.count";

    private static WebAppBadges instance;

    private final SharedPreferences prefs;
    private final Map<String, Integer> counts = new HashMap<>();
    private final TimerRegistry listeners = new TimerRegistry();

    private WebAppBadges() {
        prefs = BoostApplication.getAppContext().getSharedPreferences("com.opera.max.web_app_badges",
                Context.MODE_PRIVATE);
        for (Map.Entry<String, ?> e : prefs.getAll().entrySet()) {
            if (e.getValue() instanceof Integer) {
                counts.put(e.getKey(), (Integer) e.getValue());
            }
        }
    }

    public static synchronized WebAppBadges getInstance() {
        if (instance == null) {
            instance = new WebAppBadges();
        }
        return instance;
    }

    /** The broadcast that sets a web app's count; 0 clears it. */
    public static Intent createSetBadgeIntent(Context context, String packageName, int count) {
        return new Intent(ACTION_SET_BADGE).setClass(context, BadgeReceiver.class)
                .putExtra(EXTRA_PACKAGE_NAME, packageName).putExtra(EXTRA_COUNT, count);
    }

    /** What the web app's notification sends when the user dismisses it: clears the app's count. */
    public static PendingIntent createClearBadgeIntent(Context context, String packageName) {
        Intent intent = new Intent(ACTION_CLEAR_BADGE).setClass(context, NotificationReceiver.class)
                .putExtra(EXTRA_PACKAGE_NAME, packageName);
        return PendingIntent.getBroadcast(context, packageName.hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public void addListener(BadgeListener listener) {
        listeners.addListener(new BadgeNotifyTask(listener));
    }

    public void removeListener(BadgeListener listener) {
        listeners.removeListener(listener);
    }

    /** Drops the counts of web apps that are no longer known, then tells the listeners. */
    public synchronized void refresh() {
        Map apps = WebAppManager.getInstance().getApps();
        SharedPreferences.Editor editor = prefs.edit();
        for (String id : counts.keySet().toArray(new String[0])) {
            if (apps == null || apps.get(id) == null) {
                counts.remove(id);
                editor.remove(id);
            }
        }
        editor.apply();
        listeners.notifyListeners();
    }

    synchronized void setBadgeCount(String id, int count) {
        Integer old = counts.get(id);
        if (count > 0) {
            if (old != null && old == count) {
                return;
            }
            counts.put(id, count);
            prefs.edit().putInt(id, count).apply();
        } else {
            if (old == null) {
                return;
            }
            counts.remove(id);
            prefs.edit().remove(id).apply();
        }
        listeners.notifyListeners();
    }

    /** The user opened the web app, so its items count as seen. */
    public void markWebAppUsed(WebAppManager.WebAppEntry webApp) {
        setBadgeCount(webApp.config.id, 0);
    }

    public synchronized int getBadgeCount(WebAppManager.WebAppEntry webApp) {
        Integer count = webApp != null ? counts.get(webApp.config.id) : null;
        return count != null ? count : 0;
    }

    /** Counts of the enabled, shown web apps that have any, in no particular order. */
    public synchronized Map<WebAppManager.WebAppEntry, Integer> getVisibleBadges() {
        Map<WebAppManager.WebAppEntry, Integer> result = new LinkedHashMap<>();
        Map apps = WebAppManager.getInstance().getApps();
        for (Map.Entry<String, Integer> e : counts.entrySet()) {
            WebAppManager.WebAppEntry webApp = apps != null ? (WebAppManager.WebAppEntry) apps.get(e.getKey()) : null;
            if (webApp != null && webApp.isEnabled() && !webApp.config.isHidden()) {
                result.put(webApp, e.getValue());
            }
        }
        return result;
    }

    public int getTotalBadgeCount() {
        int total = 0;
        for (int count : getVisibleBadges().values()) {
            total += count;
        }
        return total;
    }

    private int getBadgeCount(AppManager.AppInfo appInfo) {
        return getBadgeCount(appInfo != null ? appInfo.getWebAppEntry() : null);
    }

    /**
     * A round badge with the count of the app's web app, null when it has none; small shows a dot
     * without the number.
     */
    public Drawable createBadgeDrawable(Context context, AppManager.AppInfo appInfo, boolean small) {
        int count = getBadgeCount(appInfo);
        return count > 0 ? new BadgeDrawable(small ? 0 : count) : null;
    }

    /** The app's icon with its web app's badge in the top corner, or the icon when there is none. */
    public Drawable getBadgedIcon(Context context, Drawable icon, AppManager.AppInfo appInfo, boolean small) {
        int count = getBadgeCount(appInfo);
        if (icon == null || count <= 0) {
            return icon;
        }
        LayerDrawable layers = new LayerDrawable(new Drawable[] { icon, new BadgeDrawable(small ? 0 : count) });
        int size = Math.max(icon.getIntrinsicWidth(), 1);
        int inset = size / 2;
        layers.setLayerInset(1, inset, 0, 0, inset);
        return layers;
    }

    /** A copy of the bitmap with a dot in its top corner when any web app has a badge. */
    public Bitmap decorateBitmap(Context context, Bitmap bitmap) {
        if (bitmap == null || getTotalBadgeCount() <= 0) {
            return bitmap;
        }
        Bitmap result = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        int size = Math.min(result.getWidth(), result.getHeight()) / 3;
        Drawable dot = new BadgeDrawable(0);
        dot.setBounds(result.getWidth() - size, 0, result.getWidth(), size);
        dot.draw(new Canvas(result));
        return result;
    }

    /** A red circle with the count in white, or a plain dot for a count of 0. */
    private static final class BadgeDrawable extends Drawable {
        private final Paint circle = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final String label;

        BadgeDrawable(int count) {
            circle.setColor(0xFFE53935);
            text.setColor(0xFFFFFFFF);
            text.setTextAlign(Paint.Align.CENTER);
            label = count <= 0 ? null : count > 99 ? "99+" : Integer.toString(count);
        }

        @Override
        public void draw(Canvas canvas) {
            Rect b = getBounds();
            float radius = Math.min(b.width(), b.height()) / 2f;
            canvas.drawCircle(b.exactCenterX(), b.exactCenterY(), radius, circle);
            if (label != null) {
                text.setTextSize(radius * (label.length() > 2 ? 0.8f : 1.1f));
                canvas.drawText(label, b.exactCenterX(), b.exactCenterY() - (text.ascent() + text.descent()) / 2, text);
            }
        }

        @Override
        public int getIntrinsicWidth() {
            return 48;
        }

        @Override
        public int getIntrinsicHeight() {
            return 48;
        }

        @Override
        public void setAlpha(int alpha) {
            circle.setAlpha(alpha);
            text.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            circle.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }

    private static final class BadgeNotifyTask extends ListenerTask<BadgeListener> {
        BadgeNotifyTask(BadgeListener listener) {
            super(listener);
        }

        @Override
        protected void runTask() {
            getListener().onBadgesChanged();
        }
    }

    /** Takes a web app's count from the web view process. */
    public static class BadgeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ACTION_SET_BADGE.equals(intent.getAction())) {
                String id = UrlUtils.normalizeKey(intent.getStringExtra(EXTRA_PACKAGE_NAME));
                if (id != null) {
                    getInstance().setBadgeCount(id, intent.getIntExtra(EXTRA_COUNT, 0));
                }
            }
        }
    }

    /** Clears a web app's count, as when its notification is dismissed. */
    public static class NotificationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ACTION_CLEAR_BADGE.equals(intent.getAction())) {
                String id = UrlUtils.normalizeKey(intent.getStringExtra(EXTRA_PACKAGE_NAME));
                if (id != null) {
                    getInstance().setBadgeCount(id, 0);
                }
            }
        }
    }
}
