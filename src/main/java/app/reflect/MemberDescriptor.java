/*
 * Marker subtype of CallableMember that declares no methods of its own.
 */
package app.reflect;

public interface MemberDescriptor
        extends CallableMember {

}
