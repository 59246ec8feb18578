/*
 * Callback contract that receives one hide, show or remove action.
 */
package com.opera.max.ui.dashboard;

public interface ActionHandler {
    enum Action {
        HIDE,
        SHOW,
        REMOVE
    }

    void onAction(Action action);
}
