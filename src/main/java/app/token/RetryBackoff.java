/*
 * Keeps the failed-attempt count and last-attempt time for one token, stored in settings under
 * keys that end in the tag, and turns them into a wait before the next attempt. Callers record an
 * attempt after each try, ask nextDelay before the next one, and reset once the token is back in
 * use.
 */
package app.token;

import com.opera.max.ui.dashboard.AppSettings;
import com.opera.max.ui.dashboard.SettingsFacade;

class RetryBackoff {
	private final int maxAttempts;
	private final AppSettings.LongPref countPref;
	private final AppSettings.LongPref stampPref;
	private int attempts;
	private long lastAttemptTime;

	RetryBackoff(int maxAttempts, String tag) {
		this.maxAttempts = maxAttempts;
		this.countPref = SettingsFacade.getSettings().getLongPref("PREF_TOKEN_DELETER_COUNT_" + tag, 0L);
		this.stampPref = SettingsFacade.getSettings().getLongPref("PREF_TOKEN_DELETER_STAMP_" + tag, 0L);
		// A negative stored count is clamped to 0, which nextDelay treats as no wait.
		this.attempts = Math.max(0, (int) countPref.getValue());
		this.lastAttemptTime = stampPref.getValue();
	}

	private static long now() {
		return System.currentTimeMillis();
	}

	/**
	 * Wait after the given number of attempts: 1 min after one, 3 min after two, rising to 24 h
	 * from ten attempts on.
	 */
	private static long delayForAttempt(int attempt) {
		switch (Math.max(0, attempt)) {
			case 0:
				return 0;
			case 1:
				return 1 * 60 * 1000;
			case 2:
				return 3 * 60 * 1000;
			case 3:
				return 5 * 60 * 1000;
			case 4:
				return 15 * 60 * 1000;
			case 5:
				return 30 * 60 * 1000;
			case 6:
				return 60 * 60 * 1000;
			case 7:
				return 3 * 60 * 60 * 1000;
			case 8:
				return 6 * 60 * 60 * 1000;
			case 9:
				return 12 * 60 * 60 * 1000;
			default:
				return 24 * 60 * 60 * 1000;
		}
	}

	private void save(int attemptCount, long timestamp) {
		attempts = attemptCount;
		lastAttemptTime = timestamp;
		countPref.setValue(attemptCount);
		stampPref.setValue(timestamp);
	}

	int getAttempts() {
		return attempts;
	}

	// Returns -1 once the attempt limit is reached, otherwise the remaining wait in ms.
	long nextDelay() {
		if (attempts >= maxAttempts) {
			return -1;
		}
		if (attempts <= 0) {
			return 0;
		}
		long now = now();
		long last = lastAttemptTime;
		// Stored stamp lies in the future (clock changed): restart the wait from now.
		if (last > now) {
			lastAttemptTime = now;
			stampPref.setValue(now);
			return delayForAttempt(attempts);
		}
		// Remaining wait: with 2 attempts and the last one 60 s ago, this gives 180000 - 60000 =
		// 120000 ms; it is never negative.
		return Math.max((last + delayForAttempt(attempts)) - now, 0);
	}

	void recordAttempt() {
		save(attempts + 1, now());
	}

	void reset() {
		save(0, 0);
	}
}
