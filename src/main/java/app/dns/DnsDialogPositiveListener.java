package app.dns;

import android.content.DialogInterface;

/**
 * Positive-button dialog handler that passes the click to
 * AppListFragment.AppListAdapter.dismissOnClick unchanged.
 */
public final class DnsDialogPositiveListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        AppListFragment.AppListAdapter.dismissOnClick(dialog, which);
    }
}
