/*
 * A Member that is also a two-argument function, invoked with two objects and exposing a Delegate.
 */
package declarations.model;

import functions.BinaryFunction;

public interface Invoker extends Member, BinaryFunction {

    interface Delegate extends FunctionDescriptor, BinaryFunction {
    }

    Delegate getDelegate();

    Object invoke(Object obj, Object obj2);
}
