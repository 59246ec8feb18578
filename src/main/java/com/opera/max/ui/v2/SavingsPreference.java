/*
 * Lets the user pick image, video and audio savings levels, each 0 to 4, for mobile data or Wi-Fi,
 * chosen by whether the preference key is "mobile_savings". loadSettings reads the levels from the
 * AppSettings singleton into three int fields, and both the summary builder and the dialog binder
 * call it first. The dialog's three seek bars update their label and icon live through
 * onProgressChanged, but nothing is stored until the dialog is dismissed. On dismiss, saveSettings
 * compares the bar positions with the loaded fields, stores any change, rebuilds the summary and
 * may show a toast. When extreme image savings is disabled, the image level is capped at 3 both in
 * storage and on the bar.
 */
package com.opera.max.ui.v2;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import androidx.appcompat.app.AlertDialog;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsSeekBar;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.opera.max.global.R;
import com.opera.max.ui.dashboard.VisibilityListener;
import com.opera.max.ui.v2.custom.CustomDialogPreference;
import com.opera.max.util.AppSettings2;
import com.opera.max.web.PreinstallHandler;

import java.lang.reflect.Field;
import com.opera.max.ui.dashboard.AppSettings;

public class SavingsPreference extends CustomDialogPreference implements SeekBar.OnSeekBarChangeListener, VisibilityListener {
    /**
     * Bars, labels and icons are assigned only in bindDialogViews; saveSettings and resetDefaults
     * dereference them, so they must run after createDialog.
     */
    private SeekBar imageBar;
    private SeekBar videoBar;
    private SeekBar audioBar;
    private TextView imageLevelText;
    private TextView videoLevelText;
    private TextView audioLevelText;
    private ImageView imageIcon;
    private ImageView videoIcon;
    private ImageView audioIcon;

    /**
     * Last levels loaded from storage, 0 to 4 as mapped by getLevelText; saveSettings uses them as
     * the old values when it looks for changes.
     */
    private int imageLevel;
    private int videoLevel;
    private int audioLevel;

    /**
     * True when extreme image savings is disabled, which caps the image level at 3; it must be set
     * before loadSettings reads it.
     */
    private boolean isLimited;

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SavingsPreference(Context context) {
        super(context);
        init();
    }

    public SavingsPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SavingsPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SavingsPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * The flag is computed before updateSummary because updateSummary calls loadSettings, which
     * uses isLimited to clamp the image level.
     */
    private void init() {
        isLimited = shouldLimit();
        updateSummary();
    }

    /**
     * Builds a summary of icon plus level text for each medium, separated by three spaces; each
     * icon is an ImageSpan over the first character of a three-character placeholder, and it is
     * the green variant when its level is nonzero.
     */
    private void updateSummary() {
        loadSettings();

        String placeholder = "\u00a0\u00a0\u00a0";
        int placeholderLength = placeholder.length();
        SpannableStringBuilder builder = new SpannableStringBuilder();
        int imageIcon = imageLevel == 0 ? R.drawable.ic_image_24 : R.drawable.ic_image_green_24;
        builder.append(placeholder);
        // The span covers only index 0 to 1, replacing the first placeholder character; the other
        // two stay as spacing before the level text.
        builder.setSpan(new ImageSpan(getContext(), imageIcon),
                0, 1,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.append(getLevelText(imageLevel));
        builder.append("   ");
        builder.append(placeholder);
        int videoIcon = videoLevel == 0 ? R.drawable.ic_video_24 : R.drawable.ic_video_green_24;
        // The offsets point into the placeholder just appended: if the builder holds 12 characters
        // after it, the span runs from 9 to 10, its first character.
        builder.setSpan(new ImageSpan(getContext(), videoIcon),
                builder.length() - placeholderLength,
                builder.length() - placeholderLength + 1,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.append(getLevelText(videoLevel));
        builder.append("   ");
        builder.append(placeholder);
        int audioIcon = audioLevel == 0 ? R.drawable.ic_music_24 : R.drawable.ic_music_green_24;
        builder.setSpan(new ImageSpan(getContext(), audioIcon),
                builder.length() - placeholderLength,
                builder.length() - placeholderLength + 1,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.append(getLevelText(audioLevel));
        setSummary(builder);
    }

    @Override
    protected Dialog createDialog() {
        // The view is inflated with the builder's themed context so the dialog layout picks up the
        // preference dialog style.
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.v2_theme_preference_dialog);

        LayoutInflater inflater = LayoutInflater.from(builder.getContext());
        View view = inflater.inflate(R.layout.v2_pref_savings, null);
        bindDialogViews(view);
        builder.setView(view);

        return builder.create();
    }

    @TargetApi(16)
    private void bindDialogViews(View view) {
        // Refreshes the level fields from storage, so each opening of the dialog starts from the
        // stored values.
        loadSettings();

        TextView title = (TextView)view.findViewById(R.id.title);
        title.setText(getTitle());

        Button okButton = (Button)view.findViewById(R.id.ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing triggers onDismiss, which is where the bar positions are saved; the
                // button itself writes nothing.
                dismissDialog();
            }
        });

        Button defButton = (Button)view.findViewById(R.id.defaults);
        defButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only moves the bars; labels and icons follow through onProgressChanged, and
                // storage is updated on dismiss.
                resetDefaults();
            }
        });

        imageIcon = (ImageView) view.findViewById(R.id.v2_image_savings_icon);
        imageIcon.setImageResource(imageLevel == 0 ? R.drawable.ic_image_24 : R.drawable.ic_image_green_24);
        imageLevelText = (TextView) view.findViewById(R.id.v2_image_savings_level);
        imageLevelText.setText(getLevelText(imageLevel));
        imageBar = (SeekBar) view.findViewById(R.id.v2_image_savings_bar);
        // The listener is attached after the icon and label for this bar are assigned, since
        // onProgressChanged writes to them and setProgress below may fire it.
        imageBar.setOnSeekBarChangeListener(this);
        // Lowering the maximum before setting progress keeps the extreme position out of reach;
        // loadSettings has already turned a stored 4 into 3.
        if (isLimited)
            imageBar.setMax(3);
        imageBar.setProgress(imageLevel);

        videoIcon = (ImageView) view.findViewById(R.id.v2_video_savings_icon);
        videoIcon.setImageResource(videoLevel == 0 ? R.drawable.ic_video_24 : R.drawable.ic_video_green_24);
        videoLevelText = (TextView) view.findViewById(R.id.v2_video_savings_level);
        videoLevelText.setText(getLevelText(videoLevel));
        videoBar = (SeekBar) view.findViewById(R.id.v2_video_savings_bar);
        videoBar.setOnSeekBarChangeListener(this);
        videoBar.setProgress(videoLevel);

        audioIcon = (ImageView) view.findViewById(R.id.v2_audio_savings_icon);
        audioIcon.setImageResource(audioLevel == 0 ? R.drawable.ic_music_24 : R.drawable.ic_music_green_24);
        audioLevelText = (TextView) view.findViewById(R.id.v2_audio_savings_level);
        audioLevelText.setText(getLevelText(audioLevel));
        audioBar = (SeekBar) view.findViewById(R.id.v2_audio_savings_bar);
        audioBar.setOnSeekBarChangeListener(this);
        audioBar.setProgress(audioLevel);

        // SRC_IN keeps each drawable's shape but paints it in this one color, for both the
        // progress track and the thumb.
        int color = getContext().getResources().getColor(R.color.v2_material_green_primary);
        if (Build.VERSION.SDK_INT >= 16) {
            imageBar.getProgressDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
            videoBar.getProgressDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
            audioBar.getProgressDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
            imageBar.getThumb().setColorFilter(color, PorterDuff.Mode.SRC_IN);
            videoBar.getThumb().setColorFilter(color, PorterDuff.Mode.SRC_IN);
            audioBar.getThumb().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        } else {
            // getThumb() is not available before API 16, so read the thumb drawable via reflection
            try {
                // Any exception here, including a missing field or a null thumb, is caught below
                // and leaves the bars untinted; the progress tint is skipped as well, since it
                // comes after the thumb calls.
                Field thumbField = AbsSeekBar.class.getDeclaredField("mThumb");
                thumbField.setAccessible(true);
                Drawable imageThumb = (Drawable) thumbField.get(imageBar);
                Drawable videoThumb = (Drawable) thumbField.get(videoBar);
                Drawable audioThumb = (Drawable) thumbField.get(audioBar);
                imageThumb.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                videoThumb.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                audioThumb.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                imageBar.getProgressDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
                videoBar.getProgressDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
                audioBar.getProgressDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
            } catch (Exception e) {
            }
        }
    }

    private void loadSettings() {
        AppSettings settings = AppSettings.getInstance(getContext());
        // The literal is the receiver of equals, so a null key does not throw and falls to the
        // Wi-Fi branch like any other key.
        if ("mobile_savings".equals(getKey())) {
            imageLevel = settings.getQuality(AppSettings.QualityKey.IMAGE_QUALITY_ON_MOBILE);
            videoLevel = settings.getQuality(AppSettings.QualityKey.VIDEO_QUALITY_ON_MOBILE);
            audioLevel = settings.getQuality(AppSettings.QualityKey.AUDIO_QUALITY_ON_MOBILE);
            // With limiting on, a stored image level of 4 is lowered to 3 and written back, so
            // loading can change storage; video and audio are not capped.
            if (isLimited && imageLevel > 3) {
                imageLevel = 3;
                settings.setQuality(AppSettings.QualityKey.IMAGE_QUALITY_ON_MOBILE, imageLevel);
            }
        } else {
            imageLevel = settings.getQuality(AppSettings.QualityKey.IMAGE_QUALITY_ON_WIFI);
            videoLevel = settings.getQuality(AppSettings.QualityKey.VIDEO_QUALITY_ON_WIFI);
            audioLevel = settings.getQuality(AppSettings.QualityKey.AUDIO_QUALITY_ON_WIFI);
            if (isLimited && imageLevel > 3) {
                imageLevel = 3;
                settings.setQuality(AppSettings.QualityKey.IMAGE_QUALITY_ON_WIFI, imageLevel);
            }
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Dispatches on the view id, so bars with other ids are ignored. The new progress alone
        // sets the text and icon, whether the change came from the user or from setProgress.
        switch (seekBar.getId()) {
            case R.id.v2_image_savings_bar:
                imageLevelText.setText(getLevelText(progress));
                imageIcon.setImageResource(progress == 0 ? R.drawable.ic_image_24 : R.drawable.ic_image_green_24);
                break;
            case R.id.v2_video_savings_bar:
                videoLevelText.setText(getLevelText(progress));
                videoIcon.setImageResource(progress == 0 ? R.drawable.ic_video_24 : R.drawable.ic_video_green_24);
                break;
            case R.id.v2_audio_savings_bar:
                audioLevelText.setText(getLevelText(progress));
                audioIcon.setImageResource(progress == 0 ? R.drawable.ic_music_24 : R.drawable.ic_music_green_24);
                break;
        }
    }

    /**
     * Maps 0 to off, 1 to low, 2 to medium, 3 to high and 4 to extreme; any other value gives an
     * empty string, leaving just the icon in the summary.
     */
    public String getLevelText(int level) {
        switch (level) {
            case 0:
                return getContext().getString(R.string.v2_savings_off);
            case 1:
                return getContext().getString(R.string.v2_savings_low);
            case 2:
                return getContext().getString(R.string.v2_savings_medium);
            case 3:
                return getContext().getString(R.string.v2_savings_high);
            case 4:
                return getContext().getString(R.string.v2_savings_extreme);
        }
        return "";
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    private void saveSettings() {
        // Reads the bar positions, so this requires bindDialogViews to have run for this
        // preference.
        int newImageLevel = imageBar.getProgress();
        int newVideoLevel = videoBar.getProgress();
        int newAudioLevel = audioBar.getProgress();
        // Old values are copied into locals because updateSummary below calls loadSettings, which
        // overwrites the fields from storage.
        int oldImageLevel = imageLevel;
        int oldVideoLevel = videoLevel;
        int oldAudioLevel = audioLevel;
        // Only when at least one level differs are all three keys for the active network written
        // and the summary and note updated.
        if (newImageLevel != oldImageLevel || newVideoLevel != oldVideoLevel || newAudioLevel != oldAudioLevel) {
            AppSettings settings = AppSettings.getInstance(getContext());
            if ("mobile_savings".equals(getKey())) {
                settings.setQuality(AppSettings.QualityKey.IMAGE_QUALITY_ON_MOBILE, newImageLevel);
                settings.setQuality(AppSettings.QualityKey.VIDEO_QUALITY_ON_MOBILE, newVideoLevel);
                settings.setQuality(AppSettings.QualityKey.AUDIO_QUALITY_ON_MOBILE, newAudioLevel);
            } else {
                settings.setQuality(AppSettings.QualityKey.IMAGE_QUALITY_ON_WIFI, newImageLevel);
                settings.setQuality(AppSettings.QualityKey.VIDEO_QUALITY_ON_WIFI, newVideoLevel);
                settings.setQuality(AppSettings.QualityKey.AUDIO_QUALITY_ON_WIFI, newAudioLevel);
            }

            updateSummary();
            // The note level is the highest new value among the levels that changed; unchanged
            // ones count as -1. Example: image 1 to 4, video staying at 2 and audio 0 to 2 give
            // max(4, -1, 2) = 4, the extreme note.
            int level = Math.max(Math.max(diffOrNone(oldImageLevel, newImageLevel), diffOrNone(oldVideoLevel, newVideoLevel)), diffOrNone(oldAudioLevel, newAudioLevel));
            showNote(level);
        }
    }

    // Returns the new value if it changed, -1 otherwise
    private static int diffOrNone(int val1, int val2) {
        // -1 matches no case in showNote, so an unchanged level alone never produces a note.
        return val1 == val2 ? -1 : val2;
    }

    private void resetDefaults() {
        // With branding enabled, defaults come from the preinstall handler's settings for the
        // active network; otherwise every bar goes to 3, the high level. SeekBar clamps a default
        // above the bar's maximum.
        PreinstallHandler preinstallHandler = PreinstallHandler.getInstance(getContext());
        if ("mobile_savings".equals(getKey())) {
            if (preinstallHandler.isBrandingEnabled()) {
                PreinstallHandler.OemSettings balance = preinstallHandler.getSettings();
                imageBar.setProgress(balance.defaultImageQualityOnMobile);
                videoBar.setProgress(balance.defaultVideoQualityOnMobile);
                audioBar.setProgress(balance.defaultAudioQualityOnMobile);
            } else {
                imageBar.setProgress(3);
                videoBar.setProgress(3);
                audioBar.setProgress(3);
            }
        } else {
            if (preinstallHandler.isBrandingEnabled()) {
                PreinstallHandler.OemSettings balance = preinstallHandler.getSettings();
                imageBar.setProgress(balance.defaultImageQualityOnWifi);
                videoBar.setProgress(balance.defaultVideoQualityOnWifi);
                audioBar.setProgress(balance.defaultAudioQualityOnWifi);
            } else {
                imageBar.setProgress(3);
                videoBar.setProgress(3);
                audioBar.setProgress(3);
            }
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Runs after super handles the dismiss; the bars still hold their last positions, which
        // saveSettings reads.
        saveSettings();
    }

    private void showNote(int level) {
        // Levels -1, 0 and 1 show nothing; 2 and 3 share one note, and 4 gets its own.
        switch (level) {
            case 2: // Medium
            case 3: // High
                Toast.makeText(getContext(), R.string.v2_pref_basic_quality_savings_note, Toast.LENGTH_LONG).show();
                break;
            case 4: // Extreme
                Toast.makeText(getContext(), R.string.v2_pref_extreme_image_quality_savings_note, Toast.LENGTH_LONG).show();
                break;
        }
    }

    @Override
    public void onAction(VisibilityListener.Action changeInfo) {

    }

    private boolean shouldLimit() {
        // Read only from init, so a later change to this setting is not seen by an existing
        // instance.
        return AppSettings2.getInstance().isExtremeImageSavingsDisabled();
    }
}
