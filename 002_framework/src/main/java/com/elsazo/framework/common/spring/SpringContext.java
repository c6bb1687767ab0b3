/*
 * Keeps the ApplicationContext in a static field so that code without injection can look up beans,
 * the environment and resources. Spring fills the field through setApplicationContext when it
 * creates this component, and setContext lets other code set it directly. ready reports whether
 * either has happened. Every accessor other than ready and get dereferences the field, so the
 * context must be set before they are called.
 */
package com.elsazo.framework.common.spring;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.core.env.Environment;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Component;

/**
 * 静态持有ApplicationContext,容器启动时由Spring设置
 */
@Component
public class SpringContext implements ApplicationContextAware {

    private static ApplicationContext context;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        setContext(applicationContext);
    }

    /**
     * Replaces the shared context for every caller, since the field is static.
     */
    public static void setContext(ApplicationContext applicationContext) {
        context = applicationContext;
    }

    public static boolean ready() {
        return context != null;
    }

    public static <T> T getBean(Class<T> clazz) {
        return context.getBean(clazz);
    }

    /**
     * 类、父类或元注解上带有该注解的bean;与ApplicationContext.getBeansWithAnnotation不同,
     * 可重复注解的容器(如ComponentScans)本身也能找到
     */
    public static Map<String, Object> getBeansWithAnnotation(Class<? extends Annotation> annotationType) {
        Map<String, Object> beans = new LinkedHashMap<>();
        // Checks each bean's type rather than its instance, so a bean is only fetched from the
        // context when its type matches.
        for (String name : context.getBeanDefinitionNames()) {
            // getType gives null when the type cannot be determined; such beans are skipped.
            Class<?> type = context.getType(name);
            if (type != null && AnnotationUtils.findAnnotation(type, annotationType) != null) {
                beans.put(name, context.getBean(name));
            }
        }
        return beans;
    }

    public static <T> Map<String, T> getBeansOfType(Class<T> clazz) {
        return context.getBeansOfType(clazz);
    }

    public static Environment env() {
        return context.getEnvironment();
    }

    /**
     * 容器中有该类型的bean时返回它,否则由create创建(未设置容器时也由create创建)
     */
    public static <T> T get(Class<T> clazz, Function<ApplicationContext, T> create) {
        // Bean names are checked first so that a missing bean leads to create rather than a lookup
        // failure. create receives the context, which is null when none is set.
        if (context != null && context.getBeanNamesForType(clazz).length > 0) {
            return context.getBean(clazz);
        }
        return create.apply(context);
    }

    /**
     * 按路径获取资源,支持classpath*:等通配路径,返回第一个匹配的资源,没有时返回null
     */
    public static Resource getResource(String location) {
        try {
            Resource[] resources = context.getResources(location);
            // Several matches yield only the first one; no match yields null, as does an
            // IOException.
            return resources.length > 0 ? resources[0] : null;
        } catch (IOException e) {
            return null;
        }
    }
}
