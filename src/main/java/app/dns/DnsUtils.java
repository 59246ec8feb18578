/*
 * Helpers for the DNS screen. They load the bundled server list from app assets with the same
 * parser as the remote list, pick an icon drawable by server id and build the server info dialog.
 */
package app.dns;

import app.resources.ColorRes;
import app.resources.DimenRes;
import resources.DrawableRes;
import resources.StringRes;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.appcompat.content.res.AppCompatResources;

import app.ui.ActivityUtils;

import com.opera.max.BoostApplication;
import com.opera.max.util.DrawableHelper;
import com.opera.max.util.IoUtils;

import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public abstract class DnsUtils {
    /**
     * Any failure, whether a missing asset, a read error or a parse error, yields an empty list.
     * loadServers then saves nothing.
     */
    static List loadBundledServers() {
        try {
            try (InputStreamReader reader = new InputStreamReader(
                    BoostApplication.getAppContext().getAssets().open("dns"));) {
                return DnsConfigParser.parseServers(IoUtils.readAll(reader));
            }
        } catch (Exception e) {

        }

        return new ArrayList();
    }

    static Drawable iconFor(Context context, String packageName) {
        // Five known ids get their own drawable. Any other id gets the default icon tinted with
        // the icon tint colour.
        switch (packageName) {
            case "cloudflare":
                return AppCompatResources.getDrawable(context, DrawableRes.cloudflareIcon);
            case "google":
                return AppCompatResources.getDrawable(context, DrawableRes.googleIcon);
            case "open_dns":
                return AppCompatResources.getDrawable(context, DrawableRes.openDnsIcon);
            case "quad9":
                return AppCompatResources.getDrawable(context, DrawableRes.quad9Icon);
            case "comodo":
                return AppCompatResources.getDrawable(context, DrawableRes.comodoIcon);
            default:
                return DrawableHelper.getTintedDrawable(context, DrawableRes.defaultIcon, DimenRes.iconSize, ColorRes.iconTint);
        }
    }

    public static AlertDialog.Builder buildInfoDialog(Context context, AppEntry server) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, ActivityUtils.DEFAULT_THEME);
        Drawable icon = DrawableHelper.getTintedDrawable(context, DrawableRes.defaultIcon, DimenRes.iconSize, ColorRes.dialogIconTint);
        builder.setIcon(icon);
        builder.setTitle(StringRes.dnsServerDialogTitle);

        String name = server.label;
        // Appends " DNS" when the label lacks it, so "Example" is shown as "Example DNS" and
        // "Example DNS" stays unchanged.
        if (!name.contains("DNS")) {
            name = name + " DNS";
        }

        builder.setMessage(context.getString(StringRes.dnsServerDialogMessage, name));
        return builder;
    }
}
