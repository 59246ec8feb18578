/*
 * Single-method callback taking an array of permission strings and an int request code.
 */
package com.opera.max.ui.v2.cards;

public interface PermissionResultCallback {
    void onResult(String[] permissions, int requestCode);
}
