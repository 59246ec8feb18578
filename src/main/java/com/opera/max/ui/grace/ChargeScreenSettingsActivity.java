/*
 * Settings screen for the charge screen. It lets the user pick the lock-screen background source:
 * their own picked image, the system wallpaper, or one of the wallpapers shown in a three-column
 * grid. It also sets a notification display mode and a persistent-notification option.
 * LockScreenWallpapers is the shared model: the toggles, the grid taps and image imports call its
 * select methods, and a listener is registered on it in onResume and removed in onPause. The
 * display mode resolves as stored preference first, then the lockscreen_minimizing_notification
 * system setting, then a default from AdTiming. Public static forwarding methods let the small
 * listener classes reach private instance methods.
 */
package com.opera.max.ui.grace;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import analytics.Analytics;
import analytics.AnalyticsEvent;
import app.ui.listeners.BaseActivity;
import app.ui.ActivityUtils;
import app.ui.BitUtils;
import com.opera.max.util.FeatureFlags;
import com.opera.max.util.IoUtils;

import com.opera.max.BoostApplication;
import com.opera.max.ui.lockscreen.LockScreenWallpapers;
import com.opera.max.ui.dashboard.SettingsFacade;
import com.opera.max.ui.dashboard.UiUtils;
import com.opera.max.util.AdTiming;
import com.opera.max.util.LooperTask;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import app.resources.ResourceIds3;
import app.resources.ResourceIds4;
import com.opera.max.ui.dashboard.AppSettings;

public class ChargeScreenSettingsActivity extends BaseActivity {
    /**
     * Row with the user-image toggle; it is shown only while the last isUserReady() result,
     * lockscreenActive, is true.
     */
    private View firstContainer;
    /**
     * System-wallpaper row; it is shown only while the last isSystemReady() result is true, and
     * its card background depends on whether the user row sits above it.
     */
    private View secondContainer;
    private View footerView;
    private TextView modeLabel;
    private LockScreenWallpapers lockscreenManager;
    /**
     * Last seen isSystemReady() and isUserReady() results. They stay null until the first
     * updateToggleStates, which makes that first call always run the layout pass.
     */
    private Boolean notificationActive;
    private Boolean lockscreenActive;
    /**
     * Stays null when the system photo picker is unavailable; launchImagePicker then falls back to
     * a GET_CONTENT chooser.
     */
    private ActivityResultLauncher imagePickerLauncher;
    /**
     * True only when the activity was started through launchWithResetHint; the timer clears it
     * after bumping the hint counter once.
     */
    private boolean showResetHint;
    /**
     * Dialog currently shown by showModeDialog, tracked so that onPause and a newer dialog can
     * dismiss it.
     */
    private AlertDialog modeDialog;
    private LockscreenImageAdapter imageAdapter;
    /**
     * Cached by each refreshModeText so showModeDialog builds its choices from the same values the
     * label shows.
     */
    private ChargeScreenDisplayMode systemMode;
    private ChargeScreenDisplayMode storedMode;
    private final LockScreenWallpapers.WallpaperListener lockscreenListener;
    private final LooperTask resetHintTimer;
    /**
     * Computed once at construction from AdTiming.
     */
    private final ChargeScreenDisplayMode defaultMode;

    public ChargeScreenSettingsActivity() {
        lockscreenListener = new ChargeScreenLockscreenListener(this);
        resetHintTimer = new LooperTask() {
            @Override
            protected void execute() {
                // Checks the flag again because the task runs after a delay. Clearing it means the
                // counter is bumped at most once per activity instance, and later onResume calls
                // stop scheduling it.
                if (showResetHint) {
                    AppSettings.LongPref hintCount = SettingsFacade.getSettings().chargeScreenSettingsHintOpenedVersion;
                    hintCount.setValue(hintCount.getValue() + 1L);
                    showResetHint = false;
                }
            }
        };
        defaultMode = getDefaultMode();
    }

    public static void launch(Context context) {
        ActivityUtils.startActivityWithExitTransition(context, new Intent(context, ChargeScreenSettingsActivity.class));
    }

    /**
     * The extra makes onCreate set showResetHint, which leads onResume to schedule the hint
     * counter update.
     */
    public static void launchWithResetHint(Context context) {
        Intent intent = new Intent(context, ChargeScreenSettingsActivity.class);
        intent.putExtra("com.samsung.max.charge.screen.settings.reset.hint", true);
        ActivityUtils.startActivityWithExitTransition(context, intent);
    }

    /**
     * Static so it works without an activity instance; uses the same precedence as
     * refreshModeText.
     */
    public static boolean isIconsOnlyMode() {
        ChargeScreenDisplayMode readStoredMode = readStoredMode();
        if (readStoredMode != null) {
            return readStoredMode.isIconsOnly();
        }
        ChargeScreenDisplayMode readSystemMode = readSystemMode();
        if (readSystemMode != null) {
            return readSystemMode.isIconsOnly();
        }
        return getDefaultMode().isIconsOnly();
    }

    /**
     * Visibility and card backgrounds are recomputed only when a readiness flag changed or on the
     * first call; toggle states and the grid refresh every time. Example: user ready and system
     * not ready gives the user row visible, the row divider hidden, the system row gone, the
     * sources divider visible and the footer on cardBottom.
     */
    private void updateToggleStates() {
        boolean notificationReady = lockscreenManager.isSystemReady();
        boolean layoutChanged;
        if (notificationActive == null || notificationActive.booleanValue() != notificationReady) {
            notificationActive = notificationReady;
            layoutChanged = true;
        } else {
            layoutChanged = false;
        }

        boolean lockscreenReady = lockscreenManager.isUserReady();
        if (lockscreenActive == null || lockscreenActive.booleanValue() != lockscreenReady) {
            lockscreenActive = lockscreenReady;
            layoutChanged = true;
        }

        if (layoutChanged) {
            firstContainer.setVisibility(lockscreenActive.booleanValue() ? View.VISIBLE : View.GONE);
            findViewById(ResourceIds3.rowDivider)
                    .setVisibility(lockscreenActive.booleanValue() && notificationActive.booleanValue() ? View.VISIBLE : View.GONE);

            if (notificationActive.booleanValue()) {
                secondContainer.setVisibility(View.VISIBLE);
                // cardMiddle when the user row is above this one, otherwise this row is the top
                // card.
                secondContainer.setBackgroundResource(lockscreenActive.booleanValue() ? ResourceIds2.cardMiddle : ResourceIds2.cardTop);
            } else {
                secondContainer.setVisibility(View.GONE);
            }

            // With neither row shown, the footer stands alone as a single card.
            if (!lockscreenActive.booleanValue() && !notificationActive.booleanValue()) {
                findViewById(ResourceIds3.sourcesDivider).setVisibility(View.GONE);
                footerView.setBackgroundResource(ResourceIds2.cardSingle);
            } else {
                findViewById(ResourceIds3.sourcesDivider).setVisibility(View.VISIBLE);
                footerView.setBackgroundResource(ResourceIds2.cardBottom);
            }
        }

        ((ToggleButton) firstContainer.findViewById(ResourceIds3.toggle)).setCheckedDirect(isFirstToggleOn());
        ((ToggleButton) secondContainer.findViewById(ResourceIds3.toggle)).setCheckedDirect(isSecondToggleOn());
        // Rebinds every thumbnail so the selected badge follows the current source.
        imageAdapter.notifyDataSetChanged();
    }

    /**
     * A stored preference wins over the system setting. Only the system branch uses the
     * systemMode* strings, so the label shows when the value comes from the system.
     */
    private void refreshModeText() {
        systemMode = readSystemMode();
        storedMode = readStoredMode();
        if (storedMode != null) {
            modeLabel.setText(storedMode.isIconsOnly() ? ResourceIds.modeIconsOnly : ResourceIds.modeDetails);
        } else if (systemMode != null) {
            modeLabel.setText(systemMode.isIconsOnly() ? ResourceIds.systemModeIconsOnly : ResourceIds.systemModeDetails);
        } else {
            modeLabel.setText(defaultMode.isIconsOnly() ? ResourceIds.modeIconsOnly : ResourceIds.modeDetails);
        }
    }

    private static ChargeScreenDisplayMode getDefaultMode() {
        return AdTiming.prefersIconsOnly()
                ? ChargeScreenDisplayMode.IconsOnly
                : ChargeScreenDisplayMode.Details;
    }

    /**
     * Settings.System.getInt without a default throws when the setting is absent; that and any
     * other failure yield null so callers fall back. Value 1 maps to icons only, and any other
     * value maps to details.
     */
    private static ChargeScreenDisplayMode readSystemMode() {
        try {
            Context context = BoostApplication.getAppContext();
            int value = Settings.System.getInt(context.getContentResolver(), "lockscreen_minimizing_notification");
            return value == 1
                    ? ChargeScreenDisplayMode.IconsOnly
                    : ChargeScreenDisplayMode.Details;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * apply() writes -1 to mean "follow the system"; fromId turns that, and any other out-of-range
     * value, into null.
     */
    private static ChargeScreenDisplayMode readStoredMode() {
        long storedValue = SettingsFacade.getSettings().chargeScreenNotificationsViewStyle.getValue();
        return ChargeScreenDisplayMode.fromId(storedValue);
    }

    /**
     * On only when the user row is shown, the model's source is user, and a user wallpaper file
     * exists.
     */
    private boolean isFirstToggleOn() {
        return !(lockscreenActive == null || !lockscreenActive) && lockscreenManager.getSource().isUser() && LockScreenWallpapers.hasUserFile();
    }

    private boolean isSecondToggleOn() {
        // Checked first so that at most one of the two toggles reads as on.
        if (isFirstToggleOn()) {
            return false;
        }
        return !(notificationActive == null || !notificationActive)
            && lockscreenManager.getSource().isSystem()
            && lockscreenManager.hasStoragePermission();
    }

    private void onPickerClick(View _view) {
        launchImagePicker();
    }

    public static boolean handleLockscreenToggle(ChargeScreenSettingsActivity settingsActivity, ToggleButton toggleButton) {
        return settingsActivity.onLockscreenToggle(toggleButton);
    }

    /**
     * A checked toggle is treated as being switched off and falls back to selectCurrent.
     */
    private boolean onLockscreenToggle(ToggleButton toggleButton) {
        if (toggleButton.isChecked()) {
            lockscreenManager.selectCurrent();
            return true;
        }
        // Without a user image yet, ask for one instead of switching
        if (!LockScreenWallpapers.hasUserFile()) {
            // Returns false so the toggle does not switch while the picker is open; a successful
            // import then calls selectUser itself.
            launchImagePicker();
            return false;
        }
        lockscreenManager.selectUser();
        return true;
    }

    public static boolean handleNotificationToggle(ChargeScreenSettingsActivity settingsActivity, ToggleButton toggleButton) {
        return settingsActivity.onNotificationToggle(toggleButton);
    }

    /**
     * A checked toggle falls back to selectCurrent, like the user toggle.
     */
    private boolean onNotificationToggle(ToggleButton toggleButton) {
        if (toggleButton.isChecked()) {
            lockscreenManager.selectCurrent();
            return true;
        }
        // Refuses the switch while the system source is not ready.
        if (!lockscreenManager.isSystemReady()) {
            return false;
        }
        if (!lockscreenManager.hasStoragePermission()) {
            // The permission is requested but the system source is still selected; a permanent
            // denial is handled in onRequestPermissionsResult.
            lockscreenManager.requestStoragePermission(this);
        }
        lockscreenManager.selectSystem();
        return true;
    }

    public static boolean onOptionToggle(ToggleButton toggleButton) {
        return toggleOption(toggleButton);
    }

    /**
     * The option row starts checked when hidePersistentNotifications is true; each toggle writes
     * the negation of the current checked state, and returning true lets the toggle proceed.
     */
    private static boolean toggleOption(ToggleButton toggleButton) {
        SettingsFacade.getSettings().hidePersistentNotifications.setValue(!toggleButton.isChecked());
        return true;
    }

    public static boolean handleToggleListener(ToggleButton.ToggleCheckListener listener, ToggleButton toggleButton) {
        return allowToggle(listener, toggleButton);
    }

    /**
     * A null listener allows every toggle; otherwise the listener's answer decides.
     */
    private static boolean allowToggle(ToggleButton.ToggleCheckListener listener, ToggleButton toggleButton) {
        if (listener != null) {
            return listener.onToggle(toggleButton);
        }
        return true;
    }

    public static void onToggleRowClick(ToggleButton toggleButton, View _view) {
        clickToggle(toggleButton, _view);
    }

    private static void clickToggle(ToggleButton toggleButton, View _view) {
        toggleButton.toggle();
    }

    /**
     * Message shown by the permission dialog in onRequestPermissionsResult.
     */
    public static int getResetHintMessageRes() {
        return ResourceIds.permissionDialogMessage;
    }

    public static void onResetConfirmed(ChargeScreenSettingsActivity settingsActivity, DialogInterface dialogInterface, int _which) {
        settingsActivity.openSettingsAndDismiss(dialogInterface, _which);
    }

    /**
     * Opens the app's system settings page through BitUtils, then closes the dialog.
     */
    private void openSettingsAndDismiss(DialogInterface dialogInterface, int _which) {
        BitUtils.openAppSettings(this);
        dialogInterface.dismiss();
    }

    public static void refreshToggles(ChargeScreenSettingsActivity settingsActivity) {
        settingsActivity.updateToggleStates();
    }

    public static void dismissDialogNoOp(DialogInterface dialogInterface, int _which) {
        dismissDialog(dialogInterface, _which);
    }

    private static void dismissDialog(DialogInterface dialogInterface, int _which) {
        dialogInterface.dismiss();
    }

    public static void onModeCancelClick(DialogInterface _dialogInterface, int _which) {
        handleModeCancel(_dialogInterface, _which);
    }

    private static void handleModeCancel(DialogInterface _dialogInterface, int _which) {
    }

    public static void onModeClick(ChargeScreenSettingsActivity settingsActivity, View view) {
        settingsActivity.showModeDialog(view);
    }

    public static void onModeChoiceConfirmed(ChargeScreenSettingsActivity settingsActivity, ChargeScreenChoice choice, DialogInterface dialogInterface, int _which) {
        settingsActivity.applyModeChoice(choice, dialogInterface, _which);
    }

    public static void onModeDialogDismissed(ChargeScreenSettingsActivity settingsActivity, AlertDialog dialog, DialogInterface _dialogInterface) {
        settingsActivity.clearModeDialog(dialog, _dialogInterface);
    }

    public static void setChoiceIndex(ChargeScreenChoice chargeScreenChoice, DialogInterface _dialogInterface, int selectedIndex) {
        storeChoiceIndex(chargeScreenChoice, _dialogInterface, selectedIndex);
    }

    /**
     * Records the last tapped row; apply() reads it when OK is pressed.
     */
    private static void storeChoiceIndex(ChargeScreenChoice chargeScreenChoice, DialogInterface _dialogInterface, int selectedIndex) {
        chargeScreenChoice.selectedIndex = selectedIndex;
    }

    public static void onImagePicked(ChargeScreenSettingsActivity settingsActivity, Uri uri) {
        settingsActivity.showImageResultToast(uri);
    }

    public static void onPickImageClick(ChargeScreenSettingsActivity settingsActivity, View _view) {
        settingsActivity.onPickerClick(_view);
    }

    @Override
    public void finish() {
        super.finish();
        ActivityUtils.overrideEnterTransition(this);
    }

    /**
     * Request code 1 is the one launchImagePicker uses for the chooser fallback, and other codes
     * go to the superclass. A cancelled pick shows nothing, and an OK result without a Uri shows
     * imagePickFailed.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                Uri uri = data != null ? data.getData() : null;
                int messageRes;
                if (uri != null) {
                    messageRes = importLockscreenImage(uri)
                            ? ResourceIds.imageSetSuccess
                            : ResourceIds.imageSetFailed;
                } else {
                    messageRes = ResourceIds.imagePickFailed;
                }
                Context context = ActivityUtils.createThemedContext(this);
                Toast.makeText(context, messageRes, Toast.LENGTH_SHORT)
                        .show();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(ResourceIds4.activityChargeScreenSettings);
        // The rows, adapter and toggle checks below all depend on this model, so it is fetched
        // before them.
        lockscreenManager = LockScreenWallpapers.getInstance();

        Toolbar toolbar = findViewById(ResourceIds3.toolbar);
        UiUtils.setupToolbar(this, toolbar);

        Intent intent = getIntent();
        // Read here so the first onResume can already schedule the hint timer.
        showResetHint = intent != null
                && intent.getBooleanExtra("com.samsung.max.charge.screen.settings.reset.hint", false);

        firstContainer = findViewById(ResourceIds3.userImageRow);
        secondContainer = findViewById(ResourceIds3.systemWallpaperRow);
        footerView = findViewById(ResourceIds3.footer);
        modeLabel = findViewById(ResourceIds3.modeValue);

        // The user row gets its own click listener and a direct toggle listener instead of going
        // through setupToggleRow's wrapper.
        firstContainer.setOnClickListener(new ChargeScreenClickListener(this));
        ((ToggleButton) firstContainer.findViewById(ResourceIds3.toggle)).setToggleListener(new LockscreenToggleListener(this));

        // A null initial state leaves the system toggle for updateToggleStates to set.
        setupToggleRow(ResourceIds3.systemWallpaperRow, null, new NotificationToggleListener(this));
        // The option row starts from the stored preference, and its filter writes the preference
        // back on each toggle.
        setupToggleRow(ResourceIds3.optionRow, SettingsFacade.getSettings().hidePersistentNotifications.getValue(), new ChargeScreenToggleFilter());

        findViewById(ResourceIds3.modeRow).setOnClickListener(new ChargeScreenModeClickListener(this));

        RecyclerView imageGrid = findViewById(ResourceIds3.wallpaperGrid);
        GridLayoutManager layoutManager = new GridLayoutManager(this, 3);
        imageGrid.setLayoutManager(layoutManager);
        // The adapter takes a snapshot of the wallpapers into its own list, and the item count
        // stays fixed for this activity instance.
        imageAdapter = new LockscreenImageAdapter(lockscreenManager.getWallpapers());
        imageGrid.setAdapter(imageAdapter);

        // registerForActivityResult has to run during creation, before the activity starts;
        // without the photo picker the launcher stays null.
        if (ActivityResultContracts.PickVisualMedia.isPhotoPickerAvailable(this)) {
            imagePickerLauncher = registerForActivityResult(
                    new ActivityResultContracts.PickVisualMedia(),
                    new ChargeScreenImageResultCallback(this)
            );
        }

        Analytics.sendEvent(AnalyticsEvent.CHARGE_SCREEN_SETTINGS_OPENED);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Cancelling the timer means the hint counter only increments if the screen stays resumed for
     * the full delay; the next onResume schedules it again. Any open mode dialog is also closed
     * here.
     */
    @Override
    public void onPause() {
        super.onPause();
        lockscreenManager.removeListener(lockscreenListener);
        resetHintTimer.cancel();
        dismissModeDialog();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        String permission = LockScreenWallpapers.storagePermission;
        Integer requestId = LockScreenWallpapers.permissionRequestCode;
        // Only the storage request issued by LockScreenWallpapers is handled; if either static
        // value is null, nothing is handled.
        if (permission == null || requestId == null || requestCode != requestId) {
            return;
        }

        // An empty grantResults array, as Android returns for an interrupted request, counts as
        // denied.
        boolean permissionDenied = grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED;
        if (!permissionDenied) {
            return;
        }

        // Permanently denied: offer to open the system settings instead
        boolean shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, permission);
        // When a rationale could still be shown, nothing happens here; the next system-toggle
        // press requests again.
        if (!shouldShowRationale) {
            AlertDialog dialog = new AlertDialog.Builder(this, ActivityUtils.DEFAULT_THEME)
                    .setTitle(ResourceIds.permissionDialogTitle)
                    .setMessage(getResetHintMessageRes())
                    .setPositiveButton(ResourceIds.openSettings, new ChargeScreenConfirmListener(this))
                    .setNegativeButton(ResourceIds.cancel, new ChargeScreenCancelListener())
                    .create();
            dialog.show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Scheduled on every resume until the timer has cleared the flag.
        if (showResetHint) {
            resetHintTimer.schedule(2500L);
        }
        // The listener is re-added and rows and mode label re-read on every resume, so changes
        // made elsewhere, such as in system settings, show up on return.
        lockscreenManager.addListener(lockscreenListener);
        updateToggleStates();
        refreshModeText();
    }

    /**
     * Wraps the listener in ChargeScreenToggleChecker and makes a tap anywhere on the row flip the
     * toggle. A null initialState leaves the toggle's current check state as it is.
     */
    private void setupToggleRow(int resId, Boolean initialState, ToggleButton.ToggleCheckListener listener) {
        View row = (ViewGroup) findViewById(resId);
        ToggleButton toggle = (ToggleButton) row.findViewById(ResourceIds3.toggle);
        if (initialState != null) {
            toggle.setCheckedDirect(initialState);
        }
        toggle.setToggleListener(new ChargeScreenToggleChecker(listener));
        row.setOnClickListener(new ChargeScreenToggleClickListener(toggle));
    }

    private void showImageResultToast(Uri uri) {
        // The photo picker delivers null when the user backs out, and that shows no toast.
        if (uri != null) {
            int messageRes = importLockscreenImage(uri)
                    ? ResourceIds.imageSetSuccess
                    : ResourceIds.imageSetFailed;
            Context context = ActivityUtils.createThemedContext(this);
            Toast.makeText(context, messageRes, Toast.LENGTH_SHORT).show();
        }
    }

    private void launchImagePicker() {
        if (imagePickerLauncher != null) {
            ActivityResultContracts.PickVisualMedia.VisualMediaType imageMedia = ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE;
            imagePickerLauncher.launch(
                new PickVisualMediaRequest.Builder()
                    .setMediaType(imageMedia)
                    .build()
            );
            return;
        }

        Intent contentIntent = new Intent("android.intent.action.GET_CONTENT");
        contentIntent.addCategory("android.intent.category.OPENABLE");
        contentIntent.setType("image/*");

        Intent launcher;
        if (FeatureFlags.useCreateChooser) {
            launcher = Intent.createChooser(contentIntent, null);
        } else {
            launcher = new Intent("android.intent.action.CHOOSER");
            launcher.putExtra("android.intent.extra.INTENT", contentIntent);
        }

        try {
            startActivityForResult(launcher, 1);
        } catch (Throwable error) {
            Context context = ActivityUtils.createThemedContext(this);
            Toast.makeText(context, getString(ResourceIds.imagePickFailed), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Copies the picked content over the user wallpaper file and counts it a success only when the
     * written file decodes as a Drawable. A success selects the user source, and the caller turns
     * the result into a toast.
     */
    private boolean importLockscreenImage(Uri uri) {
        InputStream inputStream = null;
        File targetFile = new File(LockScreenWallpapers.getUserWallpaperPath());
        boolean opened;
        boolean copied = false;

        try {
            inputStream = getContentResolver().openInputStream(uri);
            // openInputStream may return null or throw; either way the import stops before the
            // existing user file is touched.
            opened = inputStream != null;
        } catch (Throwable error) {
            opened = false;
        }

        if (opened) {
            try {
                // Runs before the file is overwritten, so the model's user cache is already
                // cleared when the new content lands.
                lockscreenManager.clearUserCache();
                IoUtils.copyToFile(inputStream, targetFile);
                copied = Drawable.createFromPath(LockScreenWallpapers.getUserWallpaperPath()) != null;
            } catch (Throwable error) {
                copied = false;
            }
        }

        IoUtils.closeQuietly(inputStream);
        if (copied) {
            lockscreenManager.selectUser();
            return true;
        } else {
            // Drop a partly written or undecodable file and leave the user source
            if (opened) {
                targetFile.delete();
                // Moves away only when the user source is active, because its file was just
                // deleted.
                if (lockscreenManager.getSource().isUser()) {
                    lockscreenManager.selectCurrent();
                }
            }
            return false;
        }
    }

    private void dismissModeDialog() {
        if (modeDialog != null) {
            modeDialog.dismiss();
            modeDialog = null;
        }
    }

    private void applyModeChoice(ChargeScreenChoice choice, DialogInterface _dialogInterface, int _which) {
        // The label refreshes only when apply() actually stored a new value.
        if (choice.apply()) {
            refreshModeText();
        }
    }

    private void showModeDialog(View anchor) {
        // Closes an earlier dialog so modeDialog only ever tracks one.
        dismissModeDialog();
        // Built from the values cached by the last refreshModeText, so the preselected row matches
        // the label.
        ChargeScreenChoice choice = new ChargeScreenChoice(systemMode, storedMode, defaultMode);
        Context context = new ContextThemeWrapper(anchor.getContext(), ActivityUtils.DEFAULT_THEME);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(ResourceIds.modeDialogTitle)
                .setPositiveButton(ResourceIds.dialogOk, new ChargeScreenChoiceClickListener(this, choice))
                .setNegativeButton(ResourceIds.cancel, new ChargeScreenCancelListener());
        builder.setSingleChoiceItems(new ArrayAdapter<>(context, ResourceIds4.singleChoiceItem, choice.getLabels()), choice.initialIndex, new ChargeScreenDialogListener(choice));

        AlertDialog dialog = builder.create();
        // The dismiss handler reaches clearModeDialog, which only nulls modeDialog if it still
        // points at this dialog, so dismissing an old dialog cannot drop a newer one.
        dialog.setOnDismissListener(new ChargeScreenDismissHandler(this, dialog));
        modeDialog = dialog;
        dialog.show();
    }

    private void clearModeDialog(AlertDialog _dialog, DialogInterface _dialogInterface) {
        if (modeDialog == _dialog) {
            modeDialog = null;
        }
    }

    /**
     * Ordinals are the values stored in chargeScreenNotificationsViewStyle (Details 0, IconsOnly
     * 1), so reordering these constants would change how saved preferences read.
     */
    private enum ChargeScreenDisplayMode {
        Details,
        IconsOnly;

        static ChargeScreenDisplayMode fromId(long id) {
            // Range check first, so -1 (follow the system) returns null.
            if (id < 0 || id >= values().length) {
                return null;
            }
            for (ChargeScreenDisplayMode mode : values()) {
                if (mode.ordinal() == id) {
                    return mode;
                }
            }
            return null;
        }

        boolean isIconsOnly() {
            return this == IconsOnly;
        }
    }

    // With a system mode, index 0 is that system mode, followed by Details and IconsOnly
    static class ChargeScreenChoice {
        /**
         * The system mode; when it is non-null the dialog lists three rows instead of two.
         */
        private final ChargeScreenDisplayMode currentMode;
        final int initialIndex;
        int selectedIndex;

        /**
         * initialIndex points at the row matching the label. Examples: a system mode with stored
         * IconsOnly gives 1 + 1 = 2; no system mode with stored Details gives 0; a system mode
         * with nothing stored selects the system row 0.
         */
        ChargeScreenChoice(ChargeScreenDisplayMode systemMode, ChargeScreenDisplayMode storedMode, ChargeScreenDisplayMode defaultMode) {
            // Stays -1 until a row is tapped, so pressing OK without a tap changes nothing.
            selectedIndex = -1;
            currentMode = systemMode;
            if (storedMode != null) {
                initialIndex = (systemMode != null ? 1 : 0) + (storedMode.isIconsOnly() ? 1 : 0);
            } else if (systemMode != null) {
                initialIndex = 0;
            } else {
                initialIndex = defaultMode.isIconsOnly() ? 1 : 0;
            }
        }

        /**
         * Returns false when nothing was tapped or the initial row was picked again. With a system
         * row present, index 0 writes -1 so readStoredMode returns null and the system setting
         * applies again, while indexes 1 and 2 store Details and IconsOnly. Without a system row,
         * indexes 0 and 1 store Details and IconsOnly directly.
         */
        boolean apply() {
            if (selectedIndex < 0 || selectedIndex == initialIndex) {
                return false;
            }
            if (currentMode != null) {
                if (selectedIndex == 0) {
                    SettingsFacade.getSettings().chargeScreenNotificationsViewStyle.setValue(-1L);
                } else {
                    ChargeScreenDisplayMode selectedMode = selectedIndex == 1 ? ChargeScreenDisplayMode.Details : ChargeScreenDisplayMode.IconsOnly;
                    SettingsFacade.getSettings().chargeScreenNotificationsViewStyle.setValue(selectedMode.ordinal());
                }
            } else {
                ChargeScreenDisplayMode selectedMode = selectedIndex == 0 ? ChargeScreenDisplayMode.Details : ChargeScreenDisplayMode.IconsOnly;
                SettingsFacade.getSettings().chargeScreenNotificationsViewStyle.setValue(selectedMode.ordinal());
            }
            return true;
        }

        /**
         * The order must match the indexes apply() decodes; the first row names the system's
         * current mode.
         */
        CharSequence[] getLabels() {
            Context context = BoostApplication.getAppContext();
            if (currentMode != null) {
                return new CharSequence[]{
                    context.getString(currentMode.isIconsOnly()
                        ? ResourceIds.systemModeIconsOnly
                        : ResourceIds.systemModeDetails),
                    context.getString(ResourceIds.modeDetails),
                    context.getString(ResourceIds.modeIconsOnly)
                };
            }
            return new CharSequence[]{
                context.getString(ResourceIds.modeDetails),
                context.getString(ResourceIds.modeIconsOnly)
            };
        }

    }

    /**
     * Inner class so binding can read the activity's lockscreenManager and toggle state.
     */
    public class LockscreenImageAdapter extends RecyclerView.Adapter {
        private final List<LockScreenWallpapers.Wallpaper> images;

        LockscreenImageAdapter(Collection<LockScreenWallpapers.Wallpaper> collection) {
            images = new ArrayList<>();
            images.addAll(collection);
        }

        @Override
        public ImageViewHolder onCreateViewHolder(ViewGroup parent, int _viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View itemView = inflater.inflate(ResourceIds4.wallpaperItem, parent, false);
            return new ImageViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ImageViewHolder imageHolder = (ImageViewHolder) holder;
            bindItem(imageHolder, position);
        }

        /**
         * Uses the placeholder when the asset cannot be loaded. The badge shows only when neither
         * the user nor the system toggle is on and the model's location equals this wallpaper's
         * id.
         */
        public void bindItem(ImageViewHolder holder, int position) {
            LockScreenWallpapers.Wallpaper wallpaper = images.get(position);
            Drawable drawable = lockscreenManager.loadAssetDrawable(wallpaper.wallpaperId);
            if (drawable != null) {
                holder.thumbnail.setImageDrawable(drawable);
            } else {
                holder.thumbnail.setImageResource(ResourceIds2.wallpaperPlaceholder);
            }

            // A fresh listener is set on every bind, so a recycled view always selects the
            // wallpaper it now shows.
            holder.itemView.setOnClickListener(new LockscreenImageClickListener(this, wallpaper));

            boolean isSelected = !isFirstToggleOn()
                && !isSecondToggleOn()
                && lockscreenManager.getLocation().equals(wallpaper.wallpaperId);
            holder.selectedBadge.setVisibility(isSelected ? View.VISIBLE : View.GONE);
        }

        public static void onItemClick(LockscreenImageAdapter adapter, LockScreenWallpapers.Wallpaper wallpaper, View _view) {
            adapter.handleItemClick(wallpaper, _view);
        }

        private void handleItemClick(LockScreenWallpapers.Wallpaper wallpaper, View _view) {
            selectImage(wallpaper.wallpaperId);
        }

        /**
         * Only the model changes here; the grid redraws its badges the next time
         * updateToggleStates calls notifyDataSetChanged.
         */
        private void selectImage(String wallpaperId) {
            lockscreenManager.selectAsset(wallpaperId);
        }

        @Override
        public int getItemCount() {
            return images.size();
        }

        public class ImageViewHolder extends RecyclerView.ViewHolder {
            private final View selectedBadge;
            private final ImageView thumbnail;

            /**
             * Looks the thumbnail and badge views up once per inflated item, so binding does no
             * lookups.
             */
            ImageViewHolder(View itemView) {
                super(itemView);
                thumbnail = itemView.findViewById(ResourceIds3.thumbnail);
                selectedBadge = itemView.findViewById(ResourceIds3.selectedBadge);
            }
        }
    }
}
