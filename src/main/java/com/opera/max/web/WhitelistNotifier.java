/*
 * Keeps a process-wide set of exempt integer ids and tells registered listeners whenever the set
 * is replaced. setExemptIds swaps the whole set while holding the set's own lock, then posts one
 * NotifyTask per listener. Listeners are told even when the new ids equal the old ones. isExempt
 * takes the same lock, so it never sees a half-filled set. The listener list is guarded separately
 * by its own monitor.
 */
package com.opera.max.web;

import com.opera.max.util.LooperTask;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class WhitelistNotifier {
    public interface Listener {
        void onChanged();
    }

    private static WhitelistNotifier instance = null;

    /**
     * Guarded by synchronizing on the set itself, in both isExempt and setExemptIds.
     */
    private final Set exemptIds = new HashSet();

    private final ListenerList listeners = new ListenerList();

    public static synchronized WhitelistNotifier getInstance() {
        if (instance == null)
            instance = new WhitelistNotifier();
        return instance;
    }

    public void addListener(Listener listener) {
        listeners.addTask(listener);
    }

    public boolean isExempt(int id) {
        synchronized (exemptIds) {
            return exemptIds.contains(id);
        }
    }

    public void removeListener(Listener listener) {
        listeners.removeTask(listener);
    }

    /**
     * A null array simply clears the set. Listeners are notified after the set's lock is released,
     * so the two locks are never held together here.
     */
    public void setExemptIds(int[] ids) {
        synchronized (exemptIds) {
            exemptIds.clear();
            if (ids != null) {
                for (int id : ids) {
                    exemptIds.add(id);
                }
            }
        }
        listeners.notifyListeners();
    }

    private static class ListenerList {
        private final List tasks;

        private ListenerList() {
            this.tasks = new ArrayList();
        }

        public synchronized void addTask(Listener listener) {
            this.tasks.add(new NotifyTask(listener));
        }

        public synchronized void notifyListeners() {
            // Calls post on every task while holding the list's lock, so adds and removes wait
            // until the loop ends.
            for (NotifyTask task : (List<NotifyTask>) this.tasks) {
                task.post();
            }
        }

        /**
         * Matches by identity and removes only the first task for the listener, cancelling it
         * before removal. A listener added twice needs two removals. Returns whether anything was
         * found.
         */
        public synchronized boolean removeTask(Listener listener) {
            boolean removed;
            removed = false;
            int i = 0;
            while (true) {
                if (i >= this.tasks.size()) {
                    break;
                }
                NotifyTask task = (NotifyTask) this.tasks.get(i);
                if (task.listener != listener) {
                    i++;
                } else {
                    task.cancel();
                    this.tasks.remove(i);
                    removed = true;
                    break;
                }
            }
            return removed;
        }
    }

    private static class NotifyTask extends LooperTask {
        private final Listener listener;

        public NotifyTask(Listener listener) {
            this.listener = listener;
        }

        @Override
        protected void execute() {
            listener.onChanged();
        }
    }
}
