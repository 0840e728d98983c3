package com.pingan.pad.skyeye.data.core;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public class ReflectionHelper {
    private static void logError(Throwable th) {
        SkyLog.logError(th);
    }


    public static Class<?> loadClass(String str) {
        Class cls = null;
        try {
            cls = Class.forName(str);
        } catch (ClassNotFoundException e) {
            logError(e);
        }
        return cls;
    }

    public static Constructor findConstructor(Class<?> cls, Class<?>... clsArr) {
        Constructor constructor = null;
        try {
            if (cls != null) {
                constructor = cls.getDeclaredConstructor(clsArr);
            }
        } catch (NoSuchMethodException e) {
            logError(e);
        }
        return constructor;
    }

    public static Method findMethodByClassName(String str, String str2, Class<?>... clsArr) {
        Method method = null;
        try {
            Class loadClass = loadClass(str);
            if (loadClass != null) {
                method = loadClass.getDeclaredMethod(str2, clsArr);
            }
        } catch (Throwable th) {
            logError(th);
        }
        return method;
    }

    public static Method findMethod(Class<?> cls, String str, Class<?>... clsArr) {
        Method method = null;
        try {
            if (cls != null) {
                method = cls.getDeclaredMethod(str, clsArr);
            }
        } catch (Throwable th) {
            logError(th);
        }
        return method;
    }

    public static Object invokeMethod(Method method, Object obj, Object... objArr) {
        Object obj2 = null;
        try {
            if (method != null) {
                method.setAccessible(true);
                obj2 = method.invoke(obj, objArr);
            }
        } catch (Throwable th) {
            logError(th);
        }
        return obj2;
    }


}
