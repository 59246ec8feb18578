package app.ui;

import android.content.Context;

import reporting.ReportingFactory;

/**
 * Keeps the crash reporter's switch in step with the user's choice to send diagnostic data.
 */
public final class NotificationHelper2 {

    public static void setDiagnosticsEnabled(Context context, boolean enabled) {
        new ReportingFactory(context).setEnabled(enabled);
    }
}
