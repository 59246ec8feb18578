/*
 * Builds and shows at most one alert dialog, found by the fragment tag NoSavingsInfoDialog, with a
 * titled custom layout whose icons depend on a DataMode. showNoSavingsInfo stores the mode in the
 * fragment arguments, and onCreateDialog reads it back with Mobile as the fallback. The OK button
 * goes through NoSavingsInfoButtonListener and dismissOnClick to dismiss, while dismissExisting
 * closes the tagged instance from outside.
 */
package app.ui.listeners;

import com.opera.max.global.R;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;
import androidx.fragment.app.FragmentActivity;

import app.dialogs.BaseDialogFragment;
import app.ui.ActivityUtils;

import com.opera.max.ui.v2.timeline.DataMode;
import com.opera.max.util.DrawableHelper;
import com.opera.max.util.Preconditions;

public class NoSavingsInfoDialog extends BaseDialogFragment {
    public static void dismissExisting(FragmentActivity activity) {
        // Uses the same tag that showNoSavingsInfo registers; the cast throws ClassCastException
        // if a fragment of another kind holds that tag.
        androidx.fragment.app.DialogFragment dialog = (androidx.fragment.app.DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("NoSavingsInfoDialog");
        // When no dialog with the tag is present, the call does nothing.
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * Both arguments are ignored, so every button that routes here simply calls dismiss.
     */
    private void dismissSelf(DialogInterface dialogInterface, int i) {
        dismiss();
    }

    public static void showNoSavingsInfo(FragmentActivity activity, DataMode mode) {
        // Skipping the show when a fragment with the tag already exists keeps repeated calls from
        // stacking a second dialog on top of the first.
        if (activity.getSupportFragmentManager().findFragmentByTag("NoSavingsInfoDialog") == null) {
            NoSavingsInfoDialog dialog = new NoSavingsInfoDialog();
            // With a null mode no bundle is attached and setArguments is not called.
            if (mode != null) {
                Bundle args = new Bundle();
                mode.writeTo(args);
                dialog.setArguments(args);
            }
            dialog.show(activity.getSupportFragmentManager(), "NoSavingsInfoDialog");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = getContext();
        // Fails early when the fragment has no context, since both the builder and the inflater
        // need one.
        Preconditions.checkArgument(context != null);
        AlertDialog.Builder builder = new AlertDialog.Builder(context, ActivityUtils.DEFAULT_THEME);
        builder.setTitle(R.string.noSavingsInfoTitle);
        View view = LayoutInflater.from(context).inflate(R.layout.layout_no_savings_info, null, false);
        TextView titleView = (TextView) view.findViewById(R.id.noSavingsTitle);
        TextView bodyView = (TextView) view.findViewById(R.id.noSavingsBody);
        TextView actionView = (TextView) view.findViewById(R.id.noSavingsAction);
        // Mobile is passed as the fallback mode; any mode other than Wifi, the fallback included,
        // takes the mobile icon branch below.
        DataMode mode = DataMode.fromBundle(getArguments(), DataMode.Mobile);
        // The info icon goes at the start of the title view, with top, end and bottom left empty;
        // start placement follows the layout direction.
        TextViewCompat.setCompoundDrawablesRelativeWithIntrinsicBounds(
                titleView,
                DrawableHelper.getTintedDrawable(context, R.drawable.drawableInfo, R.dimen.iconSize, R.color.iconTint),
                null,
                null,
                null);
        if (mode == DataMode.Wifi) {
            DrawableHelper.setCompoundDrawableWith(
                    bodyView,
                    DrawableHelper.getTintedDrawable(context, R.drawable.drawableWifiIcon, R.dimen.iconSize, R.color.iconTint),
                    DrawableHelper.DrawablePosition.START);
            DrawableHelper.setCompoundDrawableWith(
                    actionView,
                    DrawableHelper.getTintedDrawable(context, R.drawable.drawableWifiAlert, R.dimen.iconSize, R.color.iconTint),
                    DrawableHelper.DrawablePosition.START);
        } else {
            DrawableHelper.setCompoundDrawableWith(
                    bodyView,
                    DrawableHelper.getTintedDrawable(context, R.drawable.drawableMobileIcon, R.dimen.iconSize, R.color.iconTint),
                    DrawableHelper.DrawablePosition.START);
            DrawableHelper.setCompoundDrawableWith(
                    actionView,
                    DrawableHelper.getTintedDrawable(context, R.drawable.drawableMobileAlert, R.dimen.iconSize, R.color.iconTint),
                    DrawableHelper.DrawablePosition.START);
        }
        builder.setView(view);
        builder.setPositiveButton(R.string.dialogOk, new NoSavingsInfoButtonListener(this));
        return builder.create();
    }

    /**
     * Static bridge that lets the listener class reach the private dismissSelf; a null dialog here
     * throws NullPointerException.
     */
    public static void dismissOnClick(NoSavingsInfoDialog dialog, DialogInterface dialogInterface, int i) {
        dialog.dismissSelf(dialogInterface, i);
    }
}
