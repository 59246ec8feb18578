/*
 * Click listener that forwards the clicked view, along with the card list captured at
 * construction, to AppsUsageCardList.onCardListClick.
 */
package app.ui.listeners;

import android.view.View;

import com.opera.max.ui.dashboard.AppsUsageCardList;

public final class AppsUsageCardListClickHandler implements View.OnClickListener {
    public final AppsUsageCardList cardList;

    public AppsUsageCardListClickHandler(AppsUsageCardList cardList) {
        this.cardList = cardList;
    }

    @Override
    public final void onClick(View view) {
        AppsUsageCardList.onCardListClick(cardList, view);
    }
}
