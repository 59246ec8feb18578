/*
 * Exposes a Long timeout and an h_2 task for one request.
 */
package app.tornebex;

import X2.h_2;

public interface TimeRequest {
    Long getTimeout();

    h_2 getTask();
}
