/*
 * Timer callback that, when the retry timer fires, has the given deleter re-run its deletion check
 * through runRetry.
 */
package app.token;

import com.opera.max.util.TimerFactory;

public final class DeleteRetryTask implements TimerFactory.TimerCallback {
    public final TokenDeleter deleter;

    public DeleteRetryTask(TokenDeleter deleter) {
        this.deleter = deleter;
    }

    @Override
    public final void onTimeout() {
        TokenDeleter.runRetry(deleter);
    }
}
