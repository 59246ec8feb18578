/*
 * Subclass that adds nothing and behaves exactly like LockscreenActivity.
 */
package com.opera.max.ui.lockscreen;

public class LockscreenActivityDebug extends LockscreenActivity {
}
