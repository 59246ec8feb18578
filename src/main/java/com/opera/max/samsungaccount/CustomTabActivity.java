/*
 * Base activity that opens a subclass-supplied URL in a Custom Tab while showing an optional
 * message dialog behind it. The first onResume shows the dialog and launches the tab. Any later
 * resume, after the user comes back from the tab, calls closeAfterLaunch, which finishes by
 * default. The browser package is picked from a preference list, falling back to the single
 * installed Custom Tabs provider when exactly one exists. Cancelling the held dialog finishes the
 * activity.
 */
package com.opera.max.samsungaccount;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.browser.customtabs.CustomTabColorSchemeParams;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;

import app.ui.listeners.BaseActivity;
import app.ui.ActivityUtils;
import com.opera.max.util.FeatureFlags;
import app.ui.StringUtils;
import resources.AnimationResources;
import app.resources.ColorRes;
import res.LayoutIds;
import res.ViewIds;

import com.opera.max.ui.dashboard.UiUtils;
import com.opera.max.util.TextUtil;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("Convert2Diamond")
abstract class CustomTabActivity extends BaseActivity {
    /**
     * The dialog currently shown, or null; onAlertDismissed compares against it by identity, so
     * only a cancel from the dialog still held finishes the activity.
     */
    private AlertDialog dialog;
    /**
     * False until the first launch, so onResume can tell the initial resume from returns after the
     * tab closes.
     */
    private boolean launched;

    /**
     * Static bridge that lets the cancel listener reach the private onAlertDismissed.
     */
    public static void onDialogCancel(CustomTabActivity activity, AlertDialog dialog, DialogInterface ditf) {
        activity.onAlertDismissed(dialog, ditf);
    }

    /**
     * Skips nulls and duplicates while keeping insertion order, which is the preference order
     * later passed to CustomTabsClient.
     */
    private static void addPackageIfAbsent(List<String> list, String packageName) {
        if (packageName != null && !list.contains(packageName)) {
            list.add(packageName);
        }
    }

    /**
     * Collects packages that both handle a browsable https view intent and resolve the Custom Tabs
     * service action. Any exception stops the scan and returns what was collected so far, possibly
     * an empty list.
     */
    private static List<String> queryCustomTabPackages(Context ctx) {
        List<String> packages = new ArrayList<>();
        try {
            PackageManager pm = ctx.getPackageManager();
            Intent uintent = new Intent(Intent.ACTION_VIEW)
                    .addCategory(Intent.CATEGORY_BROWSABLE)
                    .setData(Uri.parse("https://www.samsung.com"));

            List<ResolveInfo> resolves = pm.queryIntentActivities(uintent,
                    FeatureFlags.supportsMatchAll ? PackageManager.MATCH_ALL : 0);

            for (ResolveInfo resolve : resolves) {
                String pkgname = resolve.activityInfo.packageName;

                Intent sintent = new Intent("android.support.customtabs.action.CustomTabsService");
                sintent.setPackage(pkgname);
                ResolveInfo sresolve = pm.resolveService(sintent, 0);

                if (sresolve != null) {
                    packages.add(pkgname);
                }
            }
        } catch (Throwable t) {
            // Ignore
        }
        return packages;
    }

    /**
     * Resolves the activity for a bare http view intent with MATCH_DEFAULT_ONLY and returns its
     * package, or null when nothing resolves.
     */
    private static String getDefaultBrowserPackage(Context ctx) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://"));
        ResolveInfo resolve = ctx.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (resolve != null && resolve.activityInfo != null) {
            return resolve.activityInfo.packageName;
        }
        return null;
    }

    /**
     * Builds candidates in preference order, and CustomTabsClient returns the first one offering
     * the Custom Tabs service; ignoreDefault true keeps the list order authoritative. Example:
     * with default "com.sec.android.app.sbrowser" the list is that package, then Chrome, then
     * "com.samsung.android.sbrowser", then Firefox. With another default X it is Chrome, both
     * Samsung packages, X, then Firefox.
     */
    private static String findCustomTabPackage(Context ctx) {
        List<String> packages = new ArrayList<>(5);

        String defaultPkg = getDefaultBrowserPackage(ctx);

        // A Samsung browser that is the default is placed ahead of Chrome; any other default only
        // comes after the Samsung packages.
        if (StringUtils.equals("com.samsung.android.sbrowser", defaultPkg) || StringUtils.equals("com.sec.android.app.sbrowser", defaultPkg)) {
            addPackageIfAbsent(packages, defaultPkg);
        }
        addPackageIfAbsent(packages, "com.android.chrome");
        addPackageIfAbsent(packages, "com.samsung.android.sbrowser");
        addPackageIfAbsent(packages, "com.sec.android.app.sbrowser");
        addPackageIfAbsent(packages, defaultPkg);
        addPackageIfAbsent(packages, "org.mozilla.firefox");

        String pkg = CustomTabsClient.getPackageName(ctx, packages, true);
        if (!StringUtils.isEmpty(pkg)) {
            return pkg;
        }

        List<String> allpkgs = queryCustomTabPackages(ctx);
        // With zero or several providers, null is returned and the intent keeps no package,
        // leaving the choice to the system.
        if (allpkgs.size() == 1) {
            return allpkgs.get(0);
        }

        return null;
    }

    private void onAlertDismissed(AlertDialog dialog, DialogInterface ditf) {
        if (this.dialog == dialog) {
            this.dialog = null;
            finish();
        }
    }

    /**
     * Passes one theme color to each of four color-scheme setters and sets the configured enter
     * and exit animations. The intent is pinned to a browser package only when
     * findCustomTabPackage found one.
     */
    private void launchCustomTab() {
        int c = ContextCompat.getColor(this, ColorRes.customTabColor);

        CustomTabColorSchemeParams params = new CustomTabColorSchemeParams.Builder()
                .b(c).e(c).d(c).c(c)
                .build();

        int enter = AnimationResources.startEnter;
        int exit = AnimationResources.startExit;
        int enter2 = AnimationResources.exitEnter;
        int exit2 = AnimationResources.exitExit;

        CustomTabsIntent intent = new CustomTabsIntent.Builder()
                .setDefaultColorSchemeParams(params)
                .b(0)
                .i(2)
                .j(false)
                .l(false)
                .k(this, enter, exit)
                .e(this, enter2, exit2)
                .a();

        String pkg = findCustomTabPackage(this);
        if (!StringUtils.isEmpty(pkg)) {
            intent.intent.setPackage(pkg);
        }

        intent.launchUrl(this, Uri.parse(getUrl()));
    }

    private void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * Does nothing if a dialog is already held or the subclass returns an empty message. Touches
     * outside do not cancel the dialog, and its cancel listener receives both this activity and
     * the dialog.
     */
    private void showLoadingDialog() {
        CharSequence msg = getDialogMessage();
        if (dialog == null && !TextUtil.isEmpty(msg)) {
            LayoutInflater inflater = LayoutInflater.from(this);
            View layout = inflater.inflate(LayoutIds.layoutDialogMessage, null, false);
            TextView textView = layout.findViewById(ViewIds.messageText);
            textView.setText(msg);

            AlertDialog.Builder builder = new AlertDialog.Builder(this, ActivityUtils.DEFAULT_THEME);
            builder.setView(layout);
            AlertDialog dialog = builder.create();
            dialog.setOnCancelListener(new DialogCancelListener(this, dialog));
            dialog.setCanceledOnTouchOutside(false);
            Window window = dialog.getWindow();
            if (window != null) {
                window.setGravity(Gravity.CENTER);
            }

            // Stored before show so dismissDialog and onAlertDismissed see the same instance.
            this.dialog = dialog;
            dialog.show();
        }
    }

    protected abstract CharSequence getDialogMessage();
    protected abstract String getUrl();
    /**
     * Runs on every resume after the first launch; subclasses override this to keep the activity
     * open instead.
     */
    protected void closeAfterLaunch() {
        finish();
    }

    @Override
    public void finish() {
        super.finish();
        // The transition override is applied after super.finish so it affects the closing
        // animation.
        ActivityUtils.overrideEnterTransition(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.layoutCustomTab);

        UiUtils.setupOptionalToolbar(this, findViewById(ViewIds.toolbar), true);

        // Header and footer of the shared layout are hidden; only the toolbar and content stay.
        findViewById(ViewIds.headerView).setVisibility(View.GONE);
        findViewById(ViewIds.footerView).setVisibility(View.GONE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses the held dialog so it is not left attached to the destroyed activity.
        dismissDialog();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // noinspection SimplifiableIfStatement
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Skips all work while finishing. The first pass shows the dialog, launches the tab and only
     * then marks launched; later resumes close the activity through closeAfterLaunch.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (!isFinishing()) {
            if (!launched) {
                showLoadingDialog();
                launchCustomTab();
                launched = true;
            } else {
                closeAfterLaunch();
            }
        }
    }

}
