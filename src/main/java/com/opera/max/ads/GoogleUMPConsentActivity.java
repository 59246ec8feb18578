package com.opera.max.ads;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.fragment.app.FragmentActivity;

/**
 * Shows the Google consent form over the app: checks the consent status, loads the form, shows
 * it and closes once it is dismissed. A failed load is tried again once before the screen gives
 * up. Each step runs as a posted task, so it runs after the screen has settled.
 */
public class GoogleUMPConsentActivity extends FragmentActivity {

    private static final String EXTRA_PLACEMENT = "com.opera.max.ads.consent.placement";

    /**
     * The state of one run of the form: the placement it was opened for, the loaded form and the
     * retries made.
     */
    public static final class ConsentCallback {
        final AdManager.AdSource placement;
        q3.b_2 form;
        int retries;

        ConsentCallback(AdManager.AdSource placement) {
            this.placement = placement;
        }
    }

    private static final Handler handler = new Handler(Looper.getMainLooper());

    public static void launchDefault(Activity activity) {
        activity.startActivity(new Intent(activity, GoogleUMPConsentActivity.class));
    }

    public static void launchWithPlacement(Activity activity, AdManager.AdSource placement) {
        Intent intent = new Intent(activity, GoogleUMPConsentActivity.class);
        if (placement != null) {
            placement.putIntoIntent(intent);
        }
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ConsentCallback callback = new ConsentCallback(AdManager.AdSource.fromIntent(getIntent(), null));
        handler.post(new ConsentStatusTask(callback, this));
    }

    private static boolean isGone(FragmentActivity activity) {
        return activity.isFinishing() || activity.isDestroyed();
    }

    /**
     * A status of obtained or not required (1 or 3) needs no form.
     */
    public static void checkConsentStatus(ConsentCallback callback, FragmentActivity activity) {
        if (isGone(activity)) return;
        int status = GoogleUmpConsent.getConsentInfo().b();
        handler.post(status == 1 || status == 3 ?
                new ConsentCompletionTask(callback, activity) : new LoadConsentFormTask(callback, activity));
    }

    public static void loadConsentForm(ConsentCallback callback, FragmentActivity activity) {
        if (isGone(activity)) return;
        q3.f_2.b(activity, new ConsentLoadedCallback(activity, callback),
                new ConsentLoadFailedCallback(activity, callback));
    }

    public static void onConsentLoaded(FragmentActivity activity, ConsentCallback callback, q3.b_2 consentForm) {
        callback.form = consentForm;
        handler.post(new ShowConsentFormTask(callback, activity));
    }

    public static void onConsentLoadFailed(FragmentActivity activity, ConsentCallback callback, q3.e_2 error) {
        GoogleUmpConsent.logConsentEvent("UserMessagingPlatform::loadConsentForm()",
                "failed with message: " + error.b());
        handler.post(callback.retries++ < 1 ?
                new RetryConsentTask(callback, activity) : new DismissConsentFormTask(callback, activity));
    }

    public static void retryConsent(ConsentCallback callback, FragmentActivity activity) {
        handler.post(new ReloadConsentFormTask(callback, activity));
    }

    public static void reloadConsentForm(ConsentCallback callback, FragmentActivity activity) {
        callback.form = null;
        handler.post(new LoadConsentFormTask(callback, activity));
    }

    public static void showConsentForm(ConsentCallback callback, FragmentActivity activity) {
        if (isGone(activity)) return;
        if (callback.form != null) {
            callback.form.a(activity, new ConsentShowFailedCallback(callback, activity));
        } else {
            handler.post(new DismissConsentFormTask(callback, activity));
        }
    }

    /**
     * Called when the form closes; a null error means the user answered it.
     */
    public static void onConsentShowFailed(ConsentCallback callback, FragmentActivity activity, q3.e_2 error) {
        callback.form = null;
        if (error != null) {
            GoogleUmpConsent.logConsentEvent("ConsentForm::show()", "failed with message: " + error.b());
            handler.post(new DismissConsentFormTask(callback, activity));
        } else {
            handler.post(new ConsentCompletionTask(callback, activity));
        }
    }

    /**
     * The answer is read again by every provider, so ads follow it at once.
     */
    public static void onConsentCompletion(ConsentCallback callback, FragmentActivity activity) {
        AdManager.reloadAds();
        activity.finish();
    }

    public static void dismissConsentForm(ConsentCallback callback, FragmentActivity activity) {
        callback.form = null;
        activity.finish();
    }

    /**
     * Forgets the answer the consent information holds and asks again.
     */
    public static void resetConsent(ConsentCallback callback, FragmentActivity activity) {
        GoogleUmpConsent.getConsentInfo().e();
        handler.post(new ReloadConsentFormTask(callback, activity));
    }

    /**
     * Drops the IAB TCF answers that a form stored, then starts over from the status.
     */
    public static void clearConsent(ConsentCallback callback, FragmentActivity activity) {
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .remove("IABTCF_TCString").remove("IABTCF_PurposeConsents").apply();
        handler.post(new ConsentStatusTask(callback, activity));
    }
}
