/*
 * Shows a dialog with three rows, each an icon and a spinner of every compression level, for
 * image, video and audio in that order. showPicker stores only the key; onCreateDialog asks the
 * parent fragment, a Provider, for that key's Callbacks, fills the spinners from the current
 * levels and wires the buttons, so OK hands the choices to applyLevels and the defaults button
 * refills the spinners.
 */
package quality;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import app.ui.ActivityUtils;
import compression.CompressionSettings;
import res.Drawables;

import com.opera.max.global.R;

/**
 * Dialog that picks the image, video and audio compression levels of one quality setting. The
 * parent fragment hands it the callbacks for its key, so the dialog finds them again after being
 * recreated.
 */
public class QualityPicker extends DialogFragment {
    /**
     * Only the key goes into the arguments, so a plain string is all that has to survive
     * recreation.
     */
    private static final String ARG_KEY = "quality.picker.key";

    public interface Provider {
        Callbacks providerFor(@NonNull String key);
    }

    public interface Callbacks {
        CompressionSettings.Level[] getDefaultLevels();

        String getTitle(Context context);

        CompressionSettings.Level[] getCurrentLevels();

        void applyLevels(CompressionSettings.Level[] levels);
    }

    /**
     * parent must implement Provider. highlight tells a picker opened for a pending alert from one
     * opened by a tap; both look the same.
     */
    public static void showPicker(Fragment parent, String key, boolean highlight) {
        // Showing commits a fragment transaction, which fails once the manager has saved its
        // state, so the request is dropped and no dialog appears.
        if (parent.getChildFragmentManager().isStateSaved()) {
            return;
        }
        Bundle args = new Bundle();
        args.putString(ARG_KEY, key);
        QualityPicker picker = new QualityPicker();
        picker.setArguments(args);
        // The key doubles as the fragment tag, so pickers for different keys get different tags.
        picker.show(parent.getChildFragmentManager(), key);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = requireContext();
        // Looked up anew on each creation, recreation included; a parent that is not a Provider
        // makes this cast throw ClassCastException.
        final Callbacks callbacks = ((Provider) requireParentFragment()).providerFor(requireArguments().getString(ARG_KEY));
        CompressionSettings.Level[] current = callbacks.getCurrentLevels();

        LinearLayout rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        int padding = ActivityUtils.dpToPx(context, 16f);
        rows.setPadding(padding, padding, padding, 0);
        // Indexes 0, 1 and 2 are image, video and audio, matching the icons below and the order
        // QualityUtils.levels builds.
        final Spinner[] spinners = new Spinner[3];
        int[] icons = {Drawables.imageQuality, Drawables.videoQuality, Drawables.audioQuality};
        for (int i = 0; i < spinners.length; i++) {
            LinearLayout row = new LinearLayout(context);
            row.setGravity(Gravity.CENTER_VERTICAL);
            ImageView icon = new ImageView(context);
            icon.setImageResource(icons[i]);
            row.addView(icon);
            spinners[i] = new Spinner(context);
            spinners[i].setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item,
                    CompressionSettings.Level.values()));
            // The adapter lists Level.values() in declaration order, so a level's ordinal is its
            // spinner position; current needs at least three entries or this throws.
            spinners[i].setSelection(current[i].ordinal());
            row.addView(spinners[i], new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            rows.addView(row);
        }

        // OK reads the three selections at the moment of the tap into a new array; cancel has no
        // listener, so it only dismisses.
        AlertDialog dialog = new AlertDialog.Builder(context, ActivityUtils.DEFAULT_THEME)
                .setTitle(callbacks.getTitle(context))
                .setView(rows)
                .setPositiveButton(R.string.dialogOk, (d, which) -> callbacks.applyLevels(QualityUtils.levels(
                        (CompressionSettings.Level) spinners[0].getSelectedItem(),
                        (CompressionSettings.Level) spinners[1].getSelectedItem(),
                        (CompressionSettings.Level) spinners[2].getSelectedItem())))
                .setNegativeButton(R.string.v2_cancel, null)
                .setNeutralButton(R.string.defaultLabel, null)
                .create();
        // The defaults button only resets the choices; the dialog stays open until OK or cancel.
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(v -> {
            // Set from the show listener because the button exists only once the dialog is shown;
            // replacing its click listener skips the dismiss AlertDialog gives its buttons.
            // defaults needs three entries, read by ordinal.
            CompressionSettings.Level[] defaults = callbacks.getDefaultLevels();
            for (int i = 0; i < spinners.length; i++) {
                spinners[i].setSelection(defaults[i].ordinal());
            }
        }));
        return dialog;
    }
}
