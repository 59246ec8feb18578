/*
 * Receives the Uri returned by the photo picker that ChargeScreenSettingsActivity.onCreate
 * registers and hands it to the activity, which imports it and shows a result toast.
 */
package com.opera.max.ui.grace;

import android.net.Uri;

import androidx.activity.result.ActivityResultCallback;

public final class ChargeScreenImageResultCallback implements ActivityResultCallback<Uri> {
    public final ChargeScreenSettingsActivity activity;

    public ChargeScreenImageResultCallback(ChargeScreenSettingsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onActivityResult(Uri uri) {
        ChargeScreenSettingsActivity.onImagePicked(this.activity, uri);
    }
}
