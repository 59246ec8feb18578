/*
 * When run, forwards the stored flag and interstitial to the static Interstitial.a call, which
 * lets that call be scheduled anywhere a Runnable is accepted.
 */
package ads.callbacks;

import com.chartboost.sdk.ads.Interstitial;

public final class InterstitialRunnable implements Runnable {
  public final boolean flag;
  public final Interstitial interstitial;

  public InterstitialRunnable(boolean flag, Interstitial interstitial) {
    this.flag = flag;
    this.interstitial = interstitial;
  }

  @Override
  public final void run() {
    Interstitial.a(flag, interstitial);
  }
}
