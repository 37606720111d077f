/*
 * Member read from a receiver, exposing its accessor as a function descriptor.
 */
package app.reflect;

import app.callbacks.Function;

public interface PropertyDescriptor
        extends MemberDescriptor, Function {
    Accessor getAccessor();

    Object get(Object receiver);

    interface Accessor
            extends FunctionDescriptor, Function {}

}
