package meters;

/**
 * Which boost a timer meters: data savings or privacy (stealth). Its name keys the timer's
 * preferences.
 */
public enum TimerKind {
    SavingsTimerMeter,
    StealthTimerMeter
}
