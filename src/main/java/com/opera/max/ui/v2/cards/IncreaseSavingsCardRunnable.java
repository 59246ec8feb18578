/*
 * Holds one final IncreaseSavingsCard reference, so anything that accepts a Runnable can later
 * trigger the static refresh on exactly that card.
 */
package com.opera.max.ui.v2.cards;

// Runnable, вызывающий IncreaseSavingsCard.refresh() для своей карточки.
public final class IncreaseSavingsCardRunnable implements Runnable {

    public final IncreaseSavingsCard card;

    public IncreaseSavingsCardRunnable(IncreaseSavingsCard card) {
        this.card = card;
    }

    @Override
    public final void run() {
        IncreaseSavingsCard.refresh(this.card);
    }
}
