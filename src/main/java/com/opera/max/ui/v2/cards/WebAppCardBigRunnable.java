/*
 * Runnable bound to one WebAppCardBig that calls WebAppCardBig.removeCardOf on it when run.
 */
package com.opera.max.ui.v2.cards;

public final class WebAppCardBigRunnable implements Runnable {
    public final WebAppCardBig card;

    public WebAppCardBigRunnable(WebAppCardBig webAppCardBig) {
        this.card = webAppCardBig;
    }

    @Override
    public final void run() {
        WebAppCardBig.removeCardOf(this.card);
    }
}
