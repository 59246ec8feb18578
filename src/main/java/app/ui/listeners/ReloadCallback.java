package app.ui.listeners;

import com.opera.max.ui.dashboard.CardsFragment2;

import rules.ConfigLoader;

/**
 * Forwards each config change to CardsFragment2.reloadCards for the fragment given at construction.
 */
public final class ReloadCallback implements ConfigLoader.ConfigListener {
   public final CardsFragment2 fragment;

   public ReloadCallback(CardsFragment2 fragment) {
      this.fragment = fragment;
   }

   @Override
   public final void onConfigChanged() {
      CardsFragment2.reloadCards(this.fragment);
   }
}
