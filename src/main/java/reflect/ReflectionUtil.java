/*
 * Creates an object from a class name through the public constructor that matches the given
 * parameter types. Every reflective failure, including an exception thrown by the constructor,
 * comes back as the one checked ReflectiveException.
 */
package reflect;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public abstract class ReflectionUtil {

    public final static class ReflectiveException extends Exception {
        public ReflectiveException(String message) {
            super(message);
        }

        public ReflectiveException(Throwable throwable) {
            super(throwable);
        }
    }

    /**
     * Create an instance of the given class using the given parameters.
     */
    public static Object newInstance(String classname,
                                     Class<?>[] parameterTypes,
                                     Object... parameterValues)
            throws ReflectiveException {

        // Checked before any class is loaded: two types with one value fail at once with this
        // message.
        if (parameterTypes.length != parameterValues.length)
            throw new ReflectiveException(
                    "parameterTypes and parameterValues must have the same length");

        Class<?> instanceClass;
        try {
            // Loading the class also runs its static initializer, whose failure arrives as
            // ExceptionInInitializerError.
            instanceClass = Class.forName(classname);
        } catch (ClassNotFoundException e) {
            throw new ReflectiveException(e);
        } catch (ExceptionInInitializerError e) {
            throw new ReflectiveException(e);
        }

        Constructor<?> constructor;
        try {
            // Only public constructors with exactly these types match; int.class and Integer.class
            // are different types here.
            constructor = instanceClass.getConstructor(parameterTypes);
        } catch (SecurityException e) {
            throw new ReflectiveException(e);
        } catch (NoSuchMethodException e) {
            throw new ReflectiveException(e);
        }

        try {
            return constructor.newInstance(parameterValues);
        } catch (IllegalArgumentException e) {
            throw new ReflectiveException(e);
        } catch (InstantiationException e) {
            throw new ReflectiveException(e);
        } catch (IllegalAccessException e) {
            throw new ReflectiveException(e);
        } catch (InvocationTargetException e) {
            // The constructor's own exception is the cause of the InvocationTargetException, so it
            // sits two causes down in the ReflectiveException.
            throw new ReflectiveException(e);
        }
    }
}
