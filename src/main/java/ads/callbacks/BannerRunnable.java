/*
 * When run, passes the stored flag and banner to the static Banner.a call, so that call can be
 * posted as a Runnable.
 */
package ads.callbacks;

import com.chartboost.sdk.ads.Banner;

public final class BannerRunnable implements Runnable {
  public final boolean flag;
  public final Banner banner;

  public BannerRunnable(boolean flag, Banner banner) {
    this.flag = flag;
    this.banner = banner;
  }

  @Override
  public final void run() {
    Banner.a(flag, banner);
  }
}
