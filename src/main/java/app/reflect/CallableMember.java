/*
 * Annotated callable member that can be invoked positionally or through a map, and reports its
 * parameters, modality, return type, type parameters and visibility.
 */
package app.reflect;

import java.util.List;
import java.util.Map;

import kotlin.reflect.KAnnotatedElement;
import kotlin.reflect.KType;
import kotlin.reflect.KVisibility;

public interface CallableMember
        extends KAnnotatedElement {
    Object call(Object... args);

    Object callBy(Map args);

    List getParameters();

    boolean isAbstract();

    boolean isFinal();

    boolean isOpen();

    KType getReturnType();

    List getTypeParameters();

    KVisibility getVisibility();
}
