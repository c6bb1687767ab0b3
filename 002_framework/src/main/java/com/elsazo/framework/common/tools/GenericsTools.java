/*
 * Reads a type argument from a class's generic superclass by reflection.
 */
package com.elsazo.framework.common.tools;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public class GenericsTools {

    private GenericsTools() {

    }

    /**
     * 父类的第index个泛型参数,没有时返回Object.class
     */
    @SuppressWarnings("rawtypes")
    public static Class getSuperClassGenricType(Class clazz, int index) {
        Type genType = clazz.getGenericSuperclass();
        if (!(genType instanceof ParameterizedType)) {
            return Object.class;
        }
        Type[] params = ((ParameterizedType) genType).getActualTypeArguments();
        // Object.class also stands in for arguments that are not plain classes. For Base<String,
        // List<Integer>>, index 0 gives String.class but index 1 gives Object.class, and so does a
        // type variable.
        if (index < 0 || index >= params.length || !(params[index] instanceof Class)) {
            return Object.class;
        }
        return (Class) params[index];
    }
}
