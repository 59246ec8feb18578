package com.opera.max.ui.dashboard;

/**
 * A view that follows its screen's visibility: UiUtils.dispatchLifecycle hands it each HIDE, SHOW
 * and REMOVE of the screen as an ActionHandler.Action.
 */
public interface VisibilityListener extends ActionHandler {
}
