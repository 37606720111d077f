package app.reflect;

import kotlin.Function;

/**
 * A callable member that can also be passed wherever a Function is expected.
 */
public interface FunctionDescriptor
    extends CallableMember, Function {

    boolean isExternal();

    boolean isInfix();

    boolean isInline();

    boolean isOperator();

    boolean isSuspend();
}
