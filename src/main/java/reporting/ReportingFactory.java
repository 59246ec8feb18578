package reporting;

import android.content.Context;
import android.content.SharedPreferences;

/** The switch of crash reporting, which follows the app's main switch. */
public class ReportingFactory {
    private final SharedPreferences prefs;

    public ReportingFactory(Context context) {
        prefs = context.getSharedPreferences("reporting", Context.MODE_PRIVATE);
    }

    /** Whether a crash handler is installed to report through. */
    public boolean isAvailable() {
        return Thread.getDefaultUncaughtExceptionHandler() != null;
    }

    public void setEnabled(boolean enabled) {
        prefs.edit().putBoolean("enabled", enabled).apply();
    }
}
