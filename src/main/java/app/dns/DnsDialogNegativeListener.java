package app.dns;

import android.content.DialogInterface;

/**
 * Negative-button dialog handler that passes the click to
 * AppListFragment.AppListAdapter.closeOnClick unchanged.
 */
public final class DnsDialogNegativeListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        AppListFragment.AppListAdapter.closeOnClick(dialog, which);
    }
}
