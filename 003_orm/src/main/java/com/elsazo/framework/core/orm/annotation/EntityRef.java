/*
 * Runtime marker on a type that names, through value, the entity class whose column-to-field
 * mapping RunSQL.executeObject uses for the marked type.
 */
package com.elsazo.framework.core.orm.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface EntityRef {
    Class<?> value();
}
