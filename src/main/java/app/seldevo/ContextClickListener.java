package app.seldevo;

import android.content.Context;
import android.content.DialogInterface;

/**
 * Keeps the Context so the click can be forwarded to SeldeVoDialogs.onSubscriptionsClick.
 */
public final class ContextClickListener implements DialogInterface.OnClickListener {
    public final Context context;

    public ContextClickListener(Context context) {
        this.context = context;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        SeldeVoDialogs.onSubscriptionsClick(context, dialog, which);
    }
}
