/*
 * Shows VPN locations in two sections, the current location and the other locations, with an
 * optional action row. Taps on a row change the selected country or prompt the user about the
 * connection state. LocationAdapter rebuilds its snapshot of CountryManager and
 * WebConnectionManager state in reloadLocations. The fragment feeds it hint bits from four
 * listeners that are registered in onResume and removed in onPause, and it defers reloads while
 * item animations run. showVpnPrompt picks one toast or alert from the current connection flags,
 * while VpnDialogHelper separately shows a loading or locations-unavailable dialog whenever the
 * server configuration is not applied. locationSwitchPending and upgradeShown carry state across a
 * trip to the premium screen and are consumed in onResume.
 */
package com.opera.max.ui.dashboard;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.listeners.RecyclerViewGroupAdapter;
import app.ui.ActivityUtils;
import app.ui.BitUtils;
import app.ui.StringUtils;
import app.dialogs.AlertDialogs;
import app.dns.DnsManager;
import drawables.CircleDrawable;
import app.seldevo.PlanUtils;
import app.resources.ColorRes;
import app.resources.DimenRes;
import res.DrawableIds2;
import res.LayoutIds4;
import com.opera.max.ui.dashboard.StringIds;
import res.ViewIds;

import com.opera.max.BoostApplication;
import com.opera.max.boost.BaseTimer;
import com.opera.max.boost.BoostTimerManager;
import com.opera.max.ui.grace.ToggleButton;
import com.opera.max.ui.v2.cards.SwitchLocationCard;
import com.opera.max.ui.v2.custom.AbstractDividerItemDecoration;
import com.opera.max.util.DrawableHelper;
import com.opera.max.util.FeatureFlags;
import com.opera.max.util.LooperTask;
import com.opera.max.util.PromoStringKey;
import com.opera.max.util.ResourceMapper;
import com.opera.max.util.ServerConnection;
import com.opera.max.util.TextUtil;
import com.opera.max.util.TimeSpanFormatter;
import com.opera.max.vpn.SystemDnsMonitor;
import com.opera.max.vpn.VpnType;
import com.opera.max.web.BoostNotificationManager;
import com.opera.max.web.CountryFlag;
import com.opera.max.web.CountryManager;
import com.opera.max.web.PlanManager;
import com.opera.max.web.VpnStateController;
import com.opera.max.web.VpnStateManagerUtils;
import com.opera.max.web.WebConnectionManager;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The views, the adapter and the dialog helper are created in onCreateView and released in
 * onDestroyView. An activity implementing Host is told when the fragment is created and destroyed.
 */
public class VpnFragment extends Fragment {

    /**
     * Section 0 holds the current location, possibly a default-location row, and an optional
     * trailing action row. Section 1 holds every other location, sorted by name. Row counts, view
     * types and ids are all derived from the fields set in reloadLocations, so those methods must
     * be read and changed together.
     */
    class LocationAdapter extends RecyclerViewGroupAdapter {

        /**
         * Holds one location row. location is null for the default-location row, and
         * dividerVisible is read by the item decoration set up in onCreateView.
         */
        class LocationViewHolder extends RecyclerView.ViewHolder {
            private final AppCompatImageView flagView;
            private final TextView titleView;
            private final TextView subtitleView;
            private final ToggleButton toggle;
            private final View badgeView;
            private CountryFlag location;
            boolean dividerVisible;

            LocationViewHolder(View itemView) {
                super(itemView);
                flagView = (AppCompatImageView) itemView.findViewById(ViewIds.location_flag);
                titleView = (TextView) itemView.findViewById(ViewIds.location_title);
                subtitleView = (TextView) itemView.findViewById(ViewIds.location_subtitle);
                toggle = (ToggleButton) itemView.findViewById(ViewIds.location_switch);
                badgeView = itemView.findViewById(ViewIds.location_badges);

                toggle.setToggleListener(this::handleToggle);
                // Row taps call toggle() on the switch instead of handling the selection
                // themselves, so they share the switch's listener path.
                itemView.setOnClickListener(this::toggleRow);
            }

            /**
             * Decides from isChecked and from whether the row has a location. Unchecked with a
             * location makes that location the current country. Checked without a location opens
             * the VPN prompt. The remaining two cases clear the current country with null. For
             * example, an unchecked default row and a checked location row both end in
             * setCurrentCountry(null).
             */
            private boolean handleToggle(ToggleButton view) {
                boolean newState = view.isChecked();
                if (!newState && location != null) {
                    CountryManager.getInstance().setCurrentCountry(location.id);
                } else if (newState && location == null) {
                    Context context = view.getContext();
                    showVpnPrompt(context, false);
                } else {
                    CountryManager.getInstance().setCurrentCountry(null);
                }
                return false;
            }

            private void toggleRow(View view) {
                toggle.toggle();
            }

            /**
             * In bindChildView, classicPing receives selectedFailing, offline receives
             * vpnCountryMissing, and selected is true for every section-0 row. Each branch sets
             * text, drawables, visibility and clickability explicitly, because a recycled holder
             * may last have shown the other kind of row.
             */
            void bind(CountryFlag location, boolean classicPing, CountryFlag spdyCountry, boolean selected, boolean offline, int statusFlags,
                      boolean showDivider) {
                this.location = location;
                Context context = itemView.getContext();
                if (location != null) {
                    titleView.setText(location.getCountryName());
                    // The second loadDrawable argument is true only on a selected row that is
                    // offline or failing, the same cases that get a warning-colored subtitle
                    // below.
                    flagView.setImageDrawable(location.loadDrawable(UiUtils.getDimensionPixelSize2(DimenRes.icon_size), selected && (offline || classicPing)));
                    badgeView.setVisibility(View.GONE);

                    if (selected && offline) {
                        SpannableStringBuilder statusLabel = new SpannableStringBuilder(context.getString(StringIds.location_status_offline));
                        statusLabel.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, ColorRes.warning)), 0, statusLabel.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        subtitleView.setText(statusLabel);
                    } else if (selected && classicPing) {
                        SpannableStringBuilder statusLabel = new SpannableStringBuilder(context.getString(StringIds.location_status_failing));
                        statusLabel.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, ColorRes.warning)), 0, statusLabel.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        subtitleView.setText(statusLabel);
                    } else {
                        subtitleView.setText(location.alias);
                    }

                    // Location rows cap the subtitle at two lines and the default row allows six,
                    // so both branches must set the limit on a recycled view.
                    subtitleView.setMaxLines(2);

                    // Only the selected-and-offline case switches the track and thumb to warning
                    // drawables; failing alone keeps the normal ones.
                    if (selected && offline) {
                        toggle.setTrackResource(DrawableIds2.switch_track_warning);
                        toggle.setThumbResource(DrawableIds2.switch_thumb_warning);
                    } else {
                        toggle.setTrackResource(DrawableIds2.switch_track);
                        toggle.setThumbResource(DrawableIds2.switch_thumb);
                    }
                    toggle.setVisibility(View.VISIBLE);
                    itemView.setClickable(true);
                } else {
                    // Without a location, spdyCountry is shown on the default row only when it
                    // exists and statusFlags is exactly 0. Any set bit falls back to the generic
                    // default name and icon.
                    if (spdyCountry != null && statusFlags == 0) {
                        titleView.setText(spdyCountry.getCountryName());
                        flagView.setImageDrawable(spdyCountry.getDrawable(UiUtils.getDimensionPixelSize2(DimenRes.icon_size)));
                        badgeView.setVisibility(View.VISIBLE);
                        subtitleView.setText(StringIds.default_location_subtitle);
                    } else {
                        titleView.setText(StringIds.default_location_name);
                        flagView.setImageDrawable(DrawableHelper.getTintedDrawable(context, DrawableIds2.ic_default_location, DimenRes.icon_size, ColorRes.icon_default));
                        badgeView.setVisibility(View.GONE);
                        // Bit 2 of statusFlags, the same bit isVpnEnabled tests, decides the
                        // warning subtitle on a selected default row.
                        boolean noVpn = BitUtils.hasFlag(statusFlags, 2);

                        if (selected && noVpn) {
                            SpannableStringBuilder statusLabel = new SpannableStringBuilder(context.getString(StringIds.location_status_offline));
                            statusLabel.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, ColorRes.warning)), 0, statusLabel.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            subtitleView.setText(statusLabel);
                        } else {
                            subtitleView.setText(StringIds.default_location_subtitle);
                        }
                    }

                    subtitleView.setMaxLines(6);
                    toggle.setTrackResource(DrawableIds2.switch_track);
                    toggle.setThumbResource(DrawableIds2.switch_thumb);
                    // A selected default row hides its switch and stops taking clicks, so it
                    // cannot be toggled off from the list. An unselected default row stays
                    // tappable.
                    if (selected) {
                        toggle.setVisibility(View.GONE);
                        itemView.setClickable(false);
                    } else {
                        toggle.setVisibility(View.VISIBLE);
                        itemView.setClickable(true);
                    }
                }

                // The drawables may have changed above, so the drawable state is refreshed before
                // setCheckedDirect applies the checked state.
                toggle.refreshDrawableState();
                toggle.setCheckedDirect(selected);

                // Read by shouldDrawDivider in the decoration added in onCreateView.
                dividerVisible = showDivider;
            }
        }

        /**
         * The trailing row of section 0. It shows a message and at most one command, both chosen
         * by bindAction from the adapter's cached state.
         */
        class ActionViewHolder extends RecyclerView.ViewHolder {
            private final TextView titleView;
            private final TextView actionView;

            ActionViewHolder(View itemView) {
                super(itemView);
                titleView = (TextView) itemView.findViewById(ViewIds.action_title);
                actionView = (TextView) itemView.findViewById(ViewIds.action_command);
            }

            private static void onActionPermission(Context context) {
                checkVpnPermission(context);
            }

            /**
             * Computes the same connection and DNS conditions that onResume checks, stores the
             * result in the fragment's locationSwitchPending, and then opens the premium screen.
             * onResume can then start the VPN directly once the user returns.
             */
            private void onActionSwitch(WebConnectionManager.StateFlags stateFlags, Context context) {
                boolean connected = stateFlags.anyFlag && !stateFlags.restricted && !stateFlags.noMobile
                        && !(stateFlags.noWifi && FeatureFlags.getInstance().isUdsEnabled());
                boolean dnsError = DnsManager.getInstance().getSelectedServer() != null && !SystemDnsMonitor.getInstance().isOverridden()
                        && !DnsManager.isCompatibleWithPrivacyMode();
                boolean dnsWarning = SystemDnsMonitor.getInstance().isActive();
                locationSwitchPending = connected && !dnsError && !dnsWarning;
                openPremiumScreen(context);
            }

            private void onActionStart(Context context) {
                applyVpnState(context, false, false);
            }

            /**
             * Both the open-prompt and retry actions use the dialog form of showVpnPrompt, not the
             * toast form.
             */
            private void onActionOpenPrompt(Context context) {
                showVpnPrompt(context, false);
            }

            private void onActionRetry(Context context) {
                showVpnPrompt(context, false);
            }

            /**
             * The start and dismiss actions take the same path: applyVpnState with neither hint
             * nor privacy mode. That path still turns on Wi-Fi privacy when needed and checks the
             * VPN permission.
             */
            private void onActionDismiss(Context context) {
                applyVpnState(context, false, false);
            }

            /**
             * privacyMode true lets applyVpnState report added time through showDataSavedToast.
             */
            private void onActionPremium(Context context) {
                applyVpnState(context, false, true);
            }

            /**
             * The clicked view is not used; the action chosen in bindAction runs as it is.
             */
            private static void runAction(Runnable runnable, View view) {
                runnable.run();
            }

            /**
             * Conditions are checked in a fixed priority: no selection, VPN not in use, no network
             * or no Wi-Fi, no mobile in test mode, screen off, privacy off, and finally two
             * message-only cases. For example, flags with both noWifi and screenOff set show the
             * no-network message, because that branch is reached first.
             */
            void bindAction() {
                // statusFlags is the raw bit set cached by reloadLocations, decoded here into
                // named flags.
                WebConnectionManager.StateFlags flags = WebConnectionManager.StateFlags.fromBits(LocationAdapter.this.statusFlags);
                Context context = itemView.getContext();
                Runnable action;
                int titleId;
                int actionId;
                if (selected == null) {
                    titleId = StringIds.screen_off_message;
                    actionId = StringIds.screen_off_button;
                    action = () -> onActionPermission(context);
                } else if (vpnOff) {
                    titleId = StringIds.vpn_not_included_title;
                    actionId = StringIds.upgrade_button;
                    action = () -> onActionSwitch(flags, context);
                } else if (flags.noNetwork || flags.noWifi) {
                    titleId = StringIds.no_network_message;
                    actionId = StringIds.connection_dialog_button;
                    // With no network at all the action starts directly; when only Wi-Fi is
                    // missing it opens the prompt instead.
                    action = flags.noNetwork ? () -> onActionStart(context) : () -> onActionOpenPrompt(context);
                } else if (flags.noMobile && FeatureFlags.getInstance().isTestMode()) {
                    titleId = StringIds.no_mobile_message;
                    actionId = StringIds.connection_dialog_button;
                    action = () -> onActionRetry(context);
                } else if (flags.screenOff) {
                    titleId = StringIds.screen_off_message;
                    actionId = StringIds.screen_off_button;
                    action = () -> onActionDismiss(context);
                } else if (flags.privacyOff) {
                    titleId = StringIds.privacy_off_message;
                    actionId = ResourceMapper.getSettingsStringId(PromoStringKey.v2_add_time);
                    action = () -> onActionPremium(context);
                } else if (!flags.restricted && (!flags.noMobile || FeatureFlags.getInstance().isTestMode())) {
                    titleId = StringIds.screen_off_message;
                    actionId = 0;
                    action = null;
                } else {
                    titleId = StringIds.vpn_limited_message;
                    actionId = 0;
                    action = null;
                }

                titleView.setText(titleId);
                // A zero actionId hides the command view. A non-zero one gets a fresh click
                // listener on every bind, because the holder may be recycled.
                if (actionId != 0) {
                    actionView.setVisibility(View.VISIBLE);
                    actionView.setText(actionId);
                    actionView.setOnClickListener(view -> runAction(action, view));
                } else {
                    actionView.setVisibility(View.GONE);
                }
            }
        }

        /**
         * Header for a section; its text is set per section in bindGroupView.
         */
        private class HeaderViewHolder extends RecyclerView.ViewHolder {
            final TextView titleView;

            HeaderViewHolder(View itemView) {
                super(itemView);
                titleView = (TextView) itemView.findViewById(ViewIds.header_title);
            }
        }

        private final LayoutInflater inflater;
        /**
         * Maps a location id to the order in which it was first seen. The map is never cleared, so
         * a location keeps the same stable id across reloads.
         */
        private final Map indexByKey = new HashMap<>();
        /**
         * The other-locations section: CountryFlag entries, sorted, with at most one null entry
         * standing for the default row.
         */
        private final List locations = new ArrayList<>();
        private final Comparator<CountryFlag> comparator = LocationAdapter::compareLocationNames;
        /**
         * True when a location is selected, a VPN country is set and CountryManager reports
         * failing. It is passed to bind as classicPing.
         */
        private boolean selectedFailing;
        /**
         * True when the server configuration is not applied or no VPN country id is set. It drives
         * the row layout of section 0.
         */
        private boolean vpnCountryMissing;
        private boolean vpnOff;
        /**
         * The bits from WebConnectionManager.getFlags(). Bit 2 is tested by isVpnEnabled and by
         * bind, and the whole value must be 0 for spdyCountry to be shown.
         */
        private int statusFlags;
        private CountryFlag selected;
        private CountryFlag spdyCountry;

        LocationAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        /**
         * Decides whether section 0 ends in an action row. It is true for a selected location
         * without a VPN country, or for no selection while bit 2 is set. For example, a selected
         * location with a VPN country set gives false, so section 0 is just that one row.
         */
        private boolean hasSelectedLocation() {
            return selected != null && vpnCountryMissing || selected == null && isVpnEnabled();
        }

        /**
         * Picks which section-0 row shows the selected location. With a VPN country set it is row
         * 0. With none and bit 2 set it is also row 0, and the action row is row 1. With none and
         * bit 2 clear, row 0 is the default row, row 1 the selection and row 2 the action. When
         * selected is null, row 0 is bound to null either way and appears as the default row.
         */
        private boolean isSelectedRow(int section, int row) {
            return section == 0 && (vpnCountryMissing && selected != null && !isVpnEnabled() && row == 1 || vpnCountryMissing && selected != null && isVpnEnabled() && row == 0 || !vpnCountryMissing && row == 0);
        }

        private boolean isVpnEnabled() {
            return BitUtils.hasFlag(statusFlags, 2);
        }

        /**
         * Only section 0 has an action row, and only as its last row while hasSelectedLocation is
         * true.
         */
        private boolean isLastRow(int section, int row) {
            return section == 0 && hasSelectedLocation() && row + 1 == getChildCount(0);
        }

        /**
         * Null sorts before any location, so the default-row entry heads section 1, and two nulls
         * compare equal. Names are compared with the default locale's Collator rather than by code
         * point.
         */
        private static int compareLocationNames(CountryFlag lhs, CountryFlag rhs) {
            if (lhs == null || rhs == null) {
                return lhs == rhs ? 0 : lhs == null ? -1 : 1;
            }

            String nameLhs;
            String nameRhs;
            // Entries that share a country code would have the same country name, so their aliases
            // are compared instead.
            if (StringUtils.equals(lhs.countryCode, rhs.countryCode)) {
                nameLhs = lhs.alias;
                nameRhs = rhs.alias;
            } else {
                nameLhs = lhs.getCountryName();
                nameRhs = rhs.getCountryName();
            }

            return Collator.getInstance().compare(nameLhs, nameRhs);
        }

        // Hint bits: 1 = VPN availability, 2 = connection state, 4 = location list.
        private void reloadLocations(int statusHints, boolean fullReload) {
            Context context = inflater.getContext();
            boolean sectionsChanged = false;

            // Bit 1 refreshes vpnOff from CountryManager. A change alters which action section 0
            // shows, so it marks the sections as changed.
            if (fullReload || BitUtils.hasFlag(statusHints, 1)) {
                boolean newValue = !CountryManager.getInstance().isUsingVpn();
                if (vpnOff != newValue) {
                    vpnOff = newValue;
                    sectionsChanged = true;
                }
            }
            // A change in the connection flags also forces the location rebuild by adding bit 4,
            // because the section-0 layout and the default row depend on statusFlags. For example,
            // hints 2 with the flags changing from 0 to 2 become hints 6, and the list is rebuilt.
            if (fullReload || BitUtils.hasFlag(statusHints, 2) || BitUtils.hasFlag(statusHints, 4)) {
                int newValue = WebConnectionManager.ensureInstance(context).getFlags();
                if (statusFlags != newValue) {
                    statusFlags = newValue;
                    statusHints |= 4;
                    sectionsChanged = true;
                }
            }
            if (fullReload || BitUtils.hasFlag(statusHints, 4)) {
                CountryManager manager = CountryManager.getInstance();
                ServerConnection.ConnectionTarget target = new ServerConnection.ConnectionTarget();
                // Until the server configuration is applied there is no selection and no list.
                // vpnCountryMissing is set to true, so section 0 shows only the default row, plus
                // the action row when bit 2 is set.
                if (!manager.isServerConfigApplied(target)) {
                    selected = null;
                    spdyCountry = null;
                    vpnCountryMissing = true;
                    locations.clear();
                    selectedFailing = false;
                } else {
                    selected = manager.getCurrentCountry();
                    spdyCountry = manager.getSpdyCountry();
                    vpnCountryMissing = manager.getVpnCountryId() == null;
                    selectedFailing = selected != null && !vpnCountryMissing && manager.isFailing();
                    locations.clear();
                    // Flagged locations are skipped. The selected location, compared by reference,
                    // still gets an id in indexByKey but stays out of the list, since section 0
                    // shows it.
                    for (CountryFlag location : (Collection<CountryFlag>) manager.getCountries()) {
                        if (location != null && !location.isFlagSet()) {
                            if (location != selected) {
                                locations.add(location);
                            }
                            if (!indexByKey.containsKey(location.id)) {
                                indexByKey.put(location.id, indexByKey.size());
                            }
                        }
                    }
                    // A null entry stands for the default row in section 1. It is added exactly
                    // when a location is selected and section 0 has no default row of its own,
                    // that is, when a VPN country is set or bit 2 is set. So id 2 from getChildId
                    // never appears twice.
                    if ((!vpnCountryMissing || isVpnEnabled()) && selected != null) {
                        locations.add(null);
                    }
                    // Sorting puts that null entry first, per compareLocationNames.
                    Collections.sort(locations, comparator);
                }
            }

            // refreshGroups is skipped when only bit 1 or bit 2 was passed and nothing changed.
            if (fullReload || sectionsChanged || BitUtils.hasFlag(statusHints, 4)) {
                refreshGroups();
            }
        }

        private void reloadWithFlags(int flags) {
            reloadLocations(flags, false);
        }

        /**
         * 7 sets all three hint bits, and fullReload makes every step run regardless of them.
         */
        private void reloadAll() {
            reloadLocations(7, true);
        }

        @Override
        public void onLoadMore() {
        }

        @Override
        public int getChildViewType(int section, int row) {
            // View type 2 is the action row and 1 is a location row. createChildView must agree
            // with these two values.
            return isLastRow(section, row) ? 2 : 1;
        }

        /**
         * Any view type other than 1 gets the action layout, whose spacer is backed by a circle in
         * the action background color. The holder is stored as the view tag, which bindChildView
         * and the divider decoration read back.
         */
        @Override
        public View createChildView(ViewGroup parent, int viewType) {
            View view;
            if (viewType != 1) {
                view = inflater.inflate(LayoutIds4.location_action_item, parent, false);
                view.findViewById(ViewIds.action_spacer).setBackground(new CircleDrawable(ContextCompat.getColor(view.getContext(), ColorRes.action_background)));
                view.setTag(new ActionViewHolder(view));
            } else {
                view = inflater.inflate(LayoutIds4.location_item, parent, false);
                view.setTag(new LocationViewHolder(view));
            }
            return view;
        }

        /**
         * Section 0 has one base row, plus one for the action row when hasSelectedLocation is
         * true, plus one more default row when a selection exists without a VPN country and bit 2
         * is clear; that last case gives 3 rows. Section 1 is the location list, including its
         * null entry.
         */
        @Override
        public int getChildCount(int section) {
            if (section == 0) {
                return selected == null ? (hasSelectedLocation() ? 1 : 0) + 1 : (hasSelectedLocation() ? 1 : 0) + 1 + (vpnCountryMissing && !isVpnEnabled() ? 1 : 0);
            } else if (section == 1) {
                return locations.size();
            } else {
                return 0;
            }
        }

        /**
         * Section 0 is the current location and section 1 the other locations; bindGroupView
         * titles them in that order.
         */
        @Override
        public int getGroupCount() {
            return 2;
        }

        @Override
        public int getGroupViewType(int section) {
            return 0;
        }

        @Override
        public int getGroupHeaderTypeCount() {
            return 1;
        }

        @Override
        public View createGroupView(ViewGroup parent, int viewType) {
            View view = inflater.inflate(LayoutIds4.location_section_header, parent, false);
            view.setTag(new HeaderViewHolder(view));
            return view;
        }

        /**
         * Ids 1 and 2 are reserved for the action row and for any null-location row, so location
         * ids start at 3 from their indexByKey position. For example, the third location ever seen
         * has index 2 and id 5. A location missing from indexByKey gets -1.
         */
        @Override
        public long getChildId(int section, int row) {
            if (isLastRow(section, row)) {
                return 1;
            }
            CountryFlag location = isSelectedRow(section, row) ? selected : (section == 1 && row >= 0 && row < locations.size() ? (CountryFlag) locations.get(row) : null);
            if (location == null) {
                return 2;
            }
            Integer index = (Integer) indexByKey.get(location.id);
            return index != null ? index + 3L : -1L;
        }

        /**
         * Location rows get a background and vertical padding from their position in the section
         * and are then bound. Every section-0 row is bound as selected, and the action row is
         * bound from the adapter state alone.
         */
        @Override
        public void bindChildView(int section, int row, View view, int viewType) {
            if (view.getTag() instanceof RecyclerView.ViewHolder) {
                if (view.getTag() instanceof LocationViewHolder) {
                    boolean firstRow = row == 0;
                    boolean lastRow = row + 1 == getChildCount(section);
                    int paddingBottom;
                    int paddingTop;
                    int backgroundResource;
                    // The action row counts toward getChildCount, so a location row above it is
                    // not treated as last. Example: a section with one row uses the single
                    // background with outer padding on both sides, while the middle row of three
                    // gets inner padding on both sides.
                    if (firstRow && lastRow) {
                        backgroundResource = DrawableIds2.bg_row_single;
                        paddingTop = DimenRes.row_padding_outer;
                        paddingBottom = paddingTop;
                    } else if (firstRow) {
                        backgroundResource = DrawableIds2.bg_row_first;
                        paddingTop = DimenRes.row_padding_outer;
                        paddingBottom = DimenRes.row_padding_inner;
                    } else if (lastRow) {
                        backgroundResource = DrawableIds2.bg_row_last;
                        paddingTop = DimenRes.row_padding_inner;
                        paddingBottom = DimenRes.row_padding_outer;
                    } else {
                        backgroundResource = DrawableIds2.bg_row_middle;
                        paddingTop = DimenRes.row_padding_inner;
                        paddingBottom = paddingTop;
                    }

                    view.setBackgroundResource(backgroundResource);
                    view.setPaddingRelative(view.getPaddingStart(),
                            view.getResources().getDimensionPixelOffset(paddingTop),
                            view.getPaddingEnd(),
                            view.getResources().getDimensionPixelOffset(paddingBottom));

                    ((LocationViewHolder) view.getTag()).bind(section == 0 ? (isSelectedRow(section, row) ? selected : null) : (CountryFlag) locations.get(row),
                            selectedFailing, spdyCountry, section == 0, vpnCountryMissing, statusFlags,
                            !lastRow && !isLastRow(section, row + 1));
                } else if (view.getTag() instanceof ActionViewHolder) {
                    ((ActionViewHolder) view.getTag()).bindAction();
                }
            }
        }

        @Override
        public void bindGroupView(int section, View view, int paddingBottom) {
            // Any section other than 0 or 1 gets empty text, although getGroupCount reports only
            // two sections.
            if (view.getTag() instanceof HeaderViewHolder) {
                HeaderViewHolder holder = (HeaderViewHolder) view.getTag();
                switch (section) {
                    case 0:
                        holder.titleView.setText(StringIds.current_location_header);
                        break;
                    case 1:
                        holder.titleView.setText(StringIds.other_locations_header);
                        break;
                    default:
                        holder.titleView.setText("");
                        break;
                }
            }
        }
    }

    /**
     * Manages two dialogs for when CountryManager has no applied server configuration. firstDialog
     * is a loading dialog shown while a status request is pending, and secondDialog offers retry
     * or details. showPrompt never leaves both open, and statusListener is registered only
     * alongside firstDialog.
     */
    static class VpnDialogHelper {
        private final Context context;
        private AlertDialog firstDialog;
        private CountryManager.StatusListener statusListener;
        private AlertDialog secondDialog;
        private VpnType vpnType;

        VpnDialogHelper(Context context) {
            this.context = context;
        }

        /**
         * The field is cleared before dismiss, so onSecondDialogDismissed finds a different value
         * and leaves the field alone.
         */
        private void dismissSecondDialog() {
            if (secondDialog != null) {
                Dialog dialog = secondDialog;
                secondDialog = null;
                dialog.dismiss();
            }
        }

        /**
         * Clearing firstDialog before dismissing means onFirstDialogDismissed sees a different
         * value and does not unregister or re-prompt. Only a dismissal not started here, such as
         * one by the user, triggers that follow-up.
         */
        private void dismissFirstDialog() {
            if (firstDialog != null) {
                Dialog dialog = firstDialog;
                firstDialog = null;
                dialog.dismiss();
            }
        }

        /**
         * Runs only if this dialog is still the current one. It drops the status listener and
         * falls back to showPrompt without a server request, which shows the unavailable dialog if
         * the configuration is still not applied.
         */
        private void onFirstDialogDismissed(DialogInterface dialogInterface, AlertDialog alertDialog) {
            if (firstDialog == alertDialog) {
                firstDialog = null;
                unregisterListener();
                showDisconnectedDialog();
            }
        }

        private void unregisterListener() {
            if (statusListener != null) {
                CountryManager.getInstance().removeStatusListener(statusListener);
                statusListener = null;
            }
        }

        /**
         * Retry asks for a fresh status with serverRequest true, which may show the loading dialog
         * in place of this one.
         */
        private void onRetryClicked(DialogInterface dialogInterface, int which) {
            dismissSecondDialog();
            showPrompt(new ServerConnection.ConnectionTarget(), true);
        }

        private void onSettingsClicked(DialogInterface dialogInterface, int which) {
            dismissSecondDialog();
            context.startActivity(BoostNotificationManager.getLaunchIntent(context.getPackageName()));
        }

        private void onSecondDialogDismissed(DialogInterface dialogInterface, AlertDialog alertDialog) {
            if (secondDialog == alertDialog) {
                secondDialog = null;
            }
        }

        /**
         * An applied configuration closes everything. An open loading dialog means a request is
         * already pending, so nothing else is shown. With serverRequest, the loading dialog
         * appears only if requestStatus accepts the listener. Otherwise the unavailable dialog is
         * shown, but only when no dialog is open.
         */
        private void showPrompt(ServerConnection.ConnectionTarget connectionTarget, boolean serverRequest) {
            if (CountryManager.getInstance().isServerConfigApplied(connectionTarget)) {
                dismissAll();
                return;
            }

            if (firstDialog != null) {
                return;
            }

            if (serverRequest) {
                CountryManager.StatusListener statusListener = new CountryManager.StatusListener() {
                    @Override
                    public void onStatusChanged() {
                        // Only the listener currently stored reacts, so a callback from a replaced
                        // request is ignored.
                        if (VpnDialogHelper.this.statusListener == this) {
                            dismissFirstDialog();
                            unregisterListener();
                            // The toast confirms the configuration arrived. showDisconnectedDialog
                            // then either closes all dialogs or shows the unavailable one.
                            if (CountryManager.getInstance().isServerConfigApplied(new ServerConnection.ConnectionTarget())) {
                                Toast.makeText(ActivityUtils.createThemedContext(context), StringIds.locations_loaded_toast, Toast.LENGTH_SHORT).show();
                            }
                            showDisconnectedDialog();
                        }
                    }
                };
                // When requestStatus returns false, no loading dialog is shown and no listener is
                // stored, so the block below shows the unavailable dialog if nothing is open.
                if (CountryManager.getInstance().requestStatus(statusListener)) {
                    dismissSecondDialog();
                    View view = LayoutInflater.from(context).inflate(LayoutIds4.loading_dialog, null, false);
                    TextView message = (TextView) view.findViewById(ViewIds.loading_message);
                    message.setText(StringIds.loading_locations_message);
                    AlertDialog.Builder builder = new AlertDialog.Builder(context, ActivityUtils.DEFAULT_THEME);
                    builder.setView(view);
                    AlertDialog alertDialog = builder.create();
                    alertDialog.setOnDismissListener(dialogInterface -> onFirstDialogDismissed(dialogInterface, alertDialog));
                    Window window = alertDialog.getWindow();
                    if (window != null) {
                        window.setGravity(Gravity.CENTER);
                    }

                    // The fields are set before show() so the dismiss and status callbacks can
                    // match this dialog and this listener.
                    firstDialog = alertDialog;
                    VpnDialogHelper.this.statusListener = statusListener;
                    alertDialog.show();
                }
            }

            if (firstDialog == null && secondDialog == null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context, ActivityUtils.DEFAULT_THEME);
                builder.setIcon(DrawableHelper.getTintedDrawable(context, DrawableIds2.ic_locations_unavailable, DimenRes.icon_size, ColorRes.warning));
                builder.setTitle(StringIds.locations_unavailable_title);
                builder.setMessage(StringIds.locations_unavailable_message);
                // Not cancelable, so it closes through its buttons or through dismissAll.
                builder.setCancelable(false);
                builder.setPositiveButton(StringIds.retry_button, this::onRetryClicked);
                builder.setNegativeButton(StringIds.details_button, this::onSettingsClicked);
                AlertDialog alertDialog = builder.create();
                alertDialog.setOnDismissListener(dialogInterface -> onSecondDialogDismissed(dialogInterface, alertDialog));
                secondDialog = alertDialog;
                alertDialog.show();
            }
        }


        /**
         * A change in VpnType since the last call triggers a fresh status request; otherwise the
         * prompt is only re-evaluated. This includes the first call, while vpnType is still null,
         * if the new value differs.
         */
        void checkConnectionChange() {
            ServerConnection.ConnectionTarget target = new ServerConnection.ConnectionTarget();
            VpnType newType = VpnType.of(target);
            if (vpnType != newType) {
                vpnType = newType;
                showPrompt(target, true);
            } else {
                showPrompt(target, false);
            }
        }

        void dismissAll() {
            dismissFirstDialog();
            dismissSecondDialog();
            unregisterListener();
        }

        /**
         * Called on every country change and whenever a loading dialog ends.
         */
        void showDisconnectedDialog() {
            showPrompt(new ServerConnection.ConnectionTarget(), false);
        }
    }

    /**
     * Implemented by the activity to learn when this fragment is created and destroyed. onAttach
     * picks it up only if the activity implements it.
     */
    public interface Host {
        void onFragmentCreated(VpnFragment fragment);

        void onFragmentDetached(VpnFragment fragment);
    }

    /**
     * The one location-change toast owned by this fragment. showToast cancels it before showing a
     * new one, and onDestroyView cancels it too.
     */
    private Toast toast;
    private SwitchLocationCard locationCard;
    private RecyclerView recyclerView;
    private LocationAdapter adapter;
    private VpnDialogHelper dialogHelper;
    /**
     * The last seen hasDisconnectReason value, seeded in onResume and compared in
     * onVpnSessionChanged.
     */
    private boolean vpnActive;
    /**
     * The current country id as of the last check, so updateSelectedLocation reacts only to a real
     * change.
     */
    private String lastConnectionState;
    /**
     * Hint bits gathered while a reload is deferred. They are cleared once passed to the adapter
     * or replaced by a full reload.
     */
    private int pendingRefreshFlags;
    /**
     * Whether onResume's prompt was shown. Once it is set, later resumes skip the prompt until
     * openPremiumScreen or onCreateView clears it.
     */
    private boolean upgradeShown;
    /**
     * Set before opening the premium screen, in onActionSwitch and the upgrade dialog only when
     * the connection looked usable. onResume starts the VPN if it is still set and its conditions
     * hold, and then always clears it.
     */
    private boolean locationSwitchPending;
    private Host host;

    /**
     * Plan changes reload with bit 1, state-controller changes go to onVpnSessionChanged,
     * connection updates reload with bit 2, and country changes go to updateSelectedLocation,
     * which reloads with bit 4.
     */
    private final PlanManager.PlanListener vpnStateListener = () -> onVpnLocationsChanged();
    private final VpnStateController.StateListener networkStateListener = () -> onVpnSessionChanged();
    private final WebConnectionManager.StateListener proxyModeListener = new WebConnectionManager.StateAdapter() {
        @Override
        public void onUpdated() {
            refreshLocations(2);
        }
    };
    private final CountryManager.CountryListener connectionListener = () -> updateSelectedLocation();
    /**
     * Passed to each alert from showVpnPrompt; onPause dismisses the alerts through it.
     */
    private final AlertDialogs.DialogHolder dialogDismissListener = new AlertDialogs.DialogHolder();
    /**
     * Retries a deferred reload with the hints collected so far, going back through
     * refreshLocations so it can defer again.
     */
    private final LooperTask refreshThrottle = new LooperTask() {
        @Override
        protected void runTask() {
            refreshLocations(pendingRefreshFlags);
        }
    };

    /**
     * With isUdsEnabled true, confirming only calls stopUds. Otherwise, with no mobile in test
     * mode, mobile privacy is turned on first. applyVpnState then shows its connection hint only
     * when status, the disabled value from showVpnPrompt, is false; when status is true the
     * limited toast is shown instead.
     */
    private void handleVpnSwitchConfirmed(Context context, WebConnectionManager.StateFlags stateFlags, boolean status, DialogInterface dialogInterface, int which) {
        if (FeatureFlags.getInstance().isUdsEnabled()) {
            FeatureFlags.getInstance().stopUds(context);
        } else {
            if (stateFlags.noMobile && FeatureFlags.getInstance().isTestMode()) {
                disableMobileDataIfNeeded(context);
                WebConnectionManager connectionManager = WebConnectionManager.ensureInstance(context);
                connectionManager.setPrivacy(WebConnectionManager.NetworkType.Mobile, true);
            }

            applyVpnState(context, !status, false);
            if (status) {
                Toast.makeText(ActivityUtils.createThemedContext(context), StringIds.vpn_limited_message, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Turns on mobile privacy and then starts the VPN as startVpnWithoutPrompt does, which also
     * turns on Wi-Fi privacy when isUdsEnabled is false.
     */
    private void handleMobileDataConfirmed(Context context, DialogInterface dialogInterface, int which) {
        WebConnectionManager connectionManager = WebConnectionManager.ensureInstance(context);
        connectionManager.setPrivacy(WebConnectionManager.NetworkType.Mobile, true);
        startVpnWithoutPrompt(context);
    }

    /**
     * status is the disabled value computed in showVpnPrompt. True skips the connected hint and
     * shows the limited toast.
     */
    private void handleStartVpnConfirmed(Context context, boolean status , DialogInterface dialogInterface, int which) {
        applyVpnState(context, !status, false);
        if (status) {
            Toast.makeText(ActivityUtils.createThemedContext(context), StringIds.vpn_limited_message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Always passes privacyMode true with no hint, so showDataSavedToast may report added time.
     */
    private void handleStartVpnWithFlagConfirmed(Context context, boolean status, DialogInterface dialogInterface, int which) {
        applyVpnState(context, false, true);
        if (status) {
            Toast.makeText(ActivityUtils.createThemedContext(context), StringIds.vpn_limited_message, Toast.LENGTH_SHORT).show();
        }
    }

    public static VpnFragment newInstance() {
        return new VpnFragment();
    }

    /**
     * Clears upgradeShown so the next onResume may show the prompt again.
     */
    private void openPremiumScreen(Context context) {
        upgradeShown = false;
        PremiumActivity.start(context, false);
    }

    /**
     * The previous toast is cancelled first so that location-change toasts replace each other
     * rather than queue.
     */
    private void showToast(Context context, CharSequence message, int duration) {
        dismissToast();
        toast = Toast.makeText(ActivityUtils.createThemedContext(context), message, duration);
        toast.show();
    }

    public void setLocationsVisible(boolean visible) {
    }

    /**
     * Hints accumulate in pendingRefreshFlags. While the item animator is running, the reload is
     * deferred by scheduling refreshThrottle with 100, and its runTask calls back here with the
     * accumulated bits. For example, hint 2 arriving mid-animation and hint 4 after it end in one
     * reload with 6. A zero hint does nothing, so a deferred run with nothing pending is skipped.
     */
    private void refreshLocations(int statusHints) {
        if (statusHints != 0) {
            pendingRefreshFlags |= statusHints;
            boolean animationsRunning = false;
            if (recyclerView != null) {
                RecyclerView.ItemAnimator animator = recyclerView.getItemAnimator();
                if (animator != null) {
                    animationsRunning = animator.isRunning();
                }
            }
            if (animationsRunning) {
                refreshThrottle.schedule(100);
            } else {
                refreshThrottle.cancel();
                if (adapter != null) {
                    adapter.reloadWithFlags(pendingRefreshFlags);
                }
                pendingRefreshFlags = 0;
            }
        }
    }

    /**
     * Returns true when it showed a toast or alert. It returns false when the fragment is not
     * resumed, context is null, no country is selected or no case applies. Cases are checked in
     * order: VPN not in use, connected, noWifi, noMobile in test mode, screenOff, privacyOff and
     * disabled. toast selects a short toast instead of a dialog, and overridden and active add DNS
     * warnings to dialog text.
     */
    private boolean showVpnPrompt(Context context, boolean toast) {
        if (isResumed() && context != null) {
            CountryFlag selected = CountryManager.getInstance().getCurrentCountry();
            if (selected != null) {
                WebConnectionManager.StateFlags flags = WebConnectionManager.StateFlags.fromBits(WebConnectionManager.ensureInstance(context).getFlags());
                boolean connected = flags.anyFlag && !flags.restricted && !flags.noMobile && !(flags.noWifi && FeatureFlags.getInstance().isUdsEnabled());
                // disabled is true when restricted, or when there is no mobile outside test mode.
                // It is passed to the confirm handlers as their status.
                boolean disabled = flags.restricted || flags.noMobile && !FeatureFlags.getInstance().isTestMode();
                boolean overridden = DnsManager.getInstance().getSelectedServer() != null && !SystemDnsMonitor.getInstance().isOverridden() && !DnsManager.isCompatibleWithPrivacyMode();
                boolean active = SystemDnsMonitor.getInstance().isActive();
                if (!CountryManager.getInstance().isUsingVpn()) {
                    if (toast) {
                        Toast.makeText(ActivityUtils.createThemedContext(context), StringIds.vpn_unavailable_message, Toast.LENGTH_SHORT).show();
                    } else {
                        // The upgrade wording is used only when the connection is usable and
                        // neither DNS condition holds. The confirm handler records that same
                        // condition in locationSwitchPending.
                        AlertDialogs.showAlert(context,
                                PlanUtils.getPremiumPlusIcon(context, DimenRes.icon_size, ColorRes.icon_default),
                                StringIds.vpn_unavailable_title,
                                context.getString(connected && !overridden && !active ? StringIds.vpn_unavailable_upgrade_message : StringIds.vpn_unavailable_message),
                                StringIds.upgrade_button,
                                (dialogInterface, which) -> onUpgradeDialogConfirmed(connected, overridden, active, context, dialogInterface, which),
                                dialogDismissListener
                        );
                    }
                    return true;
                } else if (connected) {
                    if (toast) {
                        // The toast text follows its own priority: no network or no Wi-Fi, then
                        // screen off, then privacy off, else no network.
                        int messageId = flags.noNetwork || flags.noWifi ? StringIds.no_network_message : (flags.screenOff ? StringIds.screen_off_message : (flags.privacyOff ? StringIds.privacy_off_message : StringIds.no_network_message));
                        Toast.makeText(ActivityUtils.createThemedContext(context), messageId, Toast.LENGTH_SHORT).show();
                    } else {
                        // Phones and tablets get different base text, and appendPromptDetails adds
                        // the DNS warnings.
                        StringBuilder sb = new StringBuilder(context.getString(UiUtils.isTablet(context.getResources()) ? StringIds.no_connection_message_tablet : StringIds.no_connection_message_phone));
                        appendPromptDetails(context, sb, overridden, active);
                        AlertDialogs.showAlert(context,
                                DrawableHelper.getTintedDrawable(context, DrawableIds2.ic_connection, DimenRes.icon_size, ColorRes.icon_accent),
                                StringIds.connection_dialog_title,
                                sb.toString(),
                                StringIds.connection_dialog_button,
                                (dialogInterface, which) -> onStartVpnConfirmed(context, dialogInterface, which),
                                dialogDismissListener
                        );
                    }
                    return true;
                } else if (flags.noWifi) {
                    if (toast) {
                        Toast.makeText(ActivityUtils.createThemedContext(context), StringIds.no_network_message, Toast.LENGTH_SHORT).show();
                    } else {
                        StringBuilder sb = new StringBuilder(context.getString(UiUtils.isTablet(context.getResources()) ? StringIds.no_connection_message_tablet : StringIds.no_connection_message_phone));
                        appendPromptDetails(context, sb, overridden, active);
                        AlertDialogs.showAlert(context,
                                DrawableHelper.getTintedDrawable(context, DrawableIds2.ic_connection, DimenRes.icon_size, ColorRes.icon_accent),
                                StringIds.connection_dialog_title,
                                sb.toString(),
                                StringIds.connection_dialog_button,
                                (dialogInterface, which) -> handleVpnSwitchConfirmed(context, flags, disabled, dialogInterface, which),
                                dialogDismissListener
                        );
                    }
                    return true;
                } else if (flags.noMobile && FeatureFlags.getInstance().isTestMode()) {
                    if (toast) {
                        Toast.makeText(ActivityUtils.createThemedContext(context), StringIds.no_mobile_message, Toast.LENGTH_SHORT).show();
                    } else {
                        StringBuilder sb = new StringBuilder(context.getString(StringIds.no_mobile_message));
                        appendPromptDetails(context, sb, overridden, active);
                        AlertDialogs.showAlert(context,
                                DrawableHelper.getTintedDrawable(context, DrawableIds2.ic_connection, DimenRes.icon_size, ColorRes.icon_accent),
                                StringIds.connection_dialog_title,
                                sb.toString(),
                                StringIds.connection_dialog_button,
                                (dialogInterface, which) -> handleMobileDataConfirmed(context, dialogInterface, which),
                                dialogDismissListener
                        );
                    }
                    return true;
                } else if (flags.screenOff) {
                    if (toast) {
                        Toast.makeText(ActivityUtils.createThemedContext(context), StringIds.screen_off_message, Toast.LENGTH_SHORT).show();
                    } else {
                        StringBuilder sb = new StringBuilder(context.getString(StringIds.screen_off_message));
                        appendPromptDetails(context, sb, overridden, active);
                        AlertDialogs.showAlert(context,
                                DrawableHelper.getTintedDrawable(context, DrawableIds2.ic_screen_off, DimenRes.icon_size, ColorRes.icon_accent),
                                StringIds.screen_off_title,
                                sb.toString(),
                                StringIds.screen_off_button,
                                (dialogInterface, which) -> handleStartVpnConfirmed(context, disabled, dialogInterface, which),
                                dialogDismissListener
                        );
                    }
                    return true;
                } else if (flags.privacyOff) {
                    if (toast) {
                        Toast.makeText(ActivityUtils.createThemedContext(context), StringIds.privacy_off_message, Toast.LENGTH_SHORT).show();
                    } else {
                        StringBuilder sb = new StringBuilder(context.getString(StringIds.privacy_off_message));
                        appendPromptDetails(context, sb, overridden, active);
                        AlertDialogs.showAlert(context,
                                DrawableHelper.getTintedDrawable(context, DrawableIds2.ic_add_time, DimenRes.icon_size, ColorRes.icon_default),
                                ResourceMapper.getSettingsStringId(PromoStringKey.v2_add_time),
                                sb.toString(),
                                StringIds.privacy_off_button,
                                (dialogInterface, which) -> handleStartVpnWithFlagConfirmed(context, disabled, dialogInterface, which),
                                dialogDismissListener
                        );
                    }
                    return true;
                } else if (disabled) {
                    if (toast) {
                        Toast.makeText(ActivityUtils.createThemedContext(context), StringIds.vpn_limited_message, Toast.LENGTH_SHORT).show();
                    } else {
                        String header = context.getString(StringIds.vpn_limited_message);
                        // Informational only, with the selected country's name in the title and
                        // the limited message as its text.
                        AlertDialogs.showAlertDialog(context,
                                DrawableHelper.getTintedDrawable(context, DrawableIds2.ic_location_limited, DimenRes.icon_size, ColorRes.warning),
                                context.getString(StringIds.location_limited_title, selected.getCountryName()),
                                header,
                                StringIds.dismiss_button,
                                VpnFragment::onDialogDismissClicked,
                                dialogDismissListener
                        );
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * refill(false) is called whenever the timer is enabled and its level is off, even when state
     * is false. Only a positive result with state true is formatted into the added-time toast.
     */
    private static void showDataSavedToast(Context context, boolean state) {
        BaseTimer timer = BoostTimerManager.getInstance().getTimer();
        if (timer.isEnabled() && timer.isLevelOff()) {
            long refill = timer.refill(false);
            if (state && refill > 0 && context != null) {
                String refillText = TimeSpanFormatter.formatDurationFull(context, refill, false, false, false);
                Toast.makeText(context, context.getString(ResourceMapper.getSettingsStringId(PromoStringKey.DREAM_PS_ADDED_TO_PRIVACY_PROTECTION_TIME_HEADER), refillText), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Each set condition adds a blank line and then its warning, so both can appear, overridden
     * first.
     */
    private static void appendPromptDetails(Context context, StringBuilder sb, boolean overridden, boolean active) {
        if (overridden) {
            sb.append("\n");
            sb.append("\n");
            sb.append(context.getString(StringIds.dns_override_warning));
        }
        if (active) {
            sb.append("\n");
            sb.append("\n");
            sb.append(context.getString(StringIds.system_dns_warning));
        }
    }

    private void dismissToast() {
        if (toast != null) {
            toast.cancel();
            toast = null;
        }
    }

    private static void checkVpnPermission(Context context) {
        // The permission dialog is shown only while the controller has a disconnect reason. The
        // activity receives the result only if it implements StateCallback.
        if (VpnStateController.getInstance(context).hasDisconnectReason()) {
            Activity activity = ActivityUtils.getActivity(context);
            VpnStateManagerUtils.StateCallback listener = null;
            if (activity instanceof VpnStateManagerUtils.StateCallback) {
                listener = (VpnStateManagerUtils.StateCallback) activity;
            }
            VpnStateController.getInstance(context).showPendingDialog(context, listener, null);
        }
    }

    /**
     * Equivalent to applyVpnState with the hint shown and privacy mode off.
     */
    private void startVpnWithoutPrompt(Context context) {
        boolean enabled = true;
        applyVpnState(context, enabled, false);
    }

    /**
     * Turns on Wi-Fi privacy unless isUdsEnabled is true, then may show the VPN permission dialog,
     * then shows the refill toast only for privacy mode without a hint. With showHint, the
     * connection manager is refreshed and a connected toast appears if the current connection is
     * then active.
     */
    private void applyVpnState(Context context, boolean showHint, boolean privacyMode) {
        disableMobileDataIfNeeded(context);
        checkVpnPermission(context);
        showDataSavedToast(context, !showHint && privacyMode);
        if (showHint) {
            WebConnectionManager manager = WebConnectionManager.ensureInstance(context);
            manager.refresh();
            if (manager.isCurrentActive()) {
                Toast.makeText(ActivityUtils.createThemedContext(context), StringIds.vpn_connected_toast, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private static void disableMobileDataIfNeeded(Context context) {
        if (!FeatureFlags.getInstance().isUdsEnabled()) {
            WebConnectionManager.ensureInstance(context).setWifiPrivacy(true);
        }
    }

    /**
     * Drops any deferred hints, because the full reload covers them.
     */
    private void resetLocationList() {
        pendingRefreshFlags = 0;
        if (adapter != null) {
            adapter.reloadAll();
        }
    }

    private void onVpnLocationsChanged() {
        refreshLocations(1);
    }

    private void onVpnSessionChanged() {
        Context context = getContext();
        boolean active = VpnStateController.getInstance(getContext()).hasDisconnectReason();
        // Acts only on a change of state and shows a toast only when no reason is left.
        // vpnActive is seeded when listeners are registered, so existing state is not reported.
        if (vpnActive != active) {
            vpnActive = active;
            if (!active) {
                showVpnPrompt(context, true);
            }
        }
    }

    /**
     * Reloads the list with bit 4, then acts only on a change of the current country id. A toast
     * names the new location when the selection was cleared while the VPN is in use and active, or
     * when a country was set and showVpnPrompt had nothing to show. The dialog helper re-checks
     * the server configuration on every call.
     */
    private void updateSelectedLocation() {
        refreshLocations(4);
        String currentCountry = CountryManager.getInstance().getCurrentCountryId();
        if (!StringUtils.equals(currentCountry, lastConnectionState)) {
            lastConnectionState = currentCountry;
            boolean cleared = StringUtils.isEmpty(currentCountry);
            // vpnOff here means the VPN is not in use or the current connection is not active.
            boolean vpnOff = !CountryManager.getInstance().isUsingVpn() || !WebConnectionManager.ensureInstance(BoostApplication.getAppContext()).isCurrentActive();
            Context context = getContext();
            // Short-circuit evaluation calls showVpnPrompt only when a country id is set, so the
            // prompt and the toast never both appear for one change.
            if (context != null && (cleared && !vpnOff || !cleared && !showVpnPrompt(context, false))) {
                int iconSize = DimenRes.toast_icon_size;
                CountryFlag location = CountryManager.getInstance().getCurrentCountry();
                CharSequence label;
                Drawable drawable;
                if (location != null) {
                    label = location.getCountryName();
                    drawable = location.getDrawable(UiUtils.getDimensionPixelSize2(iconSize));
                } else {
                    // Falls back the same way the default row does in bind: spdyCountry only when
                    // all connection flags are 0, else the generic default name and icon.
                    location = CountryManager.getInstance().getSpdyCountry();
                    int flags = WebConnectionManager.ensureInstance(getContext()).getFlags();
                    if (location != null && flags == 0) {
                        label = location.getCountryName();
                        drawable = location.getDrawable(UiUtils.getDimensionPixelSize2(iconSize));
                    } else {
                        label = context.getString(StringIds.default_location_name);
                        drawable = DrawableHelper.getTintedDrawable(context, DrawableIds2.ic_default_location, iconSize, ColorRes.toast_icon);
                    }
                }

                SpannableStringBuilder name = new SpannableStringBuilder(label);
                if (drawable != null) {
                    TextUtil.appendIconSpan(context, name, drawable, 0);
                }

                SpannableStringBuilder message = new SpannableStringBuilder(context.getString(StringIds.location_changed_message));
                // The %s placeholder in the message is replaced by the name with its icon span
                // appended.
                StringUtils.replacePlaceholder(message, "%s", name);
                // Duration 0 is the value of Toast.LENGTH_SHORT.
                showToast(context, message, 0);
            }
        }
        if (dialogHelper != null) {
            dialogHelper.showDisconnectedDialog();
        }
    }

    /**
     * Always marks the switch as pending, unlike onActionSwitch and the upgrade dialog, which
     * check the connection first.
     */
    private void onUpgradeClicked(View view) {
        locationSwitchPending = true;
        openPremiumScreen(view.getContext());
    }

    private static void onDialogDismissClicked(DialogInterface dialogInterface, int which) {
    }

    /**
     * Stores the condition computed when the dialog was built; it is not re-evaluated at click
     * time.
     */
    private void onUpgradeDialogConfirmed(boolean connected, boolean overridden, boolean active, Context context, DialogInterface dialogInterface, int which) {
        locationSwitchPending = connected && !overridden && !active;
        openPremiumScreen(context);
    }

    private void onStartVpnConfirmed(Context context, DialogInterface dialogInterface, int which) {
        startVpnWithoutPrompt(context);
    }

    /**
     * Host is optional; without it the created and detached callbacks are skipped.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof Host) {
            host = (Host) activity;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (host != null) {
            host.onFragmentCreated(this);
        }
    }

    /**
     * Any helper left from a previous view is closed before a new one is bound to this inflater's
     * context. Stable ids from getChildId let the RecyclerView match rows across reloads. The
     * switch card is added as a header view at position 0, and the flags are reset before the full
     * reload.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(LayoutIds4.fragment_locations, container, false);
        if (dialogHelper != null) {
            dialogHelper.dismissAll();
            dialogHelper = null;
        }
        dialogHelper = new VpnDialogHelper(inflater.getContext());
        adapter = new LocationAdapter(getContext());
        adapter.setShowHeaders(false);
        adapter.setHasStableIds(true);
        recyclerView = (RecyclerView) root.findViewById(ViewIds.locations_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        // Dividers are drawn only under location rows whose holder has dividerVisible set.
        // bindChildView clears it for the last row and for the row above the action row.
        recyclerView.addItemDecoration(new AbstractDividerItemDecoration(getContext(), true, DrawableIds2.list_divider, DimenRes.divider_inset) {
            @Override
            protected boolean shouldDrawDivider(RecyclerView parent, View child) {
                return (child.getTag() instanceof LocationAdapter.LocationViewHolder) && ((LocationAdapter.LocationViewHolder) child.getTag()).dividerVisible;
            }
        });
        locationCard = new SwitchLocationCard(getContext());
        locationCard.showInfo();
        locationCard.setHost(this);
        locationCard.setOnUpgradeClickListener(this::onUpgradeClicked);
        adapter.addHeaderView(0, locationCard);
        upgradeShown = false;
        locationSwitchPending = false;
        resetLocationList();
        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (host != null) {
            host.onFragmentDetached(this);
        }
    }

    /**
     * Releases what onCreateView made: the adapter is detached from the list, the card is
     * destroyed, and the helper dialogs and the toast are closed.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (recyclerView != null) {
            recyclerView.setAdapter(null);
            recyclerView = null;
        }
        if (locationCard != null) {
            locationCard.onDestroy();
            locationCard = null;
        }
        adapter = null;
        if (dialogHelper != null) {
            dialogHelper.dismissAll();
            dialogHelper = null;
        }
        dismissToast();
    }

    public void scrollToTop() {
        if (recyclerView != null) {
            recyclerView.scrollToPosition(0);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Open alert dialogs are closed, the four listeners registered in onResume are removed,
        // and any deferred reload is cancelled so nothing updates a paused view.
        dialogDismissListener.dismiss();
        locationCard.onPause();
        Context context = getContext();
        CountryManager.getInstance().removeListener(connectionListener);
        WebConnectionManager.ensureInstance(context).removeListener(proxyModeListener);
        VpnStateController.getInstance(context).removeListener(networkStateListener);
        PlanManager.getInstance().removePlanListener(vpnStateListener);
        refreshThrottle.cancel();
    }

    /**
     * After registering listeners and reloading, onResume either starts the VPN for a switch
     * marked before leaving for the premium screen or shows the prompt if it has not been shown
     * yet. The pending mark is then cleared either way.
     */
    @Override
    public void onResume() {
        super.onResume();
        Context context = getContext();
        PlanManager.getInstance().addPlanListener(vpnStateListener);
        VpnStateController.getInstance(context).addListener(networkStateListener);
        WebConnectionManager.ensureInstance(context).addListener(proxyModeListener);
        CountryManager.getInstance().addListener(connectionListener);
        vpnActive = VpnStateController.getInstance(context).hasDisconnectReason();
        lastConnectionState = CountryManager.getInstance().getCurrentCountryId();

        resetLocationList();
        locationCard.onResume();

        WebConnectionManager.StateFlags stateFlags = WebConnectionManager.StateFlags.fromBits(WebConnectionManager.ensureInstance(context).getFlags());
        boolean willConnect = stateFlags.anyFlag && !stateFlags.restricted && !stateFlags.noMobile && !(stateFlags.noWifi && FeatureFlags.getInstance().isUdsEnabled());
        boolean error = DnsManager.getInstance().getSelectedServer() != null && !DnsManager.isCompatibleWithPrivacyMode() && !SystemDnsMonitor.getInstance().isOverridden();
        boolean warning = SystemDnsMonitor.getInstance().isActive();
        // Every one of these must hold, including a current country id, for the switch to go ahead
        // without a prompt.
        boolean connecting = locationSwitchPending && CountryManager.getInstance().isUsingVpn() && !error && !warning && willConnect && CountryManager.getInstance().getCurrentCountryId() != null;
        if (connecting) {
            startVpnWithoutPrompt(context);
        } else if (!upgradeShown) {
            upgradeShown = showVpnPrompt(context, false);
        }

        locationSwitchPending = false;
        if (dialogHelper != null) {
            // Re-checks the server configuration, requesting status if the VpnType changed since
            // the last check.
            dialogHelper.checkConnectionChange();
        }
        CountryManager.getInstance().refreshFlags(true);
    }
}
