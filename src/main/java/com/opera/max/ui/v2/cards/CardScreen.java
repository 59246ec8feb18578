/*
 * Screens a card can appear on; isHomeScreen is false for null.
 */
package com.opera.max.ui.v2.cards;

public enum CardScreen {
    HomeScreen,
    ResultFeed,
    WiFiFragment,
    WiFiScanResult,
    Other;

    public static boolean isHomeScreen(CardScreen screen) {
        return screen == HomeScreen;
    }
}
