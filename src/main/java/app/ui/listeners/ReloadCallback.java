package app.ui.listeners;

import com.opera.max.ui.dashboard.CardsFragment2;

import reload.Reloader;

/**
 * Forwards each reload to CardsFragment2.onStateChanged for the fragment given at construction.
 */
public final class ReloadCallback implements Reloader.Callback {
   public final CardsFragment2 fragment;

   public ReloadCallback(CardsFragment2 fragment) {
      this.fragment = fragment;
   }

   @Override
   public final void onReload() {
      CardsFragment2.onStateChanged(this.fragment);
   }
}
