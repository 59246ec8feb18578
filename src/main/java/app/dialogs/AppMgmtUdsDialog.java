package app.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import app.resources.Raw;
import app.resources.ResourceIds3;
import app.resources.ResourceIds4;
import com.opera.max.util.UDSUtils;

/**
 * Uses its own layout instead of an AlertDialog, so its buttons are wired as plain view click
 * listeners.
 */
public class AppMgmtUdsDialog extends DialogFragment {
    public static void onCancelClick(AppMgmtUdsDialog owner, View view) {
        owner.cancel(view);
    }

    public static void onEnableClick(AppMgmtUdsDialog owner, View view) {
        owner.enable(view);
    }

    public static void dismissUdsDialog(AppCompatActivity activity) {
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().h0("AppMgmtUdsDialog");
        if (dialog != null) {
            dialog.W1();
        }
    }

    /**
     * Adds nothing while a fragment with this tag is present.
     */
    public static void showUdsDialog(AppCompatActivity activity) {
        if (activity.getSupportFragmentManager().h0("AppMgmtUdsDialog") == null) {
            new AppMgmtUdsDialog().j2(activity.getSupportFragmentManager(), "AppMgmtUdsDialog");
        }
    }

    /**
     * Calls UDSUtils.enable before W1(). Otherwise it ends the same way as cancel.
     */
    private void enable(View container) {
        UDSUtils.enable(r());
        W1();
    }

    private void cancel(View container) {
        W1();
    }

    @Override
    public void w0(Bundle savedInstanceState) {
        super.w0(savedInstanceState);
        h2(2, Raw.DialogTheme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(ResourceIds4.app_mgmt_uds_dialog, container, false);
        root.findViewById(ResourceIds3.button_cancel).setOnClickListener(new UdsCancelClickListener(this));
        root.findViewById(ResourceIds3.button_enable).setOnClickListener(new UdsEnableClickListener(this));
        return root;
    }
}
