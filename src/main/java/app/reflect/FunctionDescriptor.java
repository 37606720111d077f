package app.reflect;

import app.lang.Callback;

/**
 * A callable member that can also be passed wherever a Callback is expected.
 */
public interface FunctionDescriptor
    extends CallableMember, Callback {

    boolean isExternal();

    boolean isInfix();

    boolean isInline();

    boolean isOperator();

    boolean isSuspend();
}
