/*
 * Static helpers that find annotations by reflection. The class lookup searches superclasses and
 * meta-annotations through Spring's AnnotationUtils. The field lookup collects annotated fields of
 * a class and its superclasses from ReflectTools.getAllFields.
 */
package com.elsazo.framework.common.tools;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.core.annotation.AnnotationUtils;

public class AnnotationTools {

    private AnnotationTools() {

    }

    /**
     * 查找类上的注解,包括父类及元注解(Spring的CGLIB子类也能找到)
     */
    public static Annotation findClassAnnotation(Class<?> clazz, Class<? extends Annotation> annotationType) {
        return AnnotationUtils.findAnnotation(clazz, annotationType);
    }

    /**
     * 类及其父类中带有该注解的属性,按声明顺序
     */
    public static Map<Field, Annotation> findAllFieldAnnotation(Class<?> clazz, Class<? extends Annotation> annotationType) {
        // A LinkedHashMap keeps the order in which getAllFields returns the fields.
        Map<Field, Annotation> result = new LinkedHashMap<>();
        for (Field field : ReflectTools.getAllFields(clazz)) {
            // Only annotations present directly on the field count here, unlike the class lookup,
            // which also follows meta-annotations.
            Annotation annotation = field.getAnnotation(annotationType);
            if (annotation != null) {
                result.put(field, annotation);
            }
        }
        return result;
    }
}
