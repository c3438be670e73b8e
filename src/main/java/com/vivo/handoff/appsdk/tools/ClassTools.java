package com.vivo.handoff.appsdk.tools;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Reflection helpers.
 */
public final class ClassTools {

    /**
     * The index-th type argument of the first generic interface the object's class (or a
     * superclass) implements, e.g. Foo for a class implementing MsgHandler&lt;Foo&gt;; null when
     * there is none.
     */
    public static Type getInterfaceT(Object object, int index) {
        for (Class<?> type = object.getClass(); type != null; type = type.getSuperclass()) {
            for (Type genericInterface : type.getGenericInterfaces()) {
                if (genericInterface instanceof ParameterizedType) {
                    return ((ParameterizedType) genericInterface).getActualTypeArguments()[index];
                }
            }
        }
        return null;
    }
}
