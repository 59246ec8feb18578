/*
 * Keeps one account's profile photo as a circular drawable backed by a downloaded local file. The
 * photo URL and the file path are stored together in a string preference, and the constructor
 * restores them, wiping malformed data. setPhotoUrl deletes the old file, clears the path and
 * starts a download. getPhotoDrawable decodes the file lazily, or starts a download if no file
 * exists yet. DownloadPhotoTask saves to a fixed per-account file and, on completion, records the
 * path and notifies VpnManager. If the URL changed meanwhile, it discards the file and starts a
 * new download.
 */
package app.seldevo;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import app.ui.ActivityUtils;
import com.opera.max.util.IoUtils;
import app.ui.StringUtils;

import com.opera.max.BoostApplication;
import com.opera.max.ui.dashboard.AppSettings;
import com.opera.max.ui.dashboard.SettingsFacade;
import com.opera.max.util.IoUtils;
import com.opera.max.util.PngResizer;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.Locale;

public class AccountPhoto {
    private final VpnManager.AccountType account;
    private DownloadPhotoTask loadTask;
    private String photoUrl;
    private String photoPath;
    private Drawable photo;
    private boolean photoLoaded;

    /**
     * The stored value must split into exactly two parts, URL then path. Any other count, or a
     * blank URL, clears the preference. A blank path is kept as null and triggers a download
     * later.
     */
    public AccountPhoto(VpnManager.AccountType account) {
        this.account = account;
        String photoData = getPhotoData().getValue();
        if (photoData != null) {
            boolean remove = false;
            List<String> values = StringUtils.split(photoData);
            if (values.size() == 2) {
                String url = StringUtils.trimToNull(values.get(0));
                if (url != null) {
                    photoUrl = url;
                    photoPath = StringUtils.trimToNull(values.get(1));
                } else {
                    remove = true;
                }
            } else {
                remove = true;
            }
            if (remove) {
                getPhotoData().setValue(null);
            }
        }
    }

    /**
     * Returns null for an empty or different URL. The result can also be null while a download is
     * pending or after a failed decode.
     */
    public Drawable getPhotoDrawable(String url) {
        if (!StringUtils.isEmpty(url) && StringUtils.equals(url, photoUrl)) {
            loadDrawable();
            return photo;
        }
        return null;
    }

    /**
     * A blank or unchanged URL is ignored. The path is saved as null before the download so that
     * the preference never points at the deleted file.
     */
    public void setPhotoUrl(String url) {
        url = StringUtils.trimToNull(url);
        if (!StringUtils.isEmpty(url) && !StringUtils.equals(url, photoUrl)) {
            photoUrl = url;

            if (!StringUtils.isEmpty(photoPath)) {
                IoUtils.deleteFile(photoPath);
            }
            photoPath = null;
            getPhotoData().setValue(StringUtils.join(photoUrl, photoPath));

            photo = null;
            photoLoaded = false;
            startDownload();
        }
    }

    /**
     * The loadTask check keeps at most one download running at a time.
     */
    private void startDownload() {
        if (!StringUtils.isEmpty(photoUrl)
                && StringUtils.isEmpty(photoPath)
                && loadTask == null) {
            loadTask = new DownloadPhotoTask(photoUrl);
            loadTask.execute();
        }
    }

    private static Context getAppContext() {
        return BoostApplication.getAppContext();
    }

    /**
     * Accounts that are not Google get a key built from the account name. For example, name "Foo"
     * gives "PREF_ACCOUNT_PHOTO_DATA_FOO".
     */
    private AppSettings.StringPref getPhotoData() {
        if (account.isGoogle()) {
            return SettingsFacade.getSettings().googleAccountPhotoData;
        }
        return SettingsFacade.getSettings().getStringPref(
                "PREF_ACCOUNT_PHOTO_DATA_" + account.name().toUpperCase(Locale.US), null);
    }

    private void loadDrawable() {
        if (!StringUtils.isEmpty(photoPath)) {
            // photoLoaded is set before decoding, so a failed decode is not retried on every call.
            // Only setPhotoUrl resets it.
            if (!photoLoaded) {
                photoLoaded = true;
                try {
                    RoundedBitmapDrawable roundIcon = RoundedBitmapDrawableFactory.create(getAppContext().getResources(), photoPath);
                    roundIcon.setCircular(true);
                    roundIcon.setAntiAlias(true);
                    photo = roundIcon;
                } catch (Throwable e) {
                    // Suppress not-found/load errors
                }
            }
        } else {
            startDownload();
        }
    }

    private class DownloadPhotoTask extends AsyncTask<Void, Void, String> {
        private final String url;
        private final String fileName;

        DownloadPhotoTask(String url) {
            this.url = url;
            // Every download for the same account overwrites the same file in the app's files
            // directory.
            fileName = account.isGoogle() ? "samsung_max_ga_photo"
                    : ("samsung_max_account_photo_" + account.name().toLowerCase(Locale.US));
        }

        @Override
        protected String doInBackground(Void... voids) {
            return downloadPhoto(voids);
        }

        @Override
        protected void onPostExecute(String result) {
            deliverPhoto(result);
        }

        /**
         * Copies the stream to the file and resizes it in place to a square of iconSize. Any error
         * returns null.
         */
        private String downloadFile(String url, int iconSize) {
            InputStream stream = null;
            try {
                stream = new URL(url).openStream();
                File file = new File(getAppContext().getFilesDir()
                        .getAbsolutePath() + File.separatorChar + fileName);
                IoUtils.copyToFile(stream, file);
                new PngResizer(iconSize, iconSize).process(file);
                return file.getAbsolutePath();
            } catch (Throwable e) {
                // Suppress download errors
            } finally {
                IoUtils.close(stream);
            }
            return null;
        }

        /**
         * If the URL contains the "s96-c" token, the first try replaces it with the icon size. For
         * example, with size 144, ".../s96-c/p.jpg" becomes ".../s144-c/p.jpg"; the offset index +
         * 5 skips the token's five characters. If that try fails, the original URL is used.
         */
        protected String downloadPhoto(Void... voids) {
            int iconSize = ActivityUtils.getAppIconSize(getAppContext());
            int index = url.lastIndexOf("s96-c");
            if (index != -1) {
                String sizedUrl = url.substring(0, index) + "s" + iconSize + "-c" + url.substring(index + 5);
                String path = downloadFile(sizedUrl, iconSize);
                if (!StringUtils.isEmpty(path)) {
                    return path;
                }
            }
            return downloadFile(url, iconSize);
        }

        /**
         * A failed download leaves the path empty, so the next loadDrawable call starts another
         * download.
         */
        protected void deliverPhoto(String photoPath) {
            loadTask = null;
            if (!StringUtils.isEmpty(photoPath)) {
                // If the URL changed during the download, the file is deleted before the new
                // download starts. Both downloads write to the same file name.
                if (StringUtils.equals(url, photoUrl)) {
                    AccountPhoto.this.photoPath = photoPath;
                    getPhotoData().setValue(StringUtils.join(photoUrl, AccountPhoto.this.photoPath));

                    VpnManager.getInstance().onAccountChanged(account, url);
                } else {
                    IoUtils.deleteFile(photoPath);
                    startDownload();
                }
            }
        }
    }
}
