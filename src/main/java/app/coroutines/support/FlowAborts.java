/*
 * Rethrows an AbortFlowException unless its owner is the given collector, so only the owning
 * collector can swallow it.
 */
package app.coroutines.support;

import kotlinx.coroutines.flow.FlowCollector;
import kotlinx.coroutines.flow.internal.AbortFlowException;

public abstract class FlowAborts {
    public static final void checkAbort(AbortFlowException e, FlowCollector<?> collector) {
        if (e.owner != collector) throw e;
    }
}
