package com.opera.max.ui.v2;

import app.ui.listeners.BaseActivity;

/**
 * A screen shown as a dialog over the one below it. It behaves as any other screen; its dialog
 * look comes from the theme that the manifest gives it.
 */
public abstract class BaseDialogActivity extends BaseActivity {
}
