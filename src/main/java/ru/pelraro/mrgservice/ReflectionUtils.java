/*
 * Calls methods, reads static fields and builds objects by class name through Java reflection.
 * Class lookups go through ClassCache. Objects built by name are wrapped in ReflectiveInstance,
 * which takes later calls by method name. The invoking, field and creating methods log failures
 * and return null or an empty wrapper; with rethrowErrors set, they throw a RuntimeException
 * wrapping the cause. In the invoke methods, a mismatch between the number of types and arguments
 * throws whatever the flag says.
 */
package ru.pelraro.mrgservice;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Map;

public class ReflectionUtils {

    /**
     * When false, reflection failures are only logged and the caller gets null. When true, they
     * are rethrown wrapped in RuntimeException.
     */
    static boolean rethrowErrors = false;

    /**
     * Calls a public no-argument method on the object.
     */
    static Object invokeMethod(Object object, String methodName) {
        return invokeMethod(object, methodName, new Class<?>[0]);
    }

    @SuppressWarnings({"unchecked"})
    static Object invokeMethod(Object object, String methodName, final Class[] types, Object... args) {
        if (args != null && args.length != types.length)
            throw new RuntimeException
                    (String.format("Number of passed types (%d) does not match number of passed arguments (%d)",
                            types.length, args.length));
        Object result = null;
        try {
            Method method = object.getClass().getMethod(methodName, types);
            result = method.invoke(object, args);
        } catch (Exception ex) {
            Logger.logErrorMessage
                    (String.format("[REFLECTION] Fail to invoke dynamic method %s.%s via reflection",
                            object.getClass().getName(), methodName), ex);
            if (rethrowErrors)
                throw new RuntimeException(ex);
        }
        return result;
    }

    /**
     * Reads a public static field, so get is passed null. When errors are not rethrown, a failure
     * returns null, which looks the same as a field that holds null.
     */
    static Object getStaticField(String className, String fieldName) {
        Object result = null;
        try {
            Class<?> cls = ClassCache.loadClass(className);
            result = cls.getField(fieldName).get(null);
        } catch (Exception ex) {
            Logger.logErrorMessage
                    (String.format("[REFLECTION] Fail to get static field %s.%s via reflection",
                            className, fieldName), ex);
            if (rethrowErrors)
                throw new RuntimeException(ex);
        }
        return result;
    }

    /**
     * Always returns a wrapper. If loading or construction fails and errors are not rethrown, the
     * wrapper has no target, and its invoke calls log and return null. Class.newInstance needs an
     * accessible no-argument constructor.
     */
    static ReflectiveInstance createInstance(String className) {
        final ReflectiveInstance instance = new ReflectiveInstance();
        try {
            Class<?> cls = ClassCache.loadClass(className);
            instance.instantiate(cls);
        } catch (Exception ex) {
            Logger.logErrorMessage
                    (String.format("[REFLECTION] Fail to create instance of class %s via reflection",
                            className), ex);
            if (rethrowErrors)
                throw new RuntimeException(ex);
        }
        return instance;
    }

    /**
     * Picks the public constructor with exactly these parameter types. There is no count check
     * here, so a mismatch shows up as a construction failure.
     */
    static ReflectiveInstance createInstance(String className, final Class<?>[] types, Object... args) {
        final ReflectiveInstance instance = new ReflectiveInstance();
        try {
            Class<?> cls = ClassCache.loadClass(className);
            instance.instantiateWithArgs(cls, types, args);
        } catch (Exception ex) {
            Logger.logErrorMessage
                    (String.format("[REFLECTION] Fail to create instance of class %s via reflection",
                            className), ex);
            if (rethrowErrors)
                throw new RuntimeException(ex);
        }
        return instance;
    }

    @SuppressWarnings({"unchecked"})
    static void invokeStaticVoid(String className, String methodName, final Class<?>[] types, Object... args) {
        if (args != null && args.length != types.length)
            throw new RuntimeException
                    (String.format("Number of passed types (%d) does not match number of passed arguments (%d)",
                            types.length, args.length));
        try {
            Class<?> cls = ClassCache.loadClass(className);
            Method method = cls.getMethod(methodName, types);
            method.invoke(null, args);
        } catch (Exception ex) {
            Logger.logErrorMessage
                    (String.format("[REFLECTION] Fail to invoke static method %s.%s via reflection",
                            className, methodName), ex);
            if (rethrowErrors)
                throw new RuntimeException(ex);
        }
    }

    /**
     * Calls a public static no-argument method by class name.
     */
    static Object invokeStatic(String className, String methodName) {
        return invokeStatic(className, methodName, new Class<?>[0]);
    }

    @SuppressWarnings({"unchecked"})
    static Object invokeStatic(String className, String methodName, final Class<?>[] types, Object... args) {
        if (args != null && args.length != types.length)
            throw new RuntimeException
                    (String.format("Number of passed types (%d) does not match number of passed arguments (%d)",
                            types.length, args.length));
        Object result = null;
        try {
            Class<?> cls = ClassCache.loadClass(className);
            Method method = cls.getMethod(methodName, types);
            result = method.invoke(null, args);
        } catch (Exception ex) {
            Logger.logErrorMessage
                    (String.format("[REFLECTION] Fail to invoke static method %s.%s via reflection",
                            className, methodName), ex);
            if (rethrowErrors)
                throw new RuntimeException(ex);
        }
        return result;
    }

    /**
     * True when the class loads. Only ClassNotFoundException is caught, so other loading errors
     * propagate. A successful check also caches the class.
     */
    public static boolean classExists(String className) {
        boolean result = true;
        try {
            ClassCache.loadClass(className);
        } catch (ClassNotFoundException ex) {
            result = false;
        }
        return result;
    }

    /**
     * Holds an object built by class name so its methods can be called by name. target stays null
     * if construction failed.
     */
    static class ReflectiveInstance {
        private Object target = null;

        @SuppressWarnings({"unchecked"})
        private void instantiate(Class<?> cls) throws IllegalAccessException, InstantiationException {
            target = cls.newInstance();
        }

        @SuppressWarnings({"unchecked"})
        private void instantiateWithArgs(Class<?> cls, final Class<?>[] types, Object... args) throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
            Constructor con = cls.getConstructor(types);
            target = con.newInstance(args);
        }

        Object invoke(String methodName) {
            return invoke(methodName, new Class<?>[0]);
        }

        @SuppressWarnings({"unchecked", "CatchMayIgnoreException"})
        Object invoke(String methodName, final Class<?>[] types, Object... args) {
            if (args != null && args.length != types.length)
                throw new RuntimeException
                        (String.format("Number of passed types (%d) does not match number of passed arguments (%d)",
                                types.length, args.length));
            Object result = null;
            try {
                if (target == null) {
                    Logger.error
                            (String.format("[REFLECTION] Cannot call dynamic method %s on null-object", methodName));
                    return null;
                }

                Class<?> cls = target.getClass();
                Method method = cls.getMethod(methodName, types);
                result = method.invoke(target, args);
            } catch (Exception ex) {
                Logger.logErrorMessage
                        (String.format("[REFLECTION] Fail to invoke dynamic method %s.%s via reflection",
                                target.getClass().getName(), methodName), ex);
                if (rethrowErrors)
                    throw new RuntimeException(ex);
            }
            return result;
        }
    }

    /**
     * Remembers classes already loaded by name so repeat lookups skip Class.forName.
     */
    static class ClassCache {
        /**
         * Hashtable synchronizes each get and put. Only loaded classes are stored, so a name that
         * failed is tried again on the next call.
         */
        private static final Map<String, Class> classCache = new Hashtable<String, Class>();

        static Class<?> loadClass(String className) throws ClassNotFoundException {
            if (classCache.containsKey(className))
                return classCache.get(className);
            else {
                Class<?> cls = Class.forName(className);
                classCache.put(className, cls);
                return cls;
            }
        }
    }

}
