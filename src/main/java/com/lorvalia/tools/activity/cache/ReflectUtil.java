/*
 * Calls a static method by name through reflection. setAccessible lifts the language access check,
 * so non-public methods work too. Failures in the lookup or in the call itself are thrown to the
 * caller.
 */
package com.lorvalia.tools.activity.cache;

import java.lang.reflect.Method;

public class ReflectUtil {

    /**
     * Invokes the static method name(types) of cls with args and returns its result.
     */
    public static Object invokeMethod(Class<?> cls, String name, Class<?>[] types, Object[] args) throws Exception {
        Method method = cls.getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method.invoke(null, args);
    }
}
