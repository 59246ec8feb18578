/*
 * Card listener that handles a card's removal request by passing the card view and the held splash
 * activity to UltraAppSplashActivity.runOnCardClosed.
 */
package app.ui.listeners;

import android.view.View;

import com.opera.max.ui.dashboard.UltraAppSplashActivity;

public final class UltraSplashCardRemover implements com.opera.max.ui.v2.cards.CardListener {
    public final UltraAppSplashActivity splashActivity;

    public UltraSplashCardRemover(UltraAppSplashActivity splashActivity) {
        this.splashActivity = splashActivity;
    }

    @Override
    public final void requestCardRemoval(View view) {
        UltraAppSplashActivity.runOnCardClosed(splashActivity, view);
    }
}
