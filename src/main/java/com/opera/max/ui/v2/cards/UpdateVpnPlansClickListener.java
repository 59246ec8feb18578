/*
 * Adapts View.OnClickListener to UpdateVpnPlansCard.runButtonClick, calling it on the card fixed
 * at construction with the clicked view.
 */
package com.opera.max.ui.v2.cards;

import android.view.View;

// Обработчик нажатия, передающий клик карточке UpdateVpnPlansCard.
public final class UpdateVpnPlansClickListener implements View.OnClickListener {

    public final UpdateVpnPlansCard card;

    public UpdateVpnPlansClickListener(UpdateVpnPlansCard updateVpnPlansCard) {
        this.card = updateVpnPlansCard;
    }

    @Override
    public final void onClick(View view) {
        this.card.runButtonClick(view);
    }
}
