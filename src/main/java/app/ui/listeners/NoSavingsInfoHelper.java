package app.ui.listeners;

import android.content.Context;

import androidx.fragment.app.FragmentActivity;

import app.ui.ActivityUtils;

import com.opera.max.ui.v2.timeline.DataMode;

/**
 * Stays silent when dataMode is null or the context yields no FragmentActivity.
 */
public abstract class NoSavingsInfoHelper {

    public static void showNoSavingsInfoIfNeeded(Context context, DataMode dataMode) {
        FragmentActivity activity = ActivityUtils.getFragmentActivity(context);
        // Because of this check, a dialog shown from here always gets a mode argument.
        if (dataMode != null && activity != null) {
            NoSavingsInfoDialog.showNoSavingsInfo(activity, dataMode);
        }
    }
}
