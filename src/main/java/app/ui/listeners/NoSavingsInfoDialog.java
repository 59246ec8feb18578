package app.ui.listeners;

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
import app.resources.ColorRes;
import app.resources.DimenRes;
import resources.DrawableRes;
import resources.IdRes;
import resources.LayoutRes;
import resources.StringRes;
import ui.ActivityUtils;

import com.opera.max.ui.v2.timeline.DataMode;
import com.opera.max.util.DrawableHelper;
import com.opera.max.util.Preconditions;

/**
 * Tag "NoSavingsInfoDialog" is used by both lookups and by the show call, so all three must match.
 */
public class NoSavingsInfoDialog extends BaseDialogFragment {
    public static void dismissExisting(FragmentActivity activity) {
        androidx.fragment.app.e_2 dialog = (androidx.fragment.app.e_2) activity.getSupportFragmentManager()
                .findFragmentByTag("NoSavingsInfoDialog");
        // Does nothing when no dialog with the tag is attached.
        if (dialog != null) {
            dialog.W1();
        }
    }

    /**
     * Both arguments are ignored, so every button that routes here simply calls W1.
     */
    private void dismissSelf(DialogInterface dialogInterface, int i) {
        W1();
    }

    public static void showNoSavingsInfo(FragmentActivity activity, DataMode mode) {
        // Showing is skipped while one is already attached, so repeated calls never stack dialogs.
        if (activity.getSupportFragmentManager().findFragmentByTag("NoSavingsInfoDialog") == null) {
            NoSavingsInfoDialog dialog = new NoSavingsInfoDialog();
            // With a null mode no bundle is attached and D1 is not called.
            if (mode != null) {
                Bundle args = new Bundle();
                mode.writeToBundle(args);
                dialog.D1(args);
            }
            dialog.l2(activity.getSupportFragmentManager(), "NoSavingsInfoDialog");
        }
    }

    @Override
    public Dialog a2(Bundle savedInstanceState) {
        Context context = r();
        // The context must be non-null before it reaches the builder and the inflater.
        Preconditions.checkArgument(context != null);
        AlertDialog.Builder builder = new AlertDialog.Builder(context, ActivityUtils.DEFAULT_THEME);
        builder.setTitle(StringRes.noSavingsInfoTitle);
        // Inflated with a null root and no attach, because the builder receives the view later
        // through setView.
        View view = LayoutInflater.from(context).inflate(LayoutRes.layoutNoSavingsInfo, null, false);
        TextView titleView = (TextView) view.findViewById(IdRes.noSavingsTitle);
        TextView bodyView = (TextView) view.findViewById(IdRes.noSavingsBody);
        TextView actionView = (TextView) view.findViewById(IdRes.noSavingsAction);
        DataMode mode = DataMode.fromBundle(p(), DataMode.Mobile);
        // The title icon is the same in every mode; only the body and action icons depend on it.
        TextViewCompat.i(
                titleView,
                DrawableHelper.getTintedDrawable(context, DrawableRes.drawableInfo, DimenRes.iconSize, ColorRes.iconTint),
                null,
                null,
                null);
        // Wifi gets the wifi icons. Every other mode, including the Mobile default, gets the
        // mobile ones.
        if (mode == DataMode.Wifi) {
            DrawableHelper.setCompoundDrawableWith(
                    bodyView,
                    DrawableHelper.getTintedDrawable(context, DrawableRes.drawableWifiIcon, DimenRes.iconSize, ColorRes.iconTint),
                    DrawableHelper.DrawablePosition.START);
            DrawableHelper.setCompoundDrawableWith(
                    actionView,
                    DrawableHelper.getTintedDrawable(context, DrawableRes.drawableWifiAlert, DimenRes.iconSize, ColorRes.iconTint),
                    DrawableHelper.DrawablePosition.START);
        } else {
            DrawableHelper.setCompoundDrawableWith(
                    bodyView,
                    DrawableHelper.getTintedDrawable(context, DrawableRes.drawableMobileIcon, DimenRes.iconSize, ColorRes.iconTint),
                    DrawableHelper.DrawablePosition.START);
            DrawableHelper.setCompoundDrawableWith(
                    actionView,
                    DrawableHelper.getTintedDrawable(context, DrawableRes.drawableMobileAlert, DimenRes.iconSize, ColorRes.iconTint),
                    DrawableHelper.DrawablePosition.START);
        }
        builder.setView(view);
        builder.setPositiveButton(StringRes.dialogOk, new NoSavingsInfoButtonListener(this));
        return builder.create();
    }

    /**
     * Static bridge so NoSavingsInfoButtonListener can reach the private dismissSelf.
     */
    public static void dismissOnClick(NoSavingsInfoDialog dialog, DialogInterface dialogInterface, int i) {
        dialog.dismissSelf(dialogInterface, i);
    }
}
