package app.reflect;

import java.util.List;
import java.util.Map;

public interface CallableMember
        extends ReflectElement {
    /**
     * call takes arguments by position as varargs; callBy takes them as a map.
     */
    Object call(Object... args);

    Object callBy(Map args);

    List getParameters();

    boolean isAbstract();

    boolean isFinal();

    boolean isOpen();

    PassiveConnector getReturnType();

    List getTypeParameters();

    ActiveConnector getVisibility();
}
