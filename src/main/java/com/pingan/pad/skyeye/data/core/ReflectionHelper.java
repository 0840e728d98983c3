/*
 * Reflection wrappers that log lookup or invocation failures through SkyLog and return null
 * instead. A null class or method passed on makes the next step return null as well, so lookups
 * and calls can be chained without checks.
 */
package com.pingan.pad.skyeye.data.core;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public class ReflectionHelper {
    private static void logError(Throwable th) {
        SkyLog.logError(th);
    }


    public static Class<?> loadClass(String className) {
        Class cls = null;
        try {
            // Class.forName also initializes the class, and only ClassNotFoundException is caught
            // here.
            cls = Class.forName(className);
        } catch (ClassNotFoundException e) {
            logError(e);
        }
        return cls;
    }

    public static Constructor findConstructor(Class<?> cls, Class<?>... parameterTypes) {
        Constructor constructor = null;
        try {
            if (cls != null) {
                // Matches parameterTypes exactly, and with none given it selects the no-argument
                // constructor declared on cls.
                constructor = cls.getDeclaredConstructor(parameterTypes);
            }
        } catch (NoSuchMethodException e) {
            logError(e);
        }
        return constructor;
    }

    public static Method findMethodByClassName(String className, String methodName, Class<?>... parameterTypes) {
        Method method = null;
        try {
            Class clazz = loadClass(className);
            if (clazz != null) {
                // getDeclaredMethod searches only the loaded class, not its superclasses, so an
                // inherited method yields null.
                method = clazz.getDeclaredMethod(methodName, parameterTypes);
            }
        } catch (Throwable th) {
            logError(th);
        }
        return method;
    }

    public static Method findMethod(Class<?> cls, String methodName, Class<?>... parameterTypes) {
        Method method = null;
        try {
            if (cls != null) {
                method = cls.getDeclaredMethod(methodName, parameterTypes);
            }
        } catch (Throwable th) {
            logError(th);
        }
        return method;
    }

    public static Object invokeMethod(Method method, Object receiver, Object... args) {
        Object result = null;
        try {
            if (method != null) {
                // Lifts access checks so private methods can be called. An exception thrown by the
                // target arrives wrapped, is logged and gives null, the same as a void or null
                // result.
                method.setAccessible(true);
                result = method.invoke(receiver, args);
            }
        } catch (Throwable th) {
            logError(th);
        }
        return result;
    }


}
