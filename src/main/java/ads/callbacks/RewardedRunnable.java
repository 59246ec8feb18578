/*
 * When run, passes the stored flag and rewarded instance to the static Rewarded.a call, so it can
 * be posted as a Runnable.
 */
package ads.callbacks;

import com.chartboost.sdk.ads.Rewarded;

public final class RewardedRunnable implements Runnable {
  public final boolean flag;
  public final Rewarded rewarded;

  public RewardedRunnable(boolean flag, Rewarded rewarded) {
    this.flag = flag;
    this.rewarded = rewarded;
  }

  @Override
  public final void run() {
    Rewarded.a(flag, rewarded);
  }
}
