/*
 * Static hooks for alert start, stop, host selection and dismissal; every body is empty, so each
 * call returns at once without effect.
 */
package com.opera.max.web;

public abstract class NotificationActions {
    public static void handleStart(AlertManager.AlertListener alertListener) {
    }

    public static void handleStop(AlertManager.AlertListener alertListener) {
    }

    public static void handleSelection(AlertManager.AlertListener alertListener, AuthTypes.HostState hostState, String host, boolean isBlocked) {
    }

    public static void handleDismiss(AlertManager.AlertListener alertListener) {
    }
}
