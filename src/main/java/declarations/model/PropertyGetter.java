/*
 * A Member usable as a no-argument function, whose get returns the value.
 */
package declarations.model;

import functions.NullaryFunction;

public interface PropertyGetter extends Member, NullaryFunction {
    Object get();
}
