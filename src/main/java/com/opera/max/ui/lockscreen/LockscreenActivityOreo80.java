package com.opera.max.ui.lockscreen;

/**
 * The lock screen as started on Android 8.0 (API 26), declared as a component of its own; every
 * behavior is inherited from LockscreenActivity unchanged.
 */
public class LockscreenActivityOreo80 extends LockscreenActivity {
}
