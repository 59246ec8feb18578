/*
 * Suggests one app that the app blocker has blocked but autopilot does not yet manage, so the user
 * can add it to autopilot or ignore it. findCandidateApps filters the blocker's uids and is shared
 * by the registry spec, the boost-result scorer, refresh and onRefresh, so all four agree on
 * whether the card has anything to show. refresh picks a random candidate, stores it in
 * selectedApp and builds the title, message, icon, menu and click handler from it, and those
 * handlers later act on the stored app. The card hides itself through the lifecycle delegate,
 * which onAttach binds to its container and onDetach releases.
 */
package com.opera.max.ui.v2.cards;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import androidx.annotation.Keep;
import androidx.core.content.ContextCompat;
import androidx.appcompat.widget.PopupMenu;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.opera.max.global.R;
import com.opera.max.ui.v2.AppIcons;
import com.opera.max.ui.v2.CardEvents;
import com.opera.max.ui.v2.UsageStats;
import com.opera.max.ui.v2.boost.ResultActivity;
import com.opera.max.util.Analytics;
import com.opera.max.util.TextUtil;
import com.opera.max.web.AppBlocker;
import com.opera.max.web.AppManager;
import com.opera.max.web.Autopilot;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class AddAppToAutopilotCard extends BaseCard implements CardLifecycle {

    /**
     * Priority is 0 while autopilot is enabled and at least one candidate exists, and -1
     * otherwise.
     */
    public static CardRegistry.CardSpec spec = new CardRegistry.CardSpecImpl(AddAppToAutopilotCard.class) {

        @Override
        public int priority(Context context, CardRegistry.CardState cardState, CardRegistry.CardContext cardContext) {
            return Autopilot.getInstance().isEnabled() && !findCandidateApps(context).isEmpty()
                    ? 0
                    : -1;
        }

        @Override
        public CardRegistry.CardCategory getCategory() {
            return CardRegistry.CardCategory.Other;
        }
    };

    /**
     * Scores 0 when autopilot is off, no candidate exists or the boost was skipped; otherwise 0.5
     * for a frequent or dominant result and 0.25 for any other, so a plain, non-skipped result
     * with one candidate scores 0.25.
     */
    public static ResultCardRegistry.CardScorer scorer = new ResultCardRegistry.CardScorerImpl(AddAppToAutopilotCard.class) {
        @Override
        public float score(Context context, ResultActivity.BoostResult boostResult) {
            if (!Autopilot.getInstance().isEnabled()
                    || findCandidateApps(context).isEmpty()
                    || boostResult.isSkipped()) {
                return 0.0f;
            }
            return boostResult.isFrequent() || boostResult.isDominant() ? 0.5f : 0.25f;
        }
    };

    /**
     * Bound to the container in onAttach and released in onDetach; dismiss asks it to hide the
     * card.
     */
    private final LifecycleDelegate lifecycle = new LifecycleDelegate(this);

    /**
     * Returns the uids worth suggesting, in the blocked set's iteration order, possibly empty but
     * never null. The two early exits return the shared immutable empty list, so callers must not
     * add to the result.
     */
    private static List<Integer> findCandidateApps(Context context) {
        Autopilot autopilot = Autopilot.getInstance();
        if (!autopilot.isEnabled()) {
            return Collections.emptyList();
        }
        Set<Integer> blockedUids = AppBlocker.getInstance(context).getBlockedUids();
        if (blockedUids.isEmpty()) {
            return Collections.emptyList();
        }

        List<Integer> candidates = new ArrayList<>(blockedUids.size());
        AppManager appManager = AppManager.getInstance(context);
        UsageStats usageStats = UsageStats.getInstance(context);

        for (int uid : blockedUids) {
            // Uids for which AppManager.isNoUid holds are dropped before any lookup.
            if (AppManager.isNoUid(uid)) {
                continue;
            }

            // Apps that autopilot already manages need no suggestion.
            if (autopilot.isManaged(uid)) {
                continue;
            }

            AppManager.AppInfo app = appManager.getApp(uid);
            // A uid with no app info, a non-launchable app, a system app or an app whose package
            // set holds the one excluded package name is not offered.
            if (app == null
                    || !app.isLaunchable()
                    || app.isSystemApp()
                    || app.getPackageSet().contains("com.facebook.katana")) {
                continue;
            }

            // Skip apps whose usage ratio is below 10%
            float usageRatio = usageStats.getUsageRatio(uid);
            // The test is strict, so a ratio of exactly 0.1 is kept while 0.09 is dropped.
            if (usageRatio < 0.1f) {
                continue;
            }

            candidates.add(uid);
        }

        return candidates;
    }

    @Keep
    public AddAppToAutopilotCard(Context context) {
        super(context);
    }

    /**
     * The app chosen by the latest refresh that found one; the menu, the click handler and
     * onRefresh all read it.
     */
    private AppManager.AppInfo selectedApp;

    @Override
    protected void refresh() {
        super.refresh();

        final Context context = getContext();

        List<Integer> candidates = findCandidateApps(context);
        // With no candidate the card is left as super.refresh made it.
        if (candidates.isEmpty()) {
            return;
        }

        // The list is freshly built, so shuffling it is allowed, and it makes element 0 a random
        // candidate; each refresh may suggest a different app.
        Collections.shuffle(candidates);

        selectedApp = AppManager.getInstance(context).getApp(candidates.get(0));
        // A null lookup stops the fill-in here.
        if (selectedApp == null) {
            return;
        }

        final int selectedAppUid = selectedApp.getUid();
        final String title = selectedApp.getLabel();
        String usage = TextUtil.formatRatio(UsageStats.getInstance(context).getUsageRatio(selectedAppUid));

        titleView.setText(context.getString(R.string.v2_add_app_to_autopilot_card_title, title));

        SpannableStringBuilder message =
                new SpannableStringBuilder(context.getString(R.string.v2_add_app_to_autopilot_card_message));
        // The message resource holds %1$s and %2$s placeholders; the label goes in plain and the
        // formatted usage ratio in bold green.
        TextUtil.applySpans(message, "%1$s", title);
        TextUtil.applySpans(message, "%2$s", usage,
                new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.v2_boost_green)),
                new StyleSpan(Typeface.BOLD));
        messageView.setText(message);

        // The icon is scaled to the platform's app icon size and centered without further scaling,
        // and the card background takes a color derived from the scaled icon.
        int appIconSize = getResources().getDimensionPixelSize(android.R.dimen.app_icon_size);
        Drawable icon = AppIcons.getIcon(context, selectedAppUid);
        Drawable scaledIcon = AppIcons.getScaledIcon(getResources(), icon, appIconSize);
        iconView.setImageDrawable(scaledIcon);
        iconView.setScaleType(ImageView.ScaleType.CENTER);
        setImageBgColor(AppIcons.getBackgroundColor(context, scaledIcon));

        setMenu(R.menu.v2_menu_add_app_to_autopilot_card, new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.v2_ignore:
                        Analytics.track(context, Analytics.AnalyticsEvent.CARD_ADD_APP_TO_AUTOPILOT_IGNORE_CLICKED);
                        // Ignoring goes through the blocker by app id rather than uid, and then
                        // hides the card.
                        AppBlocker.getInstance(context).ignore(selectedApp.getId());
                        dismiss();
                        return true;
                }
                return false;
            }
        });

        primaryButton.setText(R.string.v2_add);
        // The whole card acts as the add action: it enables autopilot for the stored app, shows a
        // long toast naming it, then hides the card.
        setCardClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.track(context, Analytics.AnalyticsEvent.CARD_ADD_APP_TO_AUTOPILOT_ADD_CLICKED);
                selectedApp.setAutopilotEnabled(true);
                Toast.makeText(context, context.getString(R.string.v2_enabled_savings_autopilot_for_app, title),
                        Toast.LENGTH_LONG).show();
                dismiss();
            }
        }, false);

        // Display events are recorded each time refresh gets this far with a selected app.
        CardEvents.getInstance().record(CardEvents.CardId.ADD_APP_TO_AUTOPILOT_CARD);
        Analytics.track(context, Analytics.AnalyticsEvent.CARD_ADD_APP_TO_AUTOPILOT_DISPLAYED);
    }

    @Override
    public void onAttach(Object container) {
        lifecycle.attach(container);
    }

    @Override
    public void onRefresh() {
        // Hides the card when no app was selected or the selected uid has left the candidate list,
        // for example after autopilot starts managing it or it is no longer blocked.
        if (selectedApp == null || !findCandidateApps(getContext()).contains(selectedApp.getUid())) {
            dismiss();
        }
    }

    @Override
    public void onPause() {

    }

    @Override
    public void onDetach() {
        lifecycle.detach();
    }

    private void dismiss() {
        lifecycle.hide();
    }
}
