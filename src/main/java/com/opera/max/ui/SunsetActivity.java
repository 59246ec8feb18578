/*
 * Shows a full-screen notice that the service is ending, and posts a matching system notification
 * that opens it. Static helpers build the title, headline and description, choosing strings by
 * edition, so the activity and the notification show the same wording. The notification receives
 * these texts as plain strings. onCreate first cancels the notification, using the id that
 * showNotification posts it under, and then inflates the layout and fills in the views. The close
 * button reaches finish() through handleCloseClick.
 */
package com.opera.max.ui;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import res.Colors;
import res.Drawables;
import res.Layouts;
import res.Strings;
import res.ViewIds;

import app.ui.ActivityUtils;
import app.ui.BitUtils;
import com.opera.max.util.FeatureFlags;
import app.ui.PendingIntents;

import com.opera.max.ui.menu.SmartMenu;
import com.opera.max.ui.v2.cards.SubscriptionTextUtils;
import com.opera.max.util.ActivitySetup;
import com.opera.max.util.PromoStringKey;
import com.opera.max.util.ResourceMapper;
import com.opera.max.web.BoostNotificationManager;
import com.opera.max.web.NotificationHelper;

import ui.sunset.SunsetActivityClickListener;

public class SunsetActivity extends AppCompatActivity
            implements SmartMenu.ItemSelectedListener {

    /**
     * The alternate edition has its own title string. Every other edition gets its title from
     * ResourceMapper, which resolves the promo key to a settings string id.
     */
    private static String getTitleText(Context context) {
        return FeatureFlags.getEdition().isAlternate() ?
                context.getString(Strings.sunset_title_alternate)
                : context.getString(ResourceMapper.getSettingsStringId(
                        PromoStringKey.DREAM_PRIVACY_VPN_AND_DATA_SAVER_OPT));
    }

    /**
     * Both editions join the intro and the shared message with a single space. Only the
     * non-alternate branch adds the store-link text and a Google Play link, which
     * SubscriptionTextUtils appends using the "%s" pattern.
     */
    private static SpannableStringBuilder buildDescription(final Context context) {
        SpannableStringBuilder s = new SpannableStringBuilder();
        if (FeatureFlags.getEdition().isAlternate()) {
            s.append(context.getString(Strings.sunset_intro_alternate));
            s.append(" ");
            s.append(context.getString(Strings.sunset_message));
        } else {
            s.append(context.getString(Strings.sunset_intro));
            s.append(" ");
            s.append(context.getString(Strings.sunset_message));
            s.append(" ");
            s.append(context.getString(Strings.sunset_store_link));
            SubscriptionTextUtils.appendGooglePlayLink(s, "%s", false);
        }
        return s;
    }

    /**
     * The intent needs FLAG_ACTIVITY_NEW_TASK because the notification starts it from outside any
     * activity task.
     */
    private static PendingIntent createContentIntent(Context context) {
        Intent intent = new Intent(context, SunsetActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return PendingIntents.getActivity(context, 0, intent, BitUtils.flagMask);
    }

    /**
     * Adds a formatted date after the headline string, styled with a bold span and an underline
     * span. These spans only show in the TextView; showNotification calls toString(), which drops
     * them.
     */
    private static SpannableStringBuilder buildHeadline(final Context context) {
        SpannableStringBuilder s = new SpannableStringBuilder();
        s.append(context.getString(Strings.sunset_headline));
        SubscriptionTextUtils.appendFormattedDate(s,
                "%s",
                new StyleSpan(Typeface.BOLD),
                new UnderlineSpan());
        return s;
    }

    @Override
    public void onItemSelected(int menuItemId) {
    }

    @Override
    public void onMenuDismissed() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivitySetup.prepare(this);
        // The id 52 must match the id used in showNotification. If it differs, opening the screen
        // leaves the notification posted.
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            // dismiss the notification posted by showNotification
            manager.cancel(52);
        }
        // setContentView must run before the findViewById calls below, or they would find no
        // views.
        setContentView(Layouts.activity_sunset);
        ActivityUtils.setLightNavigationBar(this, false);
        applyImmersiveMode();

        TextView view = (TextView) findViewById(ViewIds.sunset_title);
        view.setText(getTitleText(this));
        view = (TextView) findViewById(ViewIds.headline);
        view.setText(buildHeadline(this));
        view = (TextView) findViewById(ViewIds.description);
        // LinkMovementMethod makes the link spans in the description respond to taps. Without it
        // the link is drawn but does nothing.
        view.setMovementMethod(LinkMovementMethod.getInstance());
        view.setLinkTextColor(ContextCompat.getColor(this, Colors.se_link));
        view.setText(buildDescription(this));
        findViewById(ViewIds.close_btn).setOnClickListener(
                new SunsetActivityClickListener(this));
    }

    private void applyImmersiveMode() {
        // LAYOUT_FULLSCREEN lets the content draw behind the system bars. LAYOUT_STABLE keeps the
        // reported insets fixed when the bars show or hide, so the layout does not jump.
        if (FeatureFlags.layoutBehindSystemBars) {
            Window window = getWindow();
            window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
    }

    public static void showNotification(Context context) {
        PendingIntent contentIntent = createContentIntent(context);
        // contentIntent is passed in two argument slots, so both lead back to this activity. The
        // headline and description are flattened to strings, so no styling or link spans reach the
        // notification.
        NotificationHelper.getInstance().showNotification(
                BoostNotificationManager.ChannelType.OverlayAlternative,
                null,
                52,
                false,
                null,
                Colors.red_500,
                Drawables.ic_notification_logo,
                null,
                buildHeadline(context).toString(),
                buildDescription(context).toString(),
                contentIntent,
                contentIntent,
                context.getString(Strings.sunset_notification_action),
                null,
                null,
                false,
                null);
    }

    private void onCloseClick(View v) {
        finish();
    }

    /**
     * This static bridge lets SunsetActivityClickListener call the private onCloseClick.
     */
    public static void handleCloseClick(SunsetActivity activity, View v) {
        activity.onCloseClick(v);
    }

    /**
     * @param context        Context to fire start activity intent from
     * @param launchFromHome true to start in a new task, false to bring an existing instance to the front
     */
    public static void launch(Context context, boolean launchFromHome) {
        Intent intent = new Intent(context, SunsetActivity.class);
        // NEW_TASK is needed when the context is not an Activity. REORDER_TO_FRONT moves an
        // instance already in the task to the top instead of stacking a second one.
        if (launchFromHome) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        }
        ActivityUtils.startActivitySafely(context, intent);
    }
}
