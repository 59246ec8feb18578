package res;

import android.content.Context;

import com.opera.max.BoostApplication;

import java.util.Calendar;

/**
 * The day the service ends, kept in the app's settings ("PREF_SUNSET_DATE", in milliseconds) once
 * it has been announced. Until then no date is set.
 */
public final class SunsetDate {
    private SunsetDate() {
    }

    /** The announced date in milliseconds, or 0 when none is set. */
    static long millis() {
        BoostApplication app = BoostApplication.getInstance();
        return app == null ? 0 : app.getSharedPreferences("com.opera.boost.ui.config", Context.MODE_PRIVATE)
                .getLong("PREF_SUNSET_DATE", 0);
    }

    /** The announced date; today while none is set. */
    public static Calendar get() {
        Calendar calendar = Calendar.getInstance();
        long millis = millis();
        if (millis > 0) {
            calendar.setTimeInMillis(millis);
        }
        return calendar;
    }
}
