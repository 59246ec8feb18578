/*
 * Keeps for each promo a stage in the order New, Opened, Displayed, Activated, saves that map in a
 * settings string and notifies waiting triggers on every change. A single lazily created instance
 * loads the saved stages when it is built. reset, ensureRegistered and the mark methods all funnel
 * into advance, which checks availability and whether the move is allowed. It then applies the
 * notification side effects, stores and saves the stage, and fires every posted callback.
 * PromoTrigger reads state through check and subscribes through bind and unbind, which post or
 * remove its callback holder in the store's TimerRegistry.
 */
package com.opera.max.ui.dashboard;

import app.ui.BitUtils;
import app.ui.StringUtils;
import app.ui.listeners.ToggleCallbackListener;
import com.opera.max.util.FeatureFlags;
import com.opera.max.util.ListenerTask;
import com.opera.max.util.TimerRegistry;
import com.opera.max.web.NotificationScheduler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PromoStateStore {

    public interface Callback {
        void run();
    }

    /**
     * check is true while any of its promos sits at a stage earlier than the trigger's stage; of()
     * fixes that stage at Opened, so it means "any promo still New".
     */
    public static class PromoTrigger {

        private final Stage stage;
        private final Promo[] promos;
        private Callback listener;

        /**
         * The store holds this holder rather than the caller's callback, so callbacks can be
         * swapped without touching the store.
         */
        private final Callback callbackHolder = new ToggleCallbackListener(this);

        private PromoTrigger(Stage stage, Promo... promos) {
            this.stage = stage;
            this.promos = promos;
        }

        public static void fire(PromoTrigger trigger) {
            trigger.notifyListener();
        }

        private void notifyListener() {
            Callback cb = listener;
            if (cb != null) {
                cb.run();
            }
        }

        /**
         * Posts the holder when the first callback arrives and removes it when the callback is
         * cleared; replacing one non-null callback with another only changes the field, so the
         * holder stays posted once.
         */
        private void setListener(Callback cb) {
            if (listener != cb) {
                if (listener != null && cb == null) {
                    getInstance().remove(callbackHolder);
                } else if (listener == null) {
                    getInstance().post(callbackHolder);
                }

                listener = cb;
            }
        }

        public static boolean isSatisfied(PromoTrigger trigger) {
            // A null trigger counts as not satisfied.
            return trigger != null && trigger.check();
        }

        public static void attach(PromoTrigger trigger, Callback cb) {
            if (trigger != null) {
                trigger.bind(cb);
            }
        }

        public static void detach(PromoTrigger trigger) {
            if (trigger != null) {
                trigger.unbind();
            }
        }

        public static PromoTrigger of(Promo... promos) {
            return new PromoTrigger(Stage.Opened, promos);
        }

        public boolean check() {
            return getInstance().anyAtLeast(stage, promos);
        }

        public void bind(Callback cb) {
            setListener(cb);
        }

        public void unbind() {
            setListener(null);
        }
    }

    public enum Promo {
        ShouldUpgradeFromDeluxe(1),
        MigrateFromDeluxePlus(0),
        VpnDiscount(0),
        NewVpnPlans(0),
        MaxSunset(0);

        /**
         * Bit 1, set only for ShouldUpgradeFromDeluxe, forbids moving back from Activated to New.
         */
        private final int flags;

        Promo(int flags) {
            this.flags = flags;
        }

        private boolean hasFlag() {
            return BitUtils.hasFlag(flags, 1);
        }

        private void moveTo(Stage stage) {
            getInstance().advance(this, stage);
        }

        /**
         * Entering New schedules the promo notification, and reaching Opened or later cancels it.
         * VpnDiscount also mirrors this into the vpnDiscountPopupShown setting.
         */
        private void applyStage(Stage stage) {
            // New is accepted only when no stage exists or from Activated, so scheduling happens
            // on first registration or on a reset after activation.
            switch (this) {
                case ShouldUpgradeFromDeluxe:
                    if (stage == Stage.New) {
                        NotificationScheduler.getInstance().schedule(NotificationScheduler.PromoType.ShouldUpgradeFromDeluxe);
                    } else {
                        int compare = stage.compareTo(Stage.Opened);
                        if (compare >= 0) {
                            NotificationScheduler.getInstance().cancel(NotificationScheduler.PromoType.ShouldUpgradeFromDeluxe);
                        }
                    }
                    break;
                case MigrateFromDeluxePlus:
                    if (stage == Stage.New) {
                        NotificationScheduler.getInstance().schedule(NotificationScheduler.PromoType.MigrateFromDeluxePlus);
                    } else {
                        int compare = stage.compareTo(Stage.Opened);
                        if (compare >= 0) {
                            NotificationScheduler.getInstance().cancel(NotificationScheduler.PromoType.MigrateFromDeluxePlus);
                        }
                    }
                    break;
                case VpnDiscount:
                    if (stage == Stage.New) {
                        NotificationScheduler.getInstance().schedule(NotificationScheduler.PromoType.VpnDiscount);
                        SettingsFacade.getSettings().vpnDiscountPopupShown.setValue(false);
                    } else {
                        int compare = stage.compareTo(Stage.Opened);
                        if (compare >= 0) {
                            NotificationScheduler.getInstance().cancel(NotificationScheduler.PromoType.VpnDiscount);
                            SettingsFacade.getSettings().vpnDiscountPopupShown.setValue(true);
                        }
                    }
                    break;
                case NewVpnPlans:
                    if (stage == Stage.New) {
                        NotificationScheduler.getInstance().schedule(NotificationScheduler.PromoType.NewVpnPlans);
                    } else {
                        int compare = stage.compareTo(Stage.Opened);
                        if (compare >= 0) {
                            NotificationScheduler.getInstance().cancel(NotificationScheduler.PromoType.NewVpnPlans);
                        }
                    }
                    break;
                case MaxSunset:
                    if (stage == Stage.New) {
                        NotificationScheduler.getInstance().schedule(NotificationScheduler.PromoType.MaxSunset);
                    } else {
                        int compare = stage.compareTo(Stage.Opened);
                        if (compare >= 0) {
                            NotificationScheduler.getInstance().cancel(NotificationScheduler.PromoType.MaxSunset);
                        }
                    }
                    break;
            }
        }

        /**
         * Succeeds only when the promo has no stage yet or is Activated without bit 1; otherwise
         * nothing changes and nothing is scheduled.
         */
        public void reset() {
            getInstance().register(this);
        }

        public void ensureRegistered() {
            // Never resets an existing stage, unlike reset.
            if (getInstance().getStage(this) == null) {
                getInstance().register(this);
            }
        }

        public boolean isNew() {
            return getInstance().getStage(this) == Stage.New;
        }

        public boolean isAvailable() {
            // MaxSunset is always available; the other four depend on the web feature flag.
            boolean result = true;
            switch (this) {
                case ShouldUpgradeFromDeluxe:
                case MigrateFromDeluxePlus:
                case VpnDiscount:
                case NewVpnPlans:
                    result = FeatureFlags.isWebFeatureEnabled();
                    break;
            }

            return result;
        }

        /**
         * The mark methods only move forward: markOpened on a Displayed promo is refused, because
         * Opened comes before Displayed.
         */
        public void markActivated() {
            moveTo(Stage.Activated);
        }

        public void markDisplayed() {
            moveTo(Stage.Displayed);
        }

        public void markOpened() {
            moveTo(Stage.Opened);
        }
    }

    private enum Stage {
        New,
        Opened,
        Displayed,
        Activated;

        /**
         * Forward moves to any later stage are allowed, skipping included (New straight to
         * Activated); staying put or moving back is refused, except Activated to New for promos
         * without bit 1.
         */
        boolean canMove(Stage target, Promo which) {
            if (target == New) {
                return this == Activated && !which.hasFlag();
            } else {
                return isBefore(target);
            }
        }

        boolean isBefore(Stage target) {
            return compareTo(target) < 0;
        }
    }

    /**
     * Maps Promo to Stage; advance and load store only available promos.
     */
    private final Map states = new HashMap<>();
    /**
     * Holds the posted trigger callbacks; flush fires all of them after each accepted change.
     */
    private final TimerRegistry callbacks = new TimerRegistry();

    private void post(Callback listener) {
        callbacks.add(new CallbackTask(listener));
    }

    private Stage getStage(Promo promo) {
        return (Stage) states.get(promo);
    }

    private void register(Promo promo) {
        advance(promo, Stage.New);
    }

    private static PromoStateStore instance;

    private static PromoStateStore getInstance() {
        if (instance == null) {
            instance = new PromoStateStore();
        }

        return instance;
    }

    private PromoStateStore() {
        load();
    }

    private void load() {
        states.clear();
        // The value must split into exactly two parts, the second holding alternating promo and
        // stage names; any other shape leaves the map empty.
        String packed = SettingsFacade.getSettings().promoStates.getValue();
        List list = StringUtils.split(packed);
        if (StringUtils.isNotEmpty(list) && list.size() == 2) {
            list = StringUtils.split((String) list.get(1));
            // The index advances by two only on a valid pair.
            for (int i = 0; i < list.size(); ) {
                if (i + 1 < list.size()) {
                    Promo promo = (Promo) StringUtils.parseEnum((String) list.get(i), Promo.class);
                    Stage stage = (Stage) StringUtils.parseEnum((String) list.get(i + 1), Stage.class);
                    if (promo != null && stage != null) {
                        // Promos not available in this build are skipped.
                        if (promo.isAvailable()) {
                            states.put(promo, stage);
                        }
                        i += 2;
                        continue;
                    }
                }

                // A trailing unpaired name or an unparsable promo or stage discards everything
                // read so far, so a partly bad value yields an empty map.
                states.clear();
                break;
            }
        }
    }

    private void flush() {
        callbacks.fireAll();
    }

    private void remove(Callback listener) {
        callbacks.removeByOwner(listener);
    }

    private void save() {
        List list = new ArrayList(states.size() * 2);
        for (Map.Entry<Promo, Stage> entry
                : (Set<Map.Entry<Promo, Stage>>) states.entrySet()) {
            String promoName = StringUtils.nameOf(entry.getKey());
            String stageName = StringUtils.nameOf(entry.getValue());
            list.add(promoName);
            list.add(stageName);
        }

        // The alternating name list is wrapped by encodeVersioned with version 1 and replaces the
        // whole stored value.
        String packed = StringUtils.encodeVersioned(1, StringUtils.encodeList(list));
        SettingsFacade.getSettings().promoStates.setValue(packed);
    }

    private void advance(Promo promo, Stage stage) {
        if (promo.isAvailable()) {
            Stage old = (Stage) states.get(promo);
            boolean valid = false;
            // With no stored stage only New is accepted, so markOpened on an unregistered promo
            // does nothing.
            if (old == null && stage == Stage.New || old != null && old.canMove(stage, promo)) {
                valid = true;
            }

            if (valid) {
                // Notification side effects run before the stage is stored; an unavailable promo
                // or a refused move changes nothing and notifies nobody.
                promo.applyStage(stage);

                states.put(promo, stage);
                save();
                flush();
            }
        }
    }

    /**
     * True as soon as one listed promo has a stored stage earlier than the given one; promos
     * without a stage, an empty array and null all give false.
     */
    private boolean anyAtLeast(Stage stage, Promo[] promos) {
        if (promos != null) {
            boolean bingo = false;
            if (promos.length > 0) {
                for (Promo promo : promos) {
                    Stage current = (Stage) states.get(promo);
                    if (current != null && current.isBefore(stage)) {
                        bingo = true;
                        break;
                    }
                }

            }

            return bingo;
        } else {
            return false;
        }
    }

    /**
     * Lets TimerRegistry hold a Callback; runTask calls its run.
     */
    private static class CallbackTask extends ListenerTask {
        CallbackTask(PromoStateStore.Callback listener) {
            super(listener);
        }

        @Override
        protected void runTask() {
            ((PromoStateStore.Callback) getListener()).run();
        }
    }
}
