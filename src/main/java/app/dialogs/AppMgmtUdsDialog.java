/*
 * Shows a custom-layout dialog with Cancel and Enable buttons, at most one per activity under the
 * "AppMgmtUdsDialog" tag. Each button's listener object holds this fragment and calls a static
 * relay here, which calls the private instance method. Both paths end in dismiss().
 */
package app.dialogs;

import com.opera.max.global.R;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.opera.max.util.UDSUtils;

public class AppMgmtUdsDialog extends DialogFragment {
    public static void onCancelClick(AppMgmtUdsDialog owner, View view) {
        owner.cancel(view);
    }

    public static void onEnableClick(AppMgmtUdsDialog owner, View view) {
        owner.enable(view);
    }

    /**
     * Does nothing when no fragment carries the tag.
     */
    public static void dismissUdsDialog(AppCompatActivity activity) {
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("AppMgmtUdsDialog");
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    public static void showUdsDialog(AppCompatActivity activity) {
        // Skipping when the tag is found prevents stacking duplicates. The show request goes
        // through DialogFragment.show with the same tag.
        if (activity.getSupportFragmentManager().findFragmentByTag("AppMgmtUdsDialog") == null) {
            new AppMgmtUdsDialog().show(activity.getSupportFragmentManager(), "AppMgmtUdsDialog");
        }
    }

    /**
     * Calls UDSUtils.enable before dismiss(). Otherwise it ends the same way as cancel.
     */
    private void enable(View container) {
        UDSUtils.enable(getContext());
        dismiss();
    }

    private void cancel(View container) {
        dismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(2, R.style.DialogTheme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to container, because the framework adds the returned view
        // itself.
        View root = inflater.inflate(R.layout.app_mgmt_uds_dialog, container, false);
        root.findViewById(R.id.button_cancel).setOnClickListener(new UdsCancelClickListener(this));
        root.findViewById(R.id.button_enable).setOnClickListener(new UdsEnableClickListener(this));
        return root;
    }
}
