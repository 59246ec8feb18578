/*
 * Keeps a set of integer ids, persisted as a comma-joined string in AppSettings.privacyWhitelist,
 * that takes effect only while the selection is active. While enabled, the active state follows
 * PlanManager.isPremiumOrFreemium through a ListenerAdapter registered on the plan manager;
 * disable forces it off. Each effective change saves the ids, fires every SelectionListener
 * through the TimerRegistry, and posts a refresh of the web usage network state on the main
 * looper.
 */
package com.opera.max.web;

import android.os.Looper;

import com.opera.max.BoostApplication;
import com.opera.max.ui.dashboard.AppSettings;
import com.opera.max.util.ListenerTask;
import com.opera.max.util.LooperTask;
import com.opera.max.util.TimerRegistry;

import com.opera.max.web.UrlUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class WebAppSelection {
    /**
     * A raw set of Integer ids; callers receive only copies, and only while the selection is
     * active.
     */
    private final Set ids = new HashSet();
    private final TimerRegistry dispatcher = new TimerRegistry();
    private final LooperTask refreshTask = new LooperTask(Looper.getMainLooper()) {
        @Override
        protected void runTask() {
            WebUsageManager.getInstance(BoostApplication.getAppContext())
                    .getNetworkState().refresh();
        }
    };
    private PlanManager.PlanListener listener = new ListenerAdapter(this);
    private boolean active;
    private boolean enabled;

    WebAppSelection() {
        loadIds();
    }

    public static void syncActiveState(WebAppSelection selection) {
        selection.syncActiveState();
    }

    private void loadIds() {
        ids.clear();
        AppSettings settings = AppSettings.getInstance(BoostApplication.getAppContext());
        String ids = settings.privacyWhitelist.getValue();

        // Pieces that fail to parse are skipped, such as an empty piece left by the trailing comma
        // that saveIds writes.
        if (!UrlUtils.isEmpty(ids)) {
            List<String> splits = UrlUtils.split(ids, ',', false);

            for (String split : splits) {
                try {
                    this.ids.add(Integer.parseInt(split));
                } catch (NumberFormatException e) {
                }
            }
        }
    }

    private void saveAndNotify() {
        saveIds();
        dispatcher.fireAll();
        refreshTask.post();
    }

    private void saveIds() {
        // Each id is followed by a comma. For example, ids 3 and 7 are saved as "3,7," in set
        // iteration order.
        StringBuilder str = new StringBuilder();

        for (Object id : ids) {
            str.append(id);
            str.append(",");
        }

        AppSettings settings = AppSettings.getInstance(BoostApplication.getAppContext());
        settings.privacyWhitelist.setValue(str.toString());
    }

    private synchronized void setActive(boolean active) {
        if (this.active == active)
            return;

        this.active = active;

        // With ids present, toggling active changes what getIds and containsId report, so the
        // change is saved and listeners are notified. With an empty set, nothing visible changes.
        if (!ids.isEmpty())
            saveAndNotify();
    }

    private void syncActiveState() {
        PlanManager planManager = PlanManager.getInstance();
        boolean active = planManager.isPremiumOrFreemium();
        setActive(active);
    }

    void addListener(SelectionListener listener) {
        dispatcher.add(new SelectionTask(listener));
    }

    private static class SelectionTask extends ListenerTask {
        SelectionTask(SelectionListener listener) {
            super(listener);
        }

        @Override
        protected void runTask() {
            ((SelectionListener) getListener()).onSelectionChanged();
        }
    }

    synchronized void clearIds() {
        if (ids.size() > 0) {
            ids.clear();

            // While inactive, the set is cleared in memory without saving or notifying.
            if (active)
                saveAndNotify();
        }
    }

    synchronized Set getIds() {
        // Returns a copy, or an empty set while inactive, so callers cannot change the stored ids.
        return active ? new HashSet(ids) : new HashSet();
    }

    synchronized boolean containsId(int id) {
        return active && ids.contains(id);
    }

    void removeListener(SelectionListener listener) {
        dispatcher.removeByOwner(listener);
    }

    synchronized void setIdEnabled(int id, boolean enabled) {
        if (enabled) {
            // A duplicate add, a remove of an absent id, or an inactive selection returns early.
            // In the inactive case the set has still changed in memory.
            if (!ids.add(id) || !active)
                return;

            saveAndNotify();
        } else {
            if (!ids.remove(id) || !active)
                return;

            saveAndNotify();
        }
    }

    public void enable() {
        // The enabled flag makes repeated enable or disable calls no-ops, so the listener is added
        // and removed only once.
        if (enabled)
            return;

        enabled = true;
        PlanManager planManager = PlanManager.getInstance();
        planManager.addPlanListener(listener);
        // Syncs at once rather than waiting for the first plan change.
        syncActiveState();
    }

    public void disable() {
        if (!enabled)
            return;

        enabled = false;
        PlanManager planManager = PlanManager.getInstance();
        planManager.removePlanListener(listener);
        setActive(false);
    }

    public interface SelectionListener {
        void onSelectionChanged();
    }
}
