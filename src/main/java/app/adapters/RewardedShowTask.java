/*
 * A Runnable that pairs a RewardedCallback with its Rewarded ad, and whose run() passes both to
 * static ha.a. RewardedDismissTask holds the same two values but calls ha.b.
 */
package app.adapters;

import com.chartboost.sdk.ads.Rewarded;
import com.chartboost.sdk.callbacks.RewardedCallback;
import com.chartboost.sdk.impl.ha;

public final class RewardedShowTask implements Runnable {
    public final RewardedCallback callback;
    public final Rewarded rewarded;

    public RewardedShowTask(RewardedCallback rewardedCallback, Rewarded rewarded) {
        this.callback = rewardedCallback;
        this.rewarded = rewarded;
    }

    @Override
    public final void run() {
        ha.a(this.callback, this.rewarded);
    }
}
