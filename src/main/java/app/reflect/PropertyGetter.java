/*
 * Member whose value is read through get, with no receiver.
 */
package app.reflect;

import app.callbacks.Supplier;

public interface PropertyGetter
        extends MemberDescriptor, Supplier {
    Object get();

}
