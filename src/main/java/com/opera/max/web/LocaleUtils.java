/*
 * Tracks the device locale for the app. A broadcast receiver reacts to locale changes by calling
 * updateLocale, which resets JsonValues, rebuilds the cached time format and notifies registered
 * listeners through looper tasks. A lazily created singleton holds the listener list, while the
 * current locale and the time format live in static fields shared by all callers. formatTime uses
 * the cached format to render a time with its AM/PM marker lowercased, styled and moved onto its
 * own line.
 */
package com.opera.max.web;

import android.content.Context;
import android.content.Intent;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import app.resources.ReceiverBase;
import common.JsonValues;
import com.opera.max.web.UrlUtils;

public class LocaleUtils extends JsonValues {

    private final ListenerList listeners = new ListenerList();

    private static Locale currentLocale;
    private static DateFormat timeFormat;
    private static LocaleUtils instance;

    public static class LocaleChangeReceiver extends ReceiverBase {
        @Override
        public void handleIntent(Context context, Intent intent) {
            // Acts only once the singleton exists and only for the locale-change action; until
            // then, broadcasts are dropped.
            if (peekInstance() != null && UrlUtils.areEqual(intent.getAction(), "android.intent.action.LOCALE_CHANGED"))
                updateLocale(context);
        }
    }

    public interface LocaleListener {
        void onLocaleChanged();
    }

    /**
     * Wraps a listener in a looper task: notifyListeners posts the task instead of calling the
     * listener directly, and remove can cancel it.
     */
    private static class ListenerEntry extends com.opera.max.util.LooperTask {
        private final LocaleListener listener;

        ListenerEntry(LocaleListener listener) {
            this.listener = listener;
        }

        @Override
        protected void runTask() {
            listener.onLocaleChanged();
        }
    }

    private static class ListenerList {
        private final List items = new ArrayList();

        public synchronized void add(LocaleListener listener) {
            items.add(new ListenerEntry(listener));
        }

        /**
         * Matches by identity and removes only the first entry for that listener, cancelling its
         * task before dropping it; a listener added twice needs two removals.
         */
        public synchronized boolean remove(LocaleListener listener) {
            for (int i = 0; i < items.size(); ++i) {
                ListenerEntry entry2 = (ListenerEntry) items.get(i);
                if (entry2.listener == listener) {
                    entry2.cancel();
                    items.remove(i);
                    return true;
                }
            }
            return false;
        }

        /**
         * Each entry is posted while the list lock is held, so an add or remove cannot change the
         * list in the middle of a notification.
         */
        public synchronized void notifyListeners() {
            Iterator iterator = items.iterator();
            while (iterator.hasNext()) {
                ListenerEntry entry = (ListenerEntry) iterator.next();
                entry.post();
            }
        }
    }

    private LocaleUtils() {
    }

    public static SpannableString formatTime(Context context, long t, int spanId) {
        Date date = new Date(t);
        String marker = new SimpleDateFormat("a", Locale.getDefault()).format(date);
        String timeString = getTimeFormat(context).format(date);
        // The AM/PM marker is looked up with the default locale, while the format comes from the
        // context; if the formatted text has no marker, as with a 24-hour format, the plain text
        // is returned.
        int index = timeString.indexOf(marker);
        if (index < 0)
            return new SpannableString(timeString);

        // Break the line at the first space
        int front = timeString.indexOf(" ");
        // Swapping a single space for a newline keeps the length, so index stays valid. For
        // example, "9:05 PM" has its marker at 5 and a space at 4, giving "9:05\nPM", then
        // "9:05\npm" with the span over 5 to 7.
        if (front > 0 && front + 1 < timeString.length())
            timeString = timeString.substring(0, front) + "\n" + timeString.substring(front + 1);

        SpannableString formattedTime = new SpannableString(
                timeString.substring(0, index) + marker.toLowerCase() + timeString.substring(index + marker.length()));
        formattedTime.setSpan(new TextAppearanceSpan(context, spanId), index, index + marker.length(), 33);
        return formattedTime;
    }

    /**
     * Built once from the context's 12/24-hour setting and then reused; refreshTimeFormat replaces
     * it when the locale changes.
     */
    private static DateFormat getTimeFormat(Context context) {
        if (timeFormat == null)
            timeFormat = android.text.format.DateFormat.getTimeFormat(context);
        return timeFormat;
    }

    public static synchronized LocaleUtils getInstance() {
        if (instance == null)
            instance = new LocaleUtils();
        return instance;
    }

    private static synchronized LocaleUtils peekInstance() {
        return instance;
    }

    public static String getLanguageCode() {
        new StringBuilder().append("getLanguageCode: ").append(Locale.getDefault().getLanguage());
        return Locale.getDefault().getLanguage();
    }

    private void notifyLocaleListeners() {
        listeners.notifyListeners();
    }

    public static boolean isLocaleReady() {
        return UrlUtils.isLocaleReady();
    }

    static void refreshTimeFormat(Context context) {
        timeFormat = android.text.format.DateFormat.getTimeFormat(context);
    }

    public static void updateLocale(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        // Acts when the configuration locale differs from the last one recorded or from the JVM
        // default; on the first call currentLocale is null, so it always acts.
        boolean haveSamePrimary = locale.equals(Locale.getDefault());
        if (!locale.equals(currentLocale) || !haveSamePrimary) {
            JsonValues.reset();
            refreshTimeFormat(context);
            new StringBuilder().append("updateLocale: changing from ").append(currentLocale).append(" to ").append(locale);
            currentLocale = locale;
            // Listeners are notified only if the singleton exists; the static locale and format
            // are updated either way.
            LocaleUtils localeUtils = peekInstance();
            if (localeUtils != null)
                localeUtils.notifyLocaleListeners();
        }
    }

    public void addListener(LocaleListener listener) {
        listeners.add(listener);
    }

    public void removeListener(LocaleListener listener) {
        listeners.remove(listener);
    }
}
