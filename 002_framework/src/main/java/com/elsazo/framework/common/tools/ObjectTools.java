/*
 * Null-and-empty checks that work on any object.
 */
package com.elsazo.framework.common.tools;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

public class ObjectTools {

    private ObjectTools() {

    }

    /**
     * null、空白字符串、空集合、空Map及空数组均视为空
     */
    public static boolean isBlank(Object obj) {
        if (obj == null) {
            return true;
        }
        if (obj instanceof String) {
            return StringTools.isBlank((String) obj);
        }
        if (obj instanceof Collection) {
            return ((Collection<?>) obj).isEmpty();
        }
        if (obj instanceof Map) {
            return ((Map<?, ?>) obj).isEmpty();
        }
        // Array.getLength works for primitive arrays too, which a cast to Object[] would not.
        if (obj.getClass().isArray()) {
            return Array.getLength(obj) == 0;
        }
        // Any other object, such as the number 0 or a bean with no data, counts as not blank.
        return false;
    }

    public static boolean isNotBlank(Object obj) {
        return !isBlank(obj);
    }
}
