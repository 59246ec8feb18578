/*
 * Holds no dialog, only a data mode, an app id and a time span fixed at construction. Each click
 * hands those same three values, plus the clicked view, to the dialog's static handler.
 */
package app.dialogs;

import android.view.View;

import com.opera.max.ui.v2.dialogs.StealthAppRiskDialog;
import com.opera.max.ui.v2.timeline.DataMode;
import com.opera.max.util.TimeSpan;

/**
 * Opens the app's details through onOpenDetailsClick with the values given at construction.
 */
public final class OpenDetailsListener implements View.OnClickListener {
    public final DataMode dataMode;
    public final int appId;
    public final TimeSpan timeSpan;

    public OpenDetailsListener(DataMode dataMode, int appId, TimeSpan timeSpan) {
        this.dataMode = dataMode;
        this.appId = appId;
        this.timeSpan = timeSpan;
    }

    @Override
    public final void onClick(View view) {
        // The clicked view goes last, after the values captured when the listener was built.
        StealthAppRiskDialog.onOpenDetailsClick(dataMode, appId, timeSpan, view);
    }
}
