/*
 * Declares the modifier flags a function descriptor reports: external, infix, inline, operator and
 * suspend.
 */
package declarations.model;

public interface FunctionDescriptor extends Descriptor, kotlin.c_2 {
    boolean isExternal();

    boolean isInfix();

    boolean isInline();

    boolean isOperator();

    boolean isSuspend();
}
