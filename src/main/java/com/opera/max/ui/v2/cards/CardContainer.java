/*
 * Wraps a card view added to a LinearLayout and drives its lifecycle from visibility events.
 * addCard inserts the view and builds the container. When the view implements CardHost, the
 * container registers itself as that view's host and forwards pause, resume and destroy to it. The
 * resumed and destroyed flags make each forward happen once per state change and block any resume
 * after destruction.
 */
package com.opera.max.ui.v2.cards;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.opera.max.ui.dashboard.VisibilityListener;

public class CardContainer implements CardListener {
    private final View view;
    private final CardHost lifecycle;
    private final LinearLayout layout;

    private boolean destroyed;
    private boolean resumed;

    private CardContainer(LinearLayout layout, View view) {
        this.layout = layout;
        this.view = view;

        if (view instanceof CardHost) {
            this.lifecycle = (CardHost) view;
            this.lifecycle.setHost(this);
        } else {
            this.lifecycle = null;
        }
    }

    /**
     * Pauses first so a resumed card gets onPause before onDestroy; the destroyed flag turns
     * repeat calls into no-ops.
     */
    private void destroy(boolean removeView) {
        if (!this.destroyed) {
            pause();
            if (this.lifecycle != null) {
                this.lifecycle.onDestroy();
            }
            if (removeView) {
                layout.removeView(view);
            }
            destroyed = true;
        }
    }

    public static CardContainer addCard(LinearLayout layout, int index, View view, int topMargin, int bottomMargin) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = topMargin;
        params.bottomMargin = bottomMargin;

        layout.addView(view, index, params);

        return new CardContainer(layout, view);
    }

    /**
     * Destroys the card but leaves its view in the layout; only requestCardRemoval also detaches
     * the view.
     */
    public void remove() {
        destroy(false);
    }

    public void pause() {
        if (this.resumed) {
            this.resumed = false;
            if (this.lifecycle != null) {
                this.lifecycle.onPause();
            }
        }
    }

    public void resume() {
        if (!this.resumed && !this.destroyed) {
            this.resumed = true;
            if (this.lifecycle != null) {
                this.lifecycle.onResume();
            }
        }
    }

    public void onVisibilityChanged(VisibilityListener.Action action) {
        switch (action) {
            case SHOW:
                resume();
                break;
            case HIDE:
                pause();
                break;
            case REMOVE:
                remove();
                break;
            default:
                break;
        }
    }

    @Override
    public void requestCardRemoval(View theView) {
        // Ignores requests from any view other than the one this container added.
        if (this.view == theView) {
            destroy(true);
        }
    }
}
