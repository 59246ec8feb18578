/*
 * Captures an activity, a LinearLayout and a SunsetCard at construction; when a card requests
 * removal, it passes all three, plus the requesting view, to the static
 * MainActivity.handleCardRemoval.
 */
package app.ui.listeners;

import android.view.View;
import android.widget.LinearLayout;

import com.opera.max.ui.dashboard.MainActivity;
import com.opera.max.ui.v2.cards.CardListener;
import com.opera.max.ui.v2.cards.SunsetCard;

public final class MainActivityCardRemovalListener implements CardListener {
    public final MainActivity activity;

    public final LinearLayout container;

    public final SunsetCard card;

    public MainActivityCardRemovalListener(MainActivity activity, LinearLayout container,
            SunsetCard sunsetCard) {
        this.activity = activity;
        this.container = container;
        this.card = sunsetCard;
    }

    @Override
    public final void requestCardRemoval(View view) {
        MainActivity.handleCardRemoval(activity, container, card, view);
    }
}
