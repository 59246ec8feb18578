/*
 * Supplies Ticks readings and measures the duration between two of them.
 */
package app.tornebex;

public interface TickSource {

    Ticks getTicker();

    long durationBetween(Ticks ticks, Ticks ticks2);
}
